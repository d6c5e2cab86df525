/*
 * Base class for screens hosted by an AppHost. It keeps a name, a state value that other threads
 * can read, and visibility and input flags; subclasses supply update and paint and may override
 * the empty hooks. setState records the state it leaves when entering 7, and only restoreState
 * returns to that state. saveAndDisable and restoreFlags save four flags during a suspension and
 * put them back afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
  public AppHost canvas;
  public String name;
  public int screenKind;
  public volatile int state;
  private boolean savedVisible = true;
  private boolean savedInput = true;
  private boolean savedCommandsVisible = false;
  private boolean savedTouch = false;
  public boolean visible = true;
  public boolean inputEnabled = true;
  public boolean paused = false;
  public boolean active = true;
  public boolean fullyShown = true;
  public boolean suspended = false;
  public boolean commandsVisible = true;
  public boolean touchEnabled = true;
  public boolean dirty = false;
  public boolean interactive = true;
  private int stateBeforePause;
  
  /**
   * Defaults the name to the simple class name, so "unnamed.LoadingScreen" becomes
   * "LoadingScreen".
   */
  public Screen()
  {
    String className = getClass().getName();
    
    int dotIndex = className.lastIndexOf('.');
    if (dotIndex >= 0) {
      this.name = className.substring(dotIndex + 1);
    } else {
      this.name = className;
    }
    this.state = 1;
  }
  
  public Screen(String name)
  {
    this.state = 1;
    
    this.name = name;
  }
  
  public void onShow() {}
  
  public void onHide() {}
  
  public void onTick() {}
  
  public void onIdle() {}
  
  public abstract void update();
  
  public abstract void paint(Graphics g);
  
  public final void setState(int newState)
  {
    // Once the state is 7, every setState call is ignored; restoreState is the only way out.
    if (this.state == 7) {
      return;
    }
    if ((newState == 7) && (this.state != 7)) {
      this.stateBeforePause = this.state;
    }
    this.state = newState;
  }
  
  public final void restoreState()
  {
    this.state = this.stateBeforePause;
  }
  
  public void onInput(int keyCode, long time) {}
  
  public void onInputRelease(int keyCode, long time) {}
  
  public void onKeysChanged(boolean[] keys) {}
  
  public void onMessage(int id, String text) {}
  
  public final int getScreenWidth()
  {
    if (this.canvas == null) {
      return 0;
    }
    return this.canvas.getWidth();
  }
  
  /**
   * Subtracts the heights reported by the top and bottom screens when they are not this screen.
   * Returns 0 when no canvas is attached.
   */
  public final int getScreenHeight()
  {
    if (this.canvas == null) {
      return 0;
    }
    int height = this.canvas.getHeight();
    
    Screen topScreen = this.canvas.getTopScreen();
    
    Screen bottomScreen = this.canvas.getBottomScreen();
    if ((topScreen != null) && (topScreen != this)) {
      height -= topScreen.getScreenHeight();
    }
    if ((bottomScreen != null) && (bottomScreen != this)) {
      height -= bottomScreen.getScreenHeight();
    }
    return height;
  }
  
  public final void saveAndDisable()
  {
    this.savedVisible = this.visible;
    this.savedInput = this.inputEnabled;
    this.savedCommandsVisible = this.commandsVisible;
    this.savedTouch = this.touchEnabled;
    
    this.visible = false;
    this.inputEnabled = false;
    this.paused = false;
    this.suspended = true;
    this.commandsVisible = false;
    this.touchEnabled = false;
  }
  
  /**
   * Only the four saved flags return to their saved values. paused and suspended are set directly.
   */
  public final void restoreFlags()
  {
    this.visible = this.savedVisible;
    this.inputEnabled = this.savedInput;
    this.paused = true;
    this.suspended = false;
    this.commandsVisible = this.savedCommandsVisible;
    this.touchEnabled = this.savedTouch;
  }
}
