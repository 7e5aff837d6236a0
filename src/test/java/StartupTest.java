import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
   @Test
   public void firstRunShowsLanguageList() {
      Phone phone = Phone.start(true);
      synchronized (phone.game) {
         phone.until("DCTable3D.state", 16, 3000);
         assertEquals(16, phone.num("DCTable3D.state"));
         System.out.println("labels " + phone.label(0) + " / " + phone.label(1));
         phone.key(-5);
         System.out.println("state " + phone.num("DCTable3D.state"));
      }
   }
}
