import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows DCTable3D and runs its frame loop until the game asks to exit.
 */
public class DCTable3DMIDlet extends MIDlet implements Runnable {
   private DCTable3D game;

   protected void startApp() {
      // startApp runs again after a pause; the game and its thread are made only once.
      if (this.game == null) {
         DeviceBridge.display = Display.getDisplay(this);
         this.game = new DCTable3D();
         DeviceBridge.display.setCurrent(this.game);
         // The loop runs on its own thread so that startApp can return.
         new Thread(this).start();
      }
   }

   public void run() {
      this.game.loop();
      // Reached only after the game sets pendingExit.
      this.notifyDestroyed();
   }

   protected void pauseApp() {
      // Queued, so the game sees the pause at the start of its next frame.
      this.game.post(0, -1);
   }

   protected void destroyApp(boolean unconditional) {
      // Called directly rather than queued, because the loop may not run another frame.
      this.game.handleSystemEvent(3);
   }
}
