/*
 * Breaks a string into lines no wider than a pixel limit, measuring with the system Font or with
 * BitmapFont's static glyph widths depending on BitmapFont's mode. One shared instance keeps the
 * scan state (text, scan position, line start) in fields; breakLines resets them and calls
 * findBreak until it returns -1, so overlapping calls would mix that state. The returned Vector
 * belongs to the instance and is emptied on the next call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class LineBreaker {
    private static final LineBreaker sharedInstance = new LineBreaker();

    private Font    font;
    private int     maxWidth;
    private String  text;
    private int     position;
    private int     start;
    private int     end;
    /**
     * 1 breaks only at whitespace; any other value scans to the end of the text and may cut inside
     * a word.
     */
    private int     mode;
    private Vector  lines = new Vector();

    private static LineBreaker sharedInstance() {
        return sharedInstance;
    }

    private LineBreaker() {
    }

    private final Vector breakLines(Font font, String text, int maxWidth) {
        this.font = font;
        this.text = text;
        this.maxWidth = maxWidth;

        lines.removeAllElements();
        start = end = position = 0;

        // Each findBreak returns the index just past the next line's end, which becomes the next
        // line's start; -1 means the text is used up.
        end = findBreak();
        while (end != -1) {
            lines.addElement(text.substring(start, end));
            start = end;
            end = findBreak();
        }
        return lines;
    }

    /**
     * Measures from mark, the line start, to each whitespace boundary, remembering in position the
     * last boundary that still fits. Example in mode 1 with "ab cd" and a limit wide enough for
     * "ab" only: "ab" fits, so position becomes 2; "ab cd" is too wide, so the loop stops.
     * Returning 3 yields the line "ab " with its trailing space, and the next call returns 5 for
     * "cd".
     */
    private final int findBreak() {
        int i = position;
        int textLength = text.length();

        if (position >= textLength) {
            return -1;
        }

        int mark = position;
        int w = 0;

        while (true) {
            // mode 1 breaks at whitespace, other modes take the rest of the text
            if (((i < textLength) && (text.charAt(i) > ' ') && (mode == 1)) || ((i < textLength) && (mode != 1))) {
                i++;
                continue;
            }

            w = 0;
            if (BitmapFont.getMode() == 1) {
                w = font.stringWidth(text.substring(mark, i));
            } else if (BitmapFont.getMode() == 2) {
                w = measure(text.substring(mark, i));
            }

            // Only when the first word alone exceeds the limit is it cut, stepping back one
            // character at a time until the prefix fits.
            if ((position == mark) && (w > maxWidth)) {
                if (BitmapFont.getMode() == 1) {
                    while ((w = font.stringWidth(text.substring(mark, --i))) > maxWidth) {
                        continue;
                    }
                } else if (BitmapFont.getMode() == 2) {
                    while ((w = measure(text.substring(mark, --i))) > maxWidth) {
                        continue;
                    }
                }
                position = i;
                break;
            }

            if (w <= maxWidth) {
                position = i;
            }
            // A newline also ends the line at its own index.
            if ((w > maxWidth) || (i >= textLength) || (text.charAt(i) == '\n')) {
                break;
            }
            i++;
        }

        if (position >= textLength) {
            return position;
        } else {
            // Steps past the break character, so it closes this line and the next line starts
            // after it.
            return ++position;
        }
    }

    /**
     * Same sum as BitmapFont.measureWidth, but characters outside the glyph table are measured
     * with this breaker's font rather than a substituted one.
     */
    private final int measure(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            try {
                w += BitmapFont.getGlyphs()[s.charAt(i) - 32][2] + BitmapFont.getSpacing();
            } catch (Exception e) {
                w += font.charWidth(s.charAt(i)) + BitmapFont.getSpacing();
            }
        }
        return w;
    }

    public static final LineBreaker getInstance() {
        return LineBreaker.sharedInstance();
    }

    public static final void setMode(LineBreaker lineBreaker, int mode) {
        lineBreaker.mode = mode;
    }

    public static final Vector wrapText(LineBreaker lineBreaker, Font font, String text, int maxWidth) {
        return lineBreaker.breakLines(font, text, maxWidth);
    }
}
