/*
 * A level object whose kind fixes its size, drawing and behaviour: sliding and falling objects, a
 * two-state object switched by interact, and a stack that is counted down segment by segment.
 * update applies gravity first and then moves sideways by the current speed. The distance actually
 * moved becomes the new speed, so hitting a wall stops the object. Movement probes the level
 * through GameThread.blockedAt. Whenever GameThread.hitEnemy is set at that point, the object
 * collides with that enemy instead of stepping. The position is the bottom-left corner, so the
 * object spans posX to posX + width and posY - height to posY.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature {

    public int kind; 
    public int segments;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int speedX;
    public int speedY;
    public int id;
    public int messageCode;
    public boolean finished;

    /**
     * Kind 1 is 27 x 21 and kinds 2 and 3 are 27 x 70. Kinds 4 to 6 are 27 x 25, with 5 sliding
     * left and 6 sliding right at 3 px per frame. Kind 19 is 27 x 120 with 8 segments. Other kinds
     * keep their previous size and speed. Each setup takes a new id, which is passed to every
     * blockedAt call.
     */
    public final void setup(int kind, int posX, int posY) {
		this.kind = kind;
		this.posX = posX;
		this.posY = posY;
		this.messageCode = 0;
        switch(this.kind) {
        case 1:
            this.width = 27;
            this.height = 21;
            break;
		case 2:
		case 3:
			this.width = 27;
			this.height = 70;
			break;
        case 4:
        case 5:
        case 6:
            this.width = 27;
            this.height = 25;
            this.speedX = 0;
            if(this.kind == 5) {
                this.speedX = -3;
            }
            if(this.kind == 6) {
                this.speedX = 3;
            }
            break;
        case 19:
            this.width = 27;
            this.height = 120;
            this.segments = 8;
            break;
        }
        this.finished = false;
        this.id = GameCanvas.game.nextId();
    }

    public final void setVelocity(int velocityX, int velocityY) {
        this.speedX = velocityX;
        this.speedY = velocityY;
    }

    public final void collideWith(Enemy enemy) {
        // Only a moving object hits: one with any horizontal speed, or one falling faster than 3
        // px per frame. Only kinds 4 and 1 affect the enemy. Each hit scores 50, and an enemy of
        // type 14 finishes this object.
        if(this.speedX != 0 || this.speedX == 0 && this.speedY > 3) {
            if(this.kind == 4) {
                enemy.onCollide(this);
                GameCanvas.game.addEffect(2, 50, this.posX, this.posY);
                GameThread.player.addScore(50);
                if(enemy.type == 14) {
                    this.finished = true;
                }
                return;
            }
            if(this.kind == 1) {
                enemy.onCollide(this);
                GameCanvas.game.addEffect(2, 50, this.posX, this.posY);
                GameThread.player.addScore(50);
                if(enemy.type == 14) {
                    this.finished = true;
                }
                return;
            }
        }
    }

    /**
     * Rising into something at the top or at the right foot turns the climb into a fall at speed
     * 1.
     */
    private void applyGravity() {
        if((GameThread.blockedAt(this.posX, this.posY - this.height, this.id) == 1 || GameThread.blockedAt(this.posX + this.width, this.posY, this.id) == 1) && this.speedY < 0) {
            if(GameThread.hitEnemy != null) {
                collideWith(GameThread.hitEnemy);
                this.speedY = 1;
                return;
            }
            this.speedY = 1;
        }
        // The object is airborne when neither foot rests on something, or while it is still
        // rising.
        if(GameThread.blockedAt(this.posX, this.posY, this.id) != 1 && GameThread.blockedAt(this.posX + this.width, this.posY, this.id) != 1 || this.speedY < 0) {
            // in the air: fall on unless the next step lands on something
            if(GameThread.blockedAt(this.posX, this.posY + this.speedY, this.id) != 1 && GameThread.blockedAt(this.posX + this.width, this.posY + this.speedY, this.id) != 1 || this.speedY <= 0) {
                // Gravity adds 1 to the fall speed every other frame.
                if(GameThread.frameCount % 2 == 0) {
                    this.speedY++;
                }
                this.posY += this.speedY;
                return;
            }
            if(GameThread.hitEnemy != null) {
                collideWith(GameThread.hitEnemy);
                return;
            }
            // The full step would end inside something, so the fall speed drops by one and the
            // step is retried. This repeats until the step fits or the speed reaches 0, and at 0
            // the branch above moves it.
            this.speedY--;
            applyGravity();
            return;
        }
        // standing on a surface
        if(GameThread.hitEnemy != null) {
            collideWith(GameThread.hitEnemy);
            this.speedY = 0;
            return;
        }
        // Resting on a surface clears the fall speed, and kind 1 also loses its sideways speed.
        this.speedY = 0;
        if(this.kind == 1) {
            this.speedX = 0;
        }
    }

    /**
     * moveLeft takes a positive distance, so a leftward speed is negated on the way in and on the
     * way out.
     */
    public final void update() {
		applyGravity();
        if(this.speedX > 0) {
            this.speedX = moveRight(this.speedX);
        }
        if(this.speedX < 0) {
            this.speedX = -moveLeft(-this.speedX);
        }
        if(this.speedX == 0 && this.speedY < 0) {
            this.speedY = 1;
        }
        // Sliding kinds that have been stopped become the resting kind 4.
        if((this.kind == 5 || this.kind == 6) && this.speedX == 0) {
            this.kind = 4;
        }
    }

    public final void render(Graphics g, int offsetX, int offsetY) {
        // Skips drawing when the screen position lies outside about -60..300 across or -100..420
        // down.
        if(this.posX + offsetX < -60 || this.posX + offsetX > 300 || this.posY + offsetY > 420 || this.posY + offsetY < -100) {
            return;
        }
        switch(this.kind) {
        case 1:
            // Anchor 36 is BOTTOM | LEFT in MIDP, which matches the bottom-left position.
            GameThread.drawSprite(g, GameThread.sprites[249], this.posX + offsetX, this.posY + offsetY, 36);
            break;
		case 2:
			renderStripOffset(g, offsetX, offsetY);
			break;
		case 3:
			renderStrip(g, offsetX, offsetY);
			break;
        case 4:
        case 5:
        case 6:
            int frame = 0;
            if(this.kind == 5 || this.kind == 6 || this.speedX != 0) {
                // Alternates two frames every 200 ms from the level start, and only while the
                // object slides.
                frame = (int)((System.currentTimeMillis() - GameThread.levelStartTime) / 200) % 2;
            }
            GameThread.drawSprite(g, GameThread.sprites[99 + frame], this.posX + offsetX, this.posY + offsetY, 36);
            break;
        case 19:
            renderStack(g, offsetX, offsetY);
            break;
        }
    }

    /**
     * Draws segments / 2 sprites 21 px apart going up, plus a top sprite if the count is odd. Five
     * segments give two sprites at 0 and -21 and the top one at -42.
     */
    public final void renderStack(Graphics g, int offsetX, int offsetY) {
        int i = 0;
        while(i < this.segments / 2) {
            GameThread.drawSprite(g, GameThread.sprites[149], this.posX + offsetX, this.posY + offsetY - i * 21, 36);
            i++;
        }
        if(this.segments % 2 > 0) {
            GameThread.drawSprite(g, GameThread.sprites[150], this.posX + offsetX, this.posY + offsetY - i * 21, 36);
        }
    }

	/**
	 * Draws four sprites 15 px apart going up, 3 px in from the left edge. The offset variant uses
	 * another sprite drawn 5 px higher.
	 */
	public final void renderStrip(Graphics g, int offsetX, int offsetY) {
		for (int i = 0; i < 4; i++) {
			GameThread.drawSprite(g, GameThread.sprites[89], this.posX + offsetX + 3, this.posY + offsetY - i*15, 36);
		}
	}

	public final void renderStripOffset(Graphics g, int offsetX, int offsetY) {
		for (int i = 0; i < 4; i++) {
			GameThread.drawSprite(g, GameThread.sprites[90], this.posX + offsetX + 3, this.posY + offsetY - i*15 - 5, 36);
		}
	}

    /**
     * Runs an inclusive box test that leaves out the top 2 px. Kind 2 and any unlisted kind are
     * never hit.
     */
    public final boolean isHit(int x, int y) {
        switch(this.kind) {
        case 19:
        case 3:
        case 4:
        case 5:
        case 6:
        case 1:
            if(this.posX <= x && x <= this.posX + this.width && this.posY - this.height + 2 <= y && y <= this.posY) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Probes the point distance px past the right edge, one px above the bottom. On a block it
     * retries one px shorter, so if the probe at 3 is blocked but the probe at 2 is clear, it
     * moves 2. Returns the distance moved, which is 0 when it meets an enemy or overlaps an item.
     */
    public final int moveRight(int distance) {
        if(distance == 0) {
            return 0;
        }
        if(GameCanvas.game.overlapsItem(this)) {
            return 0;
        }
        if(GameThread.blockedAt(this.posX + this.width + distance, this.posY - 1, this.id) != 0) {
            if(GameThread.hitEnemy != null) {
                collideWith(GameThread.hitEnemy);
                return 0;
            }
            return moveRight(distance - 1);
        }
        this.posX += distance;
        return distance;
    }

    /**
     * Works like moveRight, probing distance px left of the left edge.
     */
    public final int moveLeft(int distance) {
        if(distance == 0) {
            return 0;
        }
        if(GameCanvas.game.overlapsItem(this)) {
            return 0;
        }
        if(GameThread.blockedAt(this.posX - distance, this.posY - 1, this.id) != 0) {
            if(GameThread.hitEnemy != null) {
                collideWith(GameThread.hitEnemy);
                return 0;
            }
            return moveLeft(distance - 1);
        }
        this.posX -= distance;
        return distance;
    }

    /**
     * Kind 19 loses one segment per call, and the eighth call after setup finishes it and ends the
     * level. Other kinds ignore this call.
     */
    public final void countDown() {
        if(this.kind == 19) {
            this.segments--;
            if(this.segments == 0) {
                this.finished = true;
                GameCanvas.game.finishLevel();
            }
        }
    }

	/**
	 * Kind 3 with message code 1002, 1004 or 1006 shows a label above itself and stays as it is.
	 * Kind 3 with any other code becomes kind 2, and kind 2 becomes kind 3 again.
	 */
	public final void interact() {
		if (this.kind == 3) {
			if (this.messageCode == 1002) {
				GameCanvas.game.addLabelActor("Дверь закрыта", this.posX - 30, this.posY - 70 - 10);
			} else if (this.messageCode == 1004) {
				GameCanvas.game.addLabelActor("Дверь закрыта, найди кнопку", this.posX - 30, this.posY - 70 - 10);
			} else if (this.messageCode == 1006) {
				GameCanvas.game.addLabelActor("Дверь в кладовку закрыта", this.posX - 30, this.posY - 70 - 10);
			} else {
				this.kind = 2;
			}
		} else if (this.kind == 2) {
			this.kind = 3;
		}
	}
}
