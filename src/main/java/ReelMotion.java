/**
 * Simulates a moving body in integer fixed-point units on two axes: position is lateral (inside
 * the range when between 0 and 600000), and secondaryPosition runs along the length (inside the
 * range between 0 and 1100000, with a midline at 550000). A timer rises toward a peak and then
 * decays over a phase. spin() applies a new impulse: it picks a speed, the step count to the far
 * end and a lateral velocity aimed at a target, and flips reversing. update(deltaTime) advances
 * the timer, both positions and the nudge state. checkBoundary() compares prevSecondaryPosition,
 * set by update, with the new secondaryPosition to detect crossings, and reports outcomes through
 * DCTable3D.onRaceResult.
 */
public class ReelMotion {

    public int position;
    public int secondaryPosition;
    /**
     * secondaryPosition from before the last update move; checkBoundary uses it to detect a
     * crossing of 550000.
     */
    public int prevSecondaryPosition = 0;
    /**
     * update clamps this to at most 160000; it may go negative only while isInRange() is false,
     * down to the -320000 floor that checkBoundary applies.
     */
    public int timer;
    /**
     * Projected lateral landing point, position + velocity * steps, computed at the end of each
     * update.
     */
    public int outputPosition = 0;
    public int velocity;
    /**
     * Per-tick change of secondaryPosition; a positive value moves toward 1200000 and a negative
     * one toward -100000.
     */
    public int speed;
    /**
     * Recorded by checkBoundary when the timer runs out inside the range; spin and reset zero it.
     */
    public int lastHomePosition;
    public int lastHomeSecondary;
    /**
     * Ticks left to reach 1200000 (forward) or -100000 (backward); it is forced odd, so it is
     * never zero and can be used as a divisor.
     */
    public int steps = 0;
    public int phaseLength = 0;
    public int phaseElapsed = 0;
    public int phaseDuration = 0;
    public boolean turbo = false;
    public boolean accelerating = true;
    /**
     * Handled by update: 1 ramps lateral velocity to zero and then flips it to 20 the other way, 2
     * keeps growing it until nudgeTimer passes nudgeLimit, and 0 applies plain friction.
     */
    public int nudgeState = 0;
    public int nudgeTimer = 0;
    public int nudgeLimit = 300;
    public boolean paused = false;
    public boolean reversing = false;
    public boolean holding = false;
    public boolean settled = false;

    public ReelMotion() {
        setPosition(0, 0);
    }

    public final void setPosition(int position, int timer) {
        this.position = position;
        this.secondaryPosition = timer;
        this.timer = 0;
        this.velocity = 0;
        this.speed = 0;
    }

    /**
     * Puts the body at one end, chosen by the current half: below 550000 it goes to -99999 facing
     * forward; otherwise it goes to 1199999 with reversing and holding set, so update does nothing
     * until spin clears holding.
     */
    public final void reset() {
        nudgeState = 0;
        timer = 60000;
        phaseLength = 2000;
        phaseElapsed = 0;
        phaseDuration = 90000;
        accelerating = false;
        paused = false;

        if (secondaryPosition < 550000) {
            secondaryPosition = -99999;
            speed = 0;
            reversing = false;
            holding = false;
        } else {
            secondaryPosition = 1199999;
            speed = 0;
            reversing = true;
            holding = true;
            velocity = 0;
        }

        lastHomePosition = 0;
        lastHomeSecondary = 0;
        turbo = true;
    }

