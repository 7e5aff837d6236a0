import javax.microedition.lcdui.Graphics;

/**
 * Behind optional resource 5, which this build does not ship: shows its menu label (text 140)
 * until fire or back, which it leaves to BonusGame's keys (the two never run together).
 */
public class ChallengeGame {
   public static int update(int time) {
      // Uses BonusGame's flag, so fire or back ends this screen the same way.
      return BonusGame.update(time);
   }

   public static void keyPressed(int key, int action) {
      BonusGame.keyPressed(key, action);
   }

   public static void paint(Graphics graphics) {
      MenuPanel.drawText(graphics, DeviceBridge.getText(140), DeviceBridge.getWidth() / 2, 4, 17, 16777215, 328965);
   }
}
