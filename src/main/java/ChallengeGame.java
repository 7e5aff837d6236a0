import javax.microedition.lcdui.Graphics;

/**
 * Behind optional resource 5, which this build does not ship: shows its menu label (text 140)
 * until fire or back.
 */
public class ChallengeGame {
   private static int left;

   public static int update(int time) {
      int result = left;
      left = 0;
      return result;
   }

   // keys reach here unmapped: fire is 8 (game action) or 53 (key 5), back is command 5
   public static void keyPressed(int key, int action) {
      if ((key == 8 || key == 53) && action == 0 || key == 5 && action == 3) {
         left = 1;
      }
   }

   public static void paint(Graphics graphics) {
      MenuPanel.drawText(graphics, DeviceBridge.getText(140), DeviceBridge.getWidth() / 2, 4, 17, 16777215, 328965);
   }
}
