/*
 * Moves and draws one sprite driven by a FrameSequence. Each update first shifts the fixed-point
 * position by the velocity plus the current frame's movement offset, then advances the sequence
 * and refreshes the paint offsets for the new frame. Painting hands the mirror flag, the
 * whole-pixel position plus paint offset, and the current frame id to an AnimatedImage, optionally
 * tiling the image. Nothing moves or animates until playing is set true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    // positions are stored in fixed point, scaled by 1000
    private int[]  position;
    private int[]  xFrames;
    private int[]  yFrames;
    private int    frameIndex;
    /**
     * Paint-time pixel shift taken from xFrames and yFrames for the current frame id; it is
     * separate from the movement offsets held in the sequence.
     */
    private int[]  offset;
    /**
     * Velocity in thousandths of a pixel per update, added straight to the fixed-point position:
     * dx 1500 moves the sprite 1.5 pixels each update.
     */
    public int     dx;
    private int    dy;
    public boolean playing;
    public boolean mirrored;
    /**
     * When set, paint tiles the image this many columns across and rows down.
     */
    public byte[]  repeatCounts;
    public FrameSequence   animation;
    private boolean visible;

    public AnimatedSprite() {
        position = new int[2];
        frameIndex = 0;
        // offset must exist before setAnimation runs, because setAnimation zeroes it.
        offset = new int[2];
        playing = false;
        mirrored = false;
        visible = true;
        setAnimation(new FrameSequence());
    }

    public AnimatedSprite(FrameSequence anim) {
        position = new int[2];
        frameIndex = 0;
        offset = new int[2];
        playing = false;
        mirrored = false;
        visible = true;
        setAnimation(anim);
    }

    /**
     * Rewinds the given sequence, so a sequence shared with another sprite is rewound for both. It
     * also caches the first frame id and clears the paint offset.
     */
    public final void setAnimation(FrameSequence animation) {
        this.animation = animation;
        animation.reset();
        frameIndex = animation.currentFrame();
        offset[0] = offset[1] = 0;
    }

    public final void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    public final void setX(int x) {
        position[0] = x * 1000;
    }

    public final void setY(int y) {
        position[1] = y * 1000;
    }

    public final int getX() {
        return position[0] / 1000;
    }

    public final int getY() {
        return position[1] / 1000;
    }

    public final int[] getPosition() {
        return new int[] {
            getX(), getY()
        };
    }

    public final void setVelocity(int x, int y) {
        dx = x;
        dy = y;
    }

    public final void applyVelocity() {
        if (playing) {
            int offset[] = animation.currentOffset();
            // The sequence's horizontal offset is negated when mirrored and is added in the same
            // thousandths units as dx.
            position[0] += dx + (mirrored ? -offset[0] : offset[0]);
            position[1] += dy + offset[1];
        }
    }

    public final void advanceFrame() {
        if (playing) {
            animation.advance();

            // Paint offsets are reloaded only when the frame id changes. xFrames and yFrames are
            // indexed by frame id, not by position in the sequence.
            if (frameIndex != animation.currentFrame()) {
                frameIndex = animation.currentFrame();

                if (xFrames != null) {
                    offset[0] = xFrames[frameIndex];
                }

                if (yFrames != null) {
                    offset[1] = yFrames[frameIndex];
                }
            }
        }
    }

    /**
     * Moves using the offset of the frame shown during the last tick, then steps the animation;
     * swapping the two calls would apply the next frame's offset instead.
     */
    public final void update() {
        applyVelocity();
        advanceFrame();
    }

    public final void paint(Graphics g, AnimatedImage sprites) {
        if (visible) {
            if (repeatCounts == null) {
                paintAt(g, sprites, 0, 0);
                return;
            }
            // tile the image repeatCounts[0] times across and repeatCounts[1] times down
            int[] size = {
                sprites.width, sprites.height
            };
            for (int i = 0; i < repeatCounts[0]; i++) {
                for (int j = 0; j < repeatCounts[1]; j++) {
                    paintAt(g, sprites, i * size[0], j * size[1]);
                }
            }
        }
    }

    private void paintAt(Graphics g, AnimatedImage sprites, int xRep, int yRep) {
        sprites.setMirrored(mirrored);
        sprites.setPosition(offset[0] + getX() + xRep, offset[1] + getY() + yRep);
        // Clamps a negative frame id to 0.
        sprites.setFrame(Math.max(0, frameIndex));
        sprites.paint(g);
    }

    /**
     * After this, calls that read position or offset throw NullPointerException.
     */
    public final void dispose() {
        position = null;
        xFrames = null;
        yFrames = null;
        repeatCounts = null;
        offset = null;
    }

    /**
     * Skips a null array and null slots, and clears each slot so the array drops its references.
     */
    public static final void disposeAll(AnimatedSprite[] sprites) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].dispose();
                    sprites[i] = null;
                }
            }
        }
    }
}
