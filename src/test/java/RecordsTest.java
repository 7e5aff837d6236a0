/*
 * Wins one career match, notes counters[23], leaves through three soft-key presses and restarts
 * the game with Phone.start(false). After the restart, raceIndex, the locks, counters[24],
 * races[0] and the shop total must all show the first session's results.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: what survives a restart of the game. */
public class RecordsTest {
   @Test
   public void careerProgressStatsAndShopSurviveARestart() {
      Phone phone = Phone.start(true);
      int paid;
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.choose(0);
         phone.choose(0);
         phone.key(Phone.FIRE);
         phone.key(Phone.FIRE);
         phone.soft(0);
         phone.startMatch(true);
         phone.winMatch();
         // Read straight after the win; after the restart the same number must show up in
         // counters[24] and as the shop total.
         paid = phone.ints("DCTable3D.counters")[23];
         phone.soft(0);
         phone.soft(1);
         phone.soft(1);
      }
      // The second Phone starts with false, and every check below expects it to find what the
      // first session stored.
      phone = Phone.start(false);
      synchronized (phone.game) {
         phone.toMainMenu();
         assertEquals(1, phone.num("DCTable3D.raceIndex"));
         assertArrayEquals(new int[]{0, 1, 0}, phone.ints("DCTable3D.locks"));
         assertEquals(paid, phone.ints("DCTable3D.counters")[24]);
         assertEquals(1, phone.ints("DCTable3D.races")[0]);
         assertEquals(paid, phone.num("game.shop.total"));
      }
   }
}
