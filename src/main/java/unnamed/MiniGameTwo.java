/*
 * Runs a timed ball-timing round. onShow loads the sprites while reporting progress, then starts
 * the timer and sets three items. While playState is 2, each scene update rolls the ball right by
 * the difficulty's speed, and fire tests the ball's centre against the target zone. updateScene
 * and onInput write hits and itemLost, which computeOutcome turns into a code. onHide releases the
 * sprites, so onShow must run again before the scene is next painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The second stage's mini game: a ball rolls across the scene; fire while it is inside the target
 * zone is a hit, fire outside it or letting it pass costs an item. Enough hits win.
 */
public final class MiniGameTwo extends GameplayScreen {
   /**
    * Each array is indexed by GameCanvas.getDifficulty(), so it needs one entry per difficulty:
    * the value for startTimer, pixels per update, and hits needed to win.
    */
   private final int[] durations = new int[]{40000, 35000, 30000};
   private final int[] speeds = new int[]{4, 6, 8};
   private final int[] targets = new int[]{5, 8, 10};
   // left and right edge of the target zone, for the ball's centre
   private final int[] zone = new int[]{70, 106};
   private AnimatedImage skySprite;
   private AnimatedImage cloudSprite;
   private AnimatedImage treeSprite;
   private AnimatedImage ballSprite;
   private int ballX;
   private int ballY;
   private int hits;
   private boolean itemLost;

   public MiniGameTwo(String name, int stage, boolean standalone) {
      super(name, 1, stage, standalone);
   }

   public final void onShow() {
      super.onShow();
      this.setProgress(20);
      this.skySprite = AnimatedImage.loadImage("207.jpg");
      this.skySprite.setPosition(0, 0);
      this.cloudSprite = AnimatedImage.loadImage("208.png");
      this.cloudSprite.setPosition(10, 40);
      this.setProgress(60);
      this.treeSprite = AnimatedImage.loadImage("209.png");
      this.ballSprite = AnimatedImage.loadSheet("203.png", 1, 3);
      // The ball's bottom edge sits 40 pixels above the screen bottom, and the tree's bottom edge
      // is aligned with it.
      this.ballY = this.getScreenHeight() - 40 - this.ballSprite.height;
      this.treeSprite.setPosition(0, this.ballY + this.ballSprite.height - this.treeSprite.height);
      this.ballX = -this.ballSprite.width;
      this.setProgress(99);
      this.startTimer(this.durations[GameCanvas.getDifficulty()]);
      this.setItemCount(3);
   }

   public final void updateScene() {
      if (this.playState == 2) {
         this.ballX += this.speeds[GameCanvas.getDifficulty()];
         this.ballSprite.nextFrame();
         if (this.ballX > this.getScreenWidth()) {
            this.ballX = -this.ballSprite.width;
            this.itemLost = true;
         }
      }
   }

   public final void onInput(int key, long time) {
      if (this.playState == 2 && key == -5) {
         // Say the ball is 24 pixels wide: its centre is ballX + 12, so fire is a hit for ballX
         // from 58 to 94.
         int centre = this.ballX + this.ballSprite.width / 2;
         if (centre >= this.zone[0] && centre <= this.zone[1]) {
            this.hits++;
            this.addScore(100);
            this.vibrate(200);
         } else {
            this.itemLost = true;
         }
         this.ballX = -this.ballSprite.width;
      }
      super.onInput(key, time);
   }

   public final int computeOutcome() {
      // A win is checked first. Then -1 is returned when getElapsed() is 0 or no items are left.
      // Then -2 is returned once per lost item, since itemLost is cleared here.
      if (this.hits >= this.targets[GameCanvas.getDifficulty()]) {
         return 1;
      }
      if (this.timer.getElapsed() == 0L || this.itemCount == 0) {
         return -1;
      }
      if (this.itemLost) {
         this.itemLost = false;
         return -2;
      }
      return 0;
   }

   public final void paintScene(Graphics g) {
      this.skySprite.paint(g);
      this.cloudSprite.paint(g);
      this.treeSprite.paint(g);
      AnimatedImage.setColor(g, 16776960);
      // The frame spans every ball position whose centre is in the zone: it starts at x = 70 - w/2
      // and is 36 + w wide, for ball width w.
      g.drawRect(this.zone[0] - this.ballSprite.width / 2, this.ballY - 2, this.zone[1] - this.zone[0] + this.ballSprite.width, this.ballSprite.height + 4);
      this.ballSprite.setPosition(this.ballX, this.ballY);
      this.ballSprite.paint(g);
   }

   public final void onHide() {
      super.onHide();
      this.skySprite.dispose();
      this.skySprite = null;
      this.cloudSprite.dispose();
      this.cloudSprite = null;
      this.treeSprite.dispose();
      this.treeSprite = null;
      this.ballSprite.dispose();
      this.ballSprite = null;
   }
}
