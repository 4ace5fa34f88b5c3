/*
 * A level object that the player can stand on or hang from. Its type decides collision, drawing
 * and how activate reacts, and its mode decides how update moves it each frame. Moving modes
 * either follow a looping path of per-frame steps or fall at a growing speed. Timed modes wait on
 * the deadline that activate sets. Whenever the object moves, a player standing on it or hanging
 * from it is moved by the same amount, through the player's groundPlatform and hangingPlatform
 * fields, which are read and cleared here.
 */
import javax.microedition.lcdui.Graphics;

public final class MapObject {

    public int type;
    public int mode;
    public int posX; 
    public int posY; 
    public int length;
    public int thickness;
    public int slope;
    public int phase;
    public boolean collidable;
    public int counter;
    public long deadline;
    public Creature2 trigger;
    public boolean activated;
    public int pathLength;
    /**
     * A path holds at most 20 points between resets.
     */
    public int[] pathX = new int[20];
    public int[] pathY = new int[20];
    public int[] pathSteps = new int[20];
    public int pathIndex;
    public int pathStep;
    public boolean removed;

    /**
     * Types 104, 100 and 101 never collide. Type 102 rounds its length to the nearest multiple of
     * 31: 50 leaves 19, which is above 15, so it becomes 62, while 40 becomes 31. Type 100 rounds
     * the same way to multiples of 41. Setup clears the path, so path points must be added after
     * it.
     */
    public final void setup(int type, int mode, int posX, int posY, int length, int thickness) {
        this.type = type;
        this.mode = mode;
        this.posX = posX;
        this.posY = posY;
        this.length = length;
        this.thickness = thickness;
        this.collidable = true;
        if (this.type == 104 || this.type == 100 || this.type == 101) {
            this.collidable = false;
        }
        if (this.type == 102) {
            if (this.length % 31 > 15) {
                this.length = this.length - (this.length % 31) + 31;
            } else {
                this.length -= this.length % 31;
            }
            this.posX += 2;
        }
        if (this.type == 100) {
            if (this.length % 41 > 20) {
                this.length = this.length - (this.length % 41) + 41;
            } else {
                this.length -= this.length % 41;
            }
            this.posX += 2;
        }
        this.deadline = 0;
        this.activated = false;
        this.phase = 0;
        this.counter = 0;
        this.trigger = null;
        this.resetPath();
    }

    /**
     * Each point is a per-frame x and y step, together with the number of frames to repeat it.
     */
    public final void addPathPoint(int x, int y, int steps) {
        this.pathX[this.pathLength] = x;
        this.pathY[this.pathLength] = y;
        this.pathSteps[this.pathLength] = steps;
        this.pathLength++;
    }

    public final void resetPath() {
        this.pathIndex = 0;
        this.pathStep = 0;
        this.pathLength = 0;
    }

    public final void update() {
        int deltaX = 0;
        int deltaY = 0;
        switch (this.mode) {
            // Once the deadline from activate passes, the object starts to fall at 3 px per frame
            // and releases a player standing on it.
            case 2:
                if (this.phase == 1 && System.currentTimeMillis() > this.deadline) {
                    this.mode = 4;
                    this.counter = 3;
                    deltaY += this.counter;
                    if (GameThread.player.groundPlatform == this) {
                        GameThread.player.groundPlatform = null;
                    }
                }
                break;
            case 3:
            case 6:
                // type 6 platforms only move while the player rides them or nobody rides anything
                if (this.type == 6 && this != GameThread.player.groundPlatform && this != GameThread.player.hangingPlatform && (GameThread.player.groundPlatform != null || GameThread.player.hangingPlatform != null)) {
                    break;
                }
                // Each leg repeats its step pathSteps times. The frame that moves on to the next
                // leg does not move, and after the last leg the path starts again. A leg of (2, 0,
                // 10) therefore moves 20 px right over 11 frames.
                if (this.pathStep < this.pathSteps[this.pathIndex]) {
                    deltaX += this.pathX[this.pathIndex];
                    deltaY += this.pathY[this.pathIndex];
                    this.pathStep++;
                } else {
                    this.pathIndex++;
                    this.pathStep = 0;
                }
                if (this.pathIndex == this.pathLength) {
                    this.pathIndex = 0;
                }
                break;
            case 4:
                // The fall speed grows by 1 every other frame. Once the object is below the map
                // height times 35, it is marked activated.
                deltaY = this.counter;
                if (GameThread.frameCount % 2 == 0) {
                    this.counter++;
                }
                if (this.posY > GameThread.mapHeight * 35) {
                    this.activated = true;
                }
                break;
            case 7:
                // Once the deadline from activate passes, the object switches to following its
                // path.
                if (this.phase == 1 && System.currentTimeMillis() > this.deadline) {
                    this.mode = 3;
                }
                break;
        }
        if (this == GameThread.player.groundPlatform || this == GameThread.player.hangingPlatform) {
            GameThread.player.posX += deltaX;
            GameThread.player.posY += deltaY;
            // A hanging player whose spot 20 px below is blocked is dropped 10 px and let go.
            if (GameThread.isPlatformBlocked(GameThread.player.posX, GameThread.player.posY + 20) == 1 && GameThread.player.hangingPlatform != null) {
                GameThread.player.posY += 10;
                GameThread.player.hangingPlatform = null;
            }
        }
        this.posX += deltaX;
        this.posY += deltaY;
    }

