/*
 * Drives the pause state 7 opened by the left soft key during a quick match: fire resumes to state
 * 2, row 3 goes to menu 0, and the right soft key sets pendingExit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the pause menu. */
public class PauseTest {
   @Test
   public void resumeSoundRestartMainMenuAndExit() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.toMainMenu();
         phone.startQuickMatch();
         assertEquals("Pause", phone.label(0));
         phone.soft(0);
         assertEquals(7, phone.state());
         assertEquals("Exit", phone.label(1));
         phone.key(Phone.FIRE);
         assertEquals(2, phone.state());
         assertEquals("Pause", phone.label(0));

         phone.soft(0);
         phone.choose(2);
         assertEquals(7, phone.state());
         assertEquals(Boolean.TRUE, phone.get("DeviceBridge.soundOn"));
         // Up from row 2 selects row 1, whose fire restarts to state 10, where startMatch begins
         // again.
         phone.key(Phone.UP);
         phone.key(Phone.FIRE);
         assertEquals(10, phone.state());

         phone.startMatch(true);
         phone.soft(0);
         phone.choose(3);
         assertEquals(5, phone.state());
         assertEquals(0, phone.menu());

         phone.startQuickMatch();
         phone.soft(0);
         phone.soft(1);
         assertEquals(Boolean.TRUE, phone.get("game.pendingExit"));
      }
   }
}
