/*
 * Holds one world object whose integer kind selects everything it does: changeState sets the kind,
 * position and per-kind start values, update advances it by one step according to kind, and
 * drawByKind picks the matching draw method using a camera offset. Timing is measured against
 * deadline, which serves either as a start time, with elapsed milliseconds driving phase, or as an
 * expiry time. Explosions are made by switching an object to kind 21, whose frames come from
 * indexForTime and which may hurt the player once. The shooter state (shooterX, maxColumns,
 * ammoType, lastShotTime) is static, so all instances share it.
 */
import javax.microedition.lcdui.Graphics;

// Game object whose behaviour and drawing depend on its kind
public final class Creature2 {

    /**
     * Chooses the branch taken in changeState, update and drawByKind; a kind with no case there is
     * not moved by update and not drawn.
     */
    public int kind;
    /**
     * Meaning depends on kind: the walk cycle for patrols (1 walking, 2 pause, 3 rest), a fuse in
     * whole seconds for kinds 17, 18 and 31, a frame index derived from elapsed time, or 0/1 for a
     * platform's pressed state.
     */
    public int phase;

    public int posX;
    public int posY;

    public int speedX;
    public int speedY;

    /**
     * Set true once the object has run its course, after which drawByKind draws nothing;
     * changeState and initAsLabel clear it again.
     */
    public boolean done;
    public int layer;
    /**
     * A System.currentTimeMillis value, read as a start time by animations that count up from it
     * and as an expiry by checks that compare the clock against it.
     */
    public long deadline;

    /**
     * Per-kind data: params[0] holds the trigger or command code for triggerAction and
     * handleCommand (changeState resets it to -1), and the column or segment count for the wall,
     * row, stack and tower drawers; later slots hold heights, spacing and levels.
     */
    public int[] params = new int[10];

    public String text;

    /**
     * Frame durations in milliseconds, which indexForTime walks to turn elapsed time into a frame
     * index; the long table drives kind 30, capped at frame 5, and the short one drives kind 21,
     * capped at frame 3.
     */
    public static int[] phaseLimitsLong = {50, 100, 150, 150, 150, 200, 100};
    public static int[] phaseLimitsShort = {50, 100, 150, 150, 150};

    /**
     * Static but assigned through this, so there is one cannon position, column limit, next ammo
     * kind and last-shot time shared by every instance.
     */
    public static int shooterX;
    public static int maxColumns;
    public static int ammoType;
    public static long lastShotTime;

    /**
     * Makes a kind 9 text label at (x, y); update marks it done once the 5000 ms expiry has
     * passed, and drawByKind wraps the text at width 140.
     */
    public final void initAsLabel(String message, int x, int y) {
        this.kind = 9;
        this.posX = x;
        this.posY = y;
        this.layer = 5;
        this.text = message;
        this.deadline = System.currentTimeMillis() + 5000L;
        this.done = false;
    }

    /**
     * Resets the object to a new kind at (x, y) and applies that kind's start offsets, timers and
     * spawned platforms. Cases that return keep the deadline they set, while every case that
     * breaks reaches the end, where done is cleared and deadline is zeroed.
     */
    public final void changeState(int newKind, int x, int y) {
        MapObject spawned;
        this.kind = newKind;
        this.posX = x;
        this.posY = y;
        this.layer = 5;
        // Clears any trigger or command code, so triggerAction and handleCommand match nothing
        // until params[0] is set again.
        this.params[0] = -1;

        switch (this.kind) {
            case 1:
                fallToGround();
                break;
            case 8:
                this.deadline = System.currentTimeMillis();
                break;
            case 11:
                this.deadline = System.currentTimeMillis() - Shnyr.nextInt() % 500;
                fallToGround();
                break;
            case 15:
                fallToGround();
                break;
            case 17:
                this.layer = 5;
                this.speedY = 1;
                this.speedX = 0;
                this.deadline = System.currentTimeMillis();
                this.done = false;
                return;
            case 18:
                this.done = false;
                return;
            case 19:
                this.layer = 5;
                this.deadline = System.currentTimeMillis();
                this.done = false;
                return;
            // Explosion kinds start their clock now and compute the first frame at once. Kind 69
            // first scatters four sparks and then re-enters as kind 21, so the object ends this
            // call as kind 21.
            case 21:
            case 30:
            case 69:
                this.deadline = System.currentTimeMillis();
                this.done = false;
                if (this.kind == 69) {
                    spawnSparks();
                    changeState(21, this.posX, this.posY);
                }
                updateTimedPhase();
                Shnyr.PlaySound(Shnyr.SOUND_BOMB);
                return;
            case 22:
            case 34: {
                // Moves down 10 and adds three platforms of widths 21, 46 and 23 above this
                // object; the trigger of each platform points back to this object.
                this.posY = this.posY + 10;
                spawned = GameCanvas.game.addPlatformRaw(104, 1, this.posX - 2, this.posY - 25, 21, 10);
                if (spawned != null) {
                    spawned.trigger = this;
                }

                spawned = GameCanvas.game.addPlatformRaw(104, 1, this.posX + 31, this.posY - 38, 46, 10);
                if (spawned != null) {
                    spawned.trigger = this;
                }

                spawned = GameCanvas.game.addPlatformRaw(104, 1, this.posX + 80, this.posY - 25, 23, 10);
                if (spawned != null) {
                    spawned.trigger = this;
                }

                this.phase = 0;
                this.layer = 4;
            }
            break;
            case 23:
                // Same as the case above, but with two platforms of widths 75 and 40 and the other
                // second argument.
                this.posY = this.posY + 10;
                spawned = GameCanvas.game.addPlatformRaw(104, 0, this.posX + 5, this.posY - 50, 75, 10);
                if (spawned != null) {
                    spawned.trigger = this;
                }

                spawned = GameCanvas.game.addPlatformRaw(104, 0, this.posX + 90, this.posY - 36, 40, 10);
                if (spawned != null) {
                    spawned.trigger = this;
                }

                this.phase = 0;
                this.layer = 4;
                break;
            case 24:
                fallToGround();
                this.speedX = 0;
                break;
            case 25:
                this.posX = this.posX + 17;
                this.posY = this.posY + 40;
                this.phase = 1;
                break;
            case 26:
                fallToGround();
                break;
            case 28:
            case 29:
                fallToGround();
                break;
            case 31:
                this.phase = -1;
                this.layer = 5;
                this.speedX = 0;
                this.deadline = System.currentTimeMillis();
                this.done = false;
                return;
            case 33:
                this.deadline = System.currentTimeMillis();
                this.done = false;
                return;
            case 36:
                this.layer = 4;
                this.posY = this.posY - 20;
                break;
            case 37:
                this.layer = 1;
                // On stages 2 and 8 the net shift is 33 pixels toward smaller y (+5, then -38).
                if (GameThread.stage == 2 || GameThread.stage == 8) {
                    this.posY = this.posY + 5;
                    this.posY = this.posY - 38;
                }
                break;
            case 38:
            case 39:
                this.deadline = System.currentTimeMillis();
                this.layer = 5;
                this.done = false;
                return;
            case 40:
                // Sets the shared ammo and column limit; with 8 columns of 35 pixels, trackPlayer
                // caps shooterX at 280.
                this.ammoType = 17;
                this.layer = 5;
                this.maxColumns = 8;
                break;
            case 41:
                this.phase = 1;
                fallToGround();
                break;
            case 44:
                fallToGround();
                break;
            case 45:
            case 46:
            case 47:
            case 48:
                fallToGround();
                break;
            case 49:
            case 50:
                this.layer = 1;
                break;
            case 52:
            case 53:
            case 54:
            case 55:
                fallToGround();
                break;
            case 57:
                this.layer = 1;
                this.posX = this.posX + 17;
                this.posY = this.posY + 40;
                break;
            case 58:
                this.layer = 1;
                this.posX = this.posX + 18;
                break;
            case 59:
                this.layer = 1;
                this.posY = this.posY - 4;
                break;
            case 60:
                this.layer = 1;
                this.posX = this.posX + 4;
                break;
            case 63:
                this.layer = 1;
                this.posX = this.posX + 15;
                break;
            case 64:
                this.phase = 1;
                break;
            case 65:
            case 66:
                this.layer = 5;
                this.speedY = 1;
                this.speedX = 0;
                this.deadline = System.currentTimeMillis();
                if (this.kind == 65) {
                    // Kind 65 waits a further 2000 ms plus a random part before updateJumping
                    // moves it, while kind 66 may move on the next update.
                    this.deadline = this.deadline + 2000L + Shnyr.nextInt() % 2000;
                }
                // Phase -1 turns off the fuse checks that need a positive phase.
                this.phase = -1;
                this.done = false;
                return;
            case 67:
                this.layer = 1;
                break;
            case 68:
                this.phase = 0;
                this.posX = this.posX + 20;
                this.posY = this.posY + 10;
                break;
            // Kinds 101 to 105 ignore the given y and snap to fixed heights.
            case 101:
                this.posY = 243;
                break;
            case 102:
                this.posY = 238;
                break;
            case 103:
                this.posY = 233;
                break;
            case 104:
                this.posY = 230;
                break;
            case 105:
                this.posY = 248;
                break;
            default:
                break;
        }
        // Reached only by cases that break, so their objects start live with no deadline.
        this.done = false;
        this.deadline = 0L;
    }

