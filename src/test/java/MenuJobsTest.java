/*
 * Walks the remaining menus from the main menu: statistics after one won match and their reset
 * through menu 20, the opponent screen with its running animation, the help pages, the sound
 * switch and language list in the options, and the shop's total after a win. Each check reads the
 * game's fields by reflection through Phone.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 8 to 12: statistics, opponents, help, options and the shop. */
public class MenuJobsTest {
   @Test
   public void statisticsShowTheMatchAndResetClearsThemOnlyOnYes() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.startQuickMatch();
         phone.winMatch();
         assertEquals(17, phone.menu());
         phone.soft(0);
         phone.soft(1);
         assertEquals(1, phone.menu());
         phone.choose(3);
         assertEquals(2, phone.menu());
         phone.choose(0);
         assertEquals(13, phone.menu());
         assertEquals("Matches played: 1", phone.get("game.menus.13.texts.1"));
         assertTrue(((String) phone.get("game.menus.15.texts.1")).endsWith("Won 1, lost 0 against Ben\\n"));
         phone.soft(1);
         phone.choose(3);
         assertEquals(20, phone.menu());
         // The right soft key on menu 20 goes back to menu 2 and leaves races[0] at 1; only the
         // left one below clears it to 0 and rewrites the text.
         phone.soft(1);
         assertEquals(2, phone.menu());
         assertEquals(1, phone.ints("DCTable3D.races")[0]);
         phone.choose(3);
         assertEquals(20, phone.menu());
         phone.soft(0);
         assertEquals(2, phone.menu());
         assertEquals(0, phone.ints("DCTable3D.races")[0]);
         assertEquals("Matches played: 0", phone.get("game.menus.13.texts.1"));
      }
   }

   @Test
   public void opponentInfoPlaysTheAnimationWithTheTitleAndBackReturns() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.choose(0);
         phone.choose(2);
         assertEquals(7, phone.menu());
         phone.choose(0);
         assertEquals(11, phone.state());
         assertEquals(phone.get("GameData.carTitles.0"), ((String[]) phone.get("game.statusText"))[0]);
         // Six 40 ms frames are 240 ms of game time, enough that the animation's frame must have
         // moved on.
         int frame = phone.num("DCTable3D.logoAnm.0.frame");
         phone.frames(6, 40);
         assertNotEquals(frame, phone.num("DCTable3D.logoAnm.0.frame"));
         assertEquals("Back", phone.label(0));
         phone.soft(0);
         assertEquals(5, phone.state());
         assertEquals(7, phone.menu());
      }
   }

   @Test
   public void helpPagesOpenAndTheLongOneScrolls() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.choose(3);
         assertEquals(4, phone.menu());
         phone.choose(0);
         assertEquals(10, phone.menu());
         // Fifty frames give the long page 2000 ms to scroll.
         phone.frames(50, 40);
         assertTrue(phone.num("game.menus.10.scroll") > 0);
         phone.soft(1);
         assertEquals(4, phone.menu());
         phone.choose(2);
         assertEquals(19, phone.menu());
      }
   }

   @Test
   public void optionsSwitchSoundAndOpenTheLanguageList() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.choose(2);
         assertEquals(3, phone.menu());
         // toMainMenu left the sound off, so the first fire turns it on and the second off again.
         phone.key(Phone.FIRE);
         assertEquals(Boolean.TRUE, phone.get("DeviceBridge.soundOn"));
         phone.key(Phone.FIRE);
         assertEquals(Boolean.FALSE, phone.get("DeviceBridge.soundOn"));
         phone.choose(1);
         assertEquals(16, phone.state());
         phone.key(Phone.FIRE);
         assertEquals(5, phone.state());
      }
   }

   @Test
   public void shopShowsWhatTheMatchPaidAndBackReturns() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.startQuickMatch();
         phone.winMatch();
         // A first run deletes the saved records, so the shop's total starts at 0 and must equal
         // this one payment.
         int paid = phone.ints("DCTable3D.counters")[23];
         assertTrue(paid > 0);
         phone.soft(0);
         // The left soft press on the summary and then two right soft presses come back to menu 0,
         // where row 1 opens the shop in state 8.
         phone.soft(1);
         phone.soft(1);
         assertEquals(0, phone.menu());
         phone.choose(1);
         assertEquals(8, phone.state());
         assertEquals(paid, phone.num("game.shop.total"));
         phone.soft(1);
         assertEquals(5, phone.state());
         assertEquals(0, phone.menu());
      }
   }
}
