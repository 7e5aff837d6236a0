/**
 * The pose of the player's racket, read by RaceScene.renderSide: mode 0 plays the stroke by
 * progress 0 to 3, mode 1 the backswing by phase -1 to 1, and mode 2 loops count keys from key
 * start by amount 0 to 1 while the player waits.
 */
public class AnimationState {
   private static final int STROKE_TIME = 100;
   private static final int IDLE_TIME = 1200;
   public boolean mirrored;
   public int mode;
   public float progress;
   public float phase;
   public int start;
   public int count;
   public float amount;
   private int idleTime;

   public AnimationState(boolean mirrored) {
      this.mirrored = mirrored;
      this.reset();
   }

   public final void reset() {
      this.mode = 2;
      this.progress = 0.0F;
      this.phase = -1.0F;
      // keys 12 to 16 loop: the last one repeats the first
      this.start = 12;
      this.count = 5;
      this.amount = 0.0F;
      this.idleTime = 0;
   }

   public final void advance(AiCar car, int dt) {
      if (car.charging) {
         // the racket draws back as strength grows from 500 to 1200
         this.mode = 1;
         // Strength 500 gives -1, 850 gives 0 and 1200 gives 1.
         this.phase = (float) (car.strength - 500) / 350.0F - 1.0F;
      } else if (car.swinging) {
         // each stroke segment takes STROKE_TIME ms; a new swing starts from the first
         if (this.mode != 0) {
            this.mode = 0;
            this.progress = 0.0F;
         }

         // Three segments of 100 ms make a 300 ms stroke, which then holds on its last pose.
         this.progress += (float) dt / STROKE_TIME;
         if (this.progress > 3.0F) {
            this.progress = 3.0F;
         }
      } else {
         this.mode = 2;
         // Wraps every 1200 ms, so amount runs from 0 up to just under 1.
         this.idleTime = (this.idleTime + dt) % IDLE_TIME;
         this.amount = (float) this.idleTime / IDLE_TIME;
      }
   }
}
