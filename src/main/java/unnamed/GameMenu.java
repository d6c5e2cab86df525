/*
 * Lays out and draws a text panel made of bitmap-font lines wrapped to a width, optionally inside
 * a mirrored frame image with a popup icon, scroll arrows or a scroll bar, and a highlighted
 * entry. A caller first picks a layout with setLayout, showPopup, setPopupItems or
 * setGroupedItems, each of which wraps the text into items and resets scrolling, then calls the
 * matching paint method each frame. Input methods and painters share the scroll state
 * (scrollOffset, visibleCount) and the selection state (selectedIndex, selectedLineOffset,
 * lineCounts). rowGap is static, so a value set for one layout stays for every instance until it
 * is reset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMenu {

   private AppHost host;
   private BitmapFont font;
   private int rowGapBase = 3;
   /**
    * Starts at rowGapBase and the constructor adds the font height, so the row pitch is font
    * height + 3 + rowGap.
    */
   public int lineHeight = this.rowGapBase;
   /**
    * Extra spacing added to every row pitch and to visibleRows; paintGroups sets it back to 0
    * after drawing.
    */
   public static int rowGap;
   private final String[] imageNames = new String[]{"017.png", "048.jpg"};
   private AnimatedImage frame;
   private AnimatedImage overlay;
   /**
    * Offset of the overlay image from the frame's top-left corner.
    */
   private final int[] overlayOffset = new int[]{26, 24};
   /**
    * The first two entries are the horizontal and vertical padding taken off each side of the
    * doubled frame when computing innerSize.
    */
   private final int[] paddings = new int[]{17, 23, 200};
   private int[] innerSize = new int[2];
   private AnimatedImage popup;
   /**
    * Text area as x, y, width, height, used inside the frame and as the constructor default; y is
    * raised by half the bottom bar height.
    */
   public static final int[] defaultBounds = new int[]{18, 42 - GameCanvas.bottomBarY / 2, 105, 125};
   /**
    * Top-left of the text area; itemSize holds its width and height.
    */
   private int[] itemPos;
   private int[] itemSize;
   /**
    * Index of the first visible item, kept by scrollBy between 0 and items.length - visibleCount.
    */
   private int scrollOffset;
   private String[] items;
   private int visibleCount;
   private boolean popupVisible;
   /**
    * Wrapped line count of each entry, so the selection can move by whole entries instead of
    * single lines.
    */
   private int[] lineCounts;
   public int selectedIndex;
   /**
    * Row of the selected entry's first line relative to the top visible row; keepSelectionVisible
    * can push it negative.
    */
   private int selectedLineOffset;
   private AnimatedImage digitFont;
   /**
    * One slot per wrapped line: lineNumbers holds an entry's number on its first line and values
    * holds its value on its last line, with "" elsewhere.
    */
   private String[] lineNumbers;
   private String[] values;
   /**
    * Extra horizontal shift for the scroll bar, nonzero only in the grouped layout.
    */
   private int valueOffset;
   /**
    * Entry highlighted by paintGroups, or -1 to draw no highlight.
    */
   public int selectedRow;
   /**
    * Width of a two-digit number with its dot and space, reserved for the number column.
    */
   private final int indentWidth;


   /**
    * Starts with defaultBounds as the text area and measures the row pitch and number indent from
    * the shared image font.
    */
   public GameMenu(AppHost host) {
      this.itemPos = new int[2];
      this.itemSize = new int[2];
      this.scrollOffset = 0;
      this.visibleCount = 0;
      this.popupVisible = true;
      this.selectedIndex = 0;
      this.valueOffset = 0;
      this.selectedLineOffset = 0;
      this.lineNumbers = null;
      this.values = null;
      this.selectedRow = -1;
      this.host = host;
      this.font = GameCanvas.getImageFont();
      this.lineHeight += this.font.getHeight();
      this.itemPos[0] = defaultBounds[0];
      this.itemPos[1] = defaultBounds[1];
      this.itemSize[0] = defaultBounds[2];
      this.itemSize[1] = defaultBounds[3];
      this.indentWidth = this.font.measureWidth("12. ");
   }

   /**
    * Takes 5 + 3 pixels of margin and one fontWidth off the width before wrapping, so a width of
    * 105 wraps at 97 - fontWidth.
    */
   public final String[] wrap(String source, int width) {
      return this.font.wrap(source, width - 5 - 3 - GameCanvas.fontWidth);
   }

   /**
    * Integer division drops partial rows; with a pitch of 13 and rowGap 0, a height of 125 gives 9
    * rows.
    */
   public final int visibleRows(int height) {
      return height / (this.lineHeight + rowGap);
   }

   /**
    * Unframed layout with no popup; the bounds are copied so narrowing the width by 8 leaves the
    * caller's array unchanged.
    */
   public final void setLayout(int[] bounds, String message) {
      this.items = null;
      int[] copy = new int[bounds.length];
      System.arraycopy(bounds, 0, copy, 0, bounds.length);
      copy[2] -= 8;
      String[] lines = this.wrap(message, copy[2]);
      this.applyLayout(false, copy, null, lines);
   }

   /**
    * buildLayout must run before setPopup, which positions the popup from the frame, and before
    * setItems, whose visibleCount depends on the itemSize set here.
    */
   private void applyLayout(boolean framed, int[] bounds, AnimatedImage image, String[] lines) {
      this.buildLayout(framed, bounds);
      this.setPopup(image);
      this.valueOffset = 0;
      this.setItems(lines);
   }

   /**
    * The frame image is half the panel, so the full width is twice its width; it is centred
    * horizontally and centred vertically in the height left after half the bottom bar.
    */
   private void buildLayout(boolean framed, int[] bounds) {
      if (framed) {
         this.frame = AnimatedImage.loadSheet(this.imageNames[0], 1, 1);
         this.frame.setPosition((this.host.getWidth() - this.frame.width * 2) / 2, (this.host.getHeight() - GameCanvas.bottomBarY / 2 - this.frame.height) / 2);
         this.overlay = AnimatedImage.loadImage(this.imageNames[1]);
         this.overlay.setPosition(this.frame.posX + this.overlayOffset[0], this.frame.posY + this.overlayOffset[1]);
         this.innerSize[0] = this.frame.width * 2 - this.paddings[0] * 2;
         this.innerSize[1] = this.frame.height * 2 - this.paddings[1] * 2;
         this.itemPos[0] = (this.host.getWidth() - this.frame.width * 2) / 2 + defaultBounds[0];
         this.itemPos[1] = (this.host.getHeight() - this.frame.height) / 2 + defaultBounds[1];
         this.itemSize[0] = defaultBounds[2];
         this.itemSize[1] = defaultBounds[3];
      } else {
         // Unframed layouts take x and y from bounds[0..1] and width and height from bounds[2..3],
         // so bounds needs at least four values.
         for(int i = 0; i < this.itemSize.length; ++i) {
            this.itemPos[i] = bounds[i];
            this.itemSize[i] = bounds[2 + i];
         }
      }

   }

   /**
    * Ignored when the image is null or no frame is loaded; otherwise the popup is centred over the
    * doubled frame, 3 pixels below its top.
    */
   public final void setPopup(AnimatedImage image) {
      if (image != null && this.frame != null) {
         this.popupVisible = true;
         this.popup = image;
         this.popup.setPosition(this.frame.posX + (this.frame.width * 2 - this.popup.width) / 2, this.frame.posY + 3);
      }
   }

   /**
    * visibleCount is computed with the current rowGap, so a caller that wants extra spacing must
    * set rowGap before this call.
    */
   public final void setItems(String[] lines) {
      this.scrollOffset = 0;
      this.visibleCount = this.visibleRows(this.itemSize[1]);
      this.items = lines;
   }

   /**
    * Both halves share one image object, so its position and mirroring are set again before each
    * half is drawn on every paint.
    */
   private void paintFrame(Graphics g) {
      if (this.frame != null) {
         // the frame image is one half, drawn twice with the right half mirrored
         for(int half = 0; half < 2; ++half) {
            this.frame.setMirrored(half != 0);
            this.frame.setPosition((this.host.getWidth() - this.frame.width * 2) / 2 + this.frame.width * half, (this.host.getHeight() - GameCanvas.bottomBarY / 2 - this.frame.height) / 2);
            this.frame.paint(g);
         }

         if (this.overlay != null) {
            this.overlay.paint(g);
         }

         if (this.popup != null && this.popupVisible) {
            this.popup.paint(g);
         }
      }

   }

   public final void paintList(Graphics g, int color) {
      this.paintRows(g, this.scrollOffset, color);
   }

   /**
    * Draws items from firstRow at x + 15 with no frame; when they do not all fit, a triangle left
    * of centre marks rows above and one right of centre marks rows below.
    */
   private void paintRows(Graphics g, int firstRow, int color) {
      if (this.items != null) {
         int rows = this.visibleRows(this.itemSize[1]);
         this.font.color = color;

         for(int row = 0; row < Math.min(rows, this.items.length); ++row) {
            this.font.draw(g, this.items[firstRow + row], this.itemPos[0] + 15, this.itemPos[1] + row * (this.lineHeight + rowGap), Graphics.TOP | Graphics.LEFT);
         }

         if (rows < this.items.length) {
            AnimatedImage.setColor(g, -1141835);
            if (firstRow > 0) {
               g.fillTriangle(this.host.getWidth() / 2 - 5 - 6, this.itemPos[1] + this.itemSize[1] - 6, this.host.getWidth() / 2 - 6 - 5 - 6, this.itemPos[1] + this.itemSize[1], this.host.getWidth() / 2 + 6 - 5 - 6, this.itemPos[1] + this.itemSize[1]);
            }

            if (firstRow < this.items.length - rows) {
               g.fillTriangle(this.host.getWidth() / 2 - 6 + 5 + 6, this.itemPos[1] + this.itemSize[1] - 6, this.host.getWidth() / 2 + 6 + 5 + 6, this.itemPos[1] + this.itemSize[1] - 6, this.host.getWidth() / 2 + 5 + 6, this.itemPos[1] + this.itemSize[1]);
            }
         }
      }

   }

   /**
    * Draws items at x + 22 and, when they overflow, a 3-pixel bar right of the text area. The
    * track is 9/10 of the height and the thumb is track / (hidden rows + 1). Example: height 100,
    * 12 items, 9 rows, firstRow 3: track 90, thumb 90 / 4 = 22, thumbY = 3 * 100 * 9 / 10 / 4 =
    * 67.
    */
   private void paintScrollBar(Graphics g, int firstRow, int color) {
      if (this.items != null) {
         int rows = this.visibleRows(this.itemSize[1]);
         this.font.color = color;

         int row;
         for(row = 0; row < Math.min(rows, this.items.length); ++row) {
            this.font.draw(g, this.items[firstRow + row], this.itemPos[0] + 22, this.itemPos[1] + row * (this.lineHeight + rowGap), Graphics.TOP | Graphics.LEFT);
         }

         if (rows < this.items.length) {
            int thumbY = firstRow * this.itemSize[1] * 9 / 10 / (this.items.length - rows + 1);
            int thumbHeight = this.itemSize[1] * 9 / 10 / (this.items.length - rows + 1);
            AnimatedImage.setColor(g, -1);
            g.fillRect(this.itemPos[0] + this.itemSize[0] + this.valueOffset + 13 - 6 + 5, this.itemPos[1], 3, this.itemSize[1] * 9 / 10);
            AnimatedImage.setColor(g, -1141835);
            g.fillRect(this.itemPos[0] + this.itemSize[0] + this.valueOffset + 13 - 6 + 5, this.itemPos[1] + thumbY, 3, thumbHeight);
         }

      }
   }
   
   /**
    * Framed list with no popup icon, since setPopup ignores a null image.
    */
   public final void setPlainItems(String[] lines) {
      this.setPopupItems(null, lines);
   }

   public final void scroll(int delta) {
      this.scrollBy(delta);
   }

   /**
    * Clamped so the last page stays full: with 12 items and visibleCount 9 the offset stays in
    * 0..3; with fewer items than rows the upper bound is negative and the offset stays 0.
    */
   public final void scrollBy(int delta) {
      if (this.items != null) {
         this.scrollOffset = Math.max(0, Math.min(this.items.length - this.visibleCount, this.scrollOffset + delta));
      }

   }

   /**
    * Disposes and nulls the frame, overlay and popup so paintFrame draws nothing until a framed
    * layout loads them again; items are kept.
    */
   public final void releaseSprites() {
      this.scrollOffset = 0;
      if (this.frame != null) {
         this.frame.dispose();
         this.frame = null;
      }

      if (this.overlay != null) {
         this.overlay.dispose();
         this.overlay = null;
      }

      if (this.popup != null) {
         this.popup.dispose();
         this.popup = null;
      }

   }
   
   /**
    * Framed text popup wrapped to the default text width and scrolled as plain lines.
    */
   public final void showPopup(AnimatedImage image, String message) {
      this.items = null;
      String[] lines = this.wrap(message, defaultBounds[2]);
      this.applyLayout(true, null, image, lines);
   }

   /**
    * Frame plus text with scroll bar and no highlight.
    */
   public final void paint(Graphics g, int color) {
      this.paintFrame(g);
      this.paintScrollBar(g, this.scrollOffset, color);
   }

   public final void dispose() {
      this.releaseSprites();
   }

   /**
    * Each entry is {text, value}; text is wrapped into one or more lines, numbered from 1 on its
    * first line, with the value on its last line. highlighted is the entry to mark, or -1.
    */
   public final void setGroupedItems(AnimatedImage image, String[][] entries, int highlighted) {
      this.buildLayout(true, null);
      this.setPopup(image);
      this.lineCounts = new int[entries.length];
      // Moves the text right by indentWidth - 10 and narrows it by indentWidth + 10 to leave room
      // for the number column on the left.
      this.itemPos[0] += 10 + this.indentWidth - 20;
      // Pushes the scroll bar right, past the value column.
      this.valueOffset = 24;
      this.itemSize[0] -= this.indentWidth + 10;
      Vector allLines = new Vector();

      int entry;
      int line;
      String[] lines;
      for(entry = 0; entry < this.lineCounts.length; ++entry) {
         // Fixed width of 60, independent of the text area, so the value column at x + 80 stays
         // clear.
         lines = this.wrap(entries[entry][0], 60);
         this.lineCounts[entry] = lines.length;

         for(line = 0; line < lines.length; ++line) {
            allLines.addElement(lines[line]);
         }
      }

      lines = new String[allLines.size()];
      allLines.copyInto(lines);
      allLines.removeAllElements();
      this.setItems(lines);
      entry = 0;
      line = 0;
      this.lineNumbers = null;
      this.values = null;
      // Filled with "" so paintGroups draws nothing on lines without a number or value.
      this.lineNumbers = new String[lines.length];
      this.values = new String[lines.length];

      int i;
      for(i = 0; i < this.lineNumbers.length; ++i) {
         this.lineNumbers[i] = "";
         this.values[i] = "";
      }

      // number goes on the first line of an entry, value on its last line
      for(i = 0; i < this.lineCounts.length; ++i) {
         this.lineNumbers[entry] = i + 1 + ".";
         entry += this.lineCounts[i];
         line += this.lineCounts[i] - 1;
         this.values[line] = entries[i][1];
         ++line;
      }

      this.selectedIndex = 0;
      this.selectedRow = highlighted;
      this.selectedLineOffset = 0;

      // Sums the line counts of the entries before the highlighted one to get its first row;
      // scrollOffset is 0 here, and -1 gives 0.
      for(i = 0; i < highlighted; ++i) {
         this.selectedLineOffset += this.lineCounts[i];
      }
   }

   /**
    * Wraps each entry to the text width minus 8 (wrap trims further) and selects the first entry.
    */
   public final void setPopupItems(AnimatedImage image, String[] entries) {
      this.valueOffset = 0;
      this.buildLayout(true, null);
      this.setPopup(image);
      this.lineCounts = new int[entries.length];
      Vector allLines = new Vector();

      int line;
      for(int entry = 0; entry < this.lineCounts.length; ++entry) {
         String[] lines = this.wrap(entries[entry], this.itemSize[0] - 5 - 3);
         this.lineCounts[entry] = lines.length;

         for(line = 0; line < lines.length; ++line) {
            allLines.addElement(lines[line]);
         }
      }

      String[] wrapped = new String[allLines.size()];
      allLines.copyInto(wrapped);
      allLines.removeAllElements();
      this.setItems(wrapped);
      this.selectedIndex = 0;
      this.selectedLineOffset = 0;
   }

   /**
    * Moves by whole entries and stops at the first and last. Down adds the current entry's lines,
    * then scrolls just enough to show every line of the new entry; up subtracts the previous
    * entry's lines and scrolls up when its start is above the top. Example: visibleCount 9, counts
    * {4, 4, 3}, on entry 1 at offset 4: down gives offset 8, overflow 8 + 3 - 9 = 2, scrollOffset
    * +2, offset 9 - 3 = 6.
    */
   public final void moveSelection(int direction) {
      int overflow;
      if (this.lineCounts != null) {
         if (direction <= 0 || this.selectedIndex >= this.lineCounts.length - 1) {
            if (direction < 0 && this.selectedIndex > 0) {
               --this.selectedIndex;
               this.selectedLineOffset -= this.lineCounts[this.selectedIndex];
               if (this.items.length > this.visibleCount && this.selectedLineOffset < 0) {
                  this.scrollOffset += this.selectedLineOffset;
                  this.selectedLineOffset = 0;
               }
            }
         } else {
            this.selectedLineOffset += this.lineCounts[this.selectedIndex];
            ++this.selectedIndex;
            if (this.items.length > this.visibleCount) {
               overflow = this.selectedLineOffset + this.lineCounts[this.selectedIndex] - this.visibleCount;
               if (overflow > 0) {
                  this.scrollOffset += overflow;
                  this.selectedLineOffset = this.visibleCount - this.lineCounts[this.selectedIndex];
               }
            }
         }
      }

   }

   /**
    * Scrolls through the clamp in scrollBy, then shifts selectedLineOffset by the distance
    * actually moved so the highlight stays on the same entry; only the grouped layout, which has
    * lineNumbers, tracks this.
    */
   public final void keepSelectionVisible(int delta) {
      int previousOffset = this.scrollOffset;
      this.scrollBy(delta);
      int shift = previousOffset - this.scrollOffset;
      if (this.lineNumbers != null) {
         this.selectedLineOffset += shift;
      }

   }

   public final void paintGroups(Graphics g, int color) {
      // Trims half a row gap from the bottom of the highlight so it does not reach into the next
      // entry.
      int heightAdjust = -rowGap / 2;
      this.paintFrame(g);
      int row;
      if (this.selectedRow != -1) {
         int x = this.itemPos[0] - 5 - this.indentWidth + 5 + 20;
         // A highlighted entry that starts above the top is drawn from the first visible row.
         int y = this.itemPos[1] + Math.max(0, this.selectedLineOffset) * (this.lineHeight + rowGap);
         // only the part of the highlighted entry that is inside the visible rows
         int height = Math.max(0, this.lineCounts[this.selectedRow] + Math.min(0, this.selectedLineOffset) + Math.min(0, this.visibleRows(this.itemSize[1]) - this.lineCounts[this.selectedRow] - this.selectedLineOffset)) * (this.lineHeight + rowGap);
         // Example: 3 lines, offset -1, 9 rows: 3 + (-1) + min(0, 9 - 3 + 1) = 2 visible rows
         // highlighted.
         AnimatedImage.setColor(g, -16700361);
         g.fillRoundRect(x, y, 110, height + heightAdjust, 4, 4);
      }

      for(row = 0; row < Math.min(this.visibleRows(this.itemSize[1]), this.items.length); ++row) {
         // Numbers go in the reserved column left of the text, starting from the same scrolled
         // row.
         this.font.draw(g, this.lineNumbers[this.scrollOffset + row], this.itemPos[0] - this.indentWidth + 25, this.itemPos[1] + row * (this.lineHeight + rowGap), Graphics.TOP | Graphics.LEFT);
      }

      this.paintScrollBar(g, this.scrollOffset, color);

      for(row = 0; row < Math.min(this.visibleRows(this.itemSize[1]), this.items.length); ++row) {
         // Values are drawn last, 80 pixels right of the text start, over the text and highlight.
         this.font.draw(g, this.values[this.scrollOffset + row], this.itemPos[0] + 60 + 20, this.itemPos[1] + row * (this.lineHeight + rowGap), Graphics.TOP | Graphics.LEFT);
      }

      // Resets the shared spacing so other panels drawn later are not spaced out.
      rowGap = 0;
   }

   /**
    * Highlights the selected entry using lineHeight without rowGap; lineCounts must have been set
    * by setPopupItems or setGroupedItems.
    */
   public final void paintSelection(Graphics g, int color) {
      this.paintFrame(g);
      int x = this.itemPos[0] - 5 + 18;
      int y = this.itemPos[1] - 2 + this.selectedLineOffset * this.lineHeight;
      AnimatedImage.setColor(g, -16700361);
      g.fillRoundRect(x, y, this.itemSize[0] + 5, this.lineCounts[this.selectedIndex] * this.lineHeight, 4, 4);
      this.paintScrollBar(g, this.scrollOffset, color);
   }

   /**
    * Also drops lineCounts, so moveSelection does nothing until a new list is set.
    */
   public final void clear() {
      this.releaseSprites();
      this.lineCounts = null;
   }

   /**
    * Strip of 13 equal frames in one row.
    */
   public final void loadDigits() {
      this.digitFont = AnimatedImage.loadSheet("019.png", 13, 1);
   }

   public final void drawNumber(Graphics g, String number, int[] position) {
      if (this.digitFont != null) {
         for(int i = 0; i < number.length(); ++i) {
            // frame index in the digit strip is the mapped character minus '0'
            char glyph = 0;
            // Each glyph index is the mapped character minus '0', so 'x' maps to ':' (frame 10),
            // 'm' to ';' (11) and '/' to '<' (12), after the digits 0 to 9.
            if (number.toLowerCase().charAt(i) == 'x') {
               glyph = ':';
            } else if (number.charAt(i) >= '0' && number.charAt(i) <= '9') {
               glyph = number.charAt(i);
            } else {
               if (number.charAt(i) == ' ') {
                  // A space is drawn with the text font and advances a full cell.
                  this.font.draw(g, " ", position[0] + i * this.digitFont.width, position[1], Graphics.TOP | Graphics.LEFT);
                  continue;
               }

               if (number.charAt(i) == 'm') {
                  glyph = ';';
               } else if (number.charAt(i) == '/') {
                  glyph = '<';
               }
            }

            this.digitFont.setFrame(glyph - 48);
            // Glyphs are placed every three quarters of a cell, so neighbouring digits overlap.
            this.digitFont.setPosition(position[0] + i * this.digitFont.width * 3 / 4, position[1]);
            this.digitFont.paint(g);
         }
      }

   }

   public final void unloadDigits() {
      if (this.digitFont != null) {
         this.digitFont.dispose();
         this.digitFont = null;
      }

   }

   /**
    * Returns {0, 0} when the digit strip is not loaded.
    */
   public final int[] digitSize() {
      int[] size = new int[2];
      if (this.digitFont != null) {
         size[0] = this.digitFont.width;
         size[1] = this.digitFont.height;
      }

      return size;
   }
}
