/*
 * Defines one hostile object whose numeric type selects its health, its per-frame behaviour and
 * its drawing. setup must run first: it sets position, health and timers and takes a fresh id.
 * After that, tick runs the behaviour for that type each frame and drawByType draws it. isHit,
 * takeDamage, takeCollisionHit and onCollide change health from outside, and tick acts on that
 * health. The fields phase, mode, subtype, speedX/speedY and the three timers are shared by all
 * behaviours, and their meaning depends on the type. For example, subtype is a column's extension
 * for type 30 and a step size for type 100.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy {

    /**
     * State of whichever per-type state machine runs. For humanoids, drawn by updateFrames, 4
     * means the walk cycle and 1 means idle. Types 30 and 100 use their own numbering, starting at
     * 1.
     */
    public int phase;
    /**
     * 1 faces toward smaller x and 2 toward larger x, as set from the sign of speedX at the end of
     * tick.
     */
    public int facing;
    /**
     * Humanoid AI state read by updateAi, where 1090 marks a defeated body that only drifts. Type
     * 100 reuses it in patrol as a tick countdown in phase 1 and as a target x in phases 2 and 4.
     */
    public int mode;
    /**
     * For humanoids this is the attack style (1 blast, 2 shot, 3 contact hit, 4 instant kill, 6
     * strike). For type 30 it is how far the column reaches below posY. For type 100 it is the
     * signed horizontal step, and for type 110 values 100 and 101 choose what spawnEffect creates.
     */
    public int subtype;
    public int health;
    public int type;
    /**
     * posY is the foot line: isHit boxes and body sprites extend upward from it.
     */
    public int posX, posY;
    public int speedX, speedY;
    /**
     * Passed to GameThread.blockedAt along with each probe point in applyGravity.
     */
    public int id;
    public boolean removed;
    /**
     * All four hold absolute System.currentTimeMillis values. An action is due once the clock
     * passes them.
     */
    public long animStart, nextShootTime, nextStateTime, nextActionTime;
    /**
     * Sprite indices that updateFrames picks and drawBody draws. armFrame and overlayFrame are
     * drawn only when above zero, and hatFrame when zero or more, so -1 hides a layer.
     */
    public int backFrame, headFrame, armFrame, torsoFrame, hatFrame;
    /**
     * Pixel offsets relative to the foot point. The arm offsets and overlay offsets are added on
     * top of the torso offsets.
     */
    public int backX, backY, headX, headY, torsoX, torsoY;
    public int hatX, hatY, overlayX, overlayY, armX, armY;
    public long lastFrameTime;
    /**
     * Walk-cycle position 0..3 while phase is 4, and idle position 0..2 while phase is 1. It
     * advances when lastFrameTime is older than the delay for the current state.
     */
    public int animIndex;
    public int overlayFrame;

    /**
     * Delay in ms for each walk-cycle index. The short and long delays alternate between the
     * stride poses.
     */
    public static final int[] frameDelays = {120, 200, 120, 200};
    /**
     * Eight-step offsets that drawBadge adds to sprite index 135, giving sprites 135..139 in a
     * rising-and-falling order.
     */
    public static final int[] bobOffsets = {0, 1, 2, 1, 0, 3, 4, 3};
    /**
     * Vertical lift in pixels for the three bounce frames drawn in drawSprite for subtype 100.
     */
    public static final int[] bounceOffsets = {0, -3, -5};

    /**
     * drawBody swaps in the hurt head sprite while the clock is before this time.
     */
    public long hurtUntil;

    /**
     * Any type absent from the first switch, such as 15 or 17, keeps the health, phase and timers
     * the object already held. Every enemy is raised by a further 10 px at the end.
     */
    public final void setup(int type, int subtype, int mode, int x, int y) {
        posX = x;
        posY = y;
        this.type = type;
        this.subtype = subtype;
        this.mode = mode;
        switch (this.type) {
            case 1: {
                health = 3;
                break;
            }
            case 2: {
                health = 4;
                break;
            }
            case 3: {
                health = 6;
                break;
            }
            case 10:
            case 11:
            case 12: {
                // Types 10 to 12 are shifted 14 px left of the given point.
                posX -= 14;
                health = 20;
                break;
            }
            case 13: {
                health = 2;
                break;
            }
            case 14: {
                health = 2;
                break;
            }
            case 20: {
                health = 100;
                break;
            }
            case 30: {
                // The column starts fully retracted. With the general 10 px lift below, it ends 20
                // px above the given y, and it first drops after 1 s.
                this.subtype = 0;
                phase = 1;
                speedX = 0;
                speedY = 0;
                posY -= 10;
                nextStateTime = System.currentTimeMillis() + 1000L;
                health = 10000;
                break;
            }
            case 110: {
                phase = 1;
                nextStateTime = System.currentTimeMillis() + 1000L;
                health = 10000;
                break;
            }
            case 100: {
                health = 1000;
                phase = 1;
                // patrol decrements mode before testing it. Starting at 0 means the first phase-1
                // tick already goes below zero and picks a target.
                this.mode = 0;
                // The shoot time is pushed into the future, while the state and animation clocks
                // are set back by a random amount. Instances created together therefore shoot and
                // animate out of step.
                nextShootTime = System.currentTimeMillis() + Shnyr.nextInt() % 2000;
                nextStateTime = System.currentTimeMillis() - Shnyr.nextInt() % 2000;
                animStart = System.currentTimeMillis() - Shnyr.nextInt() % 2000;
                break;
            }
        }
        // Modes 7 and 8 are the ledge poses handled by handleEdge. Mode 8 faces right and sits 10
        // px further right.
        switch (this.mode) {
            case 7: {
                facing = 1;
                break;
            }
            case 8: {
                facing = 2;
                posX += 10;
                break;
            }
        }
        posY -= 10;
        removed = false;
        // A new id is drawn on every setup, so a reused object gets a new id.
        id = GameCanvas.game.nextId();
    }

    // Lets the enemy fall until one of its edges rests on solid ground.
    private void applyGravity() {
        // Probes two points 5 px inside each side of a Player2.width-wide body. If either stands
        // on solid ground and the body is not rising, the fall stops.
        if (((GameThread.blockedAt(posX + 5, posY, id) == 1) || (GameThread.blockedAt(posX + Player2.width - 5, posY, id) == 1)) && (this.speedY >= 0)) {
            this.speedY = 0;
        } else if (((GameThread.blockedAt(posX + 5, posY + speedY, id) == 1) || (GameThread.blockedAt(posX + Player2.width - 5, posY + speedY, id) == 1)) && (this.speedY > 0)) {
            --this.speedY;
            applyGravity();
        } else {
            // Gravity adds 1 only on even frames and is capped at 10. A negative speedY, such as
            // the -3 from handleEdge, carries the body upward until gravity turns it.
            if (GameThread.frameCount % 2 == 0) {
                ++this.speedY;
            }
            if (this.speedY > 10) {
                this.speedY = 10;
            }
            this.posY += this.speedY;
        }
    }

    /**
     * Type 110 behaviour: it falls, releases an effect roughly every 5–6 s for subtypes 100 and
     * 101, and paces left and right, reversing at blocked platform points.
     */
    public final void update() {
        applyGravity();
        if (this.subtype == 101 && System.currentTimeMillis() > this.nextStateTime) {
            spawnEffect();
            this.nextStateTime = System.currentTimeMillis() + 5000 + Shnyr.nextInt() % 1000;
        }
        if (this.subtype == 100 && System.currentTimeMillis() > this.nextStateTime) {
            spawnEffect();
            this.nextStateTime = System.currentTimeMillis() + 5000 + Shnyr.nextInt() % 1000;
        }
        if (this.speedX == 0) {
            // A stopped walker picks a direction. For remainders of 0 or 1 the factor is -1 or +1,
            // which is multiplied by randomStep.
            this.speedX = (Shnyr.nextInt() % 2 * 2 - 1) * randomStep();
        }
        if (this.speedX < 0) {
            // Walls are probed at the left edge when moving left and 40 px to the right when
            // moving right. A hit reverses the direction, and the step is still taken this tick.
            if (GameThread.isPlatformBlocked(posX + this.speedX, posY - 5) == 1) {
                this.speedX = -this.speedX;
            }
        } else if (GameThread.isPlatformBlocked(posX + 40 + this.speedX, posY - 5) == 1) {
            this.speedX = -this.speedX;
        }
        this.posX += this.speedX;
    }

    public final void spawnEffect() {
        if (this.subtype == 101) {
            // Subtype 101 launches actor 31 from 20 px right of and 30 px above the foot point.
            // speedY -3 sends it upward, and phase gets a random offset above 3.
            Creature2 actor = GameCanvas.game.addActorRaw(31, posX + 20, posY - 30);
            actor.speedY = -3;
            actor.phase = 3 + (Shnyr.nextInt() % 3);
            Shnyr.nextInt();
        }
        if (this.subtype == 100) {
            GameCanvas.game.addActorRaw(51, posX + 20, posY - 30);
        }
    }

    /**
     * Type 13 falling object, created by spawnDrop. It accelerates by 1 per tick up to 12, and
     * speedY flips sign to bounce when the spot below is solid.
     */
    public final void fallStep() {
        ++this.speedY;
        if (this.speedY > 12) {
            this.speedY = 12;
        }
        if (GameThread.isPlatformBlocked(posX, posY + speedY) == 1) {
            this.speedY = -this.speedY;
        }
        // The probe looks two steps ahead horizontally. On a hit the object always disappears.
        // When GameThread.hitType is -1 it also leaves an item of kind 4, but only while fewer
        // than two such items exist.
        if (GameThread.isPlatformBlocked(posX + speedX * 2, posY - 10) == 1) {
            if (GameThread.hitType == -1) {
                int count = 0;
                for (int n = 0; n < GameCanvas.game.itemCount; n++) {
                    if (GameCanvas.game.items[n].kind == 4) {
                        ++count;
                    }
                }
                if (count < 2) {
                    GameCanvas.game.addItemRaw(4, posX + 5, posY);
                }
                this.removed = true;
            } else {
                this.removed = true;
            }
        }
        this.posX += this.speedX;
        this.posY += this.speedY;
        // Objects more than 720 px behind (to the left of) the player are discarded.
        if (this.posX < GameThread.player.posX - 720) {
            this.removed = true;
        }
        // The test point is 12 px right of and 12 px above the foot point. Touching the player
        // costs one life and removes the object, so a single object hurts at most once.
        if (!this.removed && GameThread.player.contains(posX + 12, posY - 12)) {
            this.removed = true;
            GameThread.player.loseLives(1);
        }
    }

    /**
     * Type 30 column cycle: phase 1 waits, phase 2 extends subtype downward, phase 3 rests, and
     * phase 4 retracts. In phase 2, speedY rises by 1 on every second frame, so the extension
     * grows 0, 0, 1, 2, 4, 6, ... over successive ticks.
     */
    public final void updateCycle() {
        if (this.phase == 1) {
            if (System.currentTimeMillis() > this.nextStateTime) {
                this.phase = 2;
                this.speedY = 0;
            }
        } else if (this.phase == 2) {
            this.subtype += this.speedY;
            if (GameThread.frameCount % 2 == 0) {
                ++this.speedY;
            }
            // The column has landed when the point 5 px below its tip is solid. It rests for 1 s
            // before phase 3 ends.
            if (GameThread.isPlatformBlocked(this.posX, this.posY + this.subtype + 5) == 1) {
                this.phase = 3;
                this.nextStateTime = System.currentTimeMillis() + 1000;
                this.speedY = 0;
                // The player is hurt only if they overlap the 33 px wide column and either their
                // feet or the top of their body (posY minus Player2.height) is within 20 px of the
                // tip.
                if (((GameThread.player.posX + Player2.width > this.posX) && (GameThread.player.posX < this.posX + 33)) && ((Shnyr.abs(GameThread.player.posY - (this.posY + this.subtype)) < 20) || (Shnyr.abs(GameThread.player.posY - Player2.height - (this.posY + this.subtype)) < 20))) {
                    GameThread.player.loseLives(1);
                    GameThread.player.startHurt();
                }
            }
        } else if (this.phase == 3) {
            if (System.currentTimeMillis() > this.nextStateTime) {
                this.phase = 4;
                this.speedY = -4;
            }
        } else if (this.phase == 4) {
            // Retracts 4 px per tick. Once at or past zero it clamps to 0 and waits 0.5 s plus a
            // random amount before dropping again.
            this.subtype += this.speedY;
            if (this.subtype <= 0) {
                this.subtype = 0;
                this.phase = 1;
                this.nextStateTime = System.currentTimeMillis() + 500 + Shnyr.nextInt() % 1000;
            }
        }
    }

    /**
     * Marks the body as defeated (mode 1090) so tick only calls drift from now on. The final
     * values are speedX 0 and speedY 1, so the body drops straight down.
     */
    public final void stop() {
        this.mode = 1090;
        if (this.facing == 1) {
            this.speedX = 3;
        } else {
            this.speedX = -3;
        }
        this.speedY = 1;
        this.speedX = 0;
    }

    /**
     * Gravity adds 1 every second frame with no cap and no collision. The body is discarded once
     * it is 100 px below a 320 px view measured from cameraY.
     */
    public final void drift() {
        this.posX += this.speedX;
        this.posY += this.speedY;
        if (GameThread.frameCount % 2 == 0) {
            ++this.speedY;
        }
        if (this.posY > GameThread.cameraY + 320 + 100) {
            this.removed = true;
        }
    }

    /**
     * The checks run in order. A defeated body only drifts. Types 100, 110, 30 and 13 have their
     * own handlers and skip the health check. Any other type with no health left is switched to
     * drift and does not move on that tick.
     */
    public final void tick() {
        if (this.mode == 1090) {
            drift();
            return;
        }
        if (this.type == 100) {
            patrol();
            return;
        }
        if (this.type == 110) {
            update();
            return;
        }
        if (this.type == 30) {
            updateCycle();
            return;
        }
        if (this.type == 13) {
            fallStep();
            return;
        }
        if (this.health <= 0) {
            if (this.mode != 1090) {
                stop();
            }
            return;
        }
        applyGravity();
        // Types 1, 2, 3 and 20 all reach updateAi. Types 10 to 12 are stationary spawners.
        switch (this.type) {
            case 1: {
                aiWander();
                break;
            }
            case 3: {
                aiChase();
                break;
            }
            case 20: {
                aiIdle();
                break;
            }
            case 2: {
                aiPatrol();
                break;
            }
            case 10: {
                spawnDrop();
                break;
            }
            case 11: {
                spawnRow();
                break;
            }
            case 12: {
                spawnBurst();
                break;
            }
        }
        switch (this.subtype) {
            case 2:
            // Subtypes 2 and 6 stop and turn toward a player within 120 px horizontally (at any
            // height), then try to attack. attack applies its own 5 s cooldown.
            case 6: {
                if (Shnyr.abs(this.posX - GameThread.player.posX) < 120) {
                    this.phase = 1;
                    this.speedX = 0;
                    if (GameThread.player.posX < this.posX) {
                        this.facing = 1;
                    }
                    if (GameThread.player.posX > this.posX) {
                        this.facing = 2;
                    }
                    this.attack();
                }
                break;
            }
            case 4: {
                // Subtype 4 kills at once within 30 px horizontally and 60 px vertically. This is
                // skipped only if the player is already out of lives or has both flag bits 0x10
                // and 0x4 set.
                if ((Shnyr.abs(this.posX - GameThread.player.posX) < 30 && Shnyr.abs(this.posY - GameThread.player.posY) < 60) && GameThread.player.lives > 0 && ((GameThread.player.flags & 0x10) == 0 || (GameThread.player.flags & 0x4) == 0)) {
                    GameThread.player.lives = 0;
                    GameThread.player.updatePhysics();
                    GameCanvas.game.showCutscene(200);
                }
                break;
            }
            case 3: {
                // Subtype 3 costs one life at close range and pushes the player three of this
                // enemy's steps along. nextActionTime then blocks a repeat for 5 s.
                if (System.currentTimeMillis() > this.nextActionTime && Shnyr.abs(this.posX - GameThread.player.posX) < 30 && Shnyr.abs(this.posY - GameThread.player.posY) < 60) {
                    this.nextActionTime = System.currentTimeMillis() + 5000L;
                    GameThread.player.loseLives(1);
                    GameThread.player.posX += this.speedX * 3;
                }
                break;
            }
        }
        // Facing follows the last movement and is unchanged when speedX is 0. Any movement selects
        // the walk animation (phase 4).
        if (this.speedX < 0) {
            this.facing = 1;
        }
        if (this.speedX > 0) {
            this.facing = 2;
        }
        if (this.speedX != 0) {
            this.phase = 4;
        }
    }

    /**
     * Type 10 spawner: it does nothing while more than 720 px to the right of the player.
     * Otherwise it drops a type 13 object 40 px to its left, every 5 s plus a random extra.
     */
    public final void spawnDrop() {
        Enemy en;
        if (GameThread.player.posX + 720 < this.posX) {
            return;
        }
        if (System.currentTimeMillis() > this.nextActionTime) {
            // addEnemyAt may return null. The three cases give the falling object different
            // left-moving speed and fall speed. The timer is reset whether or not the spawn
            // succeeded.
            if ((en = GameCanvas.game.addEnemyAt(13, 0, 0, posX - 40, posY)) != null) {
                switch (Shnyr.nextInt() % 3) {
                    case 0: {
                        en.speedX = -2;
                        en.speedY = 2;
                        break;
                    }
                    case 1: {
                        en.speedX = -3;
                        en.speedY = 0;
                        break;
                    }
                    case 2: {
                        en.speedX = -4;
                        en.speedY = 6;
                        break;
                    }
                }
            }
            this.nextActionTime = System.currentTimeMillis() + 5000 + Shnyr.nextInt() % 2000;
        }
    }

    /**
     * Type 11 spawner: it places a row of five actors and leaves gaps. Gap indices are remainders
     * by 4, so with non-negative draws slot 4 is always filled and one or two of slots 0–3 stay
     * empty (one when both draws match).
     */
    public final void spawnRow() {
        if (System.currentTimeMillis() > this.nextActionTime) {
            int firstGap = Shnyr.nextInt() % 4;
            int secondGap = Shnyr.nextInt() % 4;
            for (int i = 0; i < 5; i++) {
                if ((i == firstGap) || (i == secondGap)) {
                    continue;
                }
                GameCanvas.game.addActor(65, 81 + i * 2, 2);
            }
            this.nextActionTime = System.currentTimeMillis() + 5000 + Shnyr.nextInt() % 4000;
        }
    }

    /**
     * Type 12 spawner: three actors at y 210 with x offsets from 140, repeated about every 2 s.
     */
    public final void spawnBurst() {
        if (System.currentTimeMillis() > this.nextActionTime) {
            for (int i = 0; i < 3; i++) {
                GameCanvas.game.addActorRaw(66, 140 + (Shnyr.nextInt() % 350), 210);
            }
            this.nextActionTime = System.currentTimeMillis() + 2000 + Shnyr.nextInt() % 100;
        }
    }

    public final void patrol() {
        Creature2 bottle;
        // The throw needs the timer elapsed, no cutscene running, bit 0 of progressFlags set, and
        // phase 1 or 2.
        if (System.currentTimeMillis() > this.nextShootTime && !(GameCanvas.game.cutscene.running) && (GameCanvas.game.progressFlags & 0x1) != 0 && (this.phase == 1 || this.phase == 2)) {
            // cameraX is added to posX for the spawn point, and speed is taken from
            // player.screenPosX, so this type's posX is measured relative to the camera. Example:
            // screenPosX 120 and posX 30 give speedX 4 + 90/45 = 6.
            if ((bottle = GameCanvas.game.addActorRaw(19, GameThread.cameraX + this.posX + 22, this.posY)) != null) {
                bottle.speedX = 4 + (GameThread.player.screenPosX - this.posX) / 45;
                bottle.speedY = -6 - Shnyr.nextInt() % 2;
                bottle.phase = -1;
            }
            this.nextShootTime = System.currentTimeMillis() + 2000 + Shnyr.nextInt() % 700;
        }
        if (this.phase == 1) {
            --this.mode;
            if (this.mode < 0) {
                // Picks a new target x. If it equals posX it is moved 20 px away, which keeps the
                // division below from dividing by zero.
                this.mode = Shnyr.nextInt() % 196;
                if (this.posX - this.mode == 0) {
                    this.mode = this.posX + 20;
                }
                // The quotient is the sign of posX minus the target. Example: posX 100 and target
                // 40 give 60/60 = 1, so the step is -3 and the enemy walks left.
                this.subtype = -((this.posX - this.mode) / Shnyr.abs(this.posX - this.mode)) * 3;
                this.phase = 2;
            }
        }
        if (this.phase == 2) {
            this.posX += this.subtype;
            // Within 6 px of the target it stops and waits 20 or more ticks in phase 1 (the
            // counter held in mode).
            if (Shnyr.abs(this.posX - this.mode) < 6) {
                this.phase = 1;
                this.mode = 20 + (Shnyr.nextInt() % 20);
            }
        }
        // Phase 4 walks by subtype until within 6 px of mode and then parks in phase 5, which
        // nothing here moves.
        if (this.phase == 4) {
            this.posX += this.subtype;
            if (Shnyr.abs(this.mode - this.posX) < 6) {
                this.phase = 5;
            }
        }
        if (this.phase == 3) {
            // Phase 3 moves steadily and takes a step of 3 if no step was set.
            if (this.subtype == 0) {
                this.subtype = 3;
            }
            this.posX += this.subtype;
        }
    }

    public final int randomStep() {
        // Returns 3 or 4 when the remainder is 0 or 1.
        return 4 - Shnyr.nextInt() % 2;
    }

    public final void updateAi() {
        switch (this.mode) {
            case 7:
            // Ledge modes stay put until handleEdge gives a push. Each move is checked against
            // speedY first, so the push ends at the first tick the body is on the ground.
            case 8: {
                if (this.speedX != 0) {
                    if (this.speedY == 0) {
                        this.speedX = 0;
                    }
                    this.posX += this.speedX;
                    break;
                }
                break;
            }
            case 1: {
                // Type 20 rests in mode 1 until nextActionTime and then starts approaching (mode
                // 10).
                if (this.type == 20 && System.currentTimeMillis() > this.nextActionTime) {
                    this.mode = 10;
                    break;
                }
                break;
            }
            case 5: {
                this.speedX = 0;
                // Chase: it steps toward the player only when more than 50 px from the player's
                // near side. It never steps into a blocked point and moves only while on the
                // ground. Standing still switches to the idle pose.
                if ((Shnyr.abs(GameThread.player.posX + Player2.width - this.posX) > 50) && (GameThread.player.posX < this.posX)) {
                    this.speedX = -randomStep();
                    if (GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY - 5) == 1) {
                        this.speedX = 0;
                    }
                }
                if ((Shnyr.abs(GameThread.player.posX - this.posX - 30) > 50) && (GameThread.player.posX > this.posX + 30)) {
                    this.speedX = randomStep();
                    if (GameThread.isPlatformBlocked(this.posX + 30 + this.speedX, this.posY - 5) == 1) {
                        this.speedX = 0;
                    }
                }
                if (this.speedY == 0) {
                    this.posX += this.speedX;
                }
                if (this.speedX == 0) {
                    this.phase = 1;
                    break;
                }
                break;
            }
            case 2:
            case 6: {
                // Lookout: a player within 160 px vertically and 120 px horizontally makes it face
                // the player and switch to chase mode 5. Until then it stays idle.
                if (Shnyr.abs(GameThread.player.posY - this.posY) < 160) {
                    if (Shnyr.abs(GameThread.player.posX - this.posX) < 120) {
                        this.facing = 1;
                        if (GameThread.player.posX > this.posX) {
                            this.facing = 2;
                        }
                        this.mode = 5;
                    }
                }
                this.phase = 1;
                break;
            }
            case 9:
            case 3: {
                if (this.speedX == 0) {
                    // The random direction is replaced by 4, so a fresh patrol always starts to
                    // the right. Mode 9 is faster: 4*5/3 = 6 by integer division.
                    this.speedX = (Shnyr.nextInt() % 2 * 2 - 1) * randomStep();
                    this.speedX = 4;
                    if (this.mode == 9) {
                        this.speedX = this.speedX * 5 / 3;
                    }
                }
                if (this.speedX < 0) {
                    if (GameThread.isPlatformBlocked(posX + this.speedX, posY - 5) == 1) {
                        this.speedX = -this.speedX;
                    }
                } else if (GameThread.isPlatformBlocked(posX + 30 + this.speedX, posY - 5) == 1) {
                    this.speedX = -this.speedX;
                }
                if (this.speedY == 0) {
                    this.posX += this.speedX;
                }
                break;
            }
            case 10: {
                // Mode 10 acts only within 240 px horizontally and 105 px vertically. It steps
                // toward the player and stops at blocked points.
                if ((Shnyr.abs(GameThread.player.posX - this.posX) <= 240) && (Shnyr.abs(GameThread.player.posY - this.posY) <= 105)) {
                    this.speedX = 0;
                    if ((GameThread.player.posX + Player2.width - 8 < this.posX)) {
                        this.speedX = -randomStep();
                        if (GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY - 5) == 1) {
                            this.speedX = 0;
                        }
                    }
                    if (GameThread.player.posX + 8 > this.posX + 30) {
                        this.speedX = randomStep();
                        if (GameThread.isPlatformBlocked(this.posX + 30 + this.speedX, this.posY - 5) == 1) {
                            this.speedX = 0;
                        }
                    }
                    // Grabs when its centre is within 30 px of the player's centre and 15 px
                    // vertically, it is on the ground, and player.startCharge() accepts. It then
                    // holds for 5 s in mode 11, snapping to 30 px left of the player if it was
                    // more than 40 px away.
                    if ((Shnyr.abs(this.posX + 15 - (GameThread.player.posX + Player2.width / 2)) < 30) && (Shnyr.abs(this.posY - GameThread.player.posY) < 15) && this.speedY == 0 && GameThread.player.startCharge()) {
                        this.mode = 11;
                        this.nextActionTime = System.currentTimeMillis() + 5000;
                        this.speedX = 0;
                        if (GameThread.player.posX + Player2.width / 2 > this.posX) {
                            this.facing = 2;
                            if (Shnyr.abs(this.posX - GameThread.player.posX) > 40) {
                                this.posX = GameThread.player.posX - 30;
                            }
                        } else {
                            this.facing = 1;
                        }
                    }
                    if (this.speedY == 0) {
                        this.posX += this.speedX;
                    }
                    if (this.speedX == 0) {
                        this.phase = 1;
                    } else {
                        this.phase = 4;
                    }
                }
                break;
            }
            case 11: {
                // After the hold it goes back to mode 1 once the player is no longer charging.
                // Otherwise it rechecks every 1 s.
                if (System.currentTimeMillis() > this.nextActionTime) {
                    if (!(GameThread.player.charging)) {
                        this.mode = 1;
                    }
                    this.nextActionTime = System.currentTimeMillis() + 1000;
                }
                break;
            }
        }
        // Subtype 1 attacks when the player is within 30 px in front of the side it faces. A 30 px
        // body width is assumed for the right-facing case.
        if (this.subtype == 1) {
            if (this.facing == 1 && Shnyr.abs(this.posX - (GameThread.player.posX + Player2.width)) < 30) {
                attack();
            }
            if (this.facing == 2 && Shnyr.abs(this.posX + 30 - GameThread.player.posX) < 30) {
                attack();
            }
        }
    }

    /**
     * Fires only when its 5 s cooldown in nextStateTime has passed. nextActionTime is stamped with
     * the firing moment, which updateFrames reads to show the firing pose for 600 ms. This is the
     * same field mode 1 and subtype 3 use as their own timers.
     */
    public final void attack() {
        if (System.currentTimeMillis() > this.nextStateTime) {
            this.nextActionTime = System.currentTimeMillis();
            switch (this.subtype) {
                case 1: {
                    fireBlast();
                    this.nextStateTime = System.currentTimeMillis() + 5000L;
                    break;
                }
                case 2: {
                    fireShot();
                    this.nextStateTime = System.currentTimeMillis() + 5000L;
                    break;
                }
                case 6: {
                    fireStrike();
                    this.nextStateTime = System.currentTimeMillis() + 5000L;
                    break;
                }
            }
        }
    }

    /**
     * Left-facing spawns mirror the right-facing ones about posX+30, and the projectile's second
     * argument takes the sign of the facing.
     */
    public final void fireStrike() {
        if (this.facing == 1) {
            GameCanvas.game.addActorRaw(33, posX + 30 - 27, posY - 15);
            GameCanvas.game.addActorRaw(39, posX + 30 - 7, posY - 10);
            GameCanvas.game.addProjectile(125, -5, posX + 30 - 27, posY - 15);
        }
        if (this.facing == 2) {
            GameCanvas.game.addActorRaw(33, posX + 27, posY - 15);
            GameCanvas.game.addActorRaw(38, posX + 7, posY - 10);
            GameCanvas.game.addProjectile(125, 5, posX + 27, posY - 15);
        }
    }

    /**
     * Same mirroring as fireStrike, with the muzzle 47 px out from the body edge, plus a shot
     * sound.
     */
    public final void fireShot() {
        if (this.facing == 1) {
            GameCanvas.game.addActorRaw(33, posX + 30 - 47 - 6, posY - 25 + 4);
            GameCanvas.game.addProjectile(125, -5, posX + 30 - 47, posY - 25);
        }
        if (this.facing == 2) {
            GameCanvas.game.addActorRaw(33, posX + 47 + 4, posY - 25 + 4);
            GameCanvas.game.addProjectile(125, 5, posX + 47, posY - 25);
        }
        Shnyr.PlaySound(Shnyr.SOUND_SHOOT);
    }

    public final void fireBlast() {
        if (this.facing == 1) {
            // Both facings call fireLeft. Only the x position is mirrored.
            GameCanvas.game.fireLeft(posX + 30 - 47, posY - 25);
        }
        if (this.facing == 2) {
            GameCanvas.game.fireLeft(posX + 47, posY - 25);
        }
        Shnyr.PlaySound(Shnyr.SOUND_SHOOT_DUBINKA);
    }

    /**
     * aiPatrol, aiChase, aiWander and aiIdle all run updateAi. The behaviour differences come from
     * mode and subtype, not from which of them is called.
     */
    public final void aiPatrol() {
        updateAi();
    }

    public final void aiChase() {
        updateAi();
    }

    public final void aiWander() {
        updateAi();
    }

    public final void aiIdle() {
        updateAi();
    }

    // Picks the body part frames and offsets for the current animation state.
    public final void updateFrames() {
        // The layout is reset to defaults on every call, so nothing left over from the previous
        // frame leaks into this one.
        torsoX = 0;
        torsoY = -7;
        headX = 8;
        headY = -20;
        backX = 11;
        backY = 0;
        hatX = 8;
        hatY = -34;
        backFrame = 8;
        headFrame = 17;
        torsoFrame = 22;
        hatFrame = 20;
        overlayFrame = -1;
        armFrame = -1;
        if (this.type == 3) {
            torsoFrame = 107;
            hatFrame = 114;
        }
        if (this.type == 20) {
            torsoFrame = 195;
            hatFrame = 200;
            headFrame = 199;
            if (this.mode == 11 && GameThread.player.charging) {
                torsoFrame = 198;
            }
        }
        if (this.type == 2) {
            ++hatFrame;
        }
        // Walk cycle: animIndex 0,1,2,3 maps to poses 0,1,0,2. Pose 2 also drops the head and hat
        // by 1 px. The pose is added to the torso and back sprite indices.
        if (this.phase == 4) {
            if (System.currentTimeMillis() - this.lastFrameTime > frameDelay(this.animIndex)) {
                this.animIndex = (this.animIndex + 1) % 4;
                this.lastFrameTime = System.currentTimeMillis();
            }
            int step = this.animIndex;
            if (step == 2) {
                step = 0;
            }
            if (step == 3) {
                step = 2;
                ++headY;
                ++hatY;
            }
            torsoFrame += step;
            backFrame += step;
            // Pose 1 adds an overlay, drawn from sprite torsoFrame + 2, 27 px right of the torso,
            // except for type 20.
            if (step == 1 && this.type != 20) {
                overlayFrame = 2;
                overlayX = 27;
                overlayY = 0;
            }
            if (this.subtype == 1) {
                armFrame = 120 + step;
                switch (step) {
                    case 0: {
                        armX = 27;
                        armY = -4;
                        break;
                    }
                    case 1: {
                        armX = 28;
                        armY = -6;
                        break;
                    }
                    case 2: {
                        armX = 30;
                        armY = -9;
                        break;
                    }
                }
            }
            // Subtype 3 keeps the default torso even for types that change it and hides the
            // walking overlay.
            if (this.subtype == 3) {
                armFrame = 165;
                armX = 12;
                armY = 0;
                torsoFrame = 22;
                overlayFrame = -1;
            }
            if (this.subtype == 6) {
                armFrame = 176;
                armX = 9;
                armY = -8;
                torsoFrame = 109;
                overlayFrame = -1;
            }
        } else if (this.subtype == 6) {
            armFrame = 176;
            armX = 9;
            armY = -8;
            torsoFrame = 109;
            overlayFrame = -1;
        } else if (this.subtype == 2 && System.currentTimeMillis() - this.nextActionTime < 600L) {
            ++torsoFrame;
            overlayFrame = 115 - torsoFrame + 1;
            if (System.currentTimeMillis() - this.nextActionTime < 300L) {
                overlayFrame = 115 - torsoFrame;
            }
            overlayX = 27;
            overlayY = -10;
        } else if (this.subtype == 1 && System.currentTimeMillis() - this.nextActionTime < 600L) {
            ++torsoFrame;
            overlayFrame = 118 - torsoFrame + 1;
            if (System.currentTimeMillis() - this.nextActionTime < 300L) {
                overlayFrame = 118 - torsoFrame;
            }
            overlayX = 27;
            overlayY = -10;
        } else if (this.phase == 1) {
            // Idle breathing: animIndex steps through 0..2 every 500 ms, and index 0 lowers the
            // torso 1 px except for type 20.
            if (System.currentTimeMillis() - this.lastFrameTime > 500L) {
                this.animIndex = (this.animIndex + 1) % 3;
                this.lastFrameTime = System.currentTimeMillis();
            }
            if (this.animIndex == 0 && this.type != 20) {
                ++torsoY;
            }
        }
    }

    public final int frameDelay(int n) {
        return frameDelays[n];
    }

    /**
     * Draws a fixed composite at (x,y). The top piece steps through bobOffsets every 100 ms from
     * GameThread.levelStartTime, in an eight-step cycle.
     */
    public static final void drawBadge(Graphics g, int x, int y) {
        GameThread.drawSprite(g, GameThread.sprites[211], x, y, 36);
        GameThread.drawSprite(g, GameThread.sprites[101], x, y - 4, 36);
        GameThread.drawSprite(g, GameThread.sprites[102], x + 7, y, 36);
        GameThread.drawSprite(g, GameThread.sprites[102], x + 36, y, 36);
        int tick = (int) ((System.currentTimeMillis() - GameThread.levelStartTime) / 100L);
        int bob = bobOffsets[Shnyr.abs(tick) % 8];
        GameThread.drawSprite(g, GameThread.sprites[135 + bob], x + 16, y - 18, 36);
    }

    public final void drawSprite(Graphics g, int dx, int dy) {
        // Culls against a 240x320 screen with a 10 px margin and a 40 px body size.
        if (dx + posX + 40 + 10 < 0 || dx + posX - 10 > 240) {
            return;
        }
        if (dy + posY + 40 + 10 < 0 || dy + posY - 10 > 320) {
            return;
        }
        GameThread.drawSprite(g, GameThread.sprites[169], dx + posX + 20, dy + posY - 5, 33);
        int elapsed = (int) (System.currentTimeMillis() - this.animStart);
        int frame;
        // Three 200 ms frames. Moving left plays sprites 166..168 and otherwise 168..166, so the
        // cycle runs in reverse.
        if (this.speedX < 0) {
            frame = elapsed / 200 % 3;
            GameThread.drawSprite(g, GameThread.sprites[166 + frame], dx + posX, dy + posY, 36);
        } else {
            frame = elapsed / 200 % 3;
            GameThread.drawSprite(g, GameThread.sprites[168 - frame], dx + posX, dy + posY, 36);
        }
        if (this.subtype == 100) {
            elapsed = (int) (System.currentTimeMillis() - this.animStart);
            // Four 140 ms slots with slot 3 shown as frame 1, giving the bounce 0,1,2,1. The
            // right-moving branch mirrors the x offsets about the 40 px body with centred drawing.
            frame = elapsed / 140 % 4;
            if (frame == 3) {
                frame = 1;
            }
            if (this.speedX < 0) {
                GameThread.drawSprite(g, GameThread.sprites[177 + frame], dx + posX - 12, dy + posY - 14 + bounceOffsets[frame], 36);
                GameThread.drawSprite(g, GameThread.sprites[180], dx + posX + 30, dy + posY - 20, 36);
            } else {
                GameThread.drawSpriteCentered(g, GameThread.sprites[177 + frame], dx + posX + 12 + 40, dy + posY - 14 + bounceOffsets[frame]);
                GameThread.drawSpriteCentered(g, GameThread.sprites[180], dx + posX - 30 + 40, dy + posY - 20);
            }
        }
    }

    public final void drawByType(Graphics g, int dx, int dy) {
        switch (this.type) {
            case 14: {
                GameThread.drawSprite(g, GameThread.sprites[263], posX + dx, posY + dy, 36);
                // lost counts hits taken from 2. (lost+1)/2 gives damage sprite 275 for one or two
                // hits and 276 for three.
                int lost = 2 - this.health;
                if (lost > 0) {
                    int damageFrame = (lost + 1) / 2;
                    GameThread.drawSprite(g, GameThread.sprites[274 + damageFrame], posX + dx + 4, posY + dy - 5, 36);
                }
                break;
            }
            case 30: {
                this.drawColumn(g, dx, dy);
                break;
            }
            case 11:
            case 12:
            case 15:
            case 17:
            case 10: {
                this.drawCharacter(g, dx, dy);
                break;
            }
            case 13: {
                this.drawIcon(g, dx, dy);
                break;
            }
            // Type 100 is not drawn here.
            case 100: {
                break;
            }
            case 110: {
                this.drawSprite(g, dx, dy);
                break;
            }
            default: {
                this.drawBody(g, dx, dy);
                break;
            }
        }
    }

    public final void drawIcon(Graphics g, int dx, int dy) {
        GameThread.drawSprite(g, GameThread.sprites[99], posX + dx, posY + dy, 36);
    }

    public final void drawColumn(Graphics g, int dx, int dy) {
        int screenX = dx + posX;
        int screenY = dy + posY;
        // Culls only horizontally, allowing 100 px of width.
        if (screenX + 100 < 0 || screenX > 240) {
            return;
        }
        GameThread.drawSprite(g, GameThread.sprites[201], screenX, screenY + this.subtype, 36);
        // Chain links every 12 px from 9 px above the tip while the row is below -4. Example:
        // subtype 30 draws rows at 21, 9 and -3.
        for (int rowY = this.subtype - 9; rowY > -4; rowY -= 12) {
            GameThread.drawSprite(g, GameThread.sprites[202], screenX + 8, screenY + rowY, 36);
            GameThread.drawSprite(g, GameThread.sprites[202], screenX + 22, screenY + rowY, 36);
        }
    }

    public final void drawCharacter(Graphics g, int dx, int dy) {
        int screenX = dx + posX;
        int screenY = dy + posY;
        // Overwrites the shared layout fields with this figure's fixed offsets.
        this.backX = 0;
        backY = 0;
        torsoX = 3;
        torsoY = -22;
        overlayX = -5;
        overlayY = -19;
        if (this.facing == 2) {
            GameThread.drawSprite(g, GameThread.sprites[190], screenX + torsoX, screenY + torsoY, 36);
            if (this.type == 17) {
                GameThread.drawSprite(g, GameThread.sprites[279], screenX + overlayX, screenY + overlayY, 36);
            } else {
                GameThread.drawSprite(g, GameThread.sprites[203], screenX + overlayX, screenY + overlayY, 36);
            }
            overlayX = 22;
            overlayY = -19;
            GameThread.drawSprite(g, GameThread.sprites[207], screenX + overlayX, screenY + overlayY, 36);
            headX = 4;
            headY = -39;
            GameThread.drawSprite(g, GameThread.sprites[199], screenX + headX, screenY + headY, 36);
            GameThread.drawSprite(g, GameThread.sprites[112], screenX + headX, screenY + headY, 36);
            GameThread.drawSprite(g, GameThread.sprites[191], screenX + this.backX, screenY + backY, 36);
            GameThread.drawSprite(g, GameThread.sprites[191], screenX + this.backX, screenY + backY, 36);
        }
        if (this.facing == 1) {
            // The left-facing figure is mirrored about screenX + 50 with centred drawing. For type
            // 17, sprite 279 replaces both overlay pieces here, while right-facing figures replace
            // only the first.
            GameThread.drawSpriteCentered(g, GameThread.sprites[190], screenX + 50 - torsoX, screenY + torsoY);
            if (this.type == 17) {
                GameThread.drawSprite(g, GameThread.sprites[279], screenX + 50 - overlayX - 10, screenY + overlayY - 20, 36);
            } else {
                GameThread.drawSpriteCentered(g, GameThread.sprites[203], screenX + 50 - overlayX, screenY + overlayY);
            }
            overlayX = 22;
            overlayY = -19;
            if (this.type == 17) {
                GameThread.drawSpriteCentered(g, GameThread.sprites[279], screenX + 50 - overlayX - 2, screenY + overlayY - 20);
            } else {
                GameThread.drawSpriteCentered(g, GameThread.sprites[207], screenX + 50 - overlayX, screenY + overlayY);
            }
            headX = 4;
            headY = -39;
            GameThread.drawSpriteCentered(g, GameThread.sprites[199], screenX + 50 - headX, screenY + headY);
            GameThread.drawSpriteCentered(g, GameThread.sprites[112], screenX + 50 - headX - 3, screenY + headY - 15);
            GameThread.drawSpriteCentered(g, GameThread.sprites[191], screenX + 50 - this.backX, screenY + backY);
            GameThread.drawSpriteCentered(g, GameThread.sprites[191], screenX + 50 - this.backX, screenY + backY);
        }
        if (this.type == 10) {
            GameThread.drawSprite(g, GameThread.sprites[99], screenX + this.backX - 20, screenY + backY, 36);
        }
        if (this.type == 11) {
            // A type 11 spawner's nextActionTime is its next row time, so sprite 164 shows from 1
            // s before to 1 s after each spawn and 163 the rest of the time.
            if (Shnyr.abs((int) (System.currentTimeMillis() - this.nextActionTime)) < 1000) {
                GameThread.drawSprite(g, GameThread.sprites[164], screenX + this.backX - 10, screenY + backY, 36);
            } else {
                GameThread.drawSprite(g, GameThread.sprites[163], screenX + this.backX - 10, screenY + backY, 36);
            }
        }
    }

    public final void drawBody(Graphics g, int dx, int dy) {
        int screenX = dx + posX;
        int screenY = dy + posY;
        // Skips bodies more than 40 px past either side of a 240 px screen, and those whose feet
        // are above the top edge or more than 40 px below the bottom.
        if (screenX < -40 || screenX > 240 + 40) {
            return;
        }
        if (screenY - 40 > 320 || screenY < 0) {
            return;
        }
        // updateFrames runs only from here, so animation timers advance only while the body is on
        // screen.
        this.updateFrames();
        if (System.currentTimeMillis() < this.hurtUntil) {
            this.headFrame = 19;
        }
        // Layers go back, torso, overlay, head, hat, arm. Facing 1 mirrors every x offset about
        // Player2.width.
        if (this.facing == 2) {
            GameThread.drawSprite(g, GameThread.sprites[this.backFrame], screenX + this.backX, screenY + backY, 36);
            GameThread.drawSprite(g, GameThread.sprites[this.torsoFrame], screenX + torsoX, screenY + torsoY, 36);
            if (this.overlayFrame > 0) {
                GameThread.drawSprite(g, GameThread.sprites[this.torsoFrame + this.overlayFrame], screenX + torsoX + overlayX, screenY + torsoY + overlayY, 36);
            }
            GameThread.drawSprite(g, GameThread.sprites[this.headFrame], screenX + headX, screenY + headY, 36);
            if (this.hatFrame >= 0) {
                GameThread.drawSprite(g, GameThread.sprites[this.hatFrame], screenX + hatX, screenY + hatY, 36);
            }
            if (this.armFrame > 0) {
                GameThread.drawSprite(g, GameThread.sprites[this.armFrame], screenX + torsoX + armX, screenY + torsoY + armY, 36);
            }
        } else {
            GameThread.drawSpriteCentered(g, GameThread.sprites[this.backFrame], screenX - backX + Player2.width, screenY + backY);
            GameThread.drawSpriteCentered(g, GameThread.sprites[this.torsoFrame], screenX - torsoX + Player2.width, screenY + torsoY);
            if (this.overlayFrame > 0) {
                GameThread.drawSpriteCentered(g, GameThread.sprites[this.torsoFrame + this.overlayFrame], screenX - torsoX + Player2.width - overlayX, screenY + torsoY + overlayY);
            }
            GameThread.drawSpriteCentered(g, GameThread.sprites[this.headFrame], screenX - headX + Player2.width, screenY + headY);
            if (this.hatFrame >= 0) {
                GameThread.drawSpriteCentered(g, GameThread.sprites[this.hatFrame], screenX - hatX + Player2.width, screenY + hatY);
            }
            if (this.armFrame > 0) {
                GameThread.drawSpriteCentered(g, GameThread.sprites[this.armFrame], screenX - armX - torsoX + Player2.width, screenY + armY);
            }
        }
    }

    /**
     * Dead enemies cannot be hit. Each type has a box anchored at posX. The column box runs from 2
     * px below posY to its tip, so it is empty while subtype is below 2. The default box is 30 px
     * wide and 48 px tall above the feet.
     */
    public final boolean isHit(int x, int y) {
        if (this.health <= 0) {
            return false;
        }
        if (this.type == 30) {
            if (posX <= x && x <= posX + 30 && posY + 2 <= y && y <= posY + this.subtype) {
                return true;
            }
            return false;
        }
        if (this.type == 14) {
            if (posX <= x && x <= posX + 27 && posY - 21 + 2 <= y && y <= posY) {
                return true;
            }
            return false;
        }
        if (posX <= x && x <= posX + 30 && posY - 100 / 2 + 2 <= y && y <= posY) {
            return true;
        }
        return false;
    }

    /**
     * Type 14 ignores this damage and loses health only through onCollide. Type 20 takes no damage
     * and instead shows a text label at a random spot near its head.
     */
    public final void takeDamage(int damage) {
        if (this.type == 14) {
            return;
        }
        if (this.type == 20) {
            GameCanvas.game.addLabelActor("Мне пох...", posX + Shnyr.nextInt() % 30, posY - 50 - 20);
        } else {
            this.health -= damage;
            refreshHurtTimer();
        }
    }

    public final void takeCollisionHit() {
        this.health -= 2;
        refreshHurtTimer();
    }

    /**
     * Only types 1, 2 and 3 get the 2 s hurt face that drawBody shows.
     */
    public final void refreshHurtTimer() {
        if (this.type == 1 || this.type == 3 || this.type == 2) {
            this.hurtUntil = System.currentTimeMillis() + 2000;
        }
    }

    /**
     * Type 14 loses one point per collision. Every other type drops to 0 at once, and tick then
     * turns it into a drifting body.
     */
    public final void onCollide(Creature other) {
        if (this.type == 14) {
            this.health -= 1;
            refreshHurtTimer();
        } else {
            this.health = 0;
        }
    }

    // Knocks the enemy off a ledge when the player approaches fast enough, otherwise starts chasing.
    public final void handleEdge() {
        // Only the ledge modes react. A fast player (walkSpeed magnitude above 3) approaching from
        // the open side knocks the enemy away with a small hop, which updateAi then carries until
        // landing. A slower player turns it into a chaser with the subtype 1 attack.
        if (this.mode == 7 || this.mode == 8) {
            if (Shnyr.abs(GameThread.player.walkSpeed) > 3) {
                if (GameThread.player.posX < this.posX && this.mode == 8) {
                    this.speedY = -3;
                    this.speedX = 5;
                }
                if (GameThread.player.posX > this.posX + 30 && this.mode == 7) {
                    this.speedY = -3;
                    this.speedX = -5;
                }
            } else {
                this.mode = 5;
                this.subtype = 1;
            }
        }
    }
}