    public final void spin(int hitY, int swingOffset, int power, int side, int aimAngle, boolean spinShot, int precision) {
        if (!reversing) {
            DCTable3D.scene.setFlash(position, secondaryPosition);
        }
        holding = false;

        settled = false;

        // With precision 200 the bonus is 0, so settled needs |speed| under 800 at the end of
        // spin.
        int speedBonus = 200 - precision;
        int prevSpeed = speed;

        if (reversing && speed > 1200 && (position < 85714 || position > 514285)) {
            DCTable3D.counters[0]++;
            DCTable3D.counters[1] = 1500;
        }


        nudgeState = 0;
        int currentAngle = DCTable3D.angleBetween(0, 0, velocity, Math.abs(speed));
        // swingOffset 1200 gives a quarter of MaxAngle, and a spin shot quarters that again.
        int momentumScaled = swingOffset * DCTable3D.MaxAngle / 4 / 1200;
        if (spinShot) {
            momentumScaled /= 4;
        }

        // brakingPower is an angle clamped to the range 1/12..5/12 of MaxAngle, which is 30..150
        // degrees since MaxAngle is a full circle.
        int brakingPower = currentAngle - 2 * side * (momentumScaled + aimAngle);
        brakingPower = Math.max(DCTable3D.MaxAngle / 12, brakingPower);
        brakingPower = Math.min(5 * DCTable3D.MaxAngle / 12, brakingPower);

        secondaryPosition = hitY;

        // The angle's offset from a quarter turn grows by a third times the old speed / 1200; at
        // speed 1200 the offset is scaled by 4/3 before the quarter turn is added back.
        if (!reversing && !turbo) {
            brakingPower -= DCTable3D.MaxAngle / 4;
            brakingPower += brakingPower / 3 * speed / 1200;
            brakingPower += DCTable3D.MaxAngle / 4;
        }

        // A third of the incoming speed is reflected, and then the new impulse from power and
        // the difficulty table entry is added.
        speed = -speed / 3;
        speed += 2 * power / 3;
        // Example: old speed 1200 and power 900 give -400 + 600 = 200 before the difficulty term.
        speed += GameData.difficultyParams[DCTable3D.difficulty][2] * power / 2 / 100;

        if (turbo) {
            if (Math.abs(speed) < 900 || speed > 0) {
                speed = 3 * power / 2;
            }
            brakingPower = 5 * DCTable3D.MaxAngle / 24 + DCTable3D.random(DCTable3D.MaxAngle / 12);
        }

        if (Math.abs(speed) > 1050) {
            speed = 6 * speed / 5;
        }

        // Direction follows reversing as it stood before the flip below, with at least 800
        // magnitude either way.
        if (reversing) {
            speed = Math.min(-800, speed);
        } else {
            speed = Math.max(800, speed);
        }

        int totalSpeed = (Math.abs(speed) + Math.abs(prevSpeed)) / 2 + Math.abs(power);

        // Example: speed 1000 at hitY 200000 gives 1000000 / 1000 = 1000, which becomes 1001 after
        // the odd forcing.
        if (speed > 0) {
            steps = (1200000 - secondaryPosition) / speed;
        } else if (speed < 0) {
            steps = (secondaryPosition + 100000) / -speed;
        } else {
            steps = 30000;
        }

        steps |= 1;
        // Lateral speed is half the secondary speed times cos/sine of the angle; at a quarter turn
        // cos is 0, so the flight is straight.
        velocity = Math.abs(speed / 2) * DCTable3D.cos(brakingPower) / DCTable3D.sine(brakingPower);
        int projectedPosition = position + velocity * steps;
        int targetPosition;

        if (turbo) {
            // The projection is clamped to -300000..900000, and its offset from 300000 is halved,
            // so the target lands in 0..600000.
            targetPosition = 300000 + (Math.min(900000, Math.max(-300000, projectedPosition)) - 300000) / 2;
        } else {
            // With a difficulty parameter under 10 the bounds are -200000 and 800000; larger
            // parameters pull them toward 0..600000.
            projectedPosition = Math.max(-600000 / (3 + GameData.difficultyParams[DCTable3D.difficulty][3] / 10), projectedPosition);
            projectedPosition = Math.min(600000 * (4 + GameData.difficultyParams[DCTable3D.difficulty][3] / 10) / (3 + GameData.difficultyParams[DCTable3D.difficulty][3] / 10), projectedPosition);

            int playerBias = DCTable3D.opponent.agility;
            if (reversing) playerBias = DCTable3D.player.agility;

            // Agility loses up to half its value as the previous speed reaches 1200.
            playerBias -= playerBias / 2 * Math.abs(prevSpeed) / 1200;
            // The influence point is pushed toward the side the projection falls on; agility 100
            // puts it at 0 or 600000.
            int playerInfluence = 300000 - 300000 * playerBias / 100;

            if (projectedPosition > 300000) {
                playerInfluence = 300000 + 300000 * playerBias / 100;
            }

            int randomWeight = DCTable3D.random(4);
            // A weighted average: the projection carries weight 4 and the influence point a random
            // weight.
            targetPosition = (randomWeight * playerInfluence + 4 * projectedPosition) / (4 + randomWeight);

            if (reversing) {
                targetPosition = DCTable3D.cameraX;
            }
        }

        // Lateral velocity chosen so that position reaches targetPosition after steps ticks.
        velocity = (targetPosition - position) / steps;
        phaseLength = 3 * steps / 4;
        phaseElapsed = 0;
        // The peak timer scales with total speed, the precision and closeness to the center.
        // The center term is largest when position is 300000.
        phaseDuration = 60000 + (9 * totalSpeed / 10 + precision * totalSpeed / 300 + totalSpeed * (300000 - Math.abs(300000 - position)) / 1800000) * 60000 / 1200;

        if (turbo) {
            phaseDuration = timer / 2;
            phaseLength = 2 * phaseLength / 5;
        }

        accelerating = true;
        // Keeps the timer positive so that checkBoundary does not treat the new flight as already
        // landed.
        timer = Math.max(10, timer);
        lastHomePosition = 0;
        lastHomeSecondary = 0;
        reversing = !reversing;

        int lanePosition = (position - 300000) / 50;

        if (!reversing) {
            if (speed < -1500 && (targetPosition < 120000 && targetPosition > -15000 - lanePosition || targetPosition > 480000 && targetPosition < 615000 - lanePosition) && secondaryPosition < 1320000) {
                DCTable3D.counters[0]++;
                DCTable3D.counters[2] = 1500;
            }

            if (!turbo) {
                // Speed is negative here; at -1650 the timer becomes 300.
                nudgeTimer = (-speed - 1050) / 2;
            }
        }

        if (Math.abs(speed) < 800 + speedBonus) {
            settled = true;
        }
    }

