/*
 * Provides a GameCanvas as the canvas and a one-entry StringTable as the strings, and maps
 * platform pause and resume onto the canvas: pause then hide, and later show then start; the first
 * startApp goes to BaseMidlet instead.
 */
package com.al.pig;

import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppHost;
import unnamed.BaseMidlet;
import unnamed.GameCanvas;
import unnamed.StringTable;

public class PigMIDlet extends BaseMidlet {

   /**
    * Set once pauseApp has run, so the next startApp resumes the existing canvas instead of
    * starting fresh.
    */
   private boolean paused = false;
   
   public final AppHost createCanvas() {
      return new GameCanvas(this);
   }

   public final StringTable createStrings() {
      return new StringTable(1);
   }

   public final void pauseApp() {
      synchronized (this) {
         if (!paused) {
            this.paused = true;
            this.canvas.pause();
            this.canvas.hide();
         }
      }
   }

   public final void startApp() throws MIDletStateChangeException {
      if (this.paused) {
         this.paused = false;
         this.canvas.show();
         this.canvas.start();
      } else {
         super.startApp();
      }
   }

   public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
   }

   public final void exitApp() {
      this.notifyDestroyed();
   }
}
