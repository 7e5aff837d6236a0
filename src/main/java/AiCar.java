/**
 * A player at the table: the user's player (live) or the opponent (live2). Both move by themselves
 * toward where the ball will arrive. The user's player swings when fire is released; the opponent
 * times its own swings, with errors that shrink with its skills and the level.
 */
public class AiCar {
   // how long a swing lasts after fire is released, and the opponent's shorter swing
   private static final int PLAYER_SWING = 400;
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
   // The opponent's misjudgements of the incoming ball, drawn once per ball: how far beside it the
   // racket goes, and how many ms late (negative: early) the swing comes.
   private boolean tracking;
   private boolean swung;
   private int aimError;
   private int timeError;

   public AiCar(boolean player) {
      this.player = player;
      this.reset();
   }

   /**
    * 0 is the player, with fixed skills; 1 to 6 are the opponents, whose power, control and speed
    * come from GameData.carStats.
    */
   public final void setCarIndex(int index) {
      if (index == 0) {
         this.power = 60;
         this.control = 60;
         this.reach = 60;
         this.agility = 60;
         this.speed = 50;
         this.spinType = false;
         return;
      }

      int[] stats = GameData.carStats[index - 1];
      this.power = stats[0];
      this.control = stats[1];
      this.reach = stats[2];
      this.agility = stats[1];
      this.speed = 30 + stats[2] / 4;
      this.spinType = stats[1] > stats[0];
   }

   /**
    * Back to its end of the table, not swinging. The opponent serves from a random place.
    */
   public final void reset() {
      if (this.player) {
         this.posX = 300000;
         this.posY = 1200000;
      } else {
         this.posX = 150000 + DCTable3D.random(300000);
         this.posY = -100000;
      }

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
    * The player starts charging the power bar. For the opponent charging is the wind-up, and the
    * swing itself comes once delay has run out.
    */
   public final void startSwing() {
      this.charging = true;
      this.swinging = false;
      this.swingOffset = 0;
      if (this.player) {
         this.strength = 500;
      } else {
         this.strength = Math.min(1200, 850 + 40 * DCTable3D.difficulty + DCTable3D.random(200));
      }
   }

   public final void releaseSwing() {
      this.charging = false;
      this.swinging = true;
      this.swingTime = PLAYER_SWING;
   }

   public final void update(int dt) {
      ReelMotion ball = DCTable3D.reels;
      // The ball comes this way: the player hits only while reversing, the opponent only while not.
      boolean coming = !ball.paused && (this.player ? ball.reversing && ball.speed > 0 : !ball.reversing && ball.speed < 0);
      if (this.player && this.charging) {
         this.strength = Math.min(1200, this.strength + dt);
      }

      if (!coming) {
         this.tracking = false;
      } else if (!this.tracking && !this.player) {
         this.tracking = true;
         this.readBall();
      }

      // Toward the ball while it comes, back toward the centre while it goes; still while serving.
      if (ball.speed != 0 && !ball.paused) {
         int target = 300000;
         if (coming) {
            target = ball.outputPosition + this.aimError;
            if (target > 330000) {
               this.forehand = !this.player;
            } else if (target < 270000) {
               this.forehand = this.player;
            }
         }

         int step = (coming ? 3 : 2) * this.speed * dt;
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
               this.delay = ball.steps - OPPONENT_SWING / 4 + this.timeError;
            } else {
               this.delay -= dt;
            }

            if (this.delay <= 0) {
               this.swinging = true;
               this.swingTime = OPPONENT_SWING;
               this.swingOffset = 4 * this.timeError;
            }
         }
      }

      if (this.swinging) {
         this.swingTime -= dt;
         // The ideal swing meets the ball strength / 5 ms after fire is released, when
         // DCTable3D.computeSteering aims straight; the offset is frozen once the ball is hit.
         if (this.player && coming) {
            this.swingOffset = 3 * (PLAYER_SWING - this.swingTime - this.strength / 5);
         }

         if (this.swingTime <= 0) {
            this.swinging = false;
            this.charging = false;
         }
      }
   }

   /**
    * The opponent reads the ball that has just been hit toward it: it means to swing a little early
    * or late to send the ball wide (more so with agility and on higher levels), and misjudges the
    * moment and the place by amounts that shrink as its reach, control and the level grow.
    */
   private void readBall() {
      int skill = Math.min(100, (this.reach + this.control) / 2 + 8 * DCTable3D.difficulty);
      int aim = DCTable3D.random(10 + this.agility / 3 + 4 * DCTable3D.difficulty);
      if (DCTable3D.random(2) == 0) {
         aim = -aim;
      }

      int timeSpread = 20 + 100 - skill;
      int aimSpread = 600 * (100 - skill);
      this.timeError = aim + DCTable3D.random(2 * timeSpread + 1) - timeSpread;
      this.aimError = DCTable3D.random(2 * aimSpread + 1) - aimSpread;
      this.swung = false;
   }
}