    public final void update(int deltaTime) {
        // A held body (set by reset at the far end) does not move until spin runs.
        if (holding) return;

        if (paused) {
            timer -= deltaTime * 250;
        } else if (phaseElapsed < 5 * phaseLength / 10) {
            // Closes the remaining gap to phaseDuration over the ticks left in the first half; for
            // example, 60000 toward 90000 with 1000 ticks left rises by 30 per tick.
            timer += deltaTime * (phaseDuration - timer) / Math.max(1, phaseLength / 2 - phaseElapsed);
        } else if (!accelerating && !turbo) {
            // Decays back toward 60000 over the rest of the phase; max(1, …) prevents division by
            // zero once the phase has run out.
            timer -= deltaTime * (timer - 60000) / Math.max(1, phaseLength - phaseElapsed);
        } else {
            timer -= deltaTime * timer / Math.max(1, phaseLength - phaseElapsed);
            timer = Math.max(timer, 0);
        }

        phaseElapsed += deltaTime;
        Math.max(phaseElapsed, phaseLength - 1);

        if (timer > 160000) {
            timer = 160000;
        } else if (timer < 0 && isInRange()) {
            timer = 0;
        }

        prevSecondaryPosition = secondaryPosition;
        secondaryPosition += deltaTime * speed;

        if (speed > 0) {
            steps = (1200000 - secondaryPosition) / speed;
        } else if (speed < 0) {
            steps = (secondaryPosition + 100000) / -speed;
        } else {
            steps = 30000;
            velocity = 0;
        }

        steps |= 1;

        // The countdown runs only while no nudge is active, and it is cancelled once the body is
        // below 440000.
        if (nudgeState == 0 && nudgeTimer > 0) {
            nudgeTimer -= deltaTime;
            if (secondaryPosition < 440000) {
                nudgeTimer = 0;
            }
        }

        position += deltaTime * velocity;

        // Nudges act only when more than 200 steps remain and the body is past 220000.
        if (nudgeState != 0 && steps > 200 && secondaryPosition >= 220000) {
            if (nudgeState == 1) {
                if (velocity >= 0) {
                    velocity -= deltaTime;
                    if (velocity <= 0) {
                        nudgeTimer = 0;
                        nudgeState = 2;
                        velocity = -20;
                        DCTable3D.counters[14]++;
                    }
                } else if (velocity < 0) {
                    velocity += deltaTime;
                    if (velocity >= 0) {
                        nudgeTimer = 0;
                        nudgeState = 2;
                        velocity = 20;
                        DCTable3D.counters[14]++;
                    }
                }
            } else if (nudgeState == 2) {
                nudgeTimer += deltaTime;

                if (velocity > 0) {
                    velocity += deltaTime;
                } else {
                    velocity -= deltaTime;
                }

                if (nudgeTimer > nudgeLimit) {
                    nudgeState = 0;
                    nudgeTimer = 0;
                }
            }
        } else {
            // Friction of 1/2000 of velocity per tick; because of integer division, a velocity
            // with |velocity| * deltaTime under 2000 stops shrinking.
            velocity -= deltaTime * velocity / 20 / 100;
        }

        if (!paused && !turbo) {
            outputPosition = position + velocity * steps;
        } else {
            outputPosition = position;
        }
    }

