import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu list (kind 0), a text page (kind 1) or a message (kind 2). Rows are numbered by the
 * caller; row types: 0 title, 1 selectable row, 2 text, 5 label of a choice row. Titles stay at
 * the top, the other rows scroll below them. Style 3 is the plain look: the panel takes the
 * whole size it is given, draws no box and centres its content vertically.
 */
public class MenuPanel {
   private static final Font FONT_ROW = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   private static final Font FONT_TEXT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private static final int MARGIN = 4;
   private static final int PAD = 3;
   private static final int GAP = 2;
   // a page without selectable rows scrolls by itself one pixel per this many ms
   private static final int SCROLL_MS = 120;
   private static final int DARK = 328965;
   private static final int BOX = 16774827;
   private static final int HIGHLIGHT = 15601680;
   private static final int TITLE = 16768369;
   private static final int WHITE = 16777215;
   public int selectedIndex;
   public int scroll;
   public int backMenu;
   public int width;
   public int height;
   private int maxHeight;
   private int style;
   private int[] types;
   private String[] texts;
   private Image[] images;
   private int[] codes;
   private String[][] options;
   private int[] option;
   private String[][] lines;
   private int[] tops;
   private int[] heights;
   private int headerHeight;
   private int bodyHeight;
   private int[] cursor;
   private int[] result;
   private int scrollTime;

   /**
    * The soft keys default to select and back on lists, back on pages and continue (command 1)
    * on messages.
    */
   public void init(int kind, int rows, int width, int height, int style, int backMenu) {
      this.style = style;
      this.backMenu = backMenu;
      this.width = width;
      this.maxHeight = height;
      if (style != 3) {
         // Style 3 has no margin; the others lose MARGIN on each side.
         this.width -= 2 * MARGIN;
         this.maxHeight -= 2 * MARGIN;
      }

      this.types = new int[rows];
      this.texts = new String[rows];
      this.images = new Image[rows];
      this.codes = new int[rows];
      this.options = new String[rows][];
      this.option = new int[rows];
      this.lines = new String[rows][];
      this.tops = new int[rows];
      this.heights = new int[rows];
      if (kind == 0) {
         // cursor holds the commands for soft-key slots 0 and 1; -1 shows nothing on that slot.
         this.cursor = new int[]{0, 5};
      } else if (kind == 1) {
         this.cursor = new int[]{-1, 5};
      } else {
         this.cursor = new int[]{1, -1};
      }

      // -1 until a selectable row is added; the first one added becomes selected.
      this.selectedIndex = -1;
      this.scroll = 0;
      this.layout();
   }

   public void addItem(int row, int type, String text, Image image, int code) {
      this.types[row] = type;
      this.texts[row] = text;
      this.images[row] = image;
      this.codes[row] = code;
      this.options[row] = null;
      if (this.selectedIndex == -1 && this.isSelectable(row)) {
         this.selectedIndex = row;
      }

      this.wrapRow(row);
      // Re-laid out after every row, so rows may be added in any order.
      this.layout();
   }

   /**
    * Gives the choice row its options: options[first] to options[first + count - 1], showing
    * options[shown] first. Choosing the row shows the next one and sends the label's code.
    */
   public void addChoice(int row, int shown, String[] options, Image image, int first, int count) {
      this.options[row] = new String[count];
      // Copied, so cycling the choice leaves the caller's array as it is.
      System.arraycopy(options, first, this.options[row], 0, count);
      // Stored relative to first: with first 3 and shown 4 the index is 1.
      this.option[row] = shown - first;
      if (image != null) {
         this.images[row] = image;
      }

      this.wrapRow(row);
      this.layout();
   }

   public void setCursor(int command, int slot) {
      this.cursor[slot] = command;
   }

   public void show() {
      // Removes the soft keys of whatever was shown before.
      DeviceBridge.flush();

      for(int slot = 0; slot < 2; ++slot) {
         if (this.cursor[slot] != -1) {
            DeviceBridge.setAction(this.cursor[slot], slot);
         }
      }
   }

