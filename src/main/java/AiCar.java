/**
 * A player at the table: DCTable3D.player, the user's, or DCTable3D.opponent. Both move by themselves
 * toward where the ball will arrive. The user's player swings when fire is released; the opponent
 * times its own swings, with errors that shrink with its skills and the level.
 */
public class AiCar {
   // The player's swing lasts PLAYER_SWING ms past its ideal moment, and after a hit the
   // follow-through (when fire smashes) lasts FOLLOW_THROUGH; the opponent's swing is short.
   private static final int PLAYER_SWING = 80;
   private static final int FOLLOW_THROUGH = 300;
   private static final int OPPONENT_SWING = 120;
   public int posX;
   public int posY;
   public int posZ;
   public int racketX;
   public int racketY;
   public boolean forehand = true;
   public int speed;
   public boolean movingRight = true;
   public boolean charging;
   public boolean swinging;
   public int strength = 500;
   public int swingOffset;
   public int delay;
   public int reach;
   public int power;
   public int control;
   public int agility;
   public boolean spinType;
   private boolean player;
   private int swingTime;
   // tracking is set while the ball comes this way. For the opponent, drawn once per ball: whether
   // it has begun its swing, how far beside the ball its racket goes, how many ms late (negative:
   // early) it swings, and the swing offset it hits with.
   private boolean tracking;
   private boolean swung;
   private int aimError;
   private int timeError;
   private int aimOffset;

   public AiCar(boolean player) {
      this.player = player;
      this.reset();
   }

   /**
    * 0 is the player, with fixed skills; 1 to 6 are the opponents, whose power, control and speed
    * come from GameData.carStats (speed gives reach and how fast it runs, control also the width
    * of its shots).
    */
   public final void setCarIndex(int index) {
      if (index == 0) {
         this.power = 80;
         this.control = 60;
         this.reach = 60;
         this.agility = 60;
         this.speed = 50;
         this.spinType = false;
         return;
      }

      // Opponent index n reads row n - 1, since index 0 is the player; index must be 0 to 6.
      int[] stats = GameData.carStats[index - 1];
      this.power = stats[0];
      this.control = stats[1];
      this.reach = stats[2];
      this.agility = stats[1];
      // Speed stat 90 gives a rate of 48, close to the player's fixed 50.
      this.speed = 30 + stats[2] / 5;
   }

   /**
    * Back to the middle of its end of the table, not swinging.
    */
   public final void reset() {
      this.posX = 300000;
      this.posY = this.player ? 1200000 : -100000;
      this.posZ = 64000;
      this.racketX = this.posX;
      this.racketY = this.posY;
      this.charging = false;
      this.swinging = false;
      this.strength = 500;
      this.swingOffset = 0;
      this.swingTime = 0;
      this.delay = 0;
      this.tracking = false;
   }

   /**
    * The player starts charging the power bar (strength 500 to 1200 in 700 ms). For the opponent
    * charging is the wind-up, at a strength of 1100 or more, and the swing comes once delay has run
    * out.
    */
   public final void startSwing() {
      this.charging = true;
      this.swinging = false;
      this.swingOffset = 0;
      if (this.player) {
         this.strength = 500;
      } else {
         // At difficulty 3 the sum starts at 1160, and the cap keeps it at 1200 or below.
         this.strength = Math.min(1200, 1100 + 20 * DCTable3D.difficulty + DCTable3D.random(100));
      }
   }

   /**
    * The player's swing: it meets the ball if the ball arrives before strength / 5 + PLAYER_SWING ms
    * have passed.
    */
   public final void releaseSwing() {
      this.charging = false;
      this.swinging = true;
      // A full charge of 1200 gives 240 + 80 = 320 ms.
      this.swingTime = this.strength / 5 + PLAYER_SWING;
   }

