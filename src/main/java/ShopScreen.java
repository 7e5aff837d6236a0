import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The shop: shows the total that matches and cleared career tracks paid in. It sells nothing.
 */
public class ShopScreen {
   private int total;
   private boolean left;
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   /**
    * Reads the total from the "DCTShop" record, a single int. A missing record leaves 0.
    */
   public ShopScreen() {
      try {
         byte[] data;
         if ((data = DeviceBridge.readRecord("DCTShop")) != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A record shorter than four bytes throws EOFException, which is caught below, and the
            // total stays 0.
            this.total = in.readInt();
            in.close();
         }
      } catch (IOException e) {
      }

   }

   /**
    * Kind 0 pays a match score, kind 1 a cleared track's run score, and saves the total. A negative
    * score pays nothing. Kind -1 (only with optional resource 3, not shipped) is not kept. labels
    * is always null.
    */
   public void award(int kind, int[] values, String[] labels) {
      // Negative kinds neither add to the total nor save it.
      if (kind < 0) {
         return;
      }

      // Only values[0] is read, so values must hold at least one entry.
      this.total += Math.max(0, values[0]);

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(this.total);
         // DataOutputStream does not buffer, so the four bytes are already in the array before
         // close.
         byte[] data = bytes.toByteArray();
         out.close();
         // The record is rewritten on every award. If the write fails, the total in memory stays
         // ahead of the saved one.
         DeviceBridge.writeRecord("DCTShop", data);
      } catch (IOException e) {
      }

   }

   /**
    * Both pages (0 from the main menu, 1 from the offer dialog) show the same total, as there are
    * no wares to list.
    */
   public void open(int page) {
      // Reopening clears left, so update reports 0 until back is pressed again.
      this.left = false;
      DeviceBridge.setAction(5, 1);
   }

   /**
    * Returns 1 once the player has left with back, else 0.
    */
   public int update(int time) {
      return this.left ? 1 : 0;
   }

   public void keyPressed(int key, int action) {
      if (key == 5 && action == 3) {
         this.left = true;
      }

   }

   /**
    * Draws the shop's title and the total below it, centred, as text so it shows whatever the
    * digit images are.
    */
   public void paint(Graphics graphics) {
      int lineHeight = this.font.getHeight();
      // Centres a block two and a half lines high: the title, half a line of gap, then the total.
      // With 176 pixels and 20-pixel lines, the title sits at 63 and the total at 93.
      int y = (DeviceBridge.getHeight() - 5 * lineHeight / 2) / 2;
      graphics.setFont(this.font);
      MenuPanel.drawText(graphics, DeviceBridge.getText(4), DeviceBridge.getWidth() / 2, y, 17, 16768369, 328965);
      MenuPanel.drawText(graphics, new StringBuffer().append(DeviceBridge.getText(24)).append(" ").append(this.total).toString(), DeviceBridge.getWidth() / 2, y + 3 * lineHeight / 2, 17, 16777215, 328965);
   }
}
