/*
 * Tests start-up: the first screen and its soft labels, the sound question and its answer,
 * skipping splash images with FIRE, preload progress, reaching the main menu and asking to exit.
 * The first test starts twice, first with true and then with false, and expects the second start
 * to skip state 16 and open on state 13.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 to 3: start-up, the sound question and splash, the main menu and exit. */
public class StartupTest {
   @Test
   public void firstRunAsksForTheLanguageThenSavedSettingsGoStraightToTheSoundQuestion() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         // Allows up to 3000 for the first run to reach state 16, which shows only a "Select"
         // label on the left soft key.
         phone.until("DCTable3D.state", 16, 3000);
         assertEquals(16, phone.state());
         assertEquals("Select", phone.label(0));
         assertNull(phone.label(1));
         phone.soft(0);
         assertEquals(13, phone.state());
         // The right soft key, two FIRE presses and a wait of up to 10000 must reach state 5,
         // where the right label reads "Exit".
         phone.soft(1);
         phone.key(Phone.FIRE);
         phone.key(Phone.FIRE);
         phone.until("DCTable3D.state", 5, 10000);
         assertEquals("Exit", phone.label(1));
         phone.soft(1);
         // Pressing Exit must only set game.pendingExit; the test does not check that the game
         // stops.
         assertEquals(Boolean.TRUE, phone.get("game.pendingExit"));
      }
      // This start with false must land on state 13 with Yes and No labels, without passing
      // through state 16 first.
      phone = Phone.start(false);
      synchronized (phone.game) {
         phone.until("DCTable3D.state", 13, 3000);
         assertEquals(13, phone.state());
         assertEquals("Yes", phone.label(0));
         assertEquals("No", phone.label(1));
      }
   }

   @Test
   public void soundQuestionThenSplashImagesSkippedWithFireThenPreloadToTheMainMenu() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.until("DCTable3D.state", 16, 3000);
         phone.key(Phone.FIRE);
         // Answering with the left soft key turns sound on and moves to state 14.
         phone.soft(0);
         assertEquals(Boolean.TRUE, phone.get("DeviceBridge.soundOn"));
         assertEquals(14, phone.state());
         // timers is read once and checked again after a key press, so the test relies on this
         // being the game's live array.
         int[] timers = phone.ints("DCTable3D.timers");
         assertTrue(timers[2] < 3000);
         // One FIRE press must push timers[2] to 3000 or more while the state stays 14; a second
         // press then reaches state 15 within 200.
         phone.key(Phone.FIRE);
         assertEquals(14, phone.state());
         assertTrue(timers[2] >= 3000);
         phone.key(Phone.FIRE);
         phone.until("DCTable3D.state", 15, 200);
         // The preload step is taken before five more frames run, and it must grow while they run.
         int step = phone.ints("DCTable3D.progress")[1];
         phone.frames(5, 40);
         assertTrue(phone.ints("DCTable3D.progress")[1] > step);
         phone.until("DCTable3D.state", 5, 10000);
         // The main menu must open with entry 0 selected.
         assertEquals(0, phone.menu());
      }
   }

   @Test
   public void soundQuestionAnsweredNoLeavesSoundOff() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         // toMainMenu is expected to answer the sound question with No, so soundOn must remain
         // false.
         phone.toMainMenu();
         assertEquals(Boolean.FALSE, phone.get("DeviceBridge.soundOn"));
      }
   }
}
