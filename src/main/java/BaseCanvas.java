import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The canvas that runs the game's frame loop. Keys, soft-key commands and show/hide events are
 * queued as they come and handed to the game at the start of the next frame, so the game itself
 * runs on the loop's thread only.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {
   public boolean pendingExit = false;
   private int elapsed = 0;
   private Vector events = new Vector();

   protected BaseCanvas() {
      DeviceBridge.canvas = this;
      this.setCommandListener(this);
   }

   public abstract void update(int delta);

   public abstract void keyPressed(int key, int action);

   public abstract void handleSystemEvent(int event);

   /**
    * The milliseconds between the start of the previous frame and the start of this one.
    */
   public final int elapsedTime() {
      return this.elapsed;
   }

   /**
    * Runs frames about every 30 ms until the game sets pendingExit.
    */
   public final void loop() {
      long last = System.currentTimeMillis();

      while(!this.pendingExit) {
         long now = System.currentTimeMillis();
         // The first frame gets a delta near 0.
         this.frame((int)(now - last));
         last = now;

         try {
            // Sleeps what is left of the 30 ms: a 12 ms frame sleeps 18. It sleeps at least 1 ms,
            // so the event threads still get time when a frame runs long.
            Thread.sleep(Math.max(1L, 30L - (System.currentTimeMillis() - now)));
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * One frame: the queued events, one update, then a repaint that waits until it is drawn.
    */
   public final synchronized void frame(int delta) {
      this.elapsed = delta;

      while(this.events.size() > 0) {
         // Events are handed on in the order they arrived.
         int[] event = (int[])this.events.elementAt(0);
         this.events.removeElementAt(0);
         // Action -1 marks a system event, the others reach keyPressed.
         if (event[1] == -1) {
            this.handleSystemEvent(event[0]);
         } else {
            this.keyPressed(event[0], event[1]);
         }
      }

      this.update(delta);
      this.repaint();
      this.serviceRepaints();
   }

   public final void post(int key, int action) {
      this.events.addElement(new int[]{key, action});
   }

   /**
    * Number keys pass their key code (48 to 57), other keys their game action (UP 1, LEFT 2,
    * RIGHT 5, DOWN 6, FIRE 8).
    */
   private int keyOf(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return keyCode;
      }

      return this.getGameAction(keyCode);
   }

   protected void keyPressed(int keyCode) {
      // Actions: 0 press, 1 release, 3 soft-key command, -1 system event.
      this.post(this.keyOf(keyCode), 0);
   }

   protected void keyReleased(int keyCode) {
      this.post(this.keyOf(keyCode), 1);
   }

   public void commandAction(Command command, Displayable displayable) {
      this.post(DeviceBridge.commandId(command), 3);
   }

   protected void showNotify() {
      // System events: 2 shown, 1 hidden. The MIDlet also posts 0 on pause and calls 3 directly on
      // destroy.
      this.post(2, -1);
   }

   protected void hideNotify() {
      this.post(1, -1);
   }
}
