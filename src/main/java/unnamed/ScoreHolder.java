/*
 * Screen that shows one of three text panels through the shared GameMenu, picked by mode: 0 a
 * grouped table of GameCanvas.highScores, 1 a list whose entries open text pages or a sub-list, 2
 * a popup that contains the MIDlet-Version property. onShow loads strings and sprites and sets the
 * layout, onInput and onMessage drive menu navigation, paint draws a mirrored background and the
 * GameMenu painter that fits mode and phase, and onHide releases everything. getCount reports a
 * progress value that onShow raises from 20 to 99.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScoreHolder extends Screen implements Counter {

   /**
    * Progress value read by getCount and set only through setProgress.
    */
   private int progress = 0;
   public int mode;
   private AnimatedImage button;
   public AnimatedImage background;
   private String titleSuffix;
   private String titlePrefix;
   private String timeText;
   private String[] levelNames;
   private String hintText;
   private String[] hintLabels;
   /**
    * [0] keeps the top-list entry and [1] the sub-list entry, so going back can restore the
    * selection.
    */
   private int[] selections;
   /**
    * Entry index highlighted in the mode 0 table, or -1 for none.
    */
   public static int lastResult = -1;
   /**
    * Mode 1 position: 0 top list, 1 text page of a top entry, 2 sub-list, 3 text page of a
    * sub-list entry.
    */
   private byte phase;
   /**
    * Top-list entry that opens a sub-list instead of a text page.
    */
   private int levelIndex;

   public ScoreHolder(String name, int mode) {
      super(name);
      this.levelNames = new String[5];
      this.hintText = "";
      this.hintLabels = new String[3];
      this.selections = new int[]{0, 0};
      this.levelIndex = 2;
      this.mode = mode;
   }

   /**
    * Reads table "h" into the strings the list modes need; on IOException the fields keep their
    * previous values. The table is cleared in finally either way.
    */
   private void loadRecords() {
      StringTable strings = this.canvas.midlet.strings;

      try {
         strings.loadStrings("h");
         this.timeText = GameCanvas.replaceLineBreaks(strings.getString("T"));

         int i;
         for(i = 0; i < 3; ++i) {
            this.hintLabels[i] = GameCanvas.replaceLineBreaks(strings.getString("L" + i));
         }

         for(i = 0; i < this.levelNames.length; ++i) {
            this.levelNames[i] = GameCanvas.replaceLineBreaks(strings.getString("C" + i));
         }

         this.titlePrefix = strings.getString("V");
         this.titleSuffix = GameCanvas.replaceLineBreaks(strings.getString("A"));
      } catch (IOException e) {
      } finally {
         strings.clear();
      }

   }

   public final void onShow() {
      // Mode 0 needs no strings, so loadRecords is skipped for it.
      this.setProgress(20);
      if (this.mode != 0) {
         this.loadRecords();
      }

      this.setProgress(20);
      this.background = AnimatedImage.loadSheet("047.jpg", 1, 1);
      this.background.setPosition(0, this.getScreenHeight() - this.background.height);
      this.button = AnimatedImage.loadSheet("009.png", 2, 15);
      this.setProgress(50);
      this.setProgress(80);
      if (this.mode == 2) {
         this.button.setFrame(7);
         GameCanvas.getGameMenu().showPopup(this.button, this.titlePrefix + this.canvas.midlet.getAppProperty("MIDlet-Version") + GameCanvas.replaceLineBreaks(this.titleSuffix));
      } else if (this.mode == 1) {
         this.button.setFrame(9);
         GameCanvas.getGameMenu().setPopupItems(this.button, GameCanvas.getGameMenu().wrap(GameCanvas.replaceLineBreaks(this.timeText), 1000));
         this.phase = 0;
      } else {
         // rowGap is set to 8 only around setGroupedItems so visibleCount matches the spaced pitch
         // that paint also uses, then reset.
         GameMenu.rowGap = 8;
         this.button.setFrame(29);
         GameCanvas.getGameMenu().setGroupedItems(this.button, GameCanvas.highScores, lastResult);
         GameMenu.rowGap = 0;
      }

      ((GameCanvas)this.canvas).setSoftKeys(GameCanvas.menuKeyImage, null);
      this.setProgress(99);
   }

   /**
    * Reads table "g" + (level + 1) and builds three label/text pairs, each followed by a blank
    * line; an exception leaves whatever was built so far.
    */
   private void loadHint(int level) {
      StringTable strings = this.canvas.midlet.strings;

      try {
         strings.loadStrings("g" + String.valueOf(level + 1));
         this.hintText = "";

         for(int i = 0; i < 3; ++i) {
            this.hintText = this.hintText + this.hintLabels[i] + GameCanvas.lineBreakMarker + GameCanvas.replaceLineBreaks(strings.getString("IT" + i)) + GameCanvas.lineBreakMarker + " " + GameCanvas.lineBreakMarker;
         }
      } catch (Exception e) {
      } finally {
         strings.clear();
      }

   }

   public final void onInput(int key, long time) {
      switch(this.mode) {
      case 0:
         // Key -1 moves up and -2 moves down; here scrolling also shifts the table highlight.
         if (key == -1) {
            GameCanvas.getGameMenu().keepSelectionVisible(-1);
         } else if (key == -2) {
            GameCanvas.getGameMenu().keepSelectionVisible(1);
         }
         break;
      case 1:
         switch(key) {
         case -5:
            // The levelIndex entry opens its sub-list in phase 2; any other entry opens its
            // levelNames text as a page in phase 1.
            if (this.phase == 0) {
               this.selections[0] = GameCanvas.getGameMenu().selectedIndex;
               if (GameCanvas.getGameMenu().selectedIndex == this.levelIndex) {
                  this.phase = 2;
                  GameCanvas.getGameMenu().setPopupItems(this.button, GameCanvas.getGameMenu().wrap(GameCanvas.replaceLineBreaks(this.levelNames[this.levelIndex]), 1000));
               } else {
                  this.phase = 1;
                  this.selections[0] = GameCanvas.getGameMenu().selectedIndex;
                  GameCanvas.getGameMenu().showPopup(this.button, GameCanvas.replaceLineBreaks(this.levelNames[GameCanvas.getGameMenu().selectedIndex]));
               }

               ((GameCanvas)this.canvas).setSoftKeys(GameCanvas.menuKeyImage, GameCanvas.backKeyImage);
            } else if (this.phase == 2) {
               this.phase = 3;
               this.loadHint(GameCanvas.getGameMenu().selectedIndex);
               this.selections[1] = GameCanvas.getGameMenu().selectedIndex;
               GameCanvas.getGameMenu().showPopup(this.button, GameCanvas.replaceLineBreaks(this.hintText));
               ((GameCanvas)this.canvas).setSoftKeys(GameCanvas.menuKeyImage, GameCanvas.backKeyImage);
            }
         case -4:
         case -3:
         default:
            break;
         case -2:
            // In list phases up and down move by whole entries; on text pages they scroll lines.
            if (this.phase == 0 || this.phase == 2) {
               GameCanvas.getGameMenu().moveSelection(1);
            } else {
               GameCanvas.getGameMenu().scroll(1);
            }
            break;
         case -1:
            if (this.phase == 0 || this.phase == 2) {
               GameCanvas.getGameMenu().moveSelection(-1);
            } else {
               GameCanvas.getGameMenu().scroll(-1);
            }
         }
         break;
      case 2:
         if (key == -1) {
            GameCanvas.getGameMenu().scroll(-1);
         } else if (key == -2) {
            GameCanvas.getGameMenu().scroll(1);
         }
      }

   }

   public final void onMessage(int command, String label) {
      int step;
      // -6 always leaves for the main menu; -7 goes back one level, only in mode 1.
      if (command == -6) {
         ((GameCanvas)this.canvas).runFlowItem(Message.create("Main Menu"), this);
      } else if (command == -7 && this.mode == 1) {
         // From phase 1 or 2 the top list is rebuilt; from phase 3 the sub-list is; in phase 0
         // nothing happens.
         if (this.phase != 1 && this.phase != 2) {
            if (this.phase == 3) {
               GameCanvas.getGameMenu().setPopupItems(this.button, GameCanvas.getGameMenu().wrap(GameCanvas.replaceLineBreaks(this.levelNames[this.levelIndex]), 1000));

               // GameMenu has no direct setter, so the saved selection is replayed one step at a
               // time, which also scrolls it into view.
               for(step = 0; step < this.selections[1]; ++step) {
                  GameCanvas.getGameMenu().moveSelection(1);
               }

               ((GameCanvas)this.canvas).setSoftKeys(GameCanvas.menuKeyImage, GameCanvas.backKeyImage);
               this.phase = 2;
            }
         } else {
            GameCanvas.getGameMenu().setPopupItems(this.button, GameCanvas.getGameMenu().wrap(GameCanvas.replaceLineBreaks(this.timeText), 1000));

            for(step = 0; step < this.selections[0]; ++step) {
               GameCanvas.getGameMenu().moveSelection(1);
            }

            ((GameCanvas)this.canvas).setSoftKeys(GameCanvas.menuKeyImage, null);
            this.phase = 0;
         }
      }

   }

   /**
    * Expects onShow to have run, since button is disposed without a null check.
    */
   public final void onHide() {
      if (this.background != null) {
         this.background.dispose();
         this.background = null;
      }

      this.button.dispose();
      this.button = null;
      this.levelNames = null;
      this.hintLabels = null;
      this.selections = null;
      this.titleSuffix = null;
      this.titlePrefix = null;
      GameCanvas.getGameMenu().releaseSprites();
      System.gc();
   }

   public final void update() {
   }

   public final void paint(Graphics g) {
      // The background is drawn twice, the second copy mirrored, and shifted up by the bottom bar
      // height.
      for(int half = 0; half < 2; ++half) {
         this.background.setMirrored(half == 1);
         this.background.setPosition(this.background.width * half, -GameCanvas.bottomBarY);
         this.background.paint(g);
      }

      if (this.mode == 2) {
         GameCanvas.getGameMenu().paint(g, GameCanvas.fontColors[1]);
      } else if (this.mode == 1) {
         if (this.phase != 0 && this.phase != 2) {
            GameCanvas.getGameMenu().paint(g, GameCanvas.fontColors[1]);
         } else {
            GameCanvas.getGameMenu().paintSelection(g, GameCanvas.fontColors[1]);
         }
      } else if (this.mode == 0) {
         // Sets the same 8-pixel spacing that onShow used for the layout, so drawn rows match
         // visibleCount.
         GameMenu.rowGap = 8;
         GameCanvas.getGameMenu().paintGroups(g, GameCanvas.fontColors[1]);
         GameMenu.rowGap = 0;
      }

   }

   public final int getCount() {
      return this.progress;
   }

   /**
    * Stores the progress value, then calls GameCanvas.sleep.
    */
   public final void setProgress(int value) {
      this.progress = value;
      GameCanvas.sleep();
   }
}
