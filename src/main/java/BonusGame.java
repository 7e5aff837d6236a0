import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Behind optional resource 6, which this build does not ship: shows the text start hands it until
 * fire or back.
 */
public class BonusGame {
   private static String text;
   private static int left;

   public static void start(String text) {
      BonusGame.text = text;
   }

   public static int update(int time) {
      // Reports 1 only once, on the update after fire or back; after that it reports 0.
      int result = left;
      left = 0;
      return result;
   }

   // keys reach here unmapped: fire is the game action or key 5, back is command 5
   public static void keyPressed(int key, int action) {
      // && binds tighter than ||: a press of fire or key 5, or command 5.
      if ((key == Canvas.FIRE || key == Canvas.KEY_NUM5) && action == 0 || key == 5 && action == 3) {
         left = 1;
      }
   }

   public static void paint(Graphics graphics) {
      // Reads the text that start set, so start must come before the first paint.
      String[] lines = MenuPanel.wrap(text, graphics.getFont(), DeviceBridge.getWidth() - 4);

      for(int i = 0; i < lines.length; ++i) {
         MenuPanel.drawText(graphics, lines[i], DeviceBridge.getWidth() / 2, 4 + i * graphics.getFont().getHeight(), 17, 16777215, 328965);
      }
   }
}
