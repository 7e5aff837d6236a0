/*
 * JUnit tests that start a game through Phone, drive it with menu choices, key presses and timed
 * frames, and then read game fields by dotted name to check the serve, the power bar, the smash
 * and the opponent's returns. Each test makes a fresh Phone with start(true) and runs all its
 * steps inside a block synchronized on phone.game. The smash test steps the rally with two helpers
 * from MatchTest, smashWindow and play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules a match rests on: the serve, the power bar, the smash and the opponent's returns. */
public class RallyTest {
   @Test
   public void theRacketSweepsWhileServingAndIsDrawnWhereThePlayerStands() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.startQuickMatch();
         // Both readings are taken before any frame runs, so the changes measured below come only
         // from the five frames that follow.
         int x = phone.num("DCTable3D.player.posX");
         int screenX = phone.num("DCTable3D.scene.flashScreenX");
         phone.frames(5, 40);
         int moved = phone.num("DCTable3D.player.posX") - x;
         // Over five frames of 40 the player's x must shift by more than 10000 units with no key
         // pressed, so the sweep runs by itself.
         assertTrue(Math.abs(moved) > 10000);
         // The ball's position must match the player's x exactly after the sweep, not just stay
         // close to it.
         assertEquals(phone.num("DCTable3D.player.posX"), phone.num("DCTable3D.ball.position"));
         // The camera looks down the table from behind the player: world x grows to the left.
         assertEquals(-Integer.signum(moved), Integer.signum(phone.num("DCTable3D.scene.flashScreenX") - screenX));
      }
   }

   @Test
   public void holdingFireChargesThePowerBarAndFireDuringTheSwingSmashes() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.set("counter", 1);
         phone.set("difficulty", 5);
         phone.startQuickMatch();
         // Holding FIRE alone must move the game to state 4 and set the charging flag.
         phone.hold(Phone.FIRE);
         assertEquals(4, phone.state());
         assertTrue((Boolean) phone.get("DCTable3D.player.charging"));
         phone.frames(18, 40);
         // Eighteen frames of 40 with FIRE still held must bring strength to exactly 1200.
         assertEquals(1200, phone.num("DCTable3D.player.strength"));
         phone.release(Phone.FIRE);
         assertTrue((Boolean) phone.get("DCTable3D.player.swinging"));
         boolean smashed = false;
         // t grows by 40 each pass, so the loop gives up after 5000 passes; it also ends as soon
         // as a smash window is seen or the state becomes 5.
         for (int t = 0; t < 200000 && !smashed && phone.state() != 5; t += 40) {
            smashed = MatchTest.smashWindow(phone);
            MatchTest.play(phone);
         }
         assertTrue(smashed);
         assertNotEquals(0, phone.num("DCTable3D.ball.nudgeState"));
         // The offset is checked against the current strength, so for a strength of 1200 the
         // expected swingOffset is 1 - 1200 = -1199.
         assertEquals(1 - phone.num("DCTable3D.player.strength"), phone.num("DCTable3D.player.swingOffset"));
      }
   }

   @Test
   public void aPlayerWhoNeverSwingsLosesTheOpponentsServe() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.choose(0);
         phone.choose(1);
         phone.choose(0);
         phone.startMatch(false);
         // The array is fetched once and then read after each frame, so the loop condition sees
         // new points only if the game updates this same array instead of replacing it.
         int[] counters = phone.ints("DCTable3D.counters");
         // With steps of 40 up to 20000, at most 500 single frames run, and the loop stops at the
         // first point scored on either counter.
         for (int t = 0; t < 20000 && counters[15] + counters[16] == 0; t += 40) {
            phone.frames(1, 40);
         }
         // The point must land on counters[16] and none on counters[15].
         assertEquals(0, counters[15]);
         assertEquals(1, counters[16]);
      }
   }

   @Test
   public void theBestOpponentOnTheTopLevelReturnsMostServes() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.set("counter", 1);
         // These writes reach the game only if ints returns its own array, and the values have to
         // be in place before the menu choices below.
         phone.ints("DCTable3D.locks")[0] = 5;
         phone.ints("DCTable3D.locks")[1] = 6;
         phone.choose(0);
         phone.choose(1);
         phone.choose(1);
         // Five RIGHT presses followed by FIRE must leave trackCar at 6, and the second run of
         // five must leave difficulty at 5.
         for (int i = 0; i < 5; i++) {
            phone.key(Phone.RIGHT);
         }
         phone.key(Phone.FIRE);
         phone.choose(2);
         for (int i = 0; i < 5; i++) {
            phone.key(Phone.RIGHT);
         }
         phone.key(Phone.FIRE);
         assertEquals(6, phone.num("DCTable3D.trackCar"));
         assertEquals(5, phone.num("DCTable3D.difficulty"));
         phone.choose(0);
         phone.startMatch(true);
         int returned = 0;
         // Each of the five serves waits up to 10000 for state 2, charges for 18 frames and
         // releases, then runs frames until the ball pauses; that loop has no frame cap.
         for (int serve = 0; serve < 5; serve++) {
            phone.until("DCTable3D.state", 2, 10000);
            phone.hold(Phone.FIRE);
            phone.frames(18, 40);
            phone.release(Phone.FIRE);
            boolean back = false;
            while (!(Boolean) phone.get("DCTable3D.ball.paused")) {
               // A serve counts as returned if on any frame the ball is reversing while its speed
               // is positive.
               back |= (Boolean) phone.get("DCTable3D.ball.reversing") && phone.num("DCTable3D.ball.speed") > 0;
               phone.frames(1, 40);
            }
            returned += back ? 1 : 0;
         }
         // Four of the five serves must come back.
         assertTrue(returned >= 4);
      }
   }
}
