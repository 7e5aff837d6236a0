/*
 * Types a ten-digit sequence during a quick match serve and checks that it opens everything and
 * changes the score keys. After a win and a restart with Phone.start(false), the locks, the race
 * count and the shop total must all be back at their defaults, so the unlocked session leaves
 * nothing saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: the unlock-all sequence. */
public class UnlockTest {
   @Test
   public void sequenceTypedWhileServingOpensAllForTheSessionOnly() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.startQuickMatch();
         // After the last of the ten digits, custom must be true, the locks must read 6, 7, 6 and
         // the top-left pixel must read 0xEE1010.
         for (char digit : "7863223224".toCharArray()) {
            phone.key(digit);
         }
         assertEquals(Boolean.TRUE, phone.get("DCTable3D.custom"));
         assertArrayEquals(new int[]{6, 7, 6}, phone.ints("DCTable3D.locks"));
         assertEquals(0xEE1010, phone.pixel(0, 0));
         // With custom set, the digit keys 9, 7 and 7 are expected to leave counters[15] at 1 and
         // counters[16] at 2.
         phone.key('9');
         phone.key('7');
         phone.key('7');
         int[] counters = phone.ints("DCTable3D.counters");
         assertEquals(1, counters[15]);
         assertEquals(2, counters[16]);
         phone.winMatch();
         phone.soft(0);
         phone.soft(1);
         phone.soft(1);
         phone.soft(1);
      }
      phone = Phone.start(false);
      synchronized (phone.game) {
         phone.toMainMenu();
         // Even the win at winMatch above must be absent: races[0] is 0 and the shop total is 0.
         assertArrayEquals(new int[]{0, 1, 0}, phone.ints("DCTable3D.locks"));
         assertEquals(0, phone.ints("DCTable3D.races")[0]);
         assertEquals(0, phone.num("game.shop.total"));
      }
   }
}
