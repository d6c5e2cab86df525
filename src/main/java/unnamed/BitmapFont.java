/*
 * Draws and measures text either with a system Font (mode 1) or with glyphs cut from a font image
 * (mode 2), and wraps text into lines through the shared LineBreaker. The mode, glyph table and
 * letter spacing are static, so the last load or setFont call on any instance sets them for every
 * instance and for LineBreaker, which reads them through the static getters. In mode 2 each glyph
 * row is indexed by character code minus 32 and holds x, y and width within the image; characters
 * outside the table fall back to a system font. A second copy of the image can be recoloured, and
 * draw picks one of the two copies by comparing color against colors.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
    /**
     * 1 selects the system Font, 2 the bitmap glyphs; it starts as 1.
     */
    private static int           fontMode;
    private static int[][]       glyphTable;
    private static int           letterSpacing;
    private Image                fontImage;
    private Font                 font;
    private int                  baseColor;
    private int                  altColor;
    private Image                altImage;
    public int                   color;
    /**
     * colors[0] is the base colour at load time and colors[1] the last colour passed to setColor;
     * draw compares color against both to choose an image.
     */
    private int[]                colors;
    /**
     * Passed to LineBreaker as its mode, while languageCode selects the escape-glyph layout in
     * draw; both are copied from StringTable.language.
     */
    private int                  language;

    private int glyphHeight;
    private int languageCode;

    static  {
        fontMode = 1;
        letterSpacing = 0;
    }

    public BitmapFont(StringTable st) {
        colors = new int[2];
        language = st.language;
        languageCode = st.language;
    }

    public final int getHeight() {
        switch (fontMode) {
            case 1:
                return font.getHeight();
            case 2:
                return glyphHeight;
        }
        // Any mode other than 1 or 2 yields -1.
        return -1;
    }

    public final int measureWidth(String s) {
        switch (fontMode) {
            case 1:
                return font.stringWidth(s);
            case 2:
                int w = 0;
                for (int i = 0; i < s.length(); i++) {
                    try {
                        w += glyphTable[s.charAt(i) - 32][2] + letterSpacing;
                    } catch (Exception e) {
                        // A character below code 32 or past the end of the table throws here. Its
                        // width then comes from a small proportional system font, which also
                        // replaces the font field used by mode 1 and by wrapping.
                        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        w += font.charWidth(s.charAt(i)) + letterSpacing;
                    }
                }
                return w;
        }
        return -1;
    }

    /**
     * Both images come from the same resource, so altImage can be recoloured without touching
     * fontImage. Each glyphs row is {x, y, width}; for example, 'A' uses glyphs[65 - 32], which is
     * glyphs[33]. Calling this switches every instance to mode 2.
     */
    public final void load(String imageName, int[][] glyphs, int glyphHeight, int baseColor, int altColor) throws IOException {
        fontImage = Image.createImage(imageName);
        altImage = Image.createImage(imageName);
        glyphTable = glyphs;
        this.glyphHeight = glyphHeight;
        fontMode = 2;
        this.baseColor = baseColor;
        this.altColor = altColor;
        color = baseColor;
        colors[0] = baseColor;
    }

    public final void setFont(Font f) {
        font = f;
        fontMode = 1;
    }

    /**
     * Splits at each newline, dropping a single trailing newline rather than producing an empty
     * last line, then wraps each piece to maxWidth and joins the results in order. For example,
     * "ab\ncd\n" gives the pieces "ab" and "cd" before wrapping.
     */
    public final String[] wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        int i = text.indexOf('\n');
        while (i != -1)
            if (i == text.length() - 1) {
                text = text.substring(0, i);
                i = -1;
            } else {
                lines.addElement(text.substring(0, i));
                text = text.substring(i + 1);
                i = text.indexOf('\n');
            }
        lines.addElement(text);
        int numStrings = 0;
        String[][] postLines = new String[lines.size()][];
        for (i = 0; i < lines.size(); i++) {
            postLines[i] = wrapLine((String) lines.elementAt(i), maxWidth);
            numStrings += postLines[i].length;
        }

        // Flattens the per-paragraph arrays into one array sized by the total line count.
        String temp[] = new String[numStrings];
        int absIndex = 0;
        for (i = 0; i < postLines.length; i++) {
            System.arraycopy(postLines[i], 0, temp, absIndex, postLines[i].length);
            absIndex += postLines[i].length;
        }

        return temp;
    }

    private String[] wrapLine(String text, int maxWidth) {
        LineBreaker breaker = LineBreaker.getInstance();
        // The language code becomes the breaker's mode; only mode 1 breaks at whitespace, and
        // other values may break inside a word.
        breaker.setMode(breaker, language);
        // The breaker hands back its own reused Vector, which the next wrap call empties, so it is
        // copied into a fresh array at once.
        Vector lines = breaker.wrapText(breaker, font, text, maxWidth);
        String[] wrapped = new String[lines.size()];
        lines.copyInto(wrapped);
        return wrapped;
    }

    public final void draw(Graphics g, String msg, int x, int y, int anchor) {
        if (fontMode == 1) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(msg, x, y, anchor);
            return;
        }
        if (fontMode == 2) {
            int xCurrent = x;
            int yCurrent = y;
            for (int i = 0; i < msg.length(); i++) {
                try {

                    // The table lookup happens before the escape checks, so a sequence such as
                    // "(c)" still needs '(' to be inside the table; a failed lookup goes to the
                    // catch branch.
                    int[] glyph = glyphTable[msg.charAt(i) - 32];
                    // A space only advances the pen by its glyph width.
                    if (msg.charAt(i) == ' ') {
                        xCurrent += glyph[2] + letterSpacing;
                        continue;
                    }

                    // language 10 (de) keeps extra glyphs at the end of the table for these escape sequences
                    if (languageCode == 10) {
                        // i < length-2 leaves room for the three characters of "(c)", and i <
                        // length-3 for the four of the "(:X)" forms. On a match, i skips the rest
                        // of the sequence and the loop's own i++ moves past it.
                        if (i < msg.length() - 2) {
                            if (msg.substring(i, i + 3).equals("(c)")) {
                                glyph = glyphTable[glyphTable.length - 8];
                                i += 2;
                            } else if (i < msg.length() - 3) {
                                if (msg.substring(i, i + 4).equals("(:A)")) {
                                    glyph = glyphTable[glyphTable.length - 7];
                                    i += 3;
                                } else if (msg.substring(i, i + 4).equals("(:a)")) {
                                    glyph = glyphTable[glyphTable.length - 6];
                                    i += 3;
                                } else if (msg.substring(i, i + 4).equals("(:U)")) {
                                    glyph = glyphTable[glyphTable.length - 5];
                                    i += 3;
                                } else if (msg.substring(i, i + 4).equals("(:u)")) {
                                    glyph = glyphTable[glyphTable.length - 4];
                                    i += 3;
                                } else if (msg.substring(i, i + 4).equals("(:O)")) {
                                    glyph = glyphTable[glyphTable.length - 3];
                                    i += 3;
                                } else if (msg.substring(i, i + 4).equals("(:o)")) {
                                    glyph = glyphTable[glyphTable.length - 2];
                                    i += 3;
                                } else if (msg.substring(i, i + 4).equals("(:B)")) {
                                    glyph = glyphTable[glyphTable.length - 1];
                                    i += 3;
                                }
                            }
                        }
                    } else if ((i < msg.length() - 2) && (msg.substring(i, i + 3).equals("(c)"))) {
                        // Languages other than 10 keep a single extra glyph, the last table row,
                        // for "(c)".
                        glyph = glyphTable[glyphTable.length - 1];
                        i += 2;
                    }

                    // fontImage is used when color equals the base colour or matches neither
                    // entry; altImage is used only when color equals colors[1] and differs from
                    // colors[0].
                    if ((color == colors[0]) || ((color != colors[0]) && (color != colors[1]))) {
                        g.drawRegion(fontImage, glyph[0], glyph[1], glyph[2], glyphHeight, Sprite.TRANS_NONE, xCurrent, yCurrent, anchor);
                    } else if (color == colors[1]) {
                        g.drawRegion(altImage, glyph[0], glyph[1], glyph[2], glyphHeight, Sprite.TRANS_NONE, xCurrent, yCurrent, anchor);
                    }
                    xCurrent += glyph[2] + letterSpacing;

                } catch (Exception e) {
                    // The fallback draws the single character with whatever Font the Graphics
                    // currently holds, and advances by that font's width.
                    g.setColor(color);
                    g.drawString("" + msg.charAt(i), xCurrent, yCurrent, anchor);
                    xCurrent += g.getFont().charWidth(msg.charAt(i)) + letterSpacing;
                }
            }

            return;
        }
    }

    /**
     * Recolours altImage from the current baseColor to newColor and records newColor in colors[1].
     * color itself is unchanged, so draw uses altImage only once the caller sets color to that
     * value; a repeated colour skips the pixel pass.
     */
    public final synchronized void setColor(int newColor) {
        if (baseColor != newColor) {
            recolor(baseColor, newColor);
            baseColor = newColor;
        }
        colors[1] = newColor;
    }

    /**
     * Recolours altImage from altColor and records the new value, leaving colors untouched.
     */
    public final synchronized void setAltColor(int newColor) {
        if (altColor != newColor) {
            recolor(altColor, newColor);
            altColor = newColor;
        }
    }

    // replaces one RGB colour in the alternate image, keeping each pixel's alpha
    public final synchronized void recolor(int oldColor, int newColor) {
        int w = altImage.getWidth();
        int h = altImage.getHeight();
        int rgbData[] = new int[altImage.getWidth() * altImage.getHeight()];
        int recolored[] = new int[rgbData.length];

        altImage.getRGB(rgbData, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgbData.length; i++) {
            if ((rgbData[i] & 0xFFFFFF) == oldColor) {
                // The arithmetic shift keeps the sign, so the alpha byte survives: pixel
                // 0x80123456 with newColor 0x00FF00 gives 0x8000FF00.
                recolored[i] = (rgbData[i] & 0xFF000000) >> 24 << 24 | newColor;
            } else {
                recolored[i] = rgbData[i];
            }

            // An opaque white pixel, 0xFFFFFFFF, equals -1 and is made fully transparent.
            if (recolored[i] == -1) {
                recolored[i] = 0;
            }
        }
        // The image is rebuilt with alpha processing enabled, so the kept alpha bytes take effect.
        altImage = Image.createRGBImage(recolored, w, h, true);
    }

    /**
     * These static getters let LineBreaker measure with the same mode, glyph table and spacing
     * that draw uses.
     */
    public static final int getMode() {
        return fontMode;
    }

    public static final int[][] getGlyphs() {
        return glyphTable;
    }

    public static final int getSpacing() {
        return letterSpacing;
    }
}
