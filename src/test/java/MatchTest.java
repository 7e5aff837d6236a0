/*
 * Checks the quick match: its two carousels, menus 9 and 6, stay put when fire is pressed on the
 * entry to the right and return to menu 8 from the first entry, and a full match played by play
 * ends at 11 or more with a two-point lead. The serve must pass every five points, and a forced
 * 11-10 score must not end the match until one side leads by two.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 and 5: the quick match setup and a match. */
public class MatchTest {
   /**
    * Plays as a player would: serves with fire, and as the ball comes holds fire to charge the
    * power bar and releases it so the swing meets the ball; smashes when the window is open.
    * Returns after one frame or one key.
    */
   static void play(Phone phone) {
      int state = phone.state();
      // The smash check goes first, so a fire in the open window wins over charging or waiting.
      if (state == 4 && smashWindow(phone)) {
         phone.key(Phone.FIRE);
         return;
      }
      boolean coming = (Boolean) phone.get("DCTable3D.ball.reversing") && phone.num("DCTable3D.ball.speed") > 0 && !(Boolean) phone.get("DCTable3D.ball.paused");
      boolean charging = (Boolean) phone.get("DCTable3D.player.charging");
      int y = phone.num("DCTable3D.ball.secondaryPosition");
      if (state == 2) {
         phone.hold(Phone.FIRE);
         phone.release(Phone.FIRE);
      } else if (state == 4 && coming && !charging && !(Boolean) phone.get("DCTable3D.player.swinging") && y > 200000) {
         phone.hold(Phone.FIRE);
      } else if (state == 4 && charging && (1200000 - y) / Math.max(1, phone.num("DCTable3D.ball.speed")) <= phone.num("DCTable3D.player.strength") / 5 + 60) {
         phone.release(Phone.FIRE);
      } else {
         // Nothing to press: one 40 ms frame, so each call still moves the game.
         phone.frames(1, 40);
      }
   }

   /** The player's own swing goes on, the ball has just left the racket and may still be smashed. */
   static boolean smashWindow(Phone phone) {
      return !(Boolean) phone.get("DCTable3D.ball.reversing") && (Boolean) phone.get("DCTable3D.player.swinging")
            && phone.num("DCTable3D.ball.nudgeState") == 0 && phone.num("DCTable3D.ball.nudgeTimer") > 0;
   }

   @Test
   public void quickMatchCarouselsRefuseLockedEntriesAndStartLoadsTheMatch() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.choose(0);
         phone.choose(1);
         assertEquals(8, phone.menu());
         phone.choose(1);
         assertEquals(9, phone.menu());
         phone.key(Phone.RIGHT);
         phone.key(Phone.FIRE);
         assertEquals(9, phone.menu());
         phone.key(Phone.LEFT);
         phone.key(Phone.FIRE);
         assertEquals(8, phone.menu());
         assertEquals(1, phone.num("DCTable3D.trackCar"));
         phone.choose(2);
         assertEquals(6, phone.menu());
         phone.key(Phone.RIGHT);
         phone.key(Phone.FIRE);
         assertEquals(6, phone.menu());
         phone.key(Phone.LEFT);
         phone.key(Phone.FIRE);
         assertEquals(8, phone.menu());
         assertEquals(0, phone.num("DCTable3D.difficulty"));
         phone.choose(0);
         assertEquals(10, phone.state());
         phone.frames(5, 40);
         assertEquals(phone.get("GameData.carTitles.0"), ((String[]) phone.get("game.statusText"))[0]);
      }
   }

   @Test
   public void aMatchIsPlayedToElevenWithTheServeChangingEveryFivePoints() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.set("counter", 1);
         phone.startQuickMatch();
         int[] counters = phone.ints("DCTable3D.counters");
         StringBuilder servers = new StringBuilder();
         int points = -1;
         for (int t = 0; t < 2000000 && phone.state() != 5; t += 40) {
            // One letter per new point total, read while state 2 ('P') or 3 ('O') shows who
            // serves.
            if (counters[15] + counters[16] != points && (phone.state() == 2 || phone.state() == 3)) {
               points = counters[15] + counters[16];
               servers.append(phone.state() == 2 ? 'P' : 'O');
            }
            play(phone);
         }
         assertEquals(17, phone.menu());
         int winner = Math.max(counters[15], counters[16]);
         assertTrue(winner >= 11 && winner - Math.min(counters[15], counters[16]) >= 2);
         for (int point = 0; point < servers.length(); point++) {
            // Points 0 to 4 expect 'P', 5 to 9 'O', 10 to 14 'P' again; point 7 gives 7 / 5 = 1,
            // odd, so 'O'.
            assertEquals(point / 5 % 2 == 0 ? 'P' : 'O', servers.charAt(point));
         }
      }
   }

   @Test
   public void elevenPointsEndTheMatchOnlyWithALeadOfTwo() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.startQuickMatch();
         phone.key(Phone.FIRE);
         int[] counters = phone.ints("DCTable3D.counters");
         counters[15] = 11;
         counters[16] = 10;
         phone.frames(3, 40);
         assertEquals(4, phone.state());
         // 11-13 leaves the other side two ahead, so now the match ends.
         counters[16] = 13;
         phone.frames(3, 40);
         assertEquals(17, phone.menu());
         assertEquals(1, phone.ints("DCTable3D.races")[2]);
      }
   }
}
