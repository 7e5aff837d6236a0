import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An opponent's animation. Resource 65553 is the image table all animations share: a byte count,
 * then one int image resource id per entry. Each animation resource is a 16-bit frame count, then
 * per frame its 16-bit duration in ms (above 0) and a byte index into that table. The placeholders
 * are two 200 ms frames of the blank image 65552.
 */
public class SpriteAnimation {
   private static Image[] images;
   private int[] durations;
   private Image[] frames;
   private int frame;
   private int time;
   private boolean loop;
   private boolean running;

   /**
    * Loads the shared image table once at start-up, so making an animation reads no images.
    */
   public static void preload() throws IOException {
      DataInputStream in = DeviceBridge.openStream(65553);
      // The count is one byte, so the table holds at most 255 images.
      images = new Image[in.readUnsignedByte()];

      for(int i = 0; i < images.length; ++i) {
         images[i] = DeviceBridge.loadImage(in.readInt());
      }

      in.close();
   }

   /**
    * layer is the caller's drawing order; a screen shows one animation, so it needs nothing here.
    * The animation starts playing from frame 0.
    */
   public SpriteAnimation(int layer, int resourceId, boolean loop) {
      this.loop = loop;
      this.running = true;

      try {
         // preload must have run first, because the frames come from the shared table.
         DataInputStream in = DeviceBridge.openStream(resourceId);
         this.durations = new int[in.readUnsignedShort()];
         this.frames = new Image[this.durations.length];

         for(int i = 0; i < this.durations.length; ++i) {
            this.durations[i] = in.readUnsignedShort();
            this.frames[i] = images[in.readUnsignedByte()];
         }

         in.close();
      } catch (IOException e) {
         // a damaged resource shows one empty frame
         this.durations = new int[]{1};
         this.frames = new Image[1];
      }
   }

   public void setFrame(int frame) {
      this.frame = frame;
      // frame must be below the frame count, which is not checked here; time restarts at 0.
      this.time = 0;
   }

   /**
    * Plays from the frame, looping when asked. hold shows that frame without stepping.
    */
   public void play(int frame, boolean loop, boolean hold) {
      this.setFrame(frame);
      this.loop = loop;
      this.running = !hold;
   }

   /**
    * Steps the frames by the time passed. Without loop the last frame stays.
    */
   public void update(int time) {
      if (!this.running) {
         return;
      }

      this.time += time;

      // Catches up over several frames in one call. Durations must be above 0, or a looping
      // animation never leaves this loop. With two 200 ms frames, 450 ms from frame 0 steps twice
      // and ends on frame 0 with 50 ms spent.
      while(this.time >= this.durations[this.frame]) {
         this.time -= this.durations[this.frame];
         if (this.frame + 1 < this.durations.length) {
            ++this.frame;
         } else if (this.loop) {
            this.frame = 0;
         } else {
            // Stays on the last frame. Only play starts it again; setFrame alone leaves it
            // stopped.
            this.running = false;
            return;
         }
      }
   }

   /**
    * Draws the current frame centred on x with its top at y, as drawCar places the car.
    */
   public void draw(Graphics graphics, int x, int y) {
      // DeviceBridge.loadImage gives null for a missing image
      if (this.frames[this.frame] != null) {
         // Anchor 17 is HCENTER | TOP.
         graphics.drawImage(this.frames[this.frame], x, y, 17);
      }
   }
}