    /**
     * Only type 102 draws anything.
     */
    public final void render(Graphics g, int offsetX, int offsetY) {
        if (this.type == 104) {
            return;
        }
        if (this.type == 100) {
            return;
        }
        if (this.type == 103) {
            return;
        }
        if (this.type == 102) {
            this.renderRope(g, offsetX, offsetY);
        }
    }

    /**
     * Tiles 31 px sprites along the length. A last segment that would overhang is moved back so
     * that it ends exactly at the length and overlaps its neighbour, so a length of 40 draws at 0
     * and 9.
     */
    public final void renderRope(Graphics g, int offsetX, int offsetY) {
        int segment = 31;
        for (int i = 0; i < this.length; i += segment) {
            // the last segment is aligned to the right end
            if (i + segment > this.length) {
                i = this.length - segment;
            }
            if (this.posX + offsetX + i > -30 && this.posX + offsetX + i < 250 && this.posY + offsetY - 9 > 0 && this.posY + offsetY - 9 < 350) {
                GameThread.drawSprite(g, GameThread.sprites[146], this.posX + offsetX + i, this.posY + offsetY - 9, Shnyr.LEFTTOP);
            }
        }
    }

    /**
     * Type 103 is a sloped line from (posX, posY) to (posX + length, posY + slope), and a point
     * hits it within thickness px vertically. With slope 20 and length 100, x = posX + 50 gives a
     * line y of posY + 10. Other types are a box thickness px tall. Both leave out 5 px at each
     * end.
     */
    public final boolean contains(int x, int y) {
        if (this.type == 103) {
            if (this.posX + 5 <= x && x <= this.posX + this.length - 5) {
                int dx = x - this.posX;
                int lineY = this.slope * dx / this.length;
                if (Shnyr.abs(this.posY + lineY - y) < this.thickness) {
                    return true;
                }
            }
        } else if (this.posX + 5 <= x && x <= this.posX + this.length - 5 && this.posY <= y && y <= this.posY + this.thickness) {
            return true;
        }
        return false;
    }

    /**
     * For type 103 this is the y of the sloped line at x; for other types it is posY + thickness.
     */
    public final int surfaceYAt(int x) {
        if (this.type != 103) {
            return this.posY + this.thickness;
        }
        int dx = x - this.posX;
        int lineY = this.slope * dx / this.length;
        return this.posY + lineY;
    }

    /**
     * Types 2 and 7 start a 3 s or 1 s timer on their first activation, and type 5 becomes type 3.
     * Type 104 calls setPressed(true) on its trigger if it has one.
     */
    public final void activate() {
        switch (this.type) {
            case 2:
                if (this.phase == 0) {
                    this.deadline = System.currentTimeMillis() + 3000;
                    this.phase = 1;
                }
                break;
            case 5:
                if (this.phase == 0) {
                    this.type = 3;
                }
                break;
            case 7:
                if (this.phase == 0) {
                    this.deadline = System.currentTimeMillis() + 1000;
                    this.phase = 1;
                }
                break;
            case 104:
                if (this.trigger != null) {
                    this.trigger.setPressed(true);
                }
                break;
        }
    }
}
