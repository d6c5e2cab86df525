/*
 * Wraps one image loaded from the application's resources, either as a plain picture or as a grid
 * of equal frames held in a MIDP Sprite, chosen once at load time by whether both grid counts are
 * positive. Calls that set position, frame and mirroring update the public fields and, for a
 * sprite sheet only, the Sprite as well; paint draws whichever form is held. A failed load returns
 * null instead of throwing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedImage {

    // 0 = plain image, 1 = sprite sheet
    private byte kind = 0;

    public Sprite sprite;

    public Image image;

    /**
     * Position is recorded for both forms, but paint reads posX/posY only for plain images; a
     * sheet is drawn from the Sprite's own position, which setPosition keeps in step.
     */
    public int   posX   = 0;
    public int   posY   = 0;
    public int   width  = 0;
    public int   height = 0;
    /**
     * These default to 1, so a plain image reports a frame count of 1.
     */
    private int  cols   = 1;
    private int  rows   = 1;
    public int   frame  = 0;

    public boolean mirrored = false;

    public static final AnimatedImage loadImage(String path) {
        return loadSheet(path, 0, 0);
    }

    public static final AnimatedImage loadSheet(String path, int cols, int rows) {
        AnimatedImage animatedImage = null;
        try {
            // The leading slash makes the path absolute within the resources; any exception,
            // including one from the Sprite constructor, is swallowed and leaves null.
            animatedImage = new AnimatedImage(Image.createImage("/" + path), cols, rows);
        } catch (Exception exception) {}
        return animatedImage;
    }

    private AnimatedImage(Image image, int cols, int rows) throws Exception {
        if (cols <= 0 || rows <= 0) {
            setImage(image);
        } else {
            setSheet(image, cols, rows);
        }
    }

    private void setImage(Image image) {
        this.kind = 0;
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    private void setSheet(Image image, int cols, int rows) throws Exception {
        this.cols = cols;
        this.rows = rows;
        // Integer division: a 100-pixel-wide image with 3 columns gives 33-pixel frames. MIDP's
        // Sprite throws when the frame size does not divide the image evenly, and loadSheet then
        // returns null.
        this.width = image.getWidth() / cols;
        this.height = image.getHeight() / rows;
        this.sprite = new Sprite(image, this.width, this.height);
        this.kind = 1;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        if (this.kind == 1) {
            this.sprite.setPosition(x, y);
        }
    }

    public final void setFrame(int index) {
        // Plain images ignore frame changes, so their frame stays 0.
        if (this.kind == 1) {
            this.sprite.setFrame(index);
            this.frame = index;
        }
    }

    public final void nextFrame() {
        advanceFrame(1);
    }

    public final void advanceFrame(int step) {
        // Adding the frame count before the remainder keeps a backward step non-negative: with 3
        // frames, frame 0 and step -1 give (0+3-1)%3 = 2, and frame 2 with step 1 wraps to 0.
        setFrame((this.frame + getFrameCount() + step) % getFrameCount());
    }

    public final int getFrameCount() {
        return this.cols * this.rows;
    }

    public final void setMirrored(boolean value) {
        this.mirrored = value;
        if (this.kind == 1) {
            // Only the Sprite is transformed; for a plain image the flag is recorded and not
            // applied when drawing.
            this.sprite.setTransform(value ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        }
    }

    public final void paint(Graphics graphics) {
        if (this.kind == 1) {
            this.sprite.paint(graphics);
        } else {
            // MIDP treats anchor 0 as top-left.
            graphics.drawImage(this.image, this.posX, this.posY, 0);
        }
    }

    public final void dispose() {
        this.image = null;
        this.sprite = null;
    }

    public static final void disposeAll(AnimatedImage[] images) {
        if (images != null) {
            // Each slot is disposed and then cleared, and null slots are skipped.
            for (byte b = 0; b < images.length; b++) {
                if (images[b] != null) {
                    images[b].dispose();
                    images[b] = null;
                }
            }
        }
    }

    public static final void setColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }
}