    public final boolean isInRange() {
        return position < 600000 && position > 0 && secondaryPosition < 1100000 && secondaryPosition > 0;
    }

    public final void checkBoundary() {
        // The timer has run out: speeds are damped, and the phase or outcome is decided by range
        // and flags.
        if (timer <= 0) {
            if (!turbo && isInRange()) {
                speed = 4 * speed / 5;
            } else if (!isInRange()) {
                speed = 9 * speed / 10;
            }

            velocity = 9 * velocity / 10;
            nudgeState = 0;

            if (isInRange()) {
                timer = 0;
            } else if (timer < -320000) {
                timer = -320000;
                speed = 0;
                velocity = 0;
            }

            if (!paused) {
                if (isInRange()) {
                    lastHomePosition = position;
                    lastHomeSecondary = secondaryPosition;
                }

                // Keeps the body moving away from the midline at a speed of at least 100.
                if (secondaryPosition < 550000 && !turbo) {
                    speed = Math.min(-100, speed);
                } else if (!turbo) {
                    speed = Math.max(100, speed);
                }
            }

            // Inside the range the phase advances: turbo leads to a short phase with a 120000
            // peak, and accelerating leads to a long phase with a 90000 peak.
            if (paused || isInRange()) {
                if (turbo) {
                    phaseLength = 2 * steps / 3;
                    phaseDuration = 120000;
                    turbo = false;
                } else if (accelerating) {
                    phaseLength = steps * 3;
                    phaseDuration = 90000;
                    accelerating = false;
                }
            } else if (reversing && accelerating) {
                DCTable3D.onRaceResult(true);
            } else if (reversing && !accelerating) {
                DCTable3D.onRaceResult(false);
            } else if (!reversing && accelerating) {
                DCTable3D.onRaceResult(false);
            } else if (!reversing && !accelerating) {
                DCTable3D.onRaceResult(true);
            }

            phaseElapsed = 0;
        }

        // Midline crossing in the direction of travel, with a low timer, after a settled spin.
        if ((prevSecondaryPosition < 550000 && secondaryPosition >= 550000 && speed > 0 || prevSecondaryPosition > 550000 && secondaryPosition <= 550000 && speed < 0) && timer < 78000 && settled) {
            timer = 60000;
            nudgeState = 0;
            speed = -speed / 4;
            velocity = -velocity / 3;
            // The body is placed just on the side it came from, and prevSecondaryPosition is set
            // to 550000 so that the next call does not detect the crossing again.
            secondaryPosition = 549999;
            DCTable3D.counters[27] = 0;

            if (prevSecondaryPosition > 550000) {
                secondaryPosition = 550001;
                DCTable3D.counters[27] = 200;
            }

            prevSecondaryPosition = 550000;

            // speed has already been reflected here, so a negative value means it was moving
            // forward.
            if (speed < 0) {
                DCTable3D.onRaceResult(true);
            } else {
                DCTable3D.onRaceResult(false);
            }

            lastHomePosition = 0;
            DCTable3D.scene.advance(speed < 0, position);
        }

        // Beyond the far limits the result is reported once per direction, then the position is
        // clamped to -550000..1650000 and the motion damped.
        if (secondaryPosition >= 1430000 || secondaryPosition <= -330000) {
            if (!paused) {
                if (secondaryPosition >= 1320000) {
                    if (speed > 0 && !accelerating) {
                        DCTable3D.onRaceResult(false);
                    } else if (speed > 0 && accelerating) {
                        DCTable3D.onRaceResult(true);
                    }
                }

                if (secondaryPosition <= -220000) {
                    if (speed < 0 && !accelerating) {
                        DCTable3D.onRaceResult(true);
                    } else if (speed < 0 && accelerating) {
                        DCTable3D.onRaceResult(false);
                    }
                }
            }

            secondaryPosition = Math.max(-550000, secondaryPosition);
            secondaryPosition = Math.min(1650000, secondaryPosition);
            speed = 4 * speed / 5;
            velocity = 4 * velocity / 5;
        }
    }
}
