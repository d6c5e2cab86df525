/*
 * Runs one timed shooting round: the player slides a cannon along the bottom, presses a key to run
 * a power meter that rises and falls, and releases a key to fire a shot upward at a hero who walks
 * back and forth near the top. updateScene moves the round through the mode states once per
 * update, while the draw methods called from paintScene advance most animation counters. Both
 * halves therefore share animStep, bulletFrame, cannonFrame and the frameWrapped and animEnded
 * flags, which let a mode or pose change wait for a cycle to finish. Hits add score and count
 * toward a per-difficulty target that wins the round, and the timer reaching zero loses it. onShow
 * loads sounds, images and round state before play, and onHide releases them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShootingScreen extends GameplayScreen {

    /**
     * Indexed by difficulty 0–2 and passed to startTimer; scoreAwards and levelTargets use the
     * same index, so each needs three entries.
     */
    private final int[] stageDurations;
    private       int   difficulty;
    private final int[] scoreAwards = { 50, 50, 50 };

    /**
     * Round states held in mode. Some checks compare them with < or >=, so their numeric order
     * matters: mode < stateCharge accepts the fire release, and mode >= stateAim draws the chain.
     */
    private final byte  stateIdle    = 0;
    private final byte  stateSteer   = 1;
    private final byte  stateAim     = 2;
    private final byte  stateCharge  = 3;
    private final byte  stateThrow   = 4;
    private final byte  stateFly     = 5;
    private final byte  stateSplash  = 6;
    private final byte  stateMiss    = 7;
    private final byte  stateHit     = 8;
    private final byte  stateRelease = 9;
    private final byte  stateWin     = 10;
    private final byte  stateLose    = 11;

    /**
     * Hero poses held in animState. They are also used arithmetically: a miss adds 2 and a hit
     * adds 1 to the current pose (0 becomes 2 or 1, 3 becomes 5 or 4), and showOutcome switches
     * between 0 and 3 with ±3.
     */
    private final byte  poseCharge   = 0;
    private final byte  poseIdleA    = 1;
    private final byte  poseRelease  = 2;
    private final byte  poseThrow    = 3;
    private final byte  poseIdleB    = 4;
    private final byte  poseReleaseB = 5;
    private final byte poseCelebrate = 11;
    private final byte poseDone      = 12;

    private int     mode;
    private int     animState;
    /**
     * frameWrapped is true while cannonFrame, bulletFrame or the cannon's return trip is
     * mid-cycle, and false right after a wrap; setMode with waitForEnd switches only when it is
     * false. animEnded plays the same role for the hero's animStep and setAnim.
     */
    private boolean frameWrapped;
    private boolean animEnded;
    private boolean won;
    private boolean lost;

    private       AnimatedImage   shot;
    private       AnimatedImage   effectSprite;
    private       AnimatedImage   hintLabel;
    private       AnimatedImage   cannon;
    private       AnimatedImage   hero;
    private       AnimatedImage   titleLabel;
    private       AnimatedImage   background;
    private       AnimatedImage   chain;
    private       AnimatedImage   cloud;
    private       AnimatedImage   scoreDigits;
    private       AnimatedImage   flame;
    private       AnimatedImage   ringSprite;
    private final String[] soundNames = {
        "301.wav", "302.wav", "300_background.mid"
    };
    /**
     * Each fly update subtracts shotVy from shotPos[1], so positive speeds move the shot up the
     * screen.
     */
    private int[] shotPos = new int[2];
    private int   effectX;
    private int[] cannonPos = new int[2];
    private int[] heroPos = new int[2];
    private int   power;
    private int   meter;
    private int   meterDir;

    /**
     * 'I' while the meter rises and 'D' while it falls; the direction flips only when meter lands
     * exactly on meterMax or on 0.
     */
    private char meterState;
    private int meterThreshold;
    private int meterMax;
    private int shotVy;
    private int cloudDir;
    private int cannonDir;
    private int cannonBob;
    private int cannonFrame;
    /**
     * Each cannon frame repeats three times, so a throw lasts nine paints.
     */
    private byte[] cannonFrames = {
        0, 0, 0, 1, 1, 1, 2, 2, 2
    };
    private byte[] effectFrames;
    private boolean effectActive;
    private int[]   bulletHeights;
    private int     bulletKind;
    private int     bulletFrame;
    private int     effectFrame;
    private byte[]  bulletFrames;
    private byte[]  ballFramesUp;
    private byte[]  splashFrames;

    /**
     * hitBox holds left, top, right and bottom; hitBoxInset holds the x offset, y offset, width
     * and height measured from the hero's corner.
     */
    private int[] hitBox;
    private int[] hitBoxInset;
    private int   animStep;
    private int   hitCount;
    private int[] levelTargets;
    private byte[] playerFrames;
    private byte[] armFrames;
    private int    heroSpeed;
    private char   heroFacing;
    private byte[] chargeFrames;
    private byte[] throwFrames;
    private byte[] releaseFrames;
    private final int[] chainOffset;
    private final int[] ringOffset;
    private final int[] flameOffset;

    private int flameTick;

    private int flameDelay;

    /**
     * Vertical offset for the hint effect, indexed by the hero's sheet frame number; the 3×4 sheet
     * has 12 frames.
     */
    private final int[]   heroYOffsets;
    private       boolean hintVisible;

    /**
     * 'D' or 'U' for moveCannon's trip; it holds the char default until resetRound sets 'D'.
     */
    private char cannonDirection;
    private boolean cloudFlashed;

    public ShootingScreen(String name, int stage, boolean standalone) {
        super(name, 1, stage, standalone);
        this.stageDurations = new int[]{ 80000, 80000, 90000 };
        this.bulletHeights = new int[]{ 30, 20, 15 };
        this.bulletFrames = new byte[]{ 0, 0, 1, 1, 2 };
        this.ballFramesUp = new byte[]{ 0, 0, 1, 1, 1 };
        this.splashFrames = new byte[]{ 6, 6, 6, 6, 7 };
        this.hitBox = new int[4];
        this.hitBoxInset = new int[]{ 20, 10, 20, 20 };
        this.levelTargets = new int[]{ 10, 15, 20 };
        // playerFrames and armFrames have the same length because drawArm reuses the hero's
        // animStep to index armFrames.
        this.playerFrames = new byte[]{ 8, 8, 8, 6, 6, 6, 7, 7, 7, 8, 8, 8 };
        this.armFrames = new byte[]{ 2, 2, 2, 0, 0, 0, 1, 1, 1, 2, 2, 2 };
        this.chargeFrames = new byte[]{ 3, 3, 3, 4, 4, 4, 5, 5, 5 };
        this.throwFrames = new byte[]{ 0, 0, 0, 1, 1, 1, 2, 2, 2 };
        this.releaseFrames = new byte[]{ 11, 11, 11, 9, 9, 9, 10, 10, 10, 11, 11, 11 };
        this.effectFrames = new byte[]{ 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
        this.effectActive = false;
        this.effectFrame = 0;
        this.chainOffset = new int[]{ 7, 24 };
        this.ringOffset = new int[]{ 1, 22 };
        this.flameOffset = new int[]{ 1, 98 };
        this.flameTick = 0;
        this.flameDelay = 2;
        this.heroYOffsets = new int[]{ 5, 5, 5, 5, 5, 5, 5, 5, 13, -6, 5, 5 };
        this.hintVisible = false;
        this.cloudFlashed = false;
    }

    /**
     * Loads sounds and images and resets all round state, reporting progress from 0 up to 99 along
     * the way.
     */
    private void loadRecordValues() {
        String[] sounds = this.soundNames;
        setProgress(0);
        for (byte b = 0; b < sounds.length; b++) {
            // The last name becomes the current sound; the other names are only preloaded.
            if (b == sounds.length - 1) {
                ((GameCanvas)this.canvas).setCurrentSound(sounds[b]);
            } else {
                ((GameCanvas)this.canvas).loadSound(sounds[b]);
            }
        }
        setProgress(20);
        this.difficulty = GameCanvas.getDifficulty();
        // Difficulty must be 0–2, because it indexes three-entry arrays here and in the HUD, the
        // scoring and the win check.
        startTimer(this.stageDurations[this.difficulty]);
        setProgress(40);
        // Starting in stateRelease with poseThrow sends the first running updates through
        // moveCannon, and then through resetRound once idle is allowed.
        this.mode = this.stateRelease;
        this.animState = this.poseThrow;
        this.won = false;
        this.lost = false;
        this.hitCount = 0;
        this.frameWrapped = false;
        this.animEnded = false;
        this.meter = 0;
        this.meterDir = 1;
        this.meterState = 'I';
        this.meterThreshold = 50;
        this.meterMax = 100;
        this.cannonFrame = 0;
        this.cannonDir = 1;
        this.cannonBob = 1;
        this.cloudDir = 1;
        this.bulletFrame = 0;
        this.animStep = 0;
        // The hero walks 2, 4 or 6 pixels per update for difficulty 0, 1 or 2.
        this.heroSpeed = (this.difficulty + 1) * 2;
        this.heroFacing = 'L';
        setProgress(60);
        this.hero = AnimatedImage.loadSheet("300.png", 3, 4);
        this.titleLabel = AnimatedImage.loadImage("310.png");
        this.cannon = AnimatedImage.loadSheet("302.png", 4, 1);
        this.shot = AnimatedImage.loadSheet("303.png", 1, 3);
        this.effectSprite = AnimatedImage.loadSheet("301.png", 3, 3);
        this.background = AnimatedImage.loadImage("304.jpg");
        this.chain = AnimatedImage.loadSheet("305.png", 1, 1);
        this.cloud = AnimatedImage.loadSheet("306.png", 1, 1);
        this.hintLabel = AnimatedImage.loadSheet("309.png", 1, 3);
        this.scoreDigits = AnimatedImage.loadSheet("019.png", 13, 1);
        this.flame = AnimatedImage.loadSheet("308.png", 3, 1);
        this.ringSprite = AnimatedImage.loadSheet("307.png", 2, 1);
        setProgress(80);
        // These positions depend on the loaded frame sizes, so the images must be loaded first.
        // The hero is centred horizontally at one fifth of the screen height, and the cannon is
        // centred on the bottom edge with the shot just above it.
        this.heroPos[0] = getScreenWidth() / 2 - this.hero.width / 2;
        this.heroPos[1] = getScreenHeight() / 5;
        this.cannonPos[0] = getScreenWidth() / 2 - this.cannon.width / 2;
        this.cannonPos[1] = getScreenHeight() - this.cannon.height;
        this.shotPos[1] = this.cannonPos[1] - this.shot.height;
        // The cloud sits 5 pixels from the left, with its bottom at three quarters of the screen
        // height.
        this.cloud.setPosition(5, getScreenHeight() * 3 / 4 - this.cloud.height);
        setProgress(99);
    }

    private int randomInt(int bound) {
        // Uses the absolute value of the shared generator's output, reduced by the remainder;
        // callers test randomInt(10) < n as an n-in-10 chance.
        return Math.abs(GameCanvas.random.nextInt()) % bound;
    }

    private int randomSign() {
        return (randomInt(10) < 5) ? 1 : -1;
    }

    private boolean isRunning() {
        // The counters, the meter, the cloud and cannon jitter, and updateScene beyond its
        // win/lose checks all advance only while playState is 2.
        return (super.playState == 2);
    }

    /**
     * With waitForEnd set, the change is skipped while animEnded is true, that is, until navigate
     * has just wrapped animStep back to 0; otherwise the new pose starts at step 0 at once.
     */
    private void setAnim(int pose, boolean waitForEnd) {
        if (!waitForEnd || !this.animEnded) {
            this.animStep = 0;
            this.animState = pose;
            this.animEnded = false;
        }
    }

    /**
     * Called once per paint. With the 9-entry chargeFrames, steps 1–8 are reached with animEnded
     * true, and the move from 8 back to 0 clears it.
     */
    private void navigate(int length) {
        if (!isRunning()) {
            return;
        }
        if (this.animStep < length - 1) {
            this.animStep++;
            this.animEnded = true;
        } else {
            this.animStep = 0;
            this.animEnded = false;
        }
    }

    /**
     * A mode switch restarts bulletFrame and cannonFrame and clears frameWrapped, so the animation
     * of the next mode starts from its first entry.
     */
    private void setMode(int newMode, boolean waitForEnd) {
        if (!waitForEnd || !this.frameWrapped) {
            this.mode = newMode;
            this.bulletFrame = 0;
            this.cannonFrame = 0;
            this.frameWrapped = false;
        }
    }

    /**
     * Follows the same wrap rule as navigate, applied to the cannon's throw frames.
     */
    private void advanceCannonFrame(int length) {
        if (!isRunning()) {
            return;
        }
        if (this.cannonFrame < length - 1) {
            this.cannonFrame++;
            this.frameWrapped = true;
        } else {
            this.cannonFrame = 0;
            this.frameWrapped = false;
        }
    }

    /**
     * Shifts every entry by delta unless the first entry already equals base. resetRound passes
     * minus the first entry, so {2,2,3,3,4} would become {0,0,1,1,2}.
     */
    private void shiftBulletFrames(int delta, int base) {
        if (this.bulletFrames[0] == base) {
            return;
        }
        for (byte b = 0; b < this.bulletFrames.length; b++) {
            this.bulletFrames[b] = (byte)(this.bulletFrames[b] + delta);
        }
    }

    /**
     * Shared by the fly and splash draws; the wrap of the splash cycle is what lets the switch
     * from splash to miss go through.
     */
    private void advanceBulletFrame(int length) {
        if (!isRunning()) {
            return;
        }
        if (this.bulletFrame < length - 1) {
            this.bulletFrame++;
            this.frameWrapped = true;
        } else {
            this.bulletFrame = 0;
            this.frameWrapped = false;
        }
    }

    /**
     * Drives the hero once per running update. In pose 0 the hero walks through handleChoice and
     * has a 2-in-10 chance to stop in pose 3; in pose 3 it has a 5-in-10 chance to walk again.
     * After a hit (poses 1 and 4) the hint effect is switched on. After a hit or a miss, the hero
     * returns to base pose 0 or 3 once its current cycle ends.
     */
    private void showOutcome() {
        if (this.animState == this.poseCharge) {
            maybeChangePose(3, 2);
            handleChoice();
        } else if (this.animState == this.poseIdleA) {
            this.hintVisible = true;
            setAnim(this.poseCharge, true);
        } else if (this.animState == this.poseRelease) {
            setAnim(this.poseCharge, true);
        } else if (this.animState == this.poseThrow) {
            maybeChangePose(-3, 5);
        } else if (this.animState == this.poseIdleB) {
            this.hintVisible = true;
            setAnim(this.poseThrow, true);
        } else if (this.animState == this.poseReleaseB) {
            setAnim(this.poseThrow, true);
        }
    }

    private void maybeChangePose(int delta, int chance) {
        // Rolls only at a cycle boundary, so the wait inside setAnim is already met.
        if (!this.animEnded && randomInt(10) < chance) {
            setAnim(this.animState + delta, true);
        }
    }

    /**
     * Turns the hero around when its next half-width would cross a screen edge, and mirrors the
     * image while it faces right; it then steps heroSpeed pixels. For example, on a 240-pixel
     * screen a 60-pixel hero facing right turns at x >= 150, and one facing left turns at x <= 30.
     */
    private void handleChoice() {
        if (this.heroFacing == 'R') {
            if (this.heroPos[0] + this.hero.width + this.hero.width / 2 >= getScreenWidth()) {
                this.heroFacing = 'L';
                this.hero.setMirrored(false);
            }
        } else if (this.heroPos[0] <= this.hero.width / 2) {
            this.heroFacing = 'R';
            this.hero.setMirrored(true);
        }
        if (this.heroFacing == 'R') {
            this.heroPos[0] = this.heroPos[0] + this.heroSpeed;
        } else {
            this.heroPos[0] = this.heroPos[0] - this.heroSpeed;
        }
    }

    private void updateMeter() {
        if (this.meterState == 'I') {
            if (this.meter == this.meterMax) {
                this.meterDir = -1;
                this.meterState = 'D';
            }
        } else if (this.meter == 0) {
            this.meterDir = 1;
            this.meterState = 'I';
        }
        // The thresholds shift by one with the direction, so the same breakpoints apply both ways.
        // Rising from 0 the meter goes 4, 8, 12, 16, 20, then by 5 to 40, by 8 to 80, and by 10 to
        // 100. Falling it goes 90, 80, then by 8 to 40, by 5 to 20, and by 4 to 0. Both ends are
        // hit exactly, which the equality checks above rely on.
        if (this.meter >= 80 + -1 * this.meterDir) {
            this.meter += 10 * this.meterDir;
        } else if (this.meter >= 40 + -1 * this.meterDir) {
            this.meter += 8 * this.meterDir;
        } else if (this.meter >= 20 + -1 * this.meterDir) {
            this.meter += 5 * this.meterDir;
        } else if (this.meter >= 0 + -1 * this.meterDir) {
            this.meter += 4 * this.meterDir;
        }
        // power spans 0–70; for example, a meter of 48 gives 70*48/100 = 33. drawScene uses it for
        // the chain length and the ring drop.
        this.power = 70 * this.meter / this.meterMax;
    }

    private void moveShot() {
        this.shotPos[1] = this.shotPos[1] - this.shotVy;
    }

    /**
     * Each splash update slows the shot by 2 before moving it. From the initial 10 the shot rises
     * 8, 6, 4, 2 and 0 pixels, and at -2 it starts falling, which is when the splash asks for
     * stateMiss.
     */
    private void accelerateShot() {
        this.shotVy -= 2;
        this.shotPos[1] = this.shotPos[1] - this.shotVy;
    }

    /**
     * With insets {20, 10, 20, 20}, a hero at (100, 48) gets a box from 120 to 140 across and from
     * 58 to 78 down.
     */
    private void updateHitBox() {
        this.hitBox[0] = this.heroPos[0] + this.hitBoxInset[0];
        this.hitBox[1] = this.heroPos[1] + this.hitBoxInset[1];
        this.hitBox[2] = this.hitBox[0] + this.hitBoxInset[2];
        this.hitBox[3] = this.hitBox[1] + this.hitBoxInset[3];
    }

    private boolean checkHit() {
        // Vertical overlap is tested first. Horizontally, a left-facing hero uses the box as
        // stored; handleChoice always sets facing and mirroring together.
        if (this.shotPos[1] + this.shot.height >= this.hitBox[1] && this.shotPos[1] <= this.hitBox[3]) {
            if (this.heroFacing == 'L' && this.shotPos[0] + this.shot.width >= this.hitBox[0] && this.shotPos[0] <= this.hitBox[2]) {
                return true;
            }
            // mirrored hero: the hit box is measured from the right edge
            return (this.hero.mirrored && this.shotPos[0] + this.shot.width >= this.heroPos[0] + this.hero.width - this.hitBoxInset[0] - this.hitBoxInset[2] && this.shotPos[0] <= this.heroPos[0] + this.hero.width - this.hitBoxInset[0]);
        }
        return false;
    }

    /**
     * Sends the cannon down off the bottom in 10-pixel steps and then back up, keeping
     * frameWrapped true during the trip so that stateRelease waits. The turns compare the cannon's
     * last painted y (cannon.posY), not cannonPos, and the flag clears only on the turn from up to
     * down at the resting row.
     */
    private void moveCannon() {
        this.frameWrapped = true;
        if (this.cannonDirection == 'D') {
            if (this.cannon.posY >= getScreenHeight()) {
                this.cannonDirection = 'U';
                this.cannon.setFrame(0);
            }
        } else if (this.cannon.posY <= getScreenHeight() - this.cannon.height) {
            this.cannonDirection = 'D';
            this.frameWrapped = false;
        }
        if (this.cannonDirection == 'D') {
            this.cannonPos[1] = this.cannonPos[1] + 10;
        } else {
            this.cannonPos[1] = this.cannonPos[1] - 10;
        }
    }

    /**
     * Clears the meter, power and shot for the next shot, and sets cannonDirection to 'D' ready
     * for the next trip of moveCannon.
     */
    private void resetRound() {
        this.bulletKind = 0;
        this.cannonDirection = 'D';
        this.meter = 0;
        this.meterDir = 1;
        this.meterState = 'I';
        this.shotPos[1] = this.cannonPos[1] - this.shot.height;
        this.power = 0;
        this.cannon.setFrame(0);
        this.shot.setFrame(0);
        shiftBulletFrames(0 - this.bulletFrames[0], 0);
    }

    /**
     * Draws the background image at the origin; paintScene calls this first, so everything else is
     * drawn over it.
     */
    private void drawItemCount(Graphics graphics) {
        AnimatedImage animatedImage = this.background;
        animatedImage.setPosition(0, 0);
        animatedImage.paint(graphics);
    }

    private void drawLabel(Graphics graphics, int which) {
        AnimatedImage label;

        int x;

        int y;

        // With which 0, titleLabel is centred under the hero on a fixed row derived from the
        // screen height, so it ignores the pose offsets applied to the hero. With which 1,
        // hintLabel is centred on the shot and placed lower by half the bullet height plus half of
        // shotVy. Any other value draws nothing.
        if (which == 0) {
            x = this.hero.posX + this.hero.width / 2 - this.titleLabel.width / 2;
            y = getScreenHeight() / 5 + this.hero.height - 8;
            label = this.titleLabel;
        } else if (which == 1) {
            x = this.shot.posX + this.shot.width / 2 - this.hintLabel.width / 2;
            y = this.shot.posY + this.shot.height / 2 + this.bulletHeights[this.bulletKind] / 2 + this.shotVy / 2;
            // the label's frames run in the opposite order to the shot's
            this.hintLabel.setFrame(this.shot.getFrameCount() - (this.shot.frame + 1));
            label = this.hintLabel;
        } else {
            return;
        }
        label.setPosition(x, y);
        label.paint(graphics);
    }

    /**
     * Advances and draws the hero's pose animation, then the title label and, when hintVisible is
     * set, the hint effect. animStep moves forward here during paint, and setAnim and showOutcome
     * wait on that. b keeps the hero's sheet frame for indexing heroYOffsets.
     */
    private void drawScorePanel(Graphics graphics) {
        AnimatedImage heroImage = this.hero;
        int i = this.heroPos[0];
        int j = this.heroPos[1];
        byte b = 0;
        if (this.animState == this.poseCharge) {
            navigate(this.chargeFrames.length);
            heroImage.setFrame(this.chargeFrames[this.animStep]);
            b = this.chargeFrames[this.animStep];
        } else if (this.animState == this.poseThrow) {
            navigate(this.throwFrames.length);
            heroImage.setFrame(this.throwFrames[this.animStep]);
            b = this.throwFrames[this.animStep];
        } else if (this.animState == this.poseIdleA || this.animState == this.poseIdleB) {
            navigate(this.playerFrames.length);
            heroImage.setFrame(this.playerFrames[this.animStep]);
            b = this.playerFrames[this.animStep];
        } else if (this.animState == this.poseRelease || this.animState == this.poseReleaseB) {
            // Frame 9 of the release cycle is drawn 10 pixels higher, and the celebrate pose 10
            // pixels lower.
            if (this.releaseFrames[this.animStep] == 9) {
                j -= 10;
            }
            navigate(this.releaseFrames.length);
            heroImage.setFrame(this.releaseFrames[this.animStep]);
            b = this.releaseFrames[this.animStep];
        } else if (this.animState == this.poseCelebrate) {
            j += 10;
            navigate(this.releaseFrames.length);
            heroImage.setFrame(this.releaseFrames[this.animStep]);
            b = this.releaseFrames[this.animStep];
        } else if (this.animState == this.poseDone) {
            // poseDone keeps the current frame and takes the hint offset for frame 8.
            b = 8;
        }
        heroImage.setPosition(i, j);
        drawLabel(graphics, 0);
        heroImage.paint(graphics);
        if (this.hintVisible) {
            AnimatedImage effect = this.effectSprite;
            effect.setFrame(3);
            effect.setPosition(heroImage.posX + (heroImage.mirrored ? 6 : 0), j + this.heroYOffsets[b]);
            effect.paint(graphics);
        }
    }

    private void drawScene(Graphics graphics) {
        if (isRunning() && this.mode == this.stateAim) {
            // While aiming above the threshold, the device vibrates once per crossing and the
            // cloud jitters 3 pixels from side to side on each paint; cloudFlashed re-arms once
            // the meter drops back.
            if (this.meter > this.meterThreshold) {
                if (!this.cloudFlashed) {
                    vibrate(750);
                    this.cloudFlashed = true;
                }
                this.cloudDir *= -1;
                this.cloud.setPosition(this.cloud.posX + 3 * this.cloudDir, this.cloud.posY);
            } else {
                this.cloudFlashed = false;
            }
        }
        this.cloud.paint(graphics);
        if (this.mode >= this.stateAim) {
            // Draws power / chain.height + 1 links below the cloud; for example, a power of 33
            // with 10-pixel links draws 4.
            for (int i = 0; i <= this.power / this.chain.height; i++) {
                this.chain.setPosition(this.cloud.posX + this.chainOffset[0], this.cloud.posY + this.chainOffset[1] + i * this.chain.height);
                this.chain.paint(graphics);
            }
        }
        // flameTick counts paints, so with flameDelay at 2 the flame and ring advance on every
        // third paint.
        this.flameTick++;
        if (this.flameTick > this.flameDelay) {
            this.flameTick = 0;
            if (this.power > 0) {
                this.ringSprite.nextFrame();
            } else {
                this.ringSprite.setFrame(1);
            }
            this.flame.nextFrame();
        }
        this.flame.setPosition(this.cloud.posX + this.flameOffset[0], this.cloud.posY + this.flameOffset[1]);
        this.flame.paint(graphics);
        // The ring hangs power pixels lower, so it moves with the meter.
        this.ringSprite.setPosition(this.cloud.posX + this.ringOffset[0], this.cloud.posY + this.ringOffset[1] + this.power);
        this.ringSprite.paint(graphics);
    }

    private void drawShot(Graphics graphics) {
        if (this.mode != this.stateFly) {
            return;
        }
        // While the shot is below y 30 it is animated and drawn, with its label only below the top
        // eighth of the screen. Once it reaches y 30 or above, it is no longer drawn and the burst
        // in drawEffect starts.
        if (this.shotPos[1] > 30) {
            advanceBulletFrame(this.bulletFrames.length);
            this.shot.setFrame(this.bulletFrames[this.bulletFrame]);
            this.shot.setPosition(this.shotPos[0], this.shotPos[1]);
            if (this.shotPos[1] > getScreenHeight() / 8) {
                drawLabel(graphics, 1);
            }
            this.shot.paint(graphics);
        } else {
            this.effectActive = true;
        }
    }

    private void drawSplash(Graphics graphics) {
        if (this.mode != this.stateSplash) {
            return;
        }
        drawLabel(graphics, 1);
        // While shotVy is positive the shot is still rising and uses ballFramesUp; from 0 on, the
        // splash frames are drawn from effectSprite at effectX instead.
        if (this.shotVy > 0) {
            advanceBulletFrame(this.ballFramesUp.length);
            this.shot.setFrame(this.ballFramesUp[this.bulletFrame]);
            this.shot.setPosition(this.shotPos[0], this.shotPos[1]);
            this.shot.paint(graphics);
        } else {
            advanceBulletFrame(this.splashFrames.length);
            this.effectSprite.setFrame(this.splashFrames[this.bulletFrame]);
            this.effectSprite.setPosition(this.effectX, this.shotPos[1]);
            this.effectSprite.paint(graphics);
        }
    }

    private void drawCannon(Graphics graphics) {
        AnimatedImage cannonImage = this.cannon;
        int i = this.cannonPos[0];
        int j = this.cannonPos[1];
        // In stateThrow each paint advances the cannon frame, and while frame 1 shows, x is
        // shifted 5 pixels alternately left and right. The shift is local, so cannonPos does not
        // drift.
        if (this.mode == this.stateThrow) {
            advanceCannonFrame(this.cannonFrames.length);
            cannonImage.setFrame(this.cannonFrames[this.cannonFrame]);
            if (isRunning() && cannonImage.frame == 1) {
                this.cannonDir *= -1;
                i += 5 * this.cannonDir;
            }
        }
        cannonImage.setPosition(i, j);
        cannonImage.paint(graphics);
    }

    private void drawHud(Graphics graphics) {
        AnimatedImage digits = this.scoreDigits;
        // Draws the hits and the target as two-digit numbers from scoreDigits, each glyph placed
        // 3/5 of a digit width right of the last, with frame 12 between the two pairs. The tens
        // digit (hitCount + 10) / 10 - 1 equals hitCount / 10; for example, 13 gives 1.
        int i = 0;
        graphics.setColor(-11197918);
        graphics.fillRect(2, 25, 40, 20);
        graphics.setColor(-1);
        graphics.drawRect(2, 25, 40, 20);
        digits.setFrame((this.hitCount + 10) / 10 - 1);
        digits.setPosition(2, 30);
        digits.paint(graphics);
        digits.setFrame(this.hitCount % 10);
        digits.setPosition(digits.posX + digits.width * 3 / 5, 30);
        digits.paint(graphics);
        digits.setFrame(12);
        digits.setPosition(digits.posX + digits.width * 3 / 5, 30);
        digits.paint(graphics);
        digits.setFrame(this.levelTargets[this.difficulty] / 10);
        digits.setPosition(digits.posX + digits.width * 3 / 5, 30);
        digits.paint(graphics);
        digits.setFrame(this.levelTargets[this.difficulty] % 10);
        digits.setPosition(digits.posX + digits.width * 3 / 5, 30);
        digits.paint(graphics);
    }

    private void drawArm(Graphics graphics) {
        // Only in the idle poses after a hit, overlays the armFrames entry at the same animStep
        // the hero uses, mirrored with the hero and right-aligned to it when mirrored. The mirror
        // setting stays on the shared effectSprite for its other uses.
        if (this.animState == this.poseIdleA || this.animState == this.poseIdleB) {
            this.effectSprite.setMirrored(this.hero.mirrored);
            this.effectSprite.setFrame(this.armFrames[this.animStep]);
            if (this.hero.mirrored) {
                this.effectSprite.setPosition(this.heroPos[0] + this.hero.width - this.effectSprite.width, this.heroPos[1] + 10);
            } else {
                this.effectSprite.setPosition(this.heroPos[0], this.heroPos[1] + 10);
            }
            this.effectSprite.paint(graphics);
        }
    }

    private void drawEffect(Graphics graphics) {
        // Once drawShot starts it, plays the 11-entry effectFrames list at y 30, one entry per
        // paint, then stops and resets itself.
        if (this.effectActive) {
            this.effectSprite.setFrame(this.effectFrames[this.effectFrame]);
            this.effectSprite.setPosition(this.effectX, 30);
            this.effectSprite.paint(graphics);
            if (this.effectFrame < this.effectFrames.length - 1) {
                this.effectFrame++;
            } else {
                this.effectFrame = 0;
                this.effectActive = false;
            }
        }
    }

    private void nudgeCannon(int dx) {
        // Moves only if the whole cannon stays on screen; each accepted move also flips cannonBob,
        // so y alternates up and down by one pixel.
        if (this.cannonPos[0] + dx >= 0 && this.cannonPos[0] + this.cannon.width + dx <= getScreenWidth()) {
            this.cannonPos[0] = this.cannonPos[0] + dx;
            this.cannonBob *= -1;
            this.cannonPos[1] = this.cannonPos[1] + this.cannonBob * 1;
        }
    }

    public final void onKeysChanged(boolean[] keys) {
        if (super.playState == 2) {
            // While idle, keys 14 and 15 move the cannon 8 pixels. Key 16 starts aiming, but not
            // while the hero is in a pose after a hit or miss (1, 2, 4 or 5).
            if (this.mode == this.stateIdle) {
                if (keys[14]) {
                    nudgeCannon(-8);
                }
                if (keys[15]) {
                    nudgeCannon(8);
                }
            }
            if (this.mode == this.stateIdle && keys[16] && this.animState != this.poseIdleA && this.animState != this.poseIdleB && this.animState != this.poseRelease && this.animState != this.poseReleaseB) {
                setMode(this.stateSteer, false);
            }
        }
    }

    public final void onInputRelease(int keyCode, long time) {
        // Releasing key code -5 fires from any mode before stateCharge, including idle, and
        // playState 16 is also accepted here.
        if ((super.playState == 2 || super.playState == 16) && keyCode == -5 && this.animState != this.poseIdleA && this.animState != this.poseIdleB && this.animState != this.poseRelease && this.animState != this.poseReleaseB && this.mode < this.stateCharge) {
            setMode(this.stateCharge, false);
        }
    }

    public final void onShow() {
        super.onShow();
        loadRecordValues();
    }

    /**
     * Disposes every image and drops the frame and position arrays, calling System.gc() part way
     * through.
     */
    public final void onHide() {
        super.onHide();
        this.effectSprite.dispose();
        this.effectSprite = null;
        this.scoreDigits.dispose();
        this.scoreDigits = null;
        this.flame.dispose();
        this.flame = null;
        this.ringSprite.dispose();
        this.ringSprite = null;
        this.shot.dispose();
        this.shot = null;
        this.hintLabel.dispose();
        this.hintLabel = null;
        this.cannon.dispose();
        this.cannon = null;
        this.hero.dispose();
        this.hero = null;
        this.titleLabel.dispose();
        this.titleLabel = null;
        this.background.dispose();
        this.background = null;
        this.chain.dispose();
        this.chain = null;
        this.cloud.dispose();
        this.cloud = null;
        this.cannonFrames = null;
        this.bulletHeights = null;
        this.bulletFrames = null;
        this.hitBox = null;
        this.hitBoxInset = null;
        this.levelTargets = null;
        this.playerFrames = null;
        this.chargeFrames = null;
        this.throwFrames = null;
        this.releaseFrames = null;
        System.gc();
        this.shotPos = null;
        this.cannonPos = null;
        this.heroPos = null;
        this.effectFrames = null;
        this.ballFramesUp = null;
        this.splashFrames = null;
        this.armFrames = null;
    }

    public final void onIdle() {
        super.onIdle();
    }

    public final void onTick() {
        super.onTick();
    }

    public final int computeOutcome() {
        // Returns -1 when lost, 1 when won and 0 while the round is undecided; lost takes
        // precedence.
        return this.lost ? -1 : (this.won ? 1 : 0);
    }

    public final void updateScene() {
        // The win and lose flags are set one update after the mode changes. stateWin waits for the
        // hero to finish its current cycle and enter poseDone, and a timer reading of 0 forces
        // stateLose whatever the mode.
        if (this.mode == this.stateWin) {
            setAnim(this.poseDone, true);
            if (this.animState == this.poseDone) {
                this.won = true;
            }
        } else if (this.mode == this.stateLose) {
            this.lost = true;
        }
        if (super.timer.getElapsed() == 0L) {
            setMode(this.stateLose, false);
        }
        if (!isRunning()) {
            return;
        }
        // showOutcome runs before the idle return, so the hero keeps moving between shots.
        showOutcome();
        if (this.mode == this.stateIdle) {
            return;
        }
        if (this.mode == this.stateSteer) {
            setMode(this.stateAim, false);
        } else if (this.mode == this.stateAim) {
            updateMeter();
        } else if (this.mode == this.stateCharge) {
            // The shot and splash positions are fixed from the cannon's centre at the moment of
            // firing.
            this.shotPos[0] = this.cannonPos[0] + this.cannon.width / 2 - this.shot.width / 2;
            this.effectX = this.cannonPos[0] + this.cannon.width / 2 - this.effectSprite.width / 2;
            // Above the threshold the speed is half the meter plus or minus up to 5, so a meter of
            // 80 gives 35 to 45. At or below it the shot gets exactly 10, which the throw step
            // uses to choose the splash path.
            if (this.meter > this.meterThreshold) {
                this.shotVy = this.meter / 2 + randomInt(6) * randomSign();
            } else {
                this.shotVy = 10;
            }
            setMode(this.stateThrow, false);
        } else if (this.mode == this.stateThrow) {
            // Waits for the last cannon throw frame, nine paints after stateCharge.
            if (this.cannonFrame == this.cannonFrames.length - 1) {
                if (this.shotVy != 10) {
                    setMode(this.stateFly, false);
                } else {
                    setMode(this.stateSplash, false);
                }
            }
        } else if (this.mode == this.stateFly) {
            moveShot();
            updateHitBox();
            if (checkHit()) {
                setMode(this.stateHit, false);
            }
            // This check follows the hit test, so a shot that hits and also passes above y 30 in
            // the same update counts as a miss.
            if (this.shotPos[1] + this.shot.height / 2 + this.bulletHeights[this.bulletKind] / 2 < 30) {
                setMode(this.stateMiss, false);
            }
        } else if (this.mode == this.stateSplash) {
            accelerateShot();
            if (this.shotVy < 0) {
                // With waitForEnd set, the miss goes through only when the splash animation has
                // just wrapped.
                setMode(this.stateMiss, true);
            }
        } else if (this.mode == this.stateMiss) {
            ((GameCanvas)this.canvas).playSound(this.soundNames[1], 1);
            setAnim(this.animState + 2, false);
            setMode(this.stateRelease, false);
        } else if (this.mode == this.stateHit) {
            ((GameCanvas)this.canvas).playSound(this.soundNames[0], 1);
            // Reaching the target replaces stateRelease with stateWin, so moveCannon does not run
            // again.
            addScore(this.scoreAwards[this.difficulty]);
            setAnim(this.animState + 1, false);
            setMode(this.stateRelease, false);
            this.hitCount++;
            if (this.hitCount == this.levelTargets[this.difficulty]) {
                setMode(this.stateWin, false);
            }
        } else if (this.mode == this.stateRelease) {
            // Repeats on each update until moveCannon clears frameWrapped, then resets for the
            // next shot.
            moveCannon();
            setMode(this.stateIdle, true);
            if (this.mode == this.stateIdle) {
                resetRound();
            }
        }
    }

    public final void paintScene(Graphics graphics) {
        // The draw order sets the layering: background first, then the burst, hero, shot, arm,
        // splash, cannon and HUD, with the cloud and meter group on top. Several draws also
        // advance animation counters, so the paint rate sets the animation speed.
        drawItemCount(graphics);
        drawEffect(graphics);
        drawScorePanel(graphics);
        drawShot(graphics);
        drawArm(graphics);
        drawSplash(graphics);
        drawCannon(graphics);
        drawHud(graphics);
        drawScene(graphics);
    }
}