    public final void spawnSparks() {
        int i = 0;
        // Places four kind 21 sparks scattered about a point 10 pixels right of and below this
        // object, each starting 100 ms plus a random part in the future. The immediate update
        // passes a negative elapsed time to indexForTime, which returns frame 0, so each spark
        // holds its first frame until its own start.
        while (i < 4) {
            Creature2 spark = GameCanvas.game.addActorRaw(21, this.posX + 10 - Shnyr.nextInt() % 20, this.posY + 10 - Shnyr.nextInt() % 20);
            if (spark != null) {
                spark.deadline = 100L + Shnyr.nextInt() % 100 + System.currentTimeMillis();
                spark.update();
            }
            i++;
        }
    }

    public final void setPressed(boolean state) {
        // Only the platform kinds 22, 23 and 34 react; drawPlatform lowers the drawing by 2 pixels
        // while phase is 1.
        if (this.kind != 23 && this.kind != 22 && this.kind != 34) {
            return;
        }
        this.phase = state ? 1 : 0;
    }

    /**
     * A call made while phase is not 2 only moves it to 2. A call made while phase is already 2
     * searches the items for the code paired with params[0] (1001 with 1002, 1003 with 1004, 1005
     * with 1006), clears that item's code so it matches only once, calls its interact and sets
     * phase to 1. If nothing matches, phase still ends at 1.
     */
    public final void triggerAction() {
        if (this.phase != 2) {
            this.phase = 2;
            return;
        }
        if (this.params[0] == 1001) {
            int i = 0;
            while (i < GameCanvas.game.itemCount) {
                if (GameCanvas.game.items[i].messageCode == 1002) {
                    GameCanvas.game.items[i].messageCode = 0;
                    GameCanvas.game.items[i].interact();
                    this.phase = 1;
                    return;
                }
                i++;
            }
        }
        if (this.params[0] == 1003) {
            int i = 0;
            while (i < GameCanvas.game.itemCount) {
                if (GameCanvas.game.items[i].messageCode == 1004) {
                    GameCanvas.game.items[i].messageCode = 0;
                    GameCanvas.game.items[i].interact();
                    this.phase = 1;
                    return;
                }
                i++;
            }
        }
        if (this.params[0] == 1005) {
            int i = 0;
            while (i < GameCanvas.game.itemCount) {
                if (GameCanvas.game.items[i].messageCode == 1006) {
                    GameCanvas.game.items[i].messageCode = 0;
                    GameCanvas.game.items[i].interact();
                    this.phase = 1;
                    // Code 1005 also shows a text label 10 pixels above the player's head.
                    GameCanvas.game.addLabelActor("Дверь в кладовку открыта", GameThread.player.posX, (GameThread.player.posY - Player2.height) - 10);
                    return;
                }
                i++;
            }
        }
        this.phase = 1;
    }

    /**
     * Measures from a point on the player: horizontally centred, and a third of the height up from
     * posY. Kinds 1 and 15 need both distances under 20; kinds 3, 27, 28 and 29 use a wider 40 by
     * 30 box; every other kind is never in range.
     */
    public final boolean isPlayerInRange() {
        switch (this.kind) {
            case 1:
            case 15:
                return Shnyr.abs((GameThread.player.posX + Player2.width / 2) - this.posX) < 20 && Shnyr.abs((GameThread.player.posY - Player2.height / 3) - this.posY) < 20;
            case 3:
            case 27:
            case 28:
            case 29:
                return Shnyr.abs((GameThread.player.posX + Player2.width / 2) - this.posX) < 40 && Shnyr.abs((GameThread.player.posY - Player2.height / 3) - this.posY) < 30;
        }
        return false;
    }

    // Moves down in shrinking steps until the tile below is blocked
    public final void fallToGround() {
        // Probes the point at posX + 5, 4 + drop pixels below posY. A free probe moves the object
        // by drop and tries the same step again, while a blocked one tries a step one pixel
        // smaller, so the loop ends only when the point 5 pixels below posY is blocked. Example:
        // if the first blocked row is 11 below posY, a step of 5 is free, then 5, 4, 3 and 2 are
        // blocked and 1 is free, so posY grows by 6.
        int drop = 5;
        while (drop > 0) {
            if (GameThread.isPlatformBlocked(this.posX + 5, this.posY + 4 + drop) == 1) {
                drop--;
                continue;
            }
            this.posY += drop;
        }
    }

