/*
 * Plays the career with Phone's helpers under the canvas' lock, so the game moves only by the
 * frames the test runs. Entry 0 of menu 5 opens menu 16, two won races end on menu 18 and set
 * DCTable3D.locks, and those locks then let entry 1 open; forcing locks[2] to 5 reaches entry 5,
 * whose five wins end on menu 21.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the career. */
public class CareerTest {
   @Test
   public void tracksRacesSummaryUnlocksAndTheClosingDialog() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.choose(0);
         phone.choose(0);
         assertEquals(5, phone.menu());
         phone.key(Phone.RIGHT);
         phone.key(Phone.FIRE);
         assertEquals(5, phone.menu());
         phone.key(Phone.LEFT);
         phone.key(Phone.FIRE);
         assertEquals(6, phone.menu());
         phone.key(Phone.FIRE);
         assertEquals(16, phone.menu());
         assertEquals("Play", phone.label(0));
         // Each race starts with the player serving and is won 11-0 by winMatch, which lands on
         // menu 17.
         for (int race = 0; race < 2; race++) {
            phone.soft(0);
            assertEquals(10, phone.state());
            phone.startMatch(true);
            assertNull(phone.get("game.m_gamePaused.texts.2"));
            phone.winMatch();
            assertEquals(17, phone.menu());
            // a win opens the opponent just beaten, not the next race's
            assertEquals(race + 1, phone.ints("DCTable3D.locks")[1]);
            phone.soft(0);
         }
         assertEquals(18, phone.menu());
         assertArrayEquals(new int[]{1, 2, 1}, phone.ints("DCTable3D.locks"));
         phone.soft(0);
         assertEquals(5, phone.menu());
         // The same right move that was refused at the start now reaches menu 16, after the two
         // wins.
         phone.key(Phone.RIGHT);
         phone.key(Phone.FIRE);
         phone.key(Phone.FIRE);
         assertEquals(16, phone.menu());
         phone.soft(0);
         phone.startMatch(true);
         phone.winMatch();
         phone.soft(0);
         phone.soft(1);
         assertEquals(0, phone.menu());
         phone.choose(0);
         assertEquals(1, phone.menu());
         assertEquals(16, phone.num("game.menus.1.codes.1"));

         // ints returns the game's own array, so this write changes the game directly.
         phone.ints("DCTable3D.locks")[2] = 5;
         phone.choose(1);
         assertEquals(5, phone.menu());
         for (int i = 0; i < 5; i++) {
            phone.key(Phone.RIGHT);
         }
         phone.key(Phone.FIRE);
         phone.key(Phone.FIRE);
         assertEquals(5, phone.num("DCTable3D.trackIndex"));
         for (int race = 0; race < 5; race++) {
            phone.soft(0);
            phone.startMatch(true);
            phone.winMatch();
            phone.soft(0);
         }
         assertEquals(18, phone.menu());
         phone.soft(0);
         assertEquals(21, phone.menu());
      }
   }
}