   /**
    * Action 3 is a soft key: command 0 (select) chooses the row, any other command is returned
    * by update. On panels without selectable rows, up and down scroll the text.
    */
   public void keyPressed(int key, int action) {
      if (action == 3) {
         if (key == 0) {
            this.choose();
         } else {
            this.result = new int[]{0, key};
         }
      } else if (action == 0) {
         if (key == Canvas.KEY_NUM5) {
            this.choose();
         } else if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
            int step = key == Canvas.KEY_NUM2 ? -1 : 1;
            if (this.selectedIndex == -1) {
               // Scrolls one line of small text, kept between 0 and maxScroll.
               this.scroll = Math.max(0, Math.min(this.scroll + step * FONT_TEXT.getHeight(), this.maxScroll()));
               return;
            }

            int row = this.selectedIndex + step;
            // Skips rows that cannot be selected; if none lies that way, the selection stays.
            while(row >= 0 && row < this.types.length && !this.isSelectable(row)) {
               row += step;
            }

            if (row >= 0 && row < this.types.length) {
               this.selectedIndex = row;
               // keeps the selected row inside the visible part
               int view = this.viewHeight();
               if (this.tops[row] < this.scroll) {
                  this.scroll = this.tops[row];
               } else if (this.tops[row] + this.heights[row] > this.scroll + view) {
                  this.scroll = this.tops[row] + this.heights[row] - view;
               }
            }
         }
      }
   }

   /**
    * Returns {1, code} for a chosen row, {0, command} for a soft key, once, and null otherwise.
    */
   public int[] update(int time) {
      if (this.selectedIndex == -1) {
         this.scrollTime += time;
         // Leftover ms are kept: with 30 ms frames, one pixel is added every fourth frame.
         this.scroll = Math.min(this.scroll + this.scrollTime / SCROLL_MS, this.maxScroll());
         this.scrollTime %= SCROLL_MS;
      }

      int[] command = this.result;
      this.result = null;
      return command;
   }

   public int nextSelectable(int from) {
      for(int row = from; row < this.types.length; ++row) {
         if (this.isSelectable(row)) {
            return row;
         }
      }

      return -1;
   }

   public void draw(Graphics g, int x, int y) {
      if (this.style == 3) {
         // Style 3 moves the content down by half the unused height.
         y += Math.max(0, this.height - this.headerHeight - this.bodyHeight - PAD) / 2;
      } else {
         g.setColor(BOX);
         g.fillRect(x, y, this.width, this.height);
         g.setColor(DARK);
         g.drawRect(x, y, this.width - 1, this.height - 1);
      }

      for(int row = 0; row < this.types.length; ++row) {
         // Titles are drawn first, outside the clip and unscrolled.
         if (this.texts[row] != null && this.types[row] == 0) {
            this.drawRow(g, row, x, y + this.tops[row]);
         }
      }

      // Saved so the clip can be restored once the body is drawn.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int top = y + this.headerHeight;
      // clipRect narrows the current clip, so the body never spills past its view.
      g.clipRect(x, top, this.width, this.viewHeight());

      for(int row = 0; row < this.types.length; ++row) {
         if (this.texts[row] != null && this.types[row] != 0) {
            this.drawRow(g, row, x, top + this.tops[row] - this.scroll);
         }
      }

      // Restored so that later drawing is not cut to the body.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Titles and list rows are centred, text rows start at the left. An image comes before the
    * text.
    */
   private void drawRow(Graphics g, int row, int x, int y) {
      Font font = this.fontOf(row);
      String[] rowLines = this.lines[row];
      Image image = this.images[row];
      int imageWidth = 0;
      if (image != null) {
         imageWidth = image.getWidth() + GAP;
      }

      if (row == this.selectedIndex) {
         g.setColor(HIGHLIGHT);
         g.fillRect(x + 1, y - 1, this.width - 2, this.heights[row] + 2);
      }

      int textWidth = 0;
      for(int line = 0; line < rowLines.length; ++line) {
         textWidth = Math.max(textWidth, font.stringWidth(rowLines[line]));
      }

      int left = x + PAD;
      int anchor = Graphics.TOP | Graphics.LEFT;
      int textX = left + imageWidth;
      if (this.types[row] != 2) {
         // Centres the image and the widest line together as one block.
         left = x + (this.width - imageWidth - textWidth) / 2;
         anchor = Graphics.TOP | Graphics.HCENTER;
         // With HCENTER, x is the middle of the text.
         textX = left + imageWidth + textWidth / 2;
      }

      if (image != null) {
         g.drawImage(image, left, y + this.heights[row] / 2, Graphics.LEFT | Graphics.VCENTER);
      }

      g.setFont(font);
      // Centres the lines vertically when the image is taller than the text.
      int textY = y + (this.heights[row] - rowLines.length * font.getHeight()) / 2;

      for(int line = 0; line < rowLines.length; ++line) {
         int lineY = textY + line * font.getHeight();
         if (this.types[row] == 0) {
            drawText(g, rowLines[line], textX, lineY, anchor, TITLE, DARK);
         } else {
            g.setColor(row == this.selectedIndex ? WHITE : DARK);
            g.drawString(rowLines[line], textX, lineY, anchor);
         }
      }
   }

   private boolean isSelectable(int row) {
      return this.texts[row] != null && (this.types[row] == 1 || this.types[row] == 5);
   }

   private Font fontOf(int row) {
      return this.types[row] == 2 ? FONT_TEXT : FONT_ROW;
   }

   private void wrapRow(int row) {
      String text = this.texts[row];
      if (this.options[row] != null) {
         // A choice row shows its label followed by the current option.
         text = new StringBuffer().append(text).append(" ").append(this.options[row][this.option[row]]).toString();
      }

      int textWidth = this.width - 2 * PAD;
      if (this.images[row] != null) {
         textWidth -= this.images[row].getWidth() + GAP;
      }

      this.lines[row] = wrap(text, this.fontOf(row), textWidth);
   }

   /**
    * Places the title rows from the top of the panel and the other rows from the top of the
    * scrolling part, and sets the height: the full height for style 3, else at most the height
    * given.
    */
   private void layout() {
      this.headerHeight = PAD;
      this.bodyHeight = 0;

      for(int row = 0; row < this.types.length; ++row) {
         if (this.texts[row] != null) {
            int rowHeight = this.lines[row].length * this.fontOf(row).getHeight();
            if (this.images[row] != null) {
               rowHeight = Math.max(rowHeight, this.images[row].getHeight());
            }

            this.heights[row] = rowHeight;
            if (this.types[row] == 0) {
               this.tops[row] = this.headerHeight;
               this.headerHeight += rowHeight + GAP;
            } else {
               this.tops[row] = this.bodyHeight;
               this.bodyHeight += rowHeight + GAP;
            }
         }
      }

      this.height = this.maxHeight;
      if (this.style != 3) {
         // The box shrinks to fit its content, but never grows past the height given.
         this.height = Math.min(this.maxHeight, this.headerHeight + this.bodyHeight + PAD);
      }
   }

   private int viewHeight() {
      return this.height - this.headerHeight - PAD;
   }

   private int maxScroll() {
      return Math.max(0, this.bodyHeight - this.viewHeight());
   }

   private void choose() {
      int row = this.selectedIndex;
      if (row == -1) {
         return;
      }

      if (this.options[row] != null) {
         // Wraps from the last option back to the first.
         this.option[row] = (this.option[row] + 1) % this.options[row].length;
         this.wrapRow(row);
         this.layout();
      }

      // Read once by update, then cleared.
      this.result = new int[]{1, this.codes[row]};
   }

   /**
    * Fills the area with steps horizontal bands that go from colourTop to colourBottom.
    */
   public static void drawGradient(Graphics g, int x, int y, int w, int h, int colourTop, int colourBottom, int steps) {
      // Dividing by steps - 1 makes the first band colourTop and the last colourBottom; steps of 1
      // still divides by 1. With 4 steps the weights are 0, 1/3, 2/3 and 1.
      int last = Math.max(1, steps - 1);

      for(int band = 0; band < steps; ++band) {
         // Bounds come from h * band / steps, so the bands tile h exactly with no gaps.
         int top = y + h * band / steps;
         int bottom = y + h * (band + 1) / steps;
         int colour = 0;

         for(int shift = 0; shift < 24; shift += 8) {
            int from = colourTop >> shift & 255;
            int to = colourBottom >> shift & 255;
            // << binds looser than +, so the whole blended channel is shifted; only the 24 colour
            // bits are built.
            colour |= from + (to - from) * band / last << shift;
         }

         g.setColor(colour);
         g.fillRect(x, top, w, bottom - top);
      }
   }

   /**
    * Draws text in the current font with a one-pixel outline around it.
    */
   public static void drawText(Graphics g, String text, int x, int y, int anchor, int colour, int outlineColour) {
      g.setColor(outlineColour);

      for(int dx = -1; dx <= 1; ++dx) {
         for(int dy = -1; dy <= 1; ++dy) {
            if (dx != 0 || dy != 0) {
               // The eight neighbouring offsets form the outline; the text itself is drawn last,
               // on top.
               g.drawString(text, x + dx, y + dy, anchor);
            }
         }
      }

      g.setColor(colour);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Splits text at each backslash-n pair and breaks the parts into lines no wider than width,
    * at spaces where possible.
    */
   public static String[] wrap(String text, Font font, int width) {
      Vector result = new Vector();
      int start = 0;

      while(true) {
         // Looks for the two characters backslash and n, not a newline.
         int end = text.indexOf("\\n", start);
         String part = end == -1 ? text.substring(start) : text.substring(start, end);

         while(font.stringWidth(part) > width) {
            int fit = 1;
            // fit is the longest prefix within width, but at least 1 character, so a part always
            // shrinks.
            while(fit < part.length() && font.substringWidth(part, 0, fit + 1) <= width) {
               ++fit;
            }

            int cut = part.lastIndexOf(' ', fit);
            // With no space, or only one at the very start, the line breaks mid-word.
            if (cut <= 0) {
               cut = fit;
            }

            result.addElement(part.substring(0, cut));
            // trim drops the space the line broke at.
            part = part.substring(cut).trim();
         }

         result.addElement(part);
         if (end == -1) {
            break;
         }

         // Skips both characters of the marker.
         start = end + 2;
      }

      String[] lines = new String[result.size()];
      result.copyInto(lines);
      return lines;
   }
}
