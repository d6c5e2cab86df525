/*
 * Draws a background, a progress frame that fills from the bottom to a percentage, and a spinner
 * under it. The percentage comes from the Counter that GameCanvas places in loader. Tracking stops
 * once the count reaches 100 or, for a Screen loader, once its state goes above 3; after that the
 * frame is drawn full.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen
  extends Screen
{
  private AnimatedImage background;
  private AnimatedImage progressFrame;
  private AnimatedImage spinner;
  private int animationFrame = 5;
  public Counter loader;
  
  private LoadingScreen(GameCanvas owner)
  {
    super("Loading");
    
    this.background = AnimatedImage.loadImage("005.jpg");
    this.background.setPosition(0, 0);
    this.progressFrame = AnimatedImage.loadSheet("038.png", 2, 1);
    this.spinner = AnimatedImage.loadSheet("039.png", 1, 2);
  }
  
  public final void onShow() {}
  
  public final void paint(Graphics g)
  {
    this.background.paint(g);
    
    this.progressFrame.setFrame(0);
    this.progressFrame.setPosition((getScreenWidth() - this.progressFrame.width) / 2, (
      getScreenHeight() - this.progressFrame.height) / 2);
    
    this.progressFrame.paint(g);
    
    this.spinner.setPosition((getScreenWidth() - this.spinner.width) / 2, this.progressFrame.posY + 
      this.progressFrame.height + 5);
    
    // Counts down 4, 3, 2, 1, 0 and back to 4 on successive paints, so the spinner advances once
    // in every five paints, starting with the first.
    this.animationFrame = ((this.animationFrame + 5 - 1) % 5);
    if (this.animationFrame >= 4) {
      this.spinner.nextFrame();
    }
    this.spinner.paint(g);
    
    int progress = 0;
    if (this.loader != null)
    {
      if ((progress = this.loader.getCount()) >= 100) {
        this.loader = null;
      } else if (((this.loader instanceof Screen)) && 
        (((Screen)this.loader).state > 3)) {
        this.loader = null;
      }
      drawProgress(g, progress); return;
    }
    drawProgress(g, 100);
  }
  
  private void drawProgress(Graphics g, int percent)
  {
    // Example: a height of 40 at 25 percent hides 30 rows, so frame 1 shows only its bottom 10.
    int hiddenHeight = this.progressFrame.height * (100 - percent) / 100;
    this.progressFrame.setFrame(1);
    
    g.setClip(this.progressFrame.posX, 
      this.progressFrame.posY + hiddenHeight, this.progressFrame.width, 
      this.progressFrame.height - hiddenHeight);
    this.progressFrame.paint(g);
    
    // Resets the clip to the full screen so that later drawing is not cut off.
    g.setClip(0, 0, getScreenWidth(), getScreenHeight());
  }
  
  public final void update() {}
  
  /**
   * Takes the access marker and ignores it; it only opens the private constructor.
   */
  public LoadingScreen(GameCanvas owner, LoadingScreenAccess access)
  {
    this(owner);
  }
}