    /**
     * Walk cycle: in phase 1 the object walks until its deadline, pauses in phase 2 for 200 ms,
     * rests in phase 3 for 2000 ms plus a random part, then walks again. Touching the player costs
     * one life and starts the pause early.
     */
    public final void patrolWalls() {
        if (this.speedX == 0) {
            this.speedX = -4;
        }
        if (this.phase == 1) {
            // The step is taken only if the point ahead is free and the point 17 pixels below it
            // is blocked, so the walker stays on its ledge and turns at walls and edges.
            if (GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY) == 0
                    && GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY + 17) != 0) {
                this.posX += this.speedX;
                if (System.currentTimeMillis() > this.deadline) {
                    this.phase = 2;
                    this.deadline = System.currentTimeMillis() + 200L;
                }
                // Contact box is under 10 pixels vertically and under 17 horizontally, measured
                // between the two positions.
                if (Shnyr.abs(GameThread.player.posY - this.posY) < 10 && Shnyr.abs(GameThread.player.posX - this.posX) < 17) {
                    this.phase = 2;
                    this.deadline = 200L + System.currentTimeMillis();
                    GameThread.player.loseLives(1);
                    GameCanvas.game.addLabelActor("Ой", GameThread.player.posX, (GameThread.player.posY - Player2.height) - 10);
                    return;
                }
                return;
            }
            // Turning from a leftward walk first shifts 35 pixels right, then the reversed speed
            // moves it 4 more, 39 in all; turning from a rightward walk moves it only 4 back.
            if (this.speedX < 0) {
                this.posX += 35;
            }
            this.speedX = -this.speedX;
            this.posX += this.speedX;
            if (System.currentTimeMillis() > this.deadline) {
                this.phase = 2;
                this.deadline = System.currentTimeMillis() + 200L;
            }
            if (Shnyr.abs(GameThread.player.posY - this.posY) < 10 && Shnyr.abs(GameThread.player.posX - this.posX) < 17) {
                this.phase = 2;
                this.deadline = 200L + System.currentTimeMillis();
                GameThread.player.loseLives(1);
                GameCanvas.game.addLabelActor("Ой", GameThread.player.posX, (GameThread.player.posY - Player2.height) - 10);
                return;
            }
            return;
        }
        if (this.phase == 2 && System.currentTimeMillis() > this.deadline) {
            this.phase = 3;
            this.deadline = 2000L + Shnyr.nextInt() % 2000 + System.currentTimeMillis();
        }
        if (this.phase == 3 && System.currentTimeMillis() > this.deadline) {
            // The next walk period is counted from the end of the rest rather than from now: 7000
            // ms plus a random part.
            this.deadline = 7000 + Shnyr.nextInt() % 5000 + this.deadline;
            this.phase = 1;
        }
    }

    /**
     * Follows the same walk, pause and rest cycle as patrolWalls, but turns only when posX is
     * outside 0..240 and never checks the player.
     */
    public final void patrolBounds() {
        if (this.speedX == 0) {
            this.speedX = -4;
        }
        if (this.phase == 1) {
            // The bounds test comes before the move, so the object can step just past a bound and
            // turns on the following call. Example: at 240 moving +4 it reaches 244, then the next
            // call reverses the speed to -4 and moves it back to 240.
            if (this.posX >= 0 && this.posX <= 240) {
                this.posX += this.speedX;
                if (System.currentTimeMillis() > this.deadline) {
                    this.phase = 2;
                    this.deadline = System.currentTimeMillis() + 200L;
                    return;
                }
                return;
            }
            if (this.speedX < 0) {
                this.posX += 35;
            }
            this.speedX = -this.speedX;
            this.posX += this.speedX;
            if (System.currentTimeMillis() > this.deadline) {
                this.phase = 2;
                this.deadline = System.currentTimeMillis() + 200L;
                return;
            }
            return;
        }
        if (this.phase == 2 && System.currentTimeMillis() > this.deadline) {
            this.phase = 3;
            this.deadline = 2000L + Shnyr.nextInt() % 2000 + System.currentTimeMillis();
        }
        if (this.phase == 3 && System.currentTimeMillis() > this.deadline) {
            this.deadline = 7000 + Shnyr.nextInt() % 5000 + this.deadline;
            this.phase = 1;
        }
    }

    /**
     * While phase is 1, increases posY by 4 per call until it reaches 986, then sets phase 2 and
     * stops.
     */
    public final void rise() {
        if (this.phase == 1) {
            if (this.posY < 986) {
                this.posY += 4;
            } else {
                this.phase = 2;
            }
        }
    }

    /**
     * Advances one step according to kind. Most cases return directly, and only kind 9 falls
     * through to the expiry check at the end.
     */
    public final void update() {
        switch (this.kind) {
            case 16:
                updateProjectile();
                return;
            case 17:
            case 31:
                updateFalling();
                return;
            case 18:
                updateChasing();
                return;
            case 19:
                updateRising();
                return;
            case 21:
            case 30:
                updateTimedPhase();
                return;
            case 38:
            case 39:
                // One frame per 100 ms since the start; from 500 ms on, the frame stays at 4 and
                // the object is done.
                this.phase = (int) ((System.currentTimeMillis() - this.deadline) / 100L);
                if (this.phase > 4) {
                    this.phase = 4;
                    this.done = true;
                    return;
                }
                return;
            case 24:
                advance();
                return;
            case 40:
                trackPlayer();
                return;
            case 51:
                // A hit removes one player life and ends the object at once; otherwise it ends 500
                // ms after its deadline.
                if (GameThread.player.contains(this.posX, this.posY)) {
                    GameThread.player.loseLife();
                    this.done = true;
                }
                if (System.currentTimeMillis() > this.deadline + 500L) {
                    this.done = true;
                    return;
                }
                return;
            case 33:
                if (System.currentTimeMillis() > this.deadline + 400L) {
                    this.done = true;
                    return;
                }
                // The elapsed time is cast to int before dividing, so phase is 0 for the first 200
                // ms and 1 afterwards, until the 400 ms end.
                this.phase = (int) (System.currentTimeMillis() - this.deadline) / 200;
                if (this.phase > 1) {
                    this.phase = 1;
                    return;
                }
                return;
            case 1:
            case 15:
                return;
            case 41:
                patrolWalls();
                return;
            case 64:
                patrolBounds();
                return;
            case 66:
                updateClimbing();
                return;
            case 65:
                updateJumping();
                return;
            case 68:
                rise();
                return;
            case 67:
                // Kind 67 starts the ending when the player comes within 20 pixels on both axes.
                if (Shnyr.abs(this.posY - GameThread.player.posY) < 20 && Shnyr.abs(this.posX - GameThread.player.posX) < 20) {
                    GameCanvas.game.runEnding();
                }
                return;
            case 8:
                updateMovement();
                return;
            case 9:
                break;
            default:
                return;
        }
        if (System.currentTimeMillis() > this.deadline) {
            this.done = true;
        }
    }

    public final void handleCommand() {
        if (this.kind == 50) {
            this.kind = 49;
        } else if (this.kind == 49) {
            if (this.params[0] == 6666) {
                GameThread.player.posX = this.params[1] * 35;
                GameThread.player.posY = (this.params[2] * 35) - 20;
                // Teleports the player to tile (params[1], params[2]) of 35 pixels, 20 pixels
                // above it, then drops 3 pixels at a time until isSolidAt reports 1 just below.
                // The camera is then placed so that the player sits at (120, 160) on screen.
                while (GameThread.isSolidAt(GameThread.player.posX, GameThread.player.posY + 3) != 1) {
                    GameThread.player.posY += 3;
                }
                GameCanvas.game.setCamera(GameThread.player.posX - 120, GameThread.player.posY - 160);
                GameCanvas.game.updateCamera();
            } else if (this.params[0] == 6667) {
                GameCanvas.game.finishLevel();
            } else {
                // Any other code turns the object back to kind 50, so kinds 49 and 50 alternate
                // between calls.
                this.kind = 50;
            }
        }
    }

    /**
     * Drops a shot of the current ammo kind 35 pixels below the cannon, then chooses the next
     * ammo: kind 1 when nextInt() % 100 is below 15, otherwise kind 17.
     */
    public final void shoot() {
        Creature2 proj = GameCanvas.game.addActorRaw(this.ammoType, this.posX + this.shooterX, this.posY + 35);
        if (proj != null) {
            // For a kind 17 shot, phase is the fuse in seconds read by updateFalling, normally 3
            // plus a random part; phase -1 leaves it without a fuse, because that check needs a
            // positive phase.
            proj.phase = 3 + (Shnyr.nextInt() % 3);
            if (Shnyr.nextInt() % 100 < 20) {
                proj.phase = -1;
            }
            // Only a shot that was actually spawned starts the 500 ms firing pose shown by
            // drawShooter.
            this.lastShotTime = System.currentTimeMillis();
        }
        this.ammoType = 17;
        if (Shnyr.nextInt() % 100 < 15) {
            this.ammoType = 1;
        }
    }

    /**
     * Moves the cannon 2 pixels per call toward the player, then clamps it to 0..maxColumns*35.
     * Inside the player's span both checks apply and cancel out. Example: with the player at x 60
     * and width 20, a cannon at 78 goes to 76 and back to 78.
     */
    public final void trackPlayer() {
        if (GameThread.player.posX < this.posX + this.shooterX) {
            this.shooterX -= 2;
        }
        if (GameThread.player.posX + Player2.width > this.posX + this.shooterX) {
            this.shooterX += 2;
        }
        if (this.shooterX < 0) {
            this.shooterX = 0;
        }
        if (this.shooterX > this.maxColumns * 35) {
            this.shooterX = this.maxColumns * 35;
        }
    }

    public final void advance() {
        this.posX += this.speedX;
    }

    // Returns the index of the time slot that contains the given elapsed time
    public final int indexForTime(int[] limits, int time) {
        // Subtracts each slot's length while time exceeds it, and stops at the last slot, so the
        // result is never past the end. With the short table, 180 ms gives 130 after slot 0 and 30
        // after slot 1, so the answer is 2. Any time of 50 or less, including a negative one,
        // returns 0.
        int index = 0;
        while (time > limits[index] && index < limits.length - 1) {
            time -= limits[index];
            index++;
        }
        return index;
    }

    /**
     * Sets phase to the frame index for the milliseconds elapsed since deadline. When the index
     * passes the last frame of the kind, phase is held there and the object is done. Kinds other
     * than 21 and 30 are left with the raw millisecond count.
     */
    public final void updateTimedPhase() {
        int prevPhase = this.phase;
        this.phase = (int) (System.currentTimeMillis() - this.deadline);
        if (this.kind == 30) {
            this.phase = indexForTime(this.phaseLimitsLong, this.phase);
            if (this.phase > 5) {
                this.phase = 5;
                this.done = true;
            }
        }
        if (this.kind == 21) {
            this.phase = indexForTime(this.phaseLimitsShort, this.phase);
            if (this.phase > 3) {
                this.phase = 3;
                this.done = true;
            }
            // Damage is checked only on the update where frame 0 turns to 1, that is once more
            // than 50 ms have elapsed.
            if (prevPhase == 0 && this.phase == 1) {
                hurtIfTouching();
            }
        }
    }

    public final void hurtIfTouching() {
        // Hits when the player is within 20 pixels on both axes; takeHit receives this object's x.
        if (Shnyr.abs(this.posX - GameThread.player.posX) < 20 && Shnyr.abs(this.posY - GameThread.player.posY) < 20) {
            GameThread.player.takeHit(this.posX);
        }
    }

    /**
     * Thrown object: gravity adds 1 to speedY on every third frame. On those same frames it is
     * done once it leaves a window from cameraX to cameraX + 250, or drops below cameraY + 320.
     */
    public final void updateProjectile() {
        if (GameThread.frameCount % 3 == 0) {
            this.speedY++;
            if (this.posX > GameThread.cameraX + 240 + 10 || this.posX < GameThread.cameraX || this.posY > GameThread.cameraY + 320) {
                this.done = true;
            }
        }
        this.posX += this.speedX;
        this.posY += this.speedY;
    }

    /**
     * Bomb with a fuse of phase seconds that explodes once the whole seconds elapsed exceed phase.
     * Example: with phase 3 it is still waiting at 3999 ms (3 - 3 = 0) and explodes at 4000 ms (3
     * - 4 < 0). A bomb the player is holding hurts the player as it goes off.
     */
    public final void updateFalling() {
        if (this.phase - (System.currentTimeMillis() - this.deadline) / 1000L < 0L && this.phase > 0) {
            if (this == GameThread.player.heldItem) {
                GameThread.player.takeHit(this.posX);
            }
            changeState(21, this.posX, this.posY);
            return;
        }
        if (GameThread.frameCount % 3 == 0) {
            if (this.speedX != 0 || this.speedY != 0) {
                this.speedY++;
            }
            // Kind 31 is nudged into moving again, so it never stays at rest on the gravity
            // frames.
            if (this.kind == 31 && this.speedY == 0) {
                this.speedY = 1;
            }
        }
        if (this.speedX == 0 && this.speedY == 0) {
            return;
        }
        // On a collision, speedX is halved until the horizontal step is free, then speedY is
        // halved until the vertical step is free. Integer division goes toward zero: 5 becomes 2,
        // then 1, then 0, and -5 becomes -2, -1, 0.
        if (GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY + this.speedY) == 1) {
            while (GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY) == 1 && this.speedX != 0) {
                this.speedX /= 2;
            }
            while (GameThread.isPlatformBlocked(this.posX, this.posY + this.speedY) == 1 && this.speedY != 0) {
                this.speedY /= 2;
            }
        }
        // A vertical speed of zero means it has landed, so horizontal motion stops too and it does
        // not slide.
        if (this.speedY == 0) {
            this.speedX = 0;
        }
        this.posX += this.speedX;
        this.posY += this.speedY;
    }

    /**
     * Waits until its deadline, then falls under gravity every third frame, using isSolidAt for
     * collisions. Touching the player explodes it and costs one life; once speedY reaches 0 the
     * object is done.
     */
    public final void updateJumping() {
        if (System.currentTimeMillis() < this.deadline) {
            return;
        }
        if (GameThread.frameCount % 3 == 0) {
            this.speedY++;
        }
        if (this.speedX != 0 || this.speedY != 0) {
            if (GameThread.isSolidAt(this.posX + this.speedX, this.posY + this.speedY) == 1) {
                while (GameThread.isSolidAt(this.posX + this.speedX, this.posY) == 1 && this.speedX != 0) {
                    this.speedX /= 2;
                }
                while (GameThread.isSolidAt(this.posX, this.posY + this.speedY) == 1 && this.speedY != 0) {
                    this.speedY /= 2;
                }
            }
            if (this.speedY == 0) {
                this.speedX = 0;
            }
            this.posX += this.speedX;
            this.posY += this.speedY;
            // changeState resets this object to kind 21, so it keeps updating as an explosion
            // instead of a falling object.
            if (GameThread.player.contains(this.posX, this.posY)) {
                changeState(21, this.posX, this.posY);
                GameThread.player.loseLives(1);
            }
        }
        if (this.speedY == 0) {
            this.done = true;
        }
    }

    /**
     * Waits until its deadline, then falls under gravity every fifth frame, probing 8 pixels to
     * either side and halving speedY at 6. When it lands it clears the map tile it sits in and
     * explodes there. Example: at (100, 200) it clears tile (2, 5) and becomes kind 69 at (85,
     * 200).
     */
    public final void updateClimbing() {
        if (System.currentTimeMillis() < this.deadline) {
            return;
        }
        if (GameThread.frameCount % 5 == 0) {
            this.speedY++;
        }
        if (this.speedX != 0 || this.speedY != 0) {
            // Only vertical speed is reduced here, so horizontal motion stops only through the
            // landing rule below.
            if (GameThread.isSolidAt(this.posX - 8, this.posY + this.speedY) == 1 || GameThread.isSolidAt(this.posX + 8, this.posY + this.speedY) == 1) {
                while ((GameThread.isSolidAt(this.posX - 6, this.posY + this.speedY) == 1 || GameThread.isSolidAt(this.posX + 6, this.posY + this.speedY) == 1) && this.speedY != 0) {
                    this.speedY /= 2;
                }
            }
            if (this.speedY == 0) {
                this.speedX = 0;
            }
            this.posX += this.speedX;
            this.posY += this.speedY;
            if (GameThread.player.contains(this.posX, this.posY)) {
                changeState(21, this.posX, this.posY);
                GameThread.player.loseLives(1);
            }
        }
        if (this.speedY == 0) {
            int tx = this.posX / 35;
            int ty = this.posY / 35;
            GameThread.tileMap[ty * GameThread.mapWidth + tx] = 0;
            changeState(69, (tx * 35) + 15, (ty * 35) + 25);
        }
    }

    /**
     * Falls under gravity every third frame while moving. Once it is moving down past y 290, it is
     * compared in screen space with the player's 54-pixel-wide span: a hit removes one life and
     * explodes 10 pixels higher, and a miss scores more the closer it landed, then turns into a
     * kind 30 effect near y 293.
     */
    public final void updateRising() {
        if (GameThread.frameCount % 3 == 0 && (this.speedX != 0 || this.speedY != 0)) {
            this.speedY++;
        }
        if (this.speedY > 0 && this.posY > 290) {
            this.done = true;
            // The done flag set just above is cleared again by changeState, because kinds 21 and
            // 30 return with done false.
            if (this.posX - GameThread.cameraX > GameThread.player.screenPosX && this.posX - GameThread.cameraX < GameThread.player.screenPosX + 54) {
                GameThread.player.lives--;
                changeState(21, this.posX, this.posY - 10);
            } else {
                if (this.posX - GameThread.cameraX < GameThread.player.screenPosX) {
                    // Score is 90 minus the gap in pixels. Example: landing at screen x 40 with
                    // the player at 100 gives 90 - 60 = 30; gaps over 90 give a negative score.
                    GameThread.player.addScore(90 - Shnyr.abs((GameThread.player.screenPosX - (this.posX - GameThread.cameraX)) / 1));
                }
                if (this.posX - GameThread.cameraX > GameThread.player.screenPosX + 54) {
                    GameThread.player.addScore(90 - Shnyr.abs(((this.posX - GameThread.cameraX) - (GameThread.player.screenPosX + 54)) / 1));
                }
                changeState(30, this.posX, 293 - Shnyr.nextInt() % 6);
            }
        }
        this.posX += this.speedX;
        this.posY += this.speedY;
    }

    /**
     * Slides horizontally with a fuse like updateFalling. It explodes against item 19, which
     * counts down, and halves its speed against walls. Alternate frames test enemies and then
     * projectiles, and once speedX reaches 0 the object is done.
     */
    public final void updateChasing() {
        if (this.phase - (System.currentTimeMillis() - this.deadline) / 1000L < 0L && this.phase > 0) {
            changeState(21, this.posX, this.posY);
            return;
        }
        if (this.speedX != 0) {
            // The item is looked up on every moving update, and a null result skips this check.
            Creature stack = GameCanvas.game.findItemById(19);
            if (stack != null && stack.isHit(this.posX + this.speedX, this.posY)) {
                stack.countDown();
                changeState(21, this.posX, this.posY);
                return;
            }
            if (GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY) == 1) {
                while (GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY) == 1 && this.speedX != 0) {
                    this.speedX /= 2;
                }
            }
        }
        this.posX += this.speedX;
        if (GameThread.frameCount % 2 == 0) {
            hitEnemies();
        } else {
            checkTargets();
        }
        if (this.speedX == 0) {
            this.done = true;
        }
    }

    /**
     * Hits the first enemy whose vertical speed is at most 3 and whose area holds this point, then
     * explodes one step back along the path.
     */
    public final void hitEnemies() {
        int i = 0;
        while (i < GameCanvas.game.enemyCount) {
            if (GameCanvas.game.enemies[i].speedY <= 3 && GameCanvas.game.enemies[i].isHit(this.posX, this.posY)) {
                GameCanvas.game.enemies[i].takeCollisionHit();
                changeState(21, this.posX - this.speedX, this.posY);
                return;
            }
            i++;
        }
    }

    /**
     * Explodes on the first projectile within 10 pixels on both axes and removes it from the
     * game's list.
     */
    public final void checkTargets() {
        int i = 0;
        while (i < GameCanvas.game.projectileCount) {
            if (Shnyr.abs(this.posX - GameCanvas.game.projectileX[i]) < 10 && Shnyr.abs(this.posY - GameCanvas.game.projectileY[i]) < 10) {
                changeState(21, this.posX, this.posY);
                GameCanvas.game.removeProjectile(i);
                return;
            }
            i++;
        }
    }

    /**
     * Same gravity and collision halving as updateFalling, but with no fuse. A resting object is
     * done once more than 10000 ms have passed since deadline.
     */
    public final void updateMovement() {
        if (GameThread.frameCount % 3 == 0 && (this.speedX != 0 || this.speedY != 0)) {
            this.speedY++;
        }
        if (this.speedX == 0 && this.speedY == 0) {
            if (System.currentTimeMillis() - this.deadline > 10000L) {
                this.done = true;
            }
            return;
        }
        if (GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY + this.speedY) == 1) {
            while (GameThread.isPlatformBlocked(this.posX + this.speedX, this.posY) == 1 && this.speedX != 0) {
                this.speedX /= 2;
            }
            while (GameThread.isPlatformBlocked(this.posX, this.posY + this.speedY) == 1 && this.speedY != 0) {
                this.speedY /= 2;
            }
        }
        if (this.speedY == 0) {
            this.speedX = 0;
        }
        this.posX += this.speedX;
        this.posY += this.speedY;
    }

    /**
     * Cycles frames 0, 1, 2, 1 every 200 ms, a full loop taking 800 ms. The y is fixed at 10
     * whatever the object's world position.
     */
    public final void drawAnimatedIcon(Graphics g, int offsetX) {
        int frame = (int) ((System.currentTimeMillis() - this.deadline) / 200L) % 4;
        if (frame == 3) {
            frame = 1;
        }
        GameThread.drawSprite(g, GameThread.sprites[294 + frame], offsetX, 10, Shnyr.HCENTERVCENTER);
    }

    public final void drawMarker(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[251], this.posX + offsetX, this.posY + offsetY + 3, 36);
    }

    /**
     * Skips objects well off screen. The facing follows the sign of speedX and the sprite follows
     * the walk phase; phase 1 alternates two frames every 120 ms.
     */
    public final void drawWalker(Graphics g, int offsetX, int offsetY) {
        if (this.posX + offsetX < -30 || this.posX + offsetX > 250 || this.posY + offsetY < 0 || this.posY + offsetY > 350) {
            return;
        }
        offsetY += 3;
        if (this.phase == 1) {
            int flip = Shnyr.abs((int) ((System.currentTimeMillis() - this.deadline) / 120L) % 2);
            if (this.speedX < 0) {
                GameThread.drawSprite(g, GameThread.sprites[236 + flip], this.posX + offsetX, this.posY + offsetY, 36);
            } else {
                GameThread.drawSpriteCentered(g, GameThread.sprites[236 + flip], this.posX + offsetX, this.posY + offsetY);
            }
        }
        if (this.phase == 2) {
            if (this.speedX < 0) {
                GameThread.drawSprite(g, GameThread.sprites[238], this.posX + offsetX, this.posY + offsetY, 36);
            } else {
                GameThread.drawSpriteCentered(g, GameThread.sprites[238], this.posX + offsetX, this.posY + offsetY);
            }
        }
        if (this.phase == 3) {
            if (this.speedX < 0) {
                GameThread.drawSprite(g, GameThread.sprites[239], this.posX + offsetX, this.posY + offsetY, 36);
            } else {
                GameThread.drawSpriteCentered(g, GameThread.sprites[239], this.posX + offsetX, this.posY + offsetY);
            }
        }
    }

    /**
     * Three sprites in a pyramid: two on the base 27 pixels apart and one centred between them, 17
     * pixels higher.
     */
    public final void drawSpikes(Graphics g, int offsetX, int offsetY) {
        if (!isOnScreen(this.posX + offsetX, this.posY + offsetY, 40, 40)) {
            return;
        }
        GameThread.drawSprite(g, GameThread.sprites[249], this.posX + offsetX, this.posY + offsetY, 36);
        GameThread.drawSprite(g, GameThread.sprites[249], this.posX + offsetX + 27, this.posY + offsetY, 36);
        GameThread.drawSprite(g, GameThread.sprites[249], this.posX + offsetX + 13, ((this.posY + offsetY) - 21) + 4, 36);
    }

    /**
     * Draws a 3 by 3 load above the cart, 24 pixels apart across and 21 up. The last sprite is
     * placed at the fixed world point (560, 1050), not relative to posX, and its image depends on
     * whether phase is 0.
     */
    public final void drawCart(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[229], this.posX + offsetX, this.posY + offsetY, 36);
        offsetY -= 4;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                GameThread.drawSprite(g, GameThread.sprites[249], this.posX + offsetX + col * 24, (this.posY + offsetY) - row * 21, 36);
            }
        }
        if (this.phase == 0) {
            GameThread.drawSprite(g, GameThread.sprites[163], 560 + offsetX, 1050 + offsetY, 36);
        } else {
            GameThread.drawSprite(g, GameThread.sprites[164], 560 + offsetX, 1050 + offsetY, 36);
        }
    }

    /**
     * Draws params[0] columns 31 pixels apart, each filled every 11 pixels down through params[1]
     * tiles of 35. Example: params[1] = 2 gives rows at 0, 11, ... 66, which is 7 rows.
     */
    public final void drawWall(Graphics g, int offsetX, int offsetY) {
        if (this.posX + offsetX < -200 || this.posX + offsetX > 440) {
            return;
        }
        for (int col = 0; col < this.params[0]; col++) {
            for (int row = 0; row < this.params[1] * 35; row += 11) {
                GameThread.drawSprite(g, GameThread.sprites[147], this.posX + offsetX + col * 31, this.posY + offsetY + row, 36);
            }
        }
    }

    /**
     * Draws params[0] segments 25 pixels apart, with a raised ornament on every params[2]-th one,
     * so params[2] must not be zero. An end cap is added when params[1] is 201.
     */
    public final void drawRow(Graphics g, int offsetX, int offsetY) {
        for (int col = 0; col < this.params[0]; col++) {
            GameThread.drawSprite(g, GameThread.sprites[148], this.posX + offsetX + col * 25, this.posY + offsetY, 36);
            if (col % this.params[2] == 0) {
                GameThread.drawSprite(g, GameThread.sprites[152], this.posX + offsetX + col * 25 + 10, (this.posY + offsetY) - 14, 36);
            }
        }
        if (this.params[1] == 201) {
            GameThread.drawSprite(g, GameThread.sprites[151], this.posX + offsetX + this.params[0] * 25, this.posY + offsetY, 36);
        }
    }

    /**
     * Stacks params[0] blocks 23 pixels apart upward; a marker is drawn at level params[1] unless
     * that is negative.
     */
    public final void drawStack(Graphics g, int offsetX, int offsetY) {
        for (int col = 0; col < this.params[0]; col++) {
            GameThread.drawSprite(g, GameThread.sprites[181], this.posX + offsetX, (this.posY + offsetY) - col * 23, 36);
        }
        if (this.params[1] >= 0) {
            GameThread.drawSprite(g, GameThread.sprites[266], this.posX + offsetX, (this.posY + offsetY) - this.params[1] * 23, 36);
        }
    }

    /**
     * Draws params[0] segments 25 pixels apart upward, then params[2] markers at the levels held
     * in params[3] onward, each with a two-frame piece that flips every 200 ms. The ten-slot array
     * limits params[2] to 7.
     */
    public final void drawTower(Graphics g, int offsetX, int offsetY) {
        for (int col = 0; col < this.params[0]; col++) {
            GameThread.drawSprite(g, GameThread.sprites[149], this.posX + offsetX, (this.posY + offsetY) - col * 25, 36);
        }
        int flip = Shnyr.abs((int) ((System.currentTimeMillis() - this.deadline) / 200L) % 2);
        for (int col = 0; col < this.params[2]; col++) {
            GameThread.drawSprite(g, GameThread.sprites[150], this.posX + offsetX, (this.posY + offsetY) - this.params[3 + col] * 25, 36);
            GameThread.drawSprite(g, GameThread.sprites[153 + flip], this.posX + offsetX + 4, ((this.posY + offsetY) - this.params[3 + col] * 25) + 10, 40);
        }
    }

    /**
     * The bars move 41 pixels right for kind 49, which shows the state that handleCommand toggles
     * between kinds 49 and 50.
     */
    public final void drawGrid(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[240], this.posX + offsetX, this.posY + offsetY - 4, 36);
        int shift = 0;
        if (this.kind == 49) {
            shift = 41;
        }
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 4; row++) {
                GameThread.drawSprite(g, GameThread.sprites[90], this.posX + offsetX + col * 20 + shift, ((this.posY + offsetY) - 4) - row * 15, 36);
            }
        }
    }

    /**
     * Accepts a rectangle partly in view, with margins: x up to 260 and down to -20 - width, y up
     * to 360 and down to -height.
     */
    public final boolean isOnScreen(int x, int y, int width, int height) {
        if (x > 260) {
            return false;
        }
        if (x + width < -20) {
            return false;
        }
        if (y > 360) {
            return false;
        }
        if (y + height < 0) {
            return false;
        }
        return true;
    }

    /**
     * Nothing is drawn for a done object or for any kind without a case; kinds 22 and 34 have no
     * case, while kind 23 draws its platform.
     */
    public final void drawByKind(Graphics g, int offsetX, int offsetY) {
        if (this.done) {
            return;
        }
        switch (this.kind) {
            case 3:
            case 56:
                // Kinds 3 and 56 show only when screenType is 2, and kind 3 adds a second sprite
                // over the first.
                if (GameCanvas.game.screenType == 2) {
                    GameThread.drawSprite(g, GameThread.sprites[174], this.posX + offsetX, this.posY + offsetY, Shnyr.HCENTERVCENTER);
                    if (this.kind == 3) {
                        GameThread.drawSprite(g, GameThread.sprites[175], this.posX + offsetX, this.posY + offsetY, Shnyr.HCENTERVCENTER);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                drawBubble(g, offsetX, offsetY);
                return;
            case 9:
                BitmapFont.drawWrapped(g, this.text, this.posX + offsetX, this.posY + offsetY, 140, Shnyr.LEFTTOP, 101);
                return;
            case 11:
                drawFlame(g, offsetX, offsetY);
                return;
            case 17:
            case 18:
            case 19:
            case 31:
                drawTimer(g, offsetX, offsetY);
                return;
            case 20:
                Enemy.drawBadge(g, this.posX + offsetX, this.posY + offsetY - 5);
                Enemy.drawBadge(g, this.posX + offsetX, this.posY + offsetY + 5);
                return;
            case 21:
                drawStar(g, offsetX, offsetY);
                return;
            case 23:
                drawPlatform(g, offsetX, offsetY);
                return;
            case 24:
                drawCrate(g, offsetX, offsetY);
                return;
            case 25:
                drawSpring(g, offsetX, offsetY);
                return;
            case 26:
            case 27:
                drawCoin(g, offsetX, offsetY);
                return;
            case 28:
                drawBlob(g, offsetX, offsetY);
                return;
            case 29:
                drawBlock(g, offsetX, offsetY);
                return;
            case 30:
                drawOrb(g, offsetX, offsetY);
                return;
            case 33:
                drawIconFrame(g, offsetX, offsetY);
                return;
            case 36:
                drawSpikes(g, offsetX, offsetY);
                return;
            case 38:
            case 39:
                drawAnimated(g, offsetX, offsetY);
                return;
            case 40:
                drawShooter(g, offsetX, offsetY);
                return;
            case 41:
            case 64:
                drawWalker(g, offsetX, offsetY);
                return;
            case 43:
                GameThread.drawSprite(g, GameThread.sprites[232], this.posX + offsetX, this.posY + offsetY, Shnyr.LEFTTOP);
                return;
            case 44:
                drawMarker(g, offsetX, offsetY);
                return;
            case 45:
            case 46:
            case 47:
            case 48:
                // Consecutive kinds map to consecutive sprites, so kinds 45 to 48 use sprites 257
                // to 260.
                GameThread.drawSprite(g, GameThread.sprites[257 + (this.kind - 45)], this.posX + offsetX, this.posY + offsetY, 36);
                return;
            case 49:
            case 50:
                drawGrid(g, offsetX, offsetY);
                return;
            case 52:
            case 53:
            case 54:
            case 55:
                GameThread.drawSprite(g, GameThread.sprites[268 + (this.kind - 52)], this.posX + offsetX, this.posY + offsetY, 36);
                return;
            case 57:
                GameThread.drawSprite(g, GameThread.sprites[265], this.posX + offsetX, this.posY + offsetY, 36);
                return;
            case 58:
                drawWall(g, offsetX, offsetY);
                return;
            case 59:
                drawRow(g, offsetX, offsetY);
                return;
            case 60:
                drawTower(g, offsetX, offsetY);
                return;
            case 63:
                drawStack(g, offsetX, offsetY);
                return;
            case 65:
                drawFlag(g, offsetX, offsetY);
                return;
            case 66:
                drawFlagAlt(g, offsetX, offsetY);
                return;
            case 67:
                GameThread.drawSprite(g, GameThread.sprites[293], this.posX + offsetX, this.posY + offsetY, 36);
                return;
            case 68:
                drawCart(g, offsetX, offsetY);
                return;
            case 1:
                drawPickup(g, offsetX, offsetY);
                return;
            case 12:
            case 35:
            case 13:
            case 14:
                return;
            case 15:
            case 16:
                drawTarget(g, offsetX, offsetY);
                return;
        }
    }

    /**
     * Draws eight rail segments 35 pixels apart, with the cannon at shooterX. The arm and barrel
     * sprites switch for 500 ms after a shot, and the next ammo is shown only while idle.
     */
    public final void drawShooter(Graphics g, int offsetX, int offsetY) {
        for (int col = 0; col < 8; col++) {
            GameThread.drawSprite(g, GameThread.sprites[189], this.posX + offsetX + col * 35, this.posY + offsetY, 36);
        }
        boolean idle = true;
        long now = System.currentTimeMillis();
        // Clears lastShotTime once 500 ms have passed, so drawing the cannon also ends the firing
        // pose.
        if (this.lastShotTime > 0) {
            idle = false;
            if (now > this.lastShotTime + 500L) {
                this.lastShotTime = 0L;
            }
        }
        GameThread.drawSprite(g, GameThread.sprites[188], this.posX + offsetX + this.shooterX, this.posY + offsetY, 33);
        GameThread.drawSprite(g, GameThread.sprites[185], this.posX + offsetX + this.shooterX, this.posY + offsetY, 17);
        GameThread.drawSprite(g, GameThread.sprites[182], this.posX + offsetX + this.shooterX, this.posY + offsetY + 15, 17);
        GameThread.drawSprite(g, GameThread.sprites[183 + (idle ? 1 : 0)], (this.posX + offsetX + this.shooterX) - 2, this.posY + offsetY + 18, Shnyr.RIGHTTOP);
        GameThread.drawSprite(g, GameThread.sprites[186 + (idle ? 1 : 0)], this.posX + offsetX + this.shooterX + 2, this.posY + offsetY + 18, Shnyr.LEFTTOP);
        if (idle) {
            if (this.ammoType == 17) {
                GameThread.drawSprite(g, GameThread.sprites[155], this.posX + offsetX + this.shooterX, this.posY + offsetY + 25, 17);
            }
            if (this.ammoType == 1) {
                GameThread.drawSprite(g, GameThread.sprites[256], this.posX + offsetX + this.shooterX, this.posY + offsetY + 25, 17);
            }
        }
    }

    /**
     * Kind 33's phase of 0 or 1 selects between two sprites.
     */
    public final void drawIconFrame(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[123 + this.phase], this.posX + offsetX, this.posY + offsetY, 36);
    }

    public final void drawAnimated(Graphics g, int offsetX, int offsetY) {
        if (this.kind == 39) {
            GameThread.drawSprite(g, GameThread.sprites[125 + this.phase], this.posX + offsetX, this.posY + offsetY, 36);
        }
        if (this.kind == 38) {
            // Kind 38 draws the same frame as kind 39, but through drawRegion with transform 2,
            // which is Sprite.TRANS_MIRROR, and anchor 40, which is Graphics.BOTTOM |
            // Graphics.RIGHT.
            g.drawRegion(GameThread.sprites[125 + this.phase], 0, 0, GameThread.sprites[125 + this.phase].getWidth(), GameThread.sprites[125 + this.phase].getHeight(), 2, this.posX + offsetX, this.posY + offsetY, 40);
        }
    }

    public final void drawBlock(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[20], this.posX + offsetX, this.posY + offsetY, 36);
    }

    public final void drawBlob(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[22], this.posX + offsetX, this.posY + offsetY, 36);
    }

    public final void drawCoin(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[111], this.posX + offsetX, this.posY + offsetY, 36);
    }

    public final void drawCrate(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[99], this.posX + offsetX, this.posY + offsetY, 36);
    }

    /**
     * Phase 1 and phase 2 each add their own overlay; any other phase shows the base alone.
     */
    public final void drawSpring(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[234], this.posX + offsetX + 5, this.posY + offsetY, Shnyr.LEFTTOP);
        if (this.phase == 1) {
            GameThread.drawSprite(g, GameThread.sprites[161], this.posX + offsetX, this.posY + offsetY, 36);
        }
        if (this.phase == 2) {
            GameThread.drawSprite(g, GameThread.sprites[162], this.posX + offsetX, this.posY + offsetY, 36);
        }
    }

    /**
     * Culls against a 200-pixel-wide, 80-pixel-tall box. The deck sprites drop 2 pixels while
     * pressed, but the two sprite 99 pieces stay put.
     */
    public final void drawPlatform(Graphics g, int offsetX, int offsetY) {
        if (offsetX + this.posX > 260 || offsetX + this.posX + 200 < 0 || this.posY + offsetY - 80 > 320 || this.posY + offsetY < 0) {
            return;
        }
        int shift = 0;
        if (this.phase == 1) {
            shift = 2;
        }
        GameThread.drawSprite(g, GameThread.sprites[96], this.posX + offsetX + 3, this.posY + offsetY + shift, 36);
        GameThread.drawSprite(g, GameThread.sprites[96], this.posX + offsetX + 60, this.posY + offsetY + shift, 36);
        GameThread.drawSprite(g, GameThread.sprites[97], this.posX + offsetX, (this.posY + offsetY) - 9 + shift, 36);
        GameThread.drawSprite(g, GameThread.sprites[98], this.posX + offsetX + 93, (this.posY + offsetY) - 9 + shift, 36);
        GameThread.drawSprite(g, GameThread.sprites[99], this.posX + offsetX + 18, this.posY + offsetY, 36);
        GameThread.drawSprite(g, GameThread.sprites[99], this.posX + offsetX + 99, this.posY + offsetY, 36);
    }

    /**
     * Animates three frames of 200 ms each above a fixed base, offset 2 pixels right and 12 up.
     */
    public final void drawFlame(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[57], this.posX + offsetX, this.posY + offsetY, 36);
        int idx = Shnyr.abs((int) (System.currentTimeMillis() - this.deadline) / 200);
        GameThread.drawSprite(g, GameThread.sprites[58 + (idx % 3)], this.posX + offsetX + 2, (this.posY + offsetY) - 12, 36);
    }

    /**
     * Kind 21's phase of 0 to 3 picks sprites 170 to 173.
     */
    public final void drawStar(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[170 + this.phase], this.posX + offsetX, this.posY + offsetY, 33);
    }

    /**
     * Kind 30's phase of 0 to 5 picks sprites 140 to 145.
     */
    public final void drawOrb(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[140 + this.phase], this.posX + offsetX, this.posY + offsetY, 33);
    }

    public final void drawBubble(Graphics g, int offsetX, int offsetY) {
        GameThread.drawSprite(g, GameThread.sprites[56], this.posX + offsetX, this.posY + offsetY, 36);
    }

    /**
     * The visibility test is shifted 7 pixels down, but the sprite is drawn at the unshifted
     * point.
     */
    public final void drawPickup(Graphics g, int offsetX, int offsetY) {
        if (!isOnScreen(this.posX + offsetX, this.posY + offsetY + 7, 20, 20)) {
            return;
        }
        GameThread.drawSprite(g, GameThread.sprites[256], this.posX + offsetX, this.posY + offsetY, 36);
    }

    public final void drawTarget(Graphics g, int offsetX, int offsetY) {
        if (!isOnScreen(this.posX + offsetX, this.posY + offsetY + 7, 20, 20)) {
            return;
        }
        GameThread.drawSprite(g, GameThread.sprites[61], this.posX + offsetX, this.posY + offsetY + 7, 36);
    }

    /**
     * The animated icon is drawn before the visibility test, so it appears even when the object
     * itself is off screen.
     */
    public final void drawFlag(Graphics g, int offsetX, int offsetY) {
        drawAnimatedIcon(g, this.posX + offsetX);
        if (!isOnScreen(this.posX + offsetX, this.posY + offsetY, 20, 20)) {
            return;
        }
        GameThread.drawSprite(g, GameThread.sprites[155], this.posX + offsetX, this.posY + offsetY, 33);
    }

    public final void drawFlagAlt(Graphics g, int offsetX, int offsetY) {
        drawAnimatedIcon(g, this.posX + offsetX);
        if (!isOnScreen(this.posX + offsetX, this.posY + offsetY, 20, 20)) {
            return;
        }
        GameThread.drawSprite(g, GameThread.sprites[155], this.posX + offsetX, this.posY + offsetY, 33);
    }

    /**
     * Shows the seconds left on the fuse, never less than 1. Example: with phase 3, 1500 ms in
     * gives 3 - 1 = 2, so sprite 157 is drawn.
     */
    public final void drawTimer(Graphics g, int offsetX, int offsetY) {
        if (!isOnScreen(this.posX + offsetX, this.posY + offsetY + 7, 40, 40)) {
            return;
        }
        GameThread.drawSprite(g, GameThread.sprites[155], this.posX + offsetX, this.posY + offsetY, 33);
        if (this.phase > 0) {
            int num = (int) (this.phase - (System.currentTimeMillis() - this.deadline) / 1000L);
            if (num <= 0) {
                num = 1;
            }
            GameThread.drawSprite(g, GameThread.sprites[155 + num], this.posX + offsetX, this.posY + offsetY - 4, 33);
        }
    }

    /**
     * Turns the object into a kind 16 projectile thrown up at 2 and sideways at 5 pixels per
     * update; facing 1 sends it toward smaller x.
     */
    public final void launch() {
        this.kind = 16;
        this.speedY = -2;
        if (GameThread.player.facing == 1) {
            this.speedX = -5;
        } else {
            this.speedX = 5;
        }
    }

    /**
     * True when the point is under 30 pixels from this object on both axes.
     */
    public final boolean isNear(int otherX, int otherY) {
        if (Shnyr.abs(otherX - this.posX) < 30 && Shnyr.abs(otherY - this.posY) < 30) {
            return true;
        }
        return false;
    }
}
