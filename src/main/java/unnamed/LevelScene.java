/*
 * Runs one playable level of a side-scroller in which the player stays at a fixed x and the world
 * moves past instead: every object's x changes while the player only moves up and down between
 * minY and maxY. onShow loads sprites and calls resetStage, which builds three rows of objects
 * from the per-world tables picked by difficulty. updateScene does the logic each update in
 * playState 2: the event clock, milestone score, collision checks, then one of jump, finish,
 * attack or slide, then the rolling ball. paintScene draws the layers, and drawObstacles also
 * shifts every object, so the world only moves while painting and the paint order matters. Key
 * slots map through the shuffled laneOrder to moves, and computeOutcome reports 1, 0, -1 or -2 to
 * the caller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelScene extends GameplayScreen {
   /**
    * Distance before the finish object's x at which the final run begins; updateScene, drawRunner
    * and applyControl all test the same probe point against it.
    */
   private static final int HIT_MARGIN = 70;
   /**
    * Vertical base offset; hudTop adds 22 - bottomBarY, so in hudTop + y the bottomBarY terms
    * cancel and leave -58.
    */
   private int y = -80 + GameCanvas.bottomBarY;
   private AnimatedImage cloudSprite;
   private AnimatedImage skySprite;
   private AnimatedImage hillSprite;
   private AnimatedImage treeSprite;
   private AnimatedImage bushSprite;
   private AnimatedImage bannerSprite;
   /**
    * Indexed by object kind; onShow fills slots 0 to 2, and kind 3 is drawn with coinSprite
    * instead.
    */
   private AnimatedImage[] obstacleSprites;
   private AnimatedImage coinSprite;
   private AnimatedImage runnerSprite;
   private AnimatedImage jumpSprite;
   private AnimatedImage finishSprite;
   private AnimatedImage flagSprite;
   private AnimatedImage slideSprite;
   private AnimatedImage duckSprite;
   private AnimatedImage kickSprite;
   private String musicFile = "400.mid";
   /**
    * Only its length is read, as the step count that ends updateEndSequence.
    */
   private final int[] laneOffsets = new int[]{0, 1, 2};
   private int frameTick = 0;
   private int frameTicksPerStep = 1;
   private int laneStep = 0;
   /**
    * Extra x added to the runner's drawn position during the final approach; updateFinish raises
    * it by 8 per update.
    */
   private int scrollDistance;
   private boolean endingPhase;
   /**
    * Distance to cover in this world, WORLD_LENGTHS minus the player's x and sprite width; also
    * the base of the ten score milestones.
    */
   private int endX;
   /**
    * Distance still to go, shown as the "m" label and clamped at 0 in updateScene.
    */
   private int distanceLeft;
   /**
    * Indexed by worldIndex, like every per-world table here, so worldIndex must stay within 0 to
    * 2.
    */
   private static final int[] WORLD_LENGTHS = new int[]{3220, 3520, 3400};
   /**
    * Position passed to the menu's drawNumber for the distance label.
    */
   private static final int[] DISTANCE_LABEL_POS = new int[]{0, 37};
   private int hudTop = 22 - GameCanvas.bottomBarY;
   private int worldIndex;
   /**
    * Row 0 comes from obstacleData, row 1 from coinData and row 2 from extraData; drawObstacles
    * treats the row index as the lane. Element [0][0] is the reference object whose x measures how
    * far the world has moved.
    */
   private Obstacle[][] obstacleGrid;
   /**
    * Only element 0 is read, as the common base for the layer offsets in drawBackground.
    */
   private int[] parallaxOffsets = new int[]{0, 0};
   /**
    * The scroll fields collect per-layer background offsets; applyMotion and setDirection add to
    * them, and drawBackground and drawParallax reset them to 0 once they pass a width.
    */
   private int skyScroll = 1;
   private int hillScroll = 1;
   private int treeScroll = 0;
   private int bushScroll = 0;
   private int groundScroll = 0;
   private int farScroll = 0;
   // start position of the player: x, y
   private final int[] playerPos;
   /**
    * Top y of the player; computeLane derives the row from its bottom edge, playerY +
    * playerHeight.
    */
   private int playerY;
   /**
    * With the -58 from hudTop + y, minY works out to 42 and maxY to 92.
    */
   private int minY;
   private int maxY;
   /**
    * True while no move key is held; drawRunner then draws the standing frame. A key press clears
    * it and a release or idle sets it again.
    */
   private boolean runnable = true;
   private static final int playerWidth = 40;
   private static final int playerHeight = 108;
   /**
    * Running frame, cycled 1, 2, 3 by drawRun; frame 0 is the standing pose.
    */
   private int runFrame = 1;
   /**
    * When set, clearStates drops one action flag on the next drawObstacles pass.
    */
   private boolean stateDirty = true;
   /**
    * Always the opposite of runDirection; it is the sign used when shiftObstacle moves objects.
    */
   private int facingStep = 1;
   private boolean isKicking = false;
   /**
    * Tile counts for the kind-0 entries of each world, used in order. A kind-0 entry past the end
    * of this list is skipped and leaves a null slot, so each list needs at least as many counts as
    * there are kind-0 entries.
    */
   private int[][] obstacleLanes;
   /**
    * Each entry is {row, x, kind}; rows are 20 pixels apart, starting at groundTop.
    */
   private int[][][] obstacleData;
   private int[][] coinLanes;
   /**
    * Each world's last entry here is kind 3, which buildObstacles stores as finishObstacle.
    */
   private int[][][] coinData;
   private int[][] extraLanes;
   private int[][][] extraData;
   /**
    * Works out to 142 through the same -58 offset; it is the top of row 0.
    */
   private int groundTop;
   /**
    * Frame of jumpSprite for each kickStep during a slide; nine steps, ending back on frame 0.
    */
   private static final int[] KICK_ANIM = new int[]{0, 1, 2, 3, 2, 3, 2, 3, 0};
   private int kickStep = 0;
   private int kickOffsetRight = 7 - 5;
   private int kickOffsetLeft = 22;
   private int animTimer = 0;
   private int animInterval = 1;
   private boolean isSliding = false;
   private int kickOffsetY;
   private boolean hasFlipped = false;
   /**
    * Lets a kind-1 contact compute slideShift only on its first overlapping check; it is set again
    * as soon as the player no longer overlaps.
    */
   private boolean firstHit = true;
   /**
    * Frame of kickSprite for each runAnimIndex; its eight entries set the length of a jump.
    */
   private static final int[] JUMP_FRAMES = new int[]{0, 1, 0, 1, 0, 1, 0, 1};
   private int runAnimIndex = 0;
   private int runAnimTick = 0;
   private int hitFrame = 0;
   private boolean didLand = false;
   /**
    * Id of the kind-2 object being jumped over, so drawEntry draws only that one with hitFrame;
    * updateJump sets it back to -1 when the jump ends.
    */
   private int hitTargetId;
   private boolean isJumping = false;
   private int jumpStartOffset = 0;
   private int jumpTicksPerFrame = 3;
   private Obstacle hitObstacle = null;
   private int kickBaseX = 5;
   private boolean isAttacking = false;
   private int attackTick = 0;
   private int attackInterval = 1;
   private int attackFrame = 0;
   private int attackFrames = 3;
   /**
    * Random delay in milliseconds, taken from spawnRanges, after which the banner comes up and the
    * lanes are reshuffled.
    */
   private long nextEventDelay = 0L;
   private long startTime = 0L;
   /**
    * Minimum and exclusive maximum of nextEventDelay per world; for world 0 the delay falls
    * between 5000 and 6999 ms.
    */
   private static final int[][] spawnRanges = new int[][]{{5000, 7000}, {8000, 10000}, {11000, 13000}};
   /**
    * When set, the next updateScene restarts the event clock from the current time.
    */
   private boolean needSpawnRefresh = true;
   /**
    * Permutation of 0 to 3 that maps key slot i to action laneOrder[i]; drawLaneIcons shows the
    * same mapping.
    */
   private int[] laneOrder = new int[4];
   private boolean showBanner = false;
   private int bannerTimer = 0;
   /**
    * 1 or -1; picks sprite mirroring and the sign of background and object motion.
    */
   private int runDirection = 1;
   /**
    * Screen-centre x and y 22, the anchor for the flag, the picker frames and the lane icons.
    */
   private int[] centerPos;
   private int[] bannerY;
   /**
    * Positions of picker frames 0 and 1; updateScene moves their y between centerPos and the
    * player in world 1.
    */
   private int[][] bonusPos;
   private int bonusFrameStart = 0;
   private int selectedLane;
   private int selectedAction;
   /**
    * While set, onKeysChanged ignores keys and onInputRelease leaves runnable unchanged.
    */
   private boolean isBusy = false;
   /**
    * Runs the world 1 picker sequence in updateTimer, and in world 0 shows the flag and icons.
    */
   private boolean isTimed = false;
   private int timerTick = 0;
   private int timerTickLimit = 8;
   private int timerStep = 0;
   private int timerStepLimit = 4;
   private long timerStartTime = 0L;
   private long timerDelay = 1500L;
   private boolean laneShuffled = false;
   /**
    * Running id counter over all three rows, so ids are unique within the grid.
    */
   private int obstacleIndex = 0;
   /**
    * -1 means every visible object is checked; otherwise checkAllObstacles checks only this object
    * until it releases the player.
    */
   private int activeObstacleId = -1;
   /**
    * Makes computeOutcome return -2 only once per jump or slide; updateScene clears it when
    * neither is active.
    */
   private boolean hasPendingHit = false;
   private Obstacle finishObstacle = null;
   private boolean isStumbling = false;
   private boolean isFinalRun = false;
   private boolean gameOver = false;
   /**
    * One-update x correction added to every object in shiftObstacle and zeroed at the end of
    * drawObstacles.
    */
   private int slideShift = 0;
   private boolean didReachEnd = false;
   private long elapsedMs = 0L;
   private boolean isEnding = false;
   /**
    * Starting x of the reference object; startX less its current x is the distance moved.
    */
   private int startX;
   /**
    * Indexed by currentLane, each pair gives two x offsets from playerPos[0] used as the front and
    * back collision probe points.
    */
   private int[][] hitBoxes;
   /**
    * 0 when the runner sprite is unmirrored and 1 when mirrored; it picks the hitBoxes pair and is
    * not a row.
    */
   private int currentLane = 0;
   private int lastDistance = 0;
   private int originX;
   /**
    * Number of the ten distance milestones already scored.
    */
   private int milestoneCount = 0;
   /**
    * Milestone score earned and not yet taken back by stopScroll.
    */
   private int bonusScore = 0;
   private int bonusStep = -50;
   private int bonusAmount = 100;
   /**
    * Limits stopScroll to one deduction per contact; it is set again when the player is clear of
    * the object.
    */
   private boolean bonusPending = true;
   /**
    * Level time per world, passed to startTimer.
    */
   private final int[] durations = new int[]{80000, 100000, 110000};
   private AnimatedImage hitSprite;
   private AnimatedImage ballSprite;
   private boolean isLaunched = false;
   /**
    * Row of the ball in flight; drawObstacles draws its shadow and sprite with this row.
    */
   private int activeLane = 0;
   /**
    * Screen x and y of the ball, which starts at the right edge and moves left.
    */
   private int[] runnerPos;
   /**
    * Updates per ball frame; with three frames, runFrameCursor wraps at 18.
    */
   private int runFramesPerCycle = 6;
   private int runFrameCursor = 0;
   /**
    * Width and height of the ellipse drawn under the ball.
    */
   private final int[] shadowSize = new int[]{50, 8};
   /**
    * Per world, then per row, the distances travelled at which a ball launches; world 0 has none.
    */
   private int[][][] spawnSchedule;
   /**
    * Per row, index of the next spawnSchedule entry.
    */
   private int[] spawnIndex;
   private boolean isHit = false;
   /**
    * Time of the last ball hit; input stays locked for 1000 ms after it.
    */
   private long hitTimestamp = 0L;

   /**
    * Builds the positions and per-world tables; sprite-dependent setup waits for onShow, since the
    * sizes are not known yet.
    */
   public LevelScene(String name, int stage, boolean standalone) {
      super(name, 1, stage, standalone);
      this.scrollDistance = 0;
      this.endingPhase = false;
      this.obstacleGrid = null;
      // Player start: x 15 and y 137 + y, which is 57 + bottomBarY.
      this.playerPos = new int[]{15, 137 + this.y};
      this.playerY = this.playerPos[1];
      this.minY = 100 + this.hudTop + this.y;
      this.maxY = 150 + this.hudTop + this.y;
      this.obstacleLanes = new int[][]{{15, 12}, {9, 6, 10}, {15, 10}};
      this.obstacleData = new int[][][]{{{0, 440, 2}, {0, 740, 0}, {0, 1047, 1}, {0, 1640, 0}, {0, 2222, 1}, {0, 2422, 2}, {0, 2650, 2}, {0, 3000, 1}}, {{0, 240, 2}, {0, 640, 2}, {0, 832, 1}, {0, 1340, 2}, {0, 1508, 1}, {0, 1636, 0}, {0, 1828, 1}, {0, 1879, 0}, {0, 2050, 1}, {0, 2150, 2}, {0, 2405, 0}, {0, 2610, 1}, {0, 2800, 1}, {0, 2933, 1}, {0, 3050, 2}, {0, 3350, 1}}, {{0, 240, 0}, {0, 640, 2}, {0, 840, 2}, {0, 1444, 2}, {0, 1572, 2}, {0, 2037, 2}, {0, 2300, 2}, {0, 2405, 0}, {0, 2900, 2}, {0, 3308, 2}}};
      this.coinLanes = new int[][]{{21, 12, 10}, {15, 12, 6, 5}, {6, 18, 12, 5, 10, 8, 6}};
      this.coinData = new int[][][]{{{1, 240, 2}, {1, 600, 2}, {1, 868, 0}, {1, 1500, 2}, {1, 1768, 0}, {1, 2011, 1}, {1, 2422, 2}, {1, 2522, 1}, {1, 2650, 0}, {1, 2860, 1}, {1, 3300, 3}}, {{1, 640, 0}, {1, 947, 1}, {1, 1144, 2}, {1, 1444, 0}, {1, 1700, 1}, {1, 2010, 0}, {1, 2363, 0}, {1, 2468, 1}, {1, 2800, 1}, {1, 3050, 2}, {1, 3230, 2}, {1, 3600, 3}}, {{1, 304, 0}, {1, 419, 1}, {1, 940, 1}, {1, 1244, 0}, {1, 1687, 1}, {1, 1845, 0}, {1, 2137, 1}, {1, 2350, 0}, {1, 2800, 0}, {1, 3140, 1}, {1, 3500, 3}}};
      this.extraLanes = new int[][]{{12, 10}, {9, 3, 3, 5, 3}, {6, 9, 12, 9, 13}};
      this.extraData = new int[][][]{{{2, 240, 1}, {2, 440, 1}, {2, 1350, 2}, {2, 1896, 0}, {2, 2222, 1}, {2, 2522, 0}, {2, 2732, 1}, {2, 3000, 1}}, {{2, 440, 2}, {2, 640, 0}, {2, 819, 1}, {2, 1508, 2}, {2, 1879, 0}, {2, 1930, 1}, {2, 2010, 0}, {2, 2300, 0}, {2, 2405, 1}, {2, 2600, 1}, {2, 2870, 0}, {2, 2933, 1}, {2, 3230, 1}, {2, 3350, 1}}, {{2, 240, 0}, {2, 355, 1}, {2, 419, 0}, {2, 840, 0}, {2, 1083, 1}, {2, 1180, 0}, {2, 1359, 1}, {2, 1909, 2}, {2, 2505, 1}, {2, 2715, 1}, {2, 2900, 0}, {2, 3140, 1}}};
      this.groundTop = 200 + this.hudTop + this.y;
      // Both picker frames start at the player's drawn height, and updateScene moves them in world
      // 1.
      this.bannerY = new int[]{this.playerY - GameCanvas.bottomBarY, this.playerY - GameCanvas.bottomBarY};
      this.bonusPos = new int[][]{{this.playerPos[0] + 30, this.bannerY[0]}, {this.playerPos[0] + 45, this.bannerY[1]}};
      this.hitBoxes = new int[][]{{10, 42}, {42, 10}};
      this.runnerPos = new int[2];
      // A schedule entry of 0 fires on the first check, because travelled never drops below
      // playerPos[0] plus the runner width.
      this.spawnSchedule = new int[][][]{{new int[0], new int[0], new int[0]}, {{3250}, {400, 1000, 2600}, {0, 1100}}, {new int[0], {100, 1600, 3000}, {600, 1100, 1800, 2400}}};
      this.spawnIndex = new int[]{0, 0, 0};
   }

   /**
    * Loads sprites while raising the progress value, then starts the level.
    */
   public final void onShow() {
      super.onShow();

      try {
         ((GameCanvas)this.canvas).setCurrentSound(this.musicFile);
         this.setProgress(20);
         this.skySprite = AnimatedImage.loadImage("207.jpg");
         this.coinSprite = AnimatedImage.loadSheet("415.png", 1, 1);
         this.bushSprite = AnimatedImage.loadSheet("410.png", 1, 1);
         this.cloudSprite = AnimatedImage.loadImage("208.png");
         this.setProgress(40);
         this.hillSprite = AnimatedImage.loadImage("402.png");
         this.treeSprite = AnimatedImage.loadImage("209.png");
         this.bannerSprite = AnimatedImage.loadImage("414.png");
         this.setProgress(60);
         // Four slots, indexed by kind; kind 3 has no sprite here and uses coinSprite.
         this.obstacleSprites = new AnimatedImage[4];
         this.obstacleSprites[0] = AnimatedImage.loadSheet("407.png", 3, 1);
         this.obstacleSprites[1] = AnimatedImage.loadImage("408.png");
         this.obstacleSprites[2] = AnimatedImage.loadSheet("409.png", 3, 1);
         this.setProgress(80);
         this.runnerSprite = AnimatedImage.loadSheet("403.png", 2, 2);
         this.jumpSprite = AnimatedImage.loadSheet("406.png", 2, 2);
         this.kickSprite = AnimatedImage.loadSheet("405.png", 2, 1);
         this.setProgress(99);
         this.duckSprite = AnimatedImage.loadSheet("404.png", 3, 1);
         this.slideSprite = AnimatedImage.loadSheet("411.png", 2, 1);
         this.flagSprite = AnimatedImage.loadImage("412.png");
         this.finishSprite = AnimatedImage.loadSheet("413.png", 4, 2);
         this.hitSprite = AnimatedImage.loadSheet("416.png", 3, 1);
         this.ballSprite = AnimatedImage.loadSheet("203.png", 1, 3);
      } catch (Exception e) {
      }

      // resetStage reads runnerSprite.width and buildObstacles reads obstacleSprites[0].width, so
      // it must run after the loads.
      this.resetStage();
   }

   /**
    * Sets the starting counters, builds the world for the current difficulty and places the
    * player.
    */
   private void resetStage() {
      // Four balls can hit the player; each hit takes one, and at zero the run ends.
      this.setItemCount(4);
      this.worldIndex = GameCanvas.getDifficulty();
      this.startTimer(this.durations[this.worldIndex]);
      // World 2 has no picker or flag sequence.
      this.isTimed = this.worldIndex != 2;
      this.createObstacleGrid();
      this.startX = this.obstacleGrid[0][0].posX;
      this.originX = this.obstacleGrid[0][0].posX;
      // For world 0 and a runner 30 pixels wide, endX is 3220 - 15 - 30 = 3175.
      this.endX = WORLD_LENGTHS[this.worldIndex] - this.playerPos[0] - this.runnerSprite.width;
      this.distanceLeft = this.endX;
      this.runnerSprite.setPosition(this.playerPos[0], this.playerPos[1] - GameCanvas.bottomBarY);
      this.playerY = this.playerPos[1];
      // Sets a new key mapping and nextEventDelay; needSpawnRefresh then restarts the event clock
      // on the first update.
      this.shuffleLanes();
      this.needSpawnRefresh = true;
      this.startTime = 0L;
      // Only world 1 starts with the banner, and so with its picker, showing.
      if (this.worldIndex == 1) {
         this.showBanner = true;
      } else {
         this.showBanner = false;
      }

      this.centerPos = new int[2];
      this.centerPos[0] = this.getScreenWidth() / 2;
      this.centerPos[1] = 22;
   }

   /**
    * Builds the three rows for worldIndex in a fixed order, so ids run through obstacleData, then
    * coinData, then extraData.
    */
   private void createObstacleGrid() {
      this.obstacleGrid = new Obstacle[3][];
      this.obstacleGrid[0] = new Obstacle[this.obstacleData[this.worldIndex].length];
      this.obstacleGrid[1] = new Obstacle[this.coinData[this.worldIndex].length];
      this.obstacleGrid[2] = new Obstacle[this.extraData[this.worldIndex].length];
      this.buildObstacles(this.obstacleGrid[0], this.obstacleData[this.worldIndex], this.obstacleLanes[this.worldIndex]);
      this.buildObstacles(this.obstacleGrid[1], this.coinData[this.worldIndex], this.coinLanes[this.worldIndex]);
      this.buildObstacles(this.obstacleGrid[2], this.extraData[this.worldIndex], this.extraLanes[this.worldIndex]);
   }

   /**
    * Turns each {row, x, kind} entry into an Object with a y for its kind, using the next entry of
    * lengths as the tile count of each kind-0 row. For example, a kind-1 entry in row 1 gets posY
    * 142 + 20 + 2 = 164.
    */
   private void buildObstacles(Obstacle[] target, int[][] data, int[] lengths) {
      int lengthIndex = 0;

      for(int i = 0; i < data.length; ++i) {
         Obstacle obstacle = new Obstacle();
         obstacle.id = this.obstacleIndex;
         obstacle.row = data[i][0];
         obstacle.posX = data[i][1];
         obstacle.kind = data[i][2];
         if (obstacle.kind == 0) {
            if (lengthIndex >= lengths.length) {
               continue;
            }

            obstacle.posY = this.rowTop(obstacle.row) + 1;
            // span() is count times this tile width.
            obstacle.step = this.obstacleSprites[0].width;
            obstacle.count = lengths[lengthIndex];
            ++lengthIndex;
         } else if (obstacle.kind == 1) {
            obstacle.posY = this.rowTop(obstacle.row) + 2;
         } else if (obstacle.kind == 2) {
            // Kind-2 sprites are drawn 58 pixels above their row.
            obstacle.posY = this.rowTop(obstacle.row) - 58;
         } else if (obstacle.kind == 3) {
            obstacle.posY = this.rowTop(obstacle.row) - 8;
            // The last kind-3 entry is the finish that updateScene, drawRunner and applyControl
            // measure against.
            this.finishObstacle = obstacle;
         }

         target[i] = obstacle;
         ++this.obstacleIndex;
      }

   }

   /**
    * Row 0 starts at groundTop and each further row is 20 pixels lower; row 2 starts at 182.
    */
   private int rowTop(int row) {
      return this.groundTop + 20 * row;
   }

   /**
    * Disposes each sprite and drops every table and object, so the scene must have been shown
    * before it is hidden.
    */
   public final void onHide() {
      super.onHide();
      this.cloudSprite.dispose();
      this.cloudSprite = null;
      this.skySprite.dispose();
      this.skySprite = null;
      this.bushSprite.dispose();
      this.bushSprite = null;
      this.hillSprite.dispose();
      this.hillSprite = null;
      this.treeSprite.dispose();
      this.treeSprite = null;
      this.coinSprite.dispose();
      this.coinSprite = null;
      this.bannerSprite.dispose();
      this.bannerSprite = null;
      AnimatedImage.disposeAll(this.obstacleSprites);
      this.obstacleSprites = null;
      this.runnerSprite.dispose();
      this.runnerSprite = null;
      this.jumpSprite.dispose();
      this.jumpSprite = null;
      this.kickSprite.dispose();
      this.kickSprite = null;
      this.finishSprite.dispose();
      this.finishSprite = null;
      this.flagSprite.dispose();
      this.flagSprite = null;
      this.slideSprite.dispose();
      this.slideSprite = null;
      this.duckSprite.dispose();
      this.duckSprite = null;
      this.hitSprite.dispose();
      this.hitSprite = null;
      // The grid is null-checked because it is only built in resetStage.
      if (this.obstacleGrid != null) {
         for(int i = 0; i < this.obstacleGrid.length; ++i) {
            for(int j = 0; j < this.obstacleGrid[i].length; ++j) {
               this.obstacleGrid[i][j] = null;
            }

            this.obstacleGrid[i] = null;
         }

         this.obstacleGrid = null;
      }

      this.hitObstacle = null;
      this.finishObstacle = null;
      this.parallaxOffsets = null;
      this.obstacleData = (int[][][])null;
      this.coinData = (int[][][])null;
      this.extraData = (int[][][])null;
      this.laneOrder = null;
      this.centerPos = null;
      this.ballSprite.dispose();
      this.ballSprite = null;
      this.obstacleLanes = (int[][])null;
      this.coinLanes = (int[][])null;
      this.extraLanes = (int[][])null;
      this.hitBoxes = (int[][])null;
      this.runnerPos = null;
      this.spawnSchedule = (int[][][])null;
      this.spawnIndex = null;
      System.gc();
   }

   /**
    * Behaves like a key release, so the player goes back to the standing frame when not busy.
    */
   public final void onIdle() {
      super.onIdle();
      this.onInputRelease(-1, 0L);
   }

   /**
    * Rebases startTime so the elapsedMs worked out in updateScene continues from its last value
    * instead of jumping forward.
    */
   public final void onTick() {
      super.onTick();
      this.startTime = System.currentTimeMillis() - this.elapsedMs;
   }

   /**
    * Draws a new delay in spawnRanges and a random permutation of 0 to 3 into laneOrder. Slots 1
    * and 2 redraw until they differ from the earlier slots.
    */
   private void shuffleLanes() {
      this.nextEventDelay = (long)(Math.abs(GameCanvas.random.nextInt()) % (spawnRanges[this.worldIndex][1] - spawnRanges[this.worldIndex][0]) + spawnRanges[this.worldIndex][0]);

      int i;
      for(i = 0; i < this.laneOrder.length; ++i) {
         this.laneOrder[i] = -1;
      }

      for(i = 0; i < this.laneOrder.length; ++i) {
         // The four values sum to 6, so after 2, 0 and 3 the last slot is 1.
         if (i == 3) {
            // the last slot takes the one value (0..3) not used yet
            this.laneOrder[3] = 6 - this.laneOrder[0] - this.laneOrder[1] - this.laneOrder[2];
         } else {
            this.laneOrder[i] = Math.abs(GameCanvas.random.nextInt()) % this.laneOrder.length;
            if (i == 1) {
               while(this.laneOrder[1] == this.laneOrder[0]) {
                  this.laneOrder[1] = Math.abs(GameCanvas.random.nextInt()) % this.laneOrder.length;
               }
            } else if (i == 2) {
               while(this.laneOrder[2] == this.laneOrder[1] || this.laneOrder[2] == this.laneOrder[0]) {
                  this.laneOrder[2] = Math.abs(GameCanvas.random.nextInt()) % this.laneOrder.length;
               }
            }
         }
      }

   }

   /**
    * Starts a ball at the right screen edge in the given row, with y 50 + 26 * lane; a call while
    * a ball is already flying does nothing.
    */
   private void launchRunner(int lane) {
      if(!isLaunched) {
         this.isLaunched = true;
         this.activeLane = lane;
         this.runnerPos[0] = this.getScreenWidth();
         this.runnerPos[1] = 50 + 26 * lane;
         this.runFrameCursor = 0;
      }
   }

   /**
    * Moves a flying ball left by 2 pixels per update, or by 6 and at double frame speed after a
    * hit. It hits the player only if it is in the same row and its centre x falls inside the
    * player's span. With no ball flying, it launches the first row whose next scheduled distance
    * has passed.
    */
   private void updateRunner() {
      if(this.isLaunched) {
         if(!this.isHit) {
            this.runnerPos[0] -= 2;
            this.runFrameCursor = (this.runFrameCursor + 1) % (this.runFramesPerCycle * this.ballSprite.getFrameCount());
         } else {
            this.runnerPos[0] -= 6;
            this.runFrameCursor = (this.runFrameCursor + 2) % (this.runFramesPerCycle * this.ballSprite.getFrameCount());
         }

         // Each ball frame is held for runFramesPerCycle updates.
         this.ballSprite.setFrame(this.runFrameCursor / this.runFramesPerCycle);
         this.ballSprite.setPosition(this.runnerPos[0], this.runnerPos[1]);
         int lane = this.computeLane();
         // A jump or slide dodges the ball only while runnable is false.
         if (!this.isHit && lane == this.activeLane && (this.runnable || !this.isSliding && !this.isJumping) && this.runnerPos[0] + this.ballSprite.width / 2 < this.playerPos[0] + this.runnerSprite.width && this.runnerPos[0] + this.ballSprite.width / 2 > this.playerPos[0]) {
            this.isHit = true;
            this.hitTimestamp = System.currentTimeMillis();
            this.setItemCount(this.itemCount - 1);
            if (this.itemCount <= 0) {
               this.gameOver = true;
            }

            // Input stays locked, and the action flags stay cleared, until the 1000 ms check
            // below.
            this.isBusy = true;
            this.runnable = true;
            this.isKicking = false;
            this.isAttacking = false;
         }

         // Once fully off the left edge, the slot is free for the next launch.
         if (this.runnerPos[0] + this.ballSprite.width <= 0) {
            this.isLaunched = false;
            this.runnerPos[0] = this.getScreenWidth();
         }
      } else {
         // Distance covered so far, counted from the same reference as distanceLeft.
         int travelled = WORLD_LENGTHS[this.worldIndex] - this.distanceLeft;

         for(int i = 0; i < this.spawnSchedule[this.worldIndex].length; ++i) {
            if (this.spawnIndex[i] < this.spawnSchedule[this.worldIndex][i].length && this.spawnSchedule[this.worldIndex][i][this.spawnIndex[i]] < travelled) {
               this.launchRunner(i);
               this.spawnIndex[i]++;
               // At most one launch per update, and lower rows come first.
               break;
            }
         }
      }

      // Runs whether or not a ball is flying, so the lock ends even after the ball has left.
      if(this.isHit && System.currentTimeMillis() > this.hitTimestamp + 1000L) {
         this.isHit = false;
         this.isBusy = false;
      }

   }

   private void drawBall(Graphics g) {
      if (this.isLaunched) {
         this.ballSprite.paint(g);
      }

   }

   /**
    * Dark ellipse centred under the ball, 90 pixels below its top.
    */
   private void drawShadow(Graphics g) {
      if (this.isLaunched) {
         AnimatedImage.setColor(g, 0);
         g.fillArc(this.runnerPos[0] + (this.ballSprite.width - this.shadowSize[0]) / 2, this.runnerPos[1] + 90, this.shadowSize[0], this.shadowSize[1], 0, 360);
      }

   }

   /**
    * Logic update, only in playState 2; painting must still run to move objects, because
    * drawObstacles applies the shifts.
    */
   public final void updateScene() {
      if (this.playState == 2) {
         // Restarts the event clock after a reset, a reshuffle or the end of the world 1 picker.
         if (this.needSpawnRefresh) {
            this.startTime = System.currentTimeMillis();
            this.needSpawnRefresh = false;
         }

         this.elapsedMs = System.currentTimeMillis() - this.startTime;
         // Past the random delay, the banner shows; paintScene raises bannerTimer while it does,
         // and past 20 the lanes are reshuffled and the clock restarts.
         if (this.elapsedMs > this.nextEventDelay) {
            this.showBanner = true;
            this.isTimed = this.worldIndex != 2;
            if (this.bannerTimer > 20) {
               this.shuffleLanes();
               this.needSpawnRefresh = true;
            }
         }

         this.updateBonus();
         // With endX 3175 and the world moved 500 pixels left, 2675 remains.
         this.distanceLeft = Math.max(0, this.endX - (this.startX - this.obstacleGrid[0][0].posX));
         if (!this.isEnding) {
            this.currentLane = this.runnerSprite.mirrored ? 1 : 0;
            // Collisions are checked before the branch below, so the flags it sets take effect in
            // this same update.
            this.checkAllObstacles();
         }

         if (this.worldIndex == 1) {
            this.updateTimer();
            // Places the picker frames at one third and two thirds of the way from the anchor to
            // the player; with anchor y 22 and playerY 82, frame 1 sits at 42 and frame 0 at 62,
            // each less bottomBarY.
            this.bonusPos[1][1] = this.centerPos[1] + (this.playerY - this.centerPos[1]) / 3 - GameCanvas.bottomBarY;
            this.bonusPos[0][1] = this.centerPos[1] + (this.playerY - this.centerPos[1]) / 3 * 2 - GameCanvas.bottomBarY;
         }

         if (!this.isJumping && !this.isSliding) {
            this.hasPendingHit = false;
         }

         // Only one branch runs per update, and a jump in progress finishes before the finish
         // check.
         if (this.isJumping) {
            this.updateJump();
            if (this.runAnimIndex == 0) {
               // The world moves back, with sign -1, only on the first jump step.
               this.applyMotion(this.jumpStartOffset + this.slideShift, -1);
            }
         } else if (this.playerPos[0] + this.hitBoxes[this.currentLane][1] >= this.finishObstacle.posX - HIT_MARGIN) {
            this.isBusy = true;
            this.isFinalRun = true;
            this.isKicking = false;
            this.isTimed = false;
            this.showBanner = false;
            this.timer.pause();
            this.updateFinish();
         } else if (this.isAttacking) {
            this.applyMotion(this.kickBaseX, 1);
            this.updateAttack();
         } else if (this.isSliding) {
            // The world moves only on kick step 0.
            if (this.kickStep == 0) {
               this.applyMotion(this.slideShift, this.facingStep);
            }

            this.updateKick();
         }

         this.updateRunner();
      }
   }

   /**
    * Adds bonusAmount at each tenth of endX covered, at most one per update and ten in all; with
    * endX 3000 the thresholds are 300, 600, and so on up to 3000.
    */
   private void updateBonus() {
      int milestone = this.endX / 10;
      this.lastDistance = this.originX - this.obstacleGrid[0][0].posX;
      if (this.milestoneCount < 10 && this.lastDistance >= milestone * (this.milestoneCount + 1)) {
         this.addScore(this.bonusAmount);
         this.bonusScore += this.bonusAmount;
         ++this.milestoneCount;
      }

   }

   /**
    * True when the reference object has moved right of its start, that is, the world was pushed
    * back past the start; leftward motion is then refused.
    */
   private boolean isAtStart() {
      return this.obstacleGrid[0][0].posX > this.startX;
   }

   /**
    * Runs the walk to the finish: each update eases playerY one pixel toward the start y and adds
    * 8 to scrollDistance. Once the front probe plus scrollDistance reaches the middle of the
    * finish sprite, didReachEnd is set, and computeOutcome returns 1.
    */
   private void updateFinish() {
      if (this.endingPhase) {
         this.updateEndSequence();
      } else if (this.playerPos[0] + this.hitBoxes[this.currentLane][1] + this.scrollDistance >= this.finishObstacle.posX + this.coinSprite.width / 2) {
         this.didReachEnd = true;
      } else {
         if (this.playerY > this.playerPos[1]) {
            --this.playerY;
         } else if (this.playerY < this.playerPos[1]) {
            ++this.playerY;
         }

         this.scrollDistance += 8;
      }

   }

   /**
    * Advances laneStep every third call, because frameTick must pass frameTicksPerStep first. When
    * laneStep reaches the last laneOffsets index, it marks the end as reached.
    */
   private void updateEndSequence() {
      if (this.frameTick > this.frameTicksPerStep) {
         ++this.laneStep;
         this.frameTick = 0;
      } else {
         if (this.laneStep >= this.laneOffsets.length - 1) {
            this.laneStep = this.laneOffsets.length - 1;
            this.didReachEnd = true;
            this.isStumbling = false;
            this.runnable = true;
         }

         ++this.frameTick;
      }

   }

   /**
    * Cycles attackFrame 0, then 1, 2, 1, 2 and so on, changing every third call.
    */
   private void updateAttack() {
      if (this.attackTick > this.attackInterval) {
         if (this.attackFrame == 0) {
            ++this.attackFrame;
         } else {
            this.attackFrame = this.attackFrame == 1 ? 2 : 1;
         }

         this.attackTick = 0;
      } else {
         if (this.attackFrame > this.attackFrames - 1) {
            this.attackFrame = 0;
         }

         ++this.attackTick;
      }

   }

   /**
    * Advances kickStep every third call; once it reaches the last KICK_ANIM index, it ends the
    * slide and gives control back.
    */
   private void updateKick() {
      if (this.animTimer > this.animInterval) {
         ++this.kickStep;
         this.animTimer = 0;
      } else {
         ++this.animTimer;
         if (this.kickStep < KICK_ANIM.length - 1) {
            if (this.kickStep > 8) {
               this.applyMotion(this.obstacleSprites[1].width / 2, 1);
               if (!this.hasFlipped) {
                  this.kickOffsetY = -30;
                  this.hasFlipped = true;
                  return;
               }
            }
         } else {
            // Clears every slide-related flag together, so the next collision check starts fresh.
            this.kickStep = 0;
            this.kickOffsetY = 0;
            this.hasFlipped = false;
            this.isSliding = false;
            this.isBusy = false;
            this.isKicking = false;
            this.runnable = true;
         }
      }

   }

   /**
    * Draws background, objects and player, then the HUD for world 0 and the banner or picker. It
    * also times the banner by counting paints.
    */
   public final void paintScene(Graphics g) {
      if (this.isStumbling) {
         this.showBanner = false;
      }

      this.drawBackground(g);
      if (this.worldIndex == 0) {
         this.drawTimerHud(g);
      }

      if (this.showBanner) {
         if (this.playState == 2) {
            // Counted only in playState 2, so a pause holds the banner.
            ++this.bannerTimer;
         }

         if (this.worldIndex == 1) {
            this.drawPicker(g);
            // While the picker runs, the counter is held at 0. When the picker ends, the counter
            // jumps to 50 so the check below hides the banner on this same paint, and the event
            // clock restarts.
            if (this.isTimed) {
               this.bannerTimer = 0;
            } else {
               this.bannerTimer = 50;
               this.needSpawnRefresh = true;
               this.laneShuffled = false;
            }
         } else {
            if (this.worldIndex == 2) {
               this.bannerSprite.setPosition((this.getScreenWidth() - this.bannerSprite.width) / 2, 38);
            } else {
               this.bannerSprite.setPosition(this.flagSprite.posX + 18, 38);
            }

            this.bannerSprite.paint(g);
         }

         // Outside world 1 the banner lasts 41 counted paints.
         if (this.bannerTimer > 40) {
            this.showBanner = false;
            this.bannerTimer = 0;
         }
      }

   }

   /**
    * Row from the player's bottom edge: at minY 42 it is (42 + 108 - 142) / 20 = 0, and at maxY 92
    * it is 58 / 20 = 2.
    */
   private int computeLane() {
      return Math.min(2, Math.max(0, (this.playerY + playerHeight - this.groundTop) / 20));
   }

   /**
    * Faces the player away from the centre of the jumped object, with 35 as the player's centre
    * offset: -1 when the player is at or right of it, otherwise 1.
    */
   private void updateFacing() {
      int[] centers = new int[]{35, 35};
      int side = !this.runnerSprite.mirrored ? 0 : 1;
      if (this.playerPos[0] + centers[side] >= this.hitObstacle.posX + this.obstacleSprites[2].width / 2) {
         this.runDirection = -1;
      } else if (this.playerPos[0] + centers[side] < this.hitObstacle.posX + this.obstacleSprites[2].width / 2) {
         this.runDirection = 1;
      }

      this.facingStep = -this.runDirection;
   }

   /**
    * Takes back up to 50 of the earned milestone score and vibrates once per contact. With 30
    * earned it removes 30; with 200 earned it removes 50, leaving 150.
    */
   private void stopScroll() {
      if (this.bonusPending) {
         if (-this.bonusStep >= this.bonusScore) {
            this.addScore(-this.bonusScore);
            this.bonusScore = 0;
         } else {
            this.addScore(this.bonusStep);
            this.bonusScore += this.bonusStep;
         }

         this.vibrate(500);
         this.bonusPending = false;
      }

   }

   /**
    * Tests the player against one object by kind. Kinds 1 and 2 use the object's row band and two
    * probe x values; kind 0 uses its tile span and height with probes nudged toward the facing. A
    * hit on kind 2 starts a jump and on kind 1 a slide, each with a score penalty; tile-row
    * contact sets isAttacking, and leaving it clears the flag.
    */
   private void checkObstacle(Obstacle obstacle) {
      int top = this.groundTop + 20 * obstacle.row;
      int bottom = top + 20;
      if (obstacle.kind == 2) {
         // A miss needs both probes outside the sprite less a 10-pixel inset, or the player's
         // bottom outside this row.
         if ((this.playerPos[0] + this.hitBoxes[this.currentLane][1] < obstacle.posX + 10 || this.playerPos[0] + this.hitBoxes[this.currentLane][1] > obstacle.posX + this.obstacleSprites[2].width - 10) && (this.playerPos[0] + this.hitBoxes[this.currentLane][0] < obstacle.posX + 10 || this.playerPos[0] + this.hitBoxes[this.currentLane][0] > obstacle.posX + this.obstacleSprites[2].width - 10) || this.playerY + playerHeight <= top || this.playerY + playerHeight > bottom) {
            this.bonusPending = true;
            this.hitObstacle = null;
            this.activeObstacleId = -1;
            return;
         }

         this.isJumping = true;
         this.activeObstacleId = obstacle.id;
         this.hitTargetId = this.activeObstacleId;
         this.hitObstacle = obstacle;
         this.isBusy = true;
         // Penalty and facing come before slideShift, since slideShift depends on runDirection.
         this.stopScroll();
         this.updateFacing();
         if (this.runDirection == 1) {
            // The one-update shift moves the object so it lines up with the player's side, away
            // from the direction faced.
            this.slideShift = this.playerPos[0] + this.runnerSprite.width - 50 - obstacle.posX;
         } else {
            this.slideShift = this.playerPos[0] - (obstacle.posX + this.obstacleSprites[2].width);
         }
      } else if (obstacle.kind == 1) {
         if ((this.playerPos[0] + this.hitBoxes[this.currentLane][1] < obstacle.posX || this.playerPos[0] + this.hitBoxes[this.currentLane][1] > obstacle.posX + this.obstacleSprites[1].width) && (this.playerPos[0] + this.hitBoxes[this.currentLane][0] < obstacle.posX || this.playerPos[0] + this.hitBoxes[this.currentLane][0] > obstacle.posX + this.obstacleSprites[1].width) || this.playerY + playerHeight < top || this.playerY + playerHeight >= bottom) {
            this.bonusPending = true;
            this.firstHit = true;
            this.activeObstacleId = -1;
            return;
         }

         this.isSliding = true;
         this.isBusy = true;
         this.stopScroll();
         this.activeObstacleId = obstacle.id;
         // Only the first overlapping check sets slideShift, so the player is not realigned every
         // update.
         if (this.firstHit) {
            if (this.runDirection == 1) {
               this.slideShift = this.playerPos[0] - obstacle.posX;
            } else {
               this.slideShift = this.playerPos[0] + playerWidth - (obstacle.posX + this.obstacleSprites[1].width);
            }

            this.firstHit = false;
         }
      } else if (obstacle.kind == 0) {
         int sign = this.currentLane == 0 ? 1 : -1;
         // Tile rows are ignored while sliding.
         if (this.isSliding) {
            return;
         }

         if ((this.playerPos[0] + this.hitBoxes[this.currentLane][1] - 5 * sign < obstacle.posX || this.playerPos[0] + this.hitBoxes[this.currentLane][1] - 5 * sign > obstacle.posX + obstacle.span()) && (this.playerPos[0] + this.hitBoxes[this.currentLane][0] + 20 * sign < obstacle.posX || this.playerPos[0] + this.hitBoxes[this.currentLane][0] + 20 * sign > obstacle.posX + obstacle.span()) || this.playerY + playerHeight < obstacle.posY || this.playerY + playerHeight >= obstacle.posY + this.obstacleSprites[0].height) {
            this.activeObstacleId = -1;
            this.isAttacking = false;
            return;
         }

         this.isAttacking = true;
         this.activeObstacleId = obstacle.id;
      }

   }

   /**
    * Checks each visible object, or only the held object once activeObstacleId is set, which keeps
    * a contact going until that object releases the player.
    */
   private void checkAllObstacles() {
      for(int i = 0; i < this.obstacleGrid.length; ++i) {
         for(int j = 0; j < this.obstacleGrid[i].length; ++j) {
            if (this.isVisible(this.obstacleGrid[i][j]) && (this.obstacleGrid[i][j].id == this.activeObstacleId || this.activeObstacleId == -1)) {
               this.checkObstacle(this.obstacleGrid[i][j]);
            }
         }
      }

   }

   /**
    * Advances the jump one step every fourth call, holding while playState is 16. hitFrame counts
    * 0 to 2 once per jump for the struck object. After the last JUMP_FRAMES step it clears the
    * jump and gives control back; with no balls left, the run ends after step 4.
    */
   private void updateJump() {
      this.isBusy = true;
      if (this.runAnimTick < this.jumpTicksPerFrame) {
         if (this.playState != 16) {
            ++this.runAnimTick;
         }
      } else if (this.playState != 16) {
         ++this.runAnimIndex;
         if (!this.didLand) {
            if (this.hitFrame >= 2) {
               this.didLand = true;
               this.hitFrame = 0;
            } else {
               ++this.hitFrame;
            }
         }

         this.runAnimTick = 0;
         if (this.itemCount <= 0 && this.runAnimIndex > 4) {
            this.endRun();
            this.gameOver = true;
         }

         if (this.runAnimIndex > JUMP_FRAMES.length - 1) {
            this.runAnimIndex = 0;
            this.stateDirty = true;
            this.isBusy = false;
            this.isKicking = false;
            this.isSliding = false;
            this.runnable = true;
            this.didLand = false;
            this.hitTargetId = -1;
         }
      }

   }

   /**
    * Draws the jump pose from kickSprite; once the run has ended it repaints the last position and
    * frame.
    */
   private void drawHit(Graphics g) {
      this.setSpriteFlip(this.kickSprite, this.runDirection);
      int offsetX = this.runnerSprite.mirrored ? -10 : -15;
      if (this.isEnding) {
         this.kickSprite.paint(g);
      } else {
         this.kickSprite.setFrame(JUMP_FRAMES[this.runAnimIndex]);
         this.kickSprite.setPosition(this.playerPos[0] + offsetX, 0 + this.playerY - GameCanvas.bottomBarY);
         this.kickSprite.paint(g);
      }

   }

   /**
    * Clears at most one action flag, in this priority order, each time stateDirty is set.
    */
   private void clearStates() {
      if (this.stateDirty) {
         if (this.isJumping) {
            this.isJumping = false;
         } else if (this.isKicking) {
            this.isKicking = false;
         } else if (this.isSliding) {
            this.isSliding = false;
         } else if (this.isStumbling) {
            this.isStumbling = false;
         } else if (this.isAttacking) {
            this.isAttacking = false;
         }

         this.stateDirty = false;
      }
   }

   private void drawDuck(Graphics g) {
      this.setSpriteFlip(this.duckSprite, this.runDirection);
      this.duckSprite.setFrame(this.attackFrame);
      this.duckSprite.setPosition(this.playerPos[0], this.playerY + 4 - GameCanvas.bottomBarY);
      this.duckSprite.paint(g);
   }

   /**
    * Draws a tile row as a left cap (frame 0), count - 2 middle tiles (frame 1) and a right cap
    * (frame 2). For count 15 the caps sit at 0 and 14 * step, with 13 middle tiles between.
    */
   private void drawObstacle(Graphics g, Obstacle obstacle) {
      int middleCount = obstacle.count - 2;
      int left = obstacle.posX;
      int top = obstacle.posY;
      this.obstacleSprites[0].setFrame(0);
      this.obstacleSprites[0].setPosition(left, top - GameCanvas.bottomBarY);
      this.obstacleSprites[0].paint(g);

      int i;
      for (i = 1; i <= middleCount; ++i) {
         this.obstacleSprites[0].setFrame(1);
         this.obstacleSprites[0].setPosition(left + obstacle.step * i, top - GameCanvas.bottomBarY);
         this.obstacleSprites[0].paint(g);
      }

      this.obstacleSprites[0].setFrame(2);
      this.obstacleSprites[0].setPosition(left + obstacle.step * i, top - GameCanvas.bottomBarY);
      this.obstacleSprites[0].paint(g);
   }

   /**
    * Adds per-layer speeds (sky 1, hill 2, tree and bush 3, far 4, ground 5) plus extra, signed by
    * sign times runDirection, and moves the ball 4 pixels against sign.
    */
   private void applyMotion(int extra, int sign) {
      int step = sign * this.runDirection;
      this.farScroll += (4 + extra) * step;
      this.groundScroll += (5 + extra) * step;
      this.treeScroll += (3 + extra) * step;
      this.bushScroll += (3 + extra) * step;
      this.skyScroll += (1 + extra) * step;
      this.hillScroll += (2 + extra) * step;
      this.runnerPos[0] += 4 * -sign;
   }

   /**
    * Draws the slide pose at the row's height rather than at playerY, raised by kickOffsetY.
    */
   private void drawKickEffect(Graphics g) {
      this.setSpriteFlip(this.jumpSprite, this.runDirection);
      // With no balls left, the run ends at kick step 6.
      if (this.itemCount <= 0 && this.kickStep == 6) {
         this.endRun();
         this.gameOver = true;
      }

      int top = this.groundTop - 80 + 20 * this.computeLane() + this.kickOffsetY - GameCanvas.bottomBarY;
      this.jumpSprite.setFrame(KICK_ANIM[this.kickStep]);
      if (this.runDirection == 1) {
         this.jumpSprite.setPosition(this.playerPos[0] - this.kickOffsetRight, top + 0);
      } else if (this.runDirection == -1) {
         this.jumpSprite.setPosition(this.playerPos[0] - this.kickOffsetLeft, top + 0);
      }

      this.jumpSprite.paint(g);
   }

   /**
    * Picks the pose in priority order: ball hit, slide, finish approach, attack, jump, standing,
    * running.
    */
   private void drawRunner(Graphics g) {
      if (this.isHit) {
         this.drawHit(g);
      } else if (this.isSliding) {
         this.drawKickEffect(g);
      } else if (this.playerPos[0] + this.hitBoxes[this.currentLane][1] >= this.finishObstacle.posX - HIT_MARGIN) {
         if (this.didReachEnd) {
            this.runnerSprite.setPosition(this.playerPos[0] + this.scrollDistance, this.playerY - GameCanvas.bottomBarY);
            this.runnerSprite.paint(g);
         } else {
            this.drawRun(g);
         }
      } else if (this.isAttacking) {
         this.drawDuck(g);
      } else if (this.isJumping) {
         this.drawHit(g);
      } else if (this.runnable) {
         this.drawIdle(g);
      } else {
         this.drawRun(g);
      }
   }

   /**
    * Standing pose; mirrored and unmirrored sprites use different x offsets to line up with
    * playerPos.
    */
   private void drawIdle(Graphics g) {
      this.setSpriteFlip(this.runnerSprite, this.runDirection);
      int offsetX = this.runnerSprite.mirrored ? -30 : -20;
      this.runnerSprite.setPosition(this.playerPos[0] + offsetX, this.playerY - GameCanvas.bottomBarY);
      this.runnerSprite.setFrame(0);
      this.runnerSprite.paint(g);
   }

   /**
    * Running pose; each paint advances the frame 1, 2, 3, 1 and so on.
    */
   private void drawRun(Graphics g) {
      this.setSpriteFlip(this.runnerSprite, this.runDirection);
      int offsetX = this.runnerSprite.mirrored ? -30 : -15;
      this.runnerSprite.setPosition(this.playerPos[0] + offsetX + this.scrollDistance, this.playerY - GameCanvas.bottomBarY);
      this.runnerSprite.setFrame(this.runFrame);
      this.runnerSprite.paint(g);
      this.runFrame = (this.runFrame + 1) % 4;
      this.runFrame = this.runFrame == 0 ? 1 : this.runFrame;
   }

   /**
    * Direction 1 draws unmirrored and any other value mirrored.
    */
   private void setSpriteFlip(AnimatedImage sprite, int direction) {
      if (direction == 1) {
         sprite.setMirrored(false);
         sprite.setPosition(sprite.posX, sprite.posY);
      } else {
         sprite.setMirrored(true);
         sprite.setPosition(sprite.posX, sprite.posY);
      }

   }

   /**
    * Draws each row in turn: shadow first, then the row's objects after shifting them, then the
    * runner if it is in this row, then the ball on top. Flags are cleared and slideShift is zeroed
    * only after all rows, so every object gets the same shift.
    */
   private void drawObstacles(Graphics g) {
      for(int lane = 0; lane < this.obstacleGrid.length; ++lane) {
         if (lane == this.activeLane) {
            this.drawShadow(g);
         }

         for(int i = 0; i < this.obstacleGrid[lane].length; ++i) {
            Obstacle obstacle = this.obstacleGrid[lane][i];
            // The world stops moving once the run has ended, and at the start it moves only while
            // facing right.
            if (!this.isEnding && (!this.isAtStart() || this.runDirection == 1)) {
               this.shiftObstacle(obstacle);
            }

            this.drawEntry(g, obstacle);
         }

         if (this.computeLane() == lane) {
            this.drawRunner(g);
         }

         if (lane == this.activeLane) {
            this.drawBall(g);
         }
      }

      this.clearStates();
      this.slideShift = 0;
   }

   /**
    * Moves one object by the current action's step in the facingStep direction, plus slideShift;
    * nothing moves while playState is 16.
    */
   private void shiftObstacle(Obstacle obstacle) {
      if (this.playState != 16) {
         int newX = obstacle.posX;
         if (this.isAttacking) {
            newX += (4 + this.kickBaseX) * this.facingStep;
            if (this.selectedAction == 2 || this.selectedAction == 3) {
               newX += 4 * this.facingStep;
            }
         } else if (this.isJumping) {
            if (this.runAnimIndex <= 0) {
               newX += (4 + this.jumpStartOffset) * -this.facingStep;
            }
         } else if (this.isSliding) {
            // The world jumps past the slid-over object only after kick step 7.
            int extra = this.runnerSprite.mirrored ? 5 : 0;
            if (this.kickStep > 7) {
               newX += (this.obstacleSprites[1].width + extra) * this.facingStep;
            }
         } else if (this.isKicking && (this.selectedAction == 2 || this.selectedAction == 3)) {
            newX += 4 * this.facingStep;
         }

         obstacle.posX = newX + this.slideShift;
      }
   }

   /**
    * Draws a visible object by kind. The finish is drawn at the bottom of the screen with an
    * overlay whose frame depends on how close the runner's x is.
    */
   private void drawEntry(Graphics g, Obstacle obstacle) {
      int left = obstacle.posX;
      int kind = obstacle.kind;
      int top = obstacle.posY;
      if (this.isVisible(obstacle)) {
         if (kind == 0) {
            this.drawObstacle(g, obstacle);
         } else if (kind == 3) {
            this.coinSprite.setPosition(this.finishObstacle.posX - 35, this.getScreenHeight() - this.coinSprite.height - 6);
            this.coinSprite.paint(g);
            // Overlay frame 2 shows when the runner's x is more than 12 past the finish sprite's
            // x, frame 1 when more than 6, frame 0 otherwise, and none from 14 on.
            if (this.runnerSprite.posX < this.coinSprite.posX + 14) {
               int frame;
               if (this.runnerSprite.posX > this.coinSprite.posX + 12) {
                  frame = 2;
               } else if (this.runnerSprite.posX > this.coinSprite.posX + 6) {
                  frame = 1;
               } else {
                  frame = 0;
               }

               this.hitSprite.setFrame(frame);
               this.hitSprite.setPosition(this.coinSprite.posX + 19, this.coinSprite.posY + 10);
               this.hitSprite.paint(g);
            }
         } else if (kind == 2) {
            // Only the object being jumped uses the moving hit frame.
            int frame = this.hitTargetId == obstacle.id ? this.hitFrame : 0;
            this.obstacleSprites[2].setFrame(frame);
            this.obstacleSprites[kind].setPosition(left, top - GameCanvas.bottomBarY);
            this.obstacleSprites[2].paint(g);
         } else {
            this.obstacleSprites[kind].setPosition(left, top - GameCanvas.bottomBarY);
            this.obstacleSprites[kind].paint(g);
         }
      }

   }

   /**
    * True when the object's horizontal extent overlaps 0 to screen width; tile rows use span() and
    * the finish uses coinSprite.width.
    */
   private boolean isVisible(Obstacle obstacle) {
      boolean visible = true;
      if (obstacle.kind == 0) {
         if (obstacle.posX + obstacle.span() < 0 || obstacle.posX > this.getScreenWidth()) {
            visible = false;
         }
      } else if (obstacle.kind == 3) {
         if (obstacle.posX + this.coinSprite.width < 0 || obstacle.posX > this.getScreenWidth()) {
            visible = false;
         }
      } else if (obstacle.posX + this.obstacleSprites[obstacle.kind].width < 0 || obstacle.posX > this.getScreenWidth()) {
         visible = false;
      }

      return visible;
   }

   /**
    * Tiles the hill image at y 114 across the screen, plus a second set one screen width to the
    * side that farScroll uncovers.
    */
   private void drawGround(Graphics g) {
      int tiles = this.getScreenWidth() / this.hillSprite.width + 1;

      for(int pass = 0; pass < 2; ++pass) {
         int direction;
         if (-this.farScroll > 0) {
            direction = -1;
         } else {
            direction = 1;
         }

         for(int tile = 0; tile < tiles; ++tile) {
            this.hillSprite.setPosition(-this.farScroll + this.getScreenWidth() * direction * pass + this.hillSprite.width * tile, 114);
            this.hillSprite.paint(g);
         }
      }

   }

   /**
    * The background must be drawn before drawObstacles, which paints over it and also moves the
    * objects.
    */
   private void drawBackground(Graphics g) {
      this.drawGround(g);
      this.drawParallax(g, this.skySprite, this.parallaxOffsets[0] - this.skyScroll, 0, 0);
      this.drawParallax(g, this.cloudSprite, this.parallaxOffsets[0] - this.hillScroll, 0, 1);
      this.drawParallax(g, this.treeSprite, this.parallaxOffsets[0] - this.treeScroll, 68, 2);
      this.drawParallax(g, this.bushSprite, this.parallaxOffsets[0] - this.bushScroll, 28, 3);
      this.drawObstacles(g);
      GameCanvas.getGameMenu().drawNumber(g, this.distanceLeft + " m", DISTANCE_LABEL_POS);
      // Each scroll resets once it reaches a screen width, so the values stay bounded.
      if (Math.abs(this.farScroll) >= this.getScreenWidth()) {
         this.farScroll = 0;
      }

      if (Math.abs(this.skyScroll) >= this.getScreenWidth()) {
         this.skyScroll = 0;
      }

      if (Math.abs(this.hillScroll) >= this.getScreenWidth()) {
         this.hillScroll = 0;
      }

      if (Math.abs(this.groundScroll) >= this.getScreenWidth()) {
         this.groundScroll = 0;
      }

   }

   /**
    * Tiles a layer from offset across the screen; when the scroll is not positive, the extra tile
    * goes left of the offset to fill the gap. The layer's scroll resets once the offset reaches a
    * full tile width.
    */
   private void drawParallax(Graphics g, AnimatedImage layer, int offset, int top, int layerIndex) {
      int scroll = layerIndex == 0 ? this.skyScroll : (layerIndex == 1 ? this.hillScroll : (layerIndex == 2 ? this.treeScroll : this.bushScroll));

      for(int i = 0; i <= this.getScreenWidth() / layer.width + 1; ++i) {
         layer.setPosition(offset + i * layer.width, top);
         if (i == this.getScreenWidth() / layer.width + 1 && scroll <= 0) {
            layer.setPosition(offset - layer.width, top);
         }

         layer.paint(g);
      }

      if (Math.abs(offset) >= layer.width) {
         if (layerIndex == 0) {
            this.skyScroll = 0;
         } else if (layerIndex == 1) {
            this.hillScroll = 0;
         } else if (layerIndex == 2) {
            this.treeScroll = 0;
         } else {
            this.bushScroll = 0;
         }
      }

   }

   /**
    * Marks the run as ended; objects then stop moving and drawHit repaints its last pose.
    */
   private void endRun() {
      this.runnable = true;
      this.isKicking = false;
      this.isEnding = true;
   }

   /**
    * With no balls left it returns -1 only after gameOver is set, and 0 before, so the jump or
    * kick animation can finish. Otherwise it returns -1 when timer.getElapsed() is 0, -2 once per
    * jump or slide, and 1 once the finish is reached.
    */
   public final int computeOutcome() {
      if (this.itemCount <= 0) {
         if (this.gameOver) {
            return -1;
         }
      } else {
         if (this.timer.getElapsed() == 0L) {
            this.endRun();
            return -1;
         }

         if ((this.isJumping || this.isSliding) && !this.hasPendingHit) {
            this.hasPendingHit = true;
            return -2;
         }

         if (this.didReachEnd) {
            this.runnable = true;
            return 1;
         }
      }

      return 0;
   }

   /**
    * Turns the player and nudges the layers and ball by the same speeds applyMotion uses; turning
    * left is refused at the start.
    */
   private void setDirection(int direction) {
      if (!this.isAtStart() || direction != -1) {
         this.runDirection = direction;
         this.facingStep = -direction;
         this.farScroll += 4 * direction;
         this.groundScroll += 5 * direction;
         this.treeScroll += 3 * direction;
         this.bushScroll += 3 * direction;
         this.skyScroll += 1 * direction;
         this.hillScroll += 2 * direction;
         this.runnerPos[0] += 4 * -direction;
      }
   }

   /**
    * Moves 5 pixels per key event, clamped; from 90 moving down it stops at 92.
    */
   private void moveVertical(int direction) {
      this.playerY = Math.min(this.maxY, Math.max(this.minY, this.playerY + 5 * direction));
   }

   /**
    * Runs the action that laneOrder maps to the pressed slot: 0 moves up, 1 moves down, 2 turns to
    * -1 and 3 turns to 1. It records the slot for the icon highlight first and then does nothing
    * near the finish.
    */
   private void applyControl(int slot) {
      this.selectedLane = slot;
      if (this.playerPos[0] + this.hitBoxes[this.currentLane][1] >= this.finishObstacle.posX - HIT_MARGIN) {
         return;
      }

      switch(this.laneOrder[slot]) {
      case 0:
         this.selectedAction = 0;
         if (this.isFinalRun) {
            return;
         }

         this.moveVertical(-1);
         return;
      case 1:
         this.selectedAction = 1;
         if (this.isFinalRun) {
            return;
         }

         this.moveVertical(1);
         break;
      case 2:
         // A turn away from the facing is refused during a tile-row attack.
         if (this.runDirection == 1 && this.isAttacking) {
            return;
         }

         this.isKicking = true;
         this.setDirection(-1);
         this.selectedAction = 2;
         return;
      case 3:
         if (this.runDirection == -1 && this.isAttacking) {
            return;
         }

         this.isKicking = true;
         this.setDirection(1);
         this.selectedAction = 3;
         return;
      default:
         break;
      }

   }

   /**
    * Key indexes 12 to 15 are slots 0 to 3, and only the first pressed one acts; in playState 16 a
    * key counts as a release.
    */
   public final void onKeysChanged(boolean[] keys) {
      if (this.playState == 2) {
         if (this.isBusy) {
            return;
         }

         if (keys[12]) {
            this.applyControl(0);
            this.runnable = false;
            return;
         }

         if (keys[13]) {
            this.applyControl(1);
            this.runnable = false;
            return;
         }

         if (keys[14]) {
            this.applyControl(2);
            this.runnable = false;
            return;
         }

         if (keys[15]) {
            this.applyControl(3);
            this.runnable = false;
         }
      } else if (this.playState == 16) {
         this.onInputRelease(-4, 0L);
      }

   }

   /**
    * Only keys -1 to -4 reset the pose, and only when not busy.
    */
   public final void onInputRelease(int key, long time) {
      if (this.playState == 2 || this.playState == 16) {
         if (!this.isBusy) {
            if (key == -1 || key == -3 || key == -4 || key == -2) {
               this.runnable = true;
               this.isKicking = false;
            }

         }
      }
   }

   /**
    * Runs the world 1 picker: timerStep rises every ninth update up to 3, then waits timerDelay
    * ms, jumps to 4, and on the next update resets and ends the sequence.
    */
   private void updateTimer() {
      if (this.isTimed) {
         if (this.timerTick >= this.timerTickLimit) {
            if (this.timerStep >= this.timerStepLimit) {
               this.timerStep = 0;
               this.timerStartTime = 0L;
               this.isTimed = false;
            } else {
               ++this.timerStep;
            }

            if (this.timerStep >= this.timerStepLimit - 1) {
               this.timerStartTime = System.currentTimeMillis();
            }

            this.timerTick = 0;
         } else if (this.timerStep >= this.timerStepLimit - 1) {
            if (System.currentTimeMillis() - this.timerStartTime >= this.timerDelay) {
               this.timerTick = this.timerTickLimit;
               this.timerStep = this.timerStepLimit;
            }
         } else {
            ++this.timerTick;
         }

      }
   }

   /**
    * Draws picker frames from bonusFrameStart to lastFrame, at most frame 1. At step 2 it adds the
    * flag and banner and hides frame 0 from then on. From step 3 it reshuffles once and shows the
    * key icons, and bonusFrameStart 4 leaves no frames to draw.
    */
   private void drawPicker(Graphics g) {
      if (this.isTimed && !this.isStumbling) {
         int lastFrame;
         if (this.timerStep >= this.timerStepLimit - 2) {
            lastFrame = this.timerStepLimit - 3;
         } else {
            lastFrame = this.timerStep;
         }

         int offsetX = this.runnerSprite.mirrored ? -20 : 0;

         for(int frame = this.bonusFrameStart; frame <= lastFrame; ++frame) {
            this.slideSprite.setFrame(frame);
            this.slideSprite.setPosition(this.bonusPos[frame][0] + offsetX, this.bonusPos[frame][1]);
            this.slideSprite.paint(g);
         }

         if (this.timerStep == this.timerStepLimit - 2) {
            this.flagSprite.setPosition(this.centerPos[0], this.centerPos[1]);
            this.flagSprite.paint(g);
            this.bannerSprite.setPosition(this.flagSprite.posX + 18, 38);
            this.bannerSprite.paint(g);
            this.bonusFrameStart = 1;
         } else if (this.timerStep > this.timerStepLimit - 2) {
            if (!this.laneShuffled) {
               this.shuffleLanes();
               this.laneShuffled = true;
            }

            this.flagSprite.setPosition(this.centerPos[0], this.centerPos[1]);
            this.flagSprite.paint(g);
            this.bannerSprite.setPosition(this.flagSprite.posX + 18, 38);
            this.bannerSprite.paint(g);
            this.bonusFrameStart = this.timerStepLimit;
            this.drawLaneIcons(g);
         }

      } else {
         this.bonusFrameStart = 0;
      }
   }

   private void drawTimerHud(Graphics g) {
      if (this.isTimed) {
         this.flagSprite.setPosition(this.centerPos[0], this.centerPos[1]);
         this.flagSprite.paint(g);
         this.drawLaneIcons(g);
      }
   }

   /**
    * Draws one icon per slot around the anchor, at top, bottom, left and right offsets, showing
    * each slot's action; the pressed slot uses frames 4 to 7. selectedLane is reset so the
    * highlight lasts one paint.
    */
   private void drawLaneIcons(Graphics g) {
      int[][] offsets = new int[][]{{26, 4}, {26, 48}, {5, 27}, {48, 27}};

      for(int i = 0; i < offsets.length; ++i) {
         this.drawIcon(this.centerPos[0] + offsets[i][0], this.centerPos[1] + offsets[i][1], this.laneOrder[i] + (this.selectedLane == i ? 4 : 0), this.finishSprite, g);
      }

      this.selectedLane = -1;
   }

   private void drawIcon(int x, int y, int frame, AnimatedImage sprite, Graphics g) {
      sprite.setFrame(frame);
      sprite.setPosition(x, y);
      sprite.paint(g);
   }

   /**
    * One world object; posX moves as the world scrolls and posY stays fixed.
    */
   private static final class Obstacle {
      public int posX = 0;
      public int posY = 0;
      // 0: row of tiles, 1..2: single sprite, 3: finish
      public int kind = -1;
      public int row;
      public int id;
      public int count = 0;
      public int step = 0;

      /**
       * Drawn width of a tile row; 0 for other kinds, since their count and step stay 0.
       */
      public final int span() {
         return this.count * this.step;
      }
   }

}