   public final void update(int dt) {
      ReelMotion ball = DCTable3D.ball;
      // The ball comes this way: the player hits only while reversing, the opponent only while not.
      boolean coming = !ball.paused && (this.player ? ball.reversing && ball.speed > 0 : !ball.reversing && ball.speed < 0);
      if (this.player && this.charging) {
         // One unit per ms, held at 1200 once full.
         this.strength = Math.min(1200, this.strength + dt);
      }

      if (!coming) {
         // The player has just hit the ball.
         if (this.tracking && this.player && this.swinging && !ball.paused) {
            this.swingTime = FOLLOW_THROUGH;
         }

         // Cleared so the next ball coming this way is read afresh.
         this.tracking = false;
      } else if (!this.tracking) {
         this.tracking = true;
         if (!this.player) {
            // Called once per ball, since tracking stays set until the ball stops coming.
            this.readBall();
         }
      }

      // Toward the ball while it comes, back toward the centre while it goes; still while serving.
      if (ball.speed != 0 && !ball.paused) {
         int target = 300000;
         if (coming) {
            // aimError is only set by readBall, so for the player it stays 0.
            target = ball.outputPosition + this.aimError;
            // The two face each other, so the player's forehand is on the low x side and the
            // opponent's on the high.
            if (target > 330000) {
               // Between 270000 and 330000 the side is kept, so small moves around the centre do
               // not flip the stance.
               this.forehand = !this.player;
            } else if (target < 270000) {
               this.forehand = this.player;
            }
         }

         // Opponents run faster on higher levels.
         int rate = this.speed;
         if (!this.player) {
            rate += DCTable3D.difficulty;
         }

         // With rate 50 and a 30 ms frame, a step is 4500 while the ball comes and 3000 while it
         // goes.
         int step = (coming ? 3 : 2) * rate * dt;
         // Snaps onto the target rather than stepping past it and wobbling back.
         if (Math.abs(target - this.posX) <= step) {
            this.posX = target;
         } else if (target > this.posX) {
            this.posX += step;
         } else {
            this.posX -= step;
         }
      }

      this.racketX = this.posX;
      this.racketY = this.posY;
      if (!this.player) {
         // The wind-up starts a while before the ball arrives, and the swing is timed from the
         // ticks the ball has left, so it stays right after the bounce slows the ball.
         if (coming && !this.swung && ball.steps < 700) {
            this.swung = true;
            this.startSwing();
         }

         if (this.charging && !this.swinging) {
            if (coming) {
               // While the ball comes, delay is recomputed every frame from the ticks left, aiming
               // OPPONENT_SWING / 8 = 15 ticks early; after that it counts down in ms.
               this.delay = ball.steps - OPPONENT_SWING / 8 + this.timeError;
            } else {
               this.delay -= dt;
            }

            if (this.delay <= 0) {
               this.swinging = true;
               this.swingTime = OPPONENT_SWING;
               // The offset drawn in readBall is fixed for the whole swing.
               this.swingOffset = this.aimOffset;
            }
         }
      }

      if (this.swinging) {
         this.swingTime -= dt;
         // The ideal swing meets the ball strength / 5 ms after fire is released, when
         // DCTable3D.computeSteering aims straight; the offset is frozen once the ball is hit.
         if (this.player && coming) {
            // While swingTime equals PLAYER_SWING the offset is 0; 20 ms later it is 60, and early
            // swings give negative offsets.
            this.swingOffset = 3 * (PLAYER_SWING - this.swingTime);
         }

         if (this.swingTime <= 0) {
            this.swinging = false;
            // Clearing charging too ends the opponent's wind-up along with the swing.
            this.charging = false;
         }
      }
   }

   /**
    * The opponent reads the ball that has just been hit toward it. It aims wide with the swing
    * offset, and misjudges the moment (each ms adding 4 to the offset) and the place by a little,
    * now and then by a lot. The better its skills and the higher the level, the wider it aims and
    * the rarer and smaller its mistakes.
    */
   private void readBall() {
      // Power 90, control 85 and speed 90 give 88, plus 12 per level.
      int quality = (this.power + this.control + this.reach) / 3 + 12 * DCTable3D.difficulty;
      int aim = DCTable3D.random(60 + quality / 3);
      if (DCTable3D.random(2) == 0) {
         aim = -aim;
      }

      // A misjudged ball may be saved with the spin that quarters the offset's effect.
      int spread = 30;
      this.spinType = false;
      // The big-miss chance in percent is 30 - quality / 6, never below 4; quality 60 gives 20.
      if (DCTable3D.random(100) < Math.max(4, 30 - quality / 6)) {
         spread = 200;
         this.spinType = DCTable3D.random(100) < this.control;
      }

      // Subtracting spread centres the timing error on zero.
      this.timeError = DCTable3D.random(2 * spread + 1) - spread;
      // Aim 20 with a timing error of -5 gives an offset of 60.
      this.aimOffset = 4 * (aim + this.timeError);

      // Quality 100 or more gives no position error; quality 70 gives a spread of 9000.
      spread = 300 * Math.max(0, 100 - quality);
      this.aimError = DCTable3D.random(2 * spread + 1) - spread;
      // Lets the wind-up start again for this ball.
      this.swung = false;
   }
}
