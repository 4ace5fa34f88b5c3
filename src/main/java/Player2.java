/*
 * Models the player character: per-frame movement, gravity and platform collision, pose selection,
 * drawing, the HUD, and the player's actions (throwing, attacking, charging, picking things up).
 * Each frame, updatePhysics reads the input flags held in GameThread, moves the character and
 * expires timed actions; drawSprite then calls updatePose, which turns state, action, flags and
 * timestamps into sprite indices and offsets. Collision queries go through GameThread, and this
 * code reads GameThread.hitItem, hitEnemy and hitPlatform right after each query to learn what was
 * hit. Spawning projectiles, items and labels is delegated to GameCanvas.game.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player's character: his moves, poses, hits, carried things and HUD.
 */
public final class Player2 {
   /**
    * Left edge of the character in world pixels; the body spans posX to posX + width.
    */
   public int posX;
   /**
    * Bottom (feet) of the character in world pixels; the head is at posY - height, as contains and
    * the ceiling probes assume.
    */
   public int posY;
   public int drawX;
   public int drawY;
   public int screenPosX;
   /**
    * Pixels moved per frame: 0 when standing, 3 for normal walking and in the air, 5 after a
    * direction is held more than 2 s with nothing carried.
    */
   public int walkSpeed;
   /**
    * Negative is rising and positive is falling; updatePhysics derives state from its sign.
    */
   public int verticalSpeed;
   /**
    * Shared by every instance and set by initSize, so the collision probes and the mirrored
    * drawing offsets all use the same box.
    */
   public static int width;
   public static int height;
   public int lives;
   /**
    * 1 on the ground, 2 rising, 3 falling, as assigned at the end of updatePhysics.
    */
   public int state;
   /**
    * 1 faces left and 2 faces right; drawSprite mirrors every part around x + width when the value
    * is 1.
    */
   public int facing;
   /**
    * 1 idle, 4 walking, 5 hurt (startHurt), 10 (startAttack), 12 after a throw, 13 (startKick);
    * codes 5, 10, 12 and 13 expire after a timeout in updatePhysics.
    */
   public int action;
   public int score;
   /**
    * Trails score and is stepped toward it by animateScore, so the HUD counts up rather than
    * jumping.
    */
   public int displayedScore;
   
   /** Randomly offset start time for the blink animation. */
   private long startTime = System.currentTimeMillis() - Shnyr.nextInt() % 200;
   
   public long hitTime;
   
   /** Timestamp when the current action started. */
   private long actionTime;
   
   public boolean knockedOut;
   /**
    * Bit set toggled by useItem: bit 1 adds an extra head sprite, bit 4 swaps the body frame, bit
    * 16 draws hatFrame; any nonzero value blocks hanging, startAttack and startKick, and bit 8
    * makes useAction only show a label.
    */
   public int flags;
   /**
    * Something picked up by interact; while non-null it changes the body pose, blocks the 5-speed
    * run and is thrown by useAction or interact.
    */
   public Creature carriedItem;
   public Creature2 heldItem;
   /**
    * Platform currently stood on; cleared whenever vertical speed is nonzero so a jump leaves it.
    */
   public MapObject groundPlatform;
   /**
    * Platform the character hangs under; when set, drawSprite uses a fixed pose and skips
    * everything else.
    */
   public MapObject hangingPlatform;
   public int attackFrame;
   public int faceFrame;
   public int effectFrame;
   public int bodyFrame;
   public int hatFrame;
   public int gunX;
   public int gunY;
   public int handX;
   public int handY;
   public int effectX;
   public int effectY;
   public int hatOffset;
   public int bodyX;
   public int bodyY;
   public long frameTime;
   /**
    * Shared by the walk cycle (0..3), the idle bob (0..1) and the miniature, so switching between
    * them continues from whatever index is left.
    */
   public int animIndex;
   /**
    * Static and rewritten by every updatePose call, so it reflects only the last pose computed.
    */
   public static boolean dying;
   public boolean charging;
   public int chargeLevel;
   /**
    * Walk frame durations in ms, indexed by animIndex; halved while running at speed 5.
    */
   public static final int[] frameDurations = { 120, 200, 120, 200 };
   /**
    * Start of the last melee swing: gates the 3 s melee cooldown and drives the 600 ms swing pose.
    */
   public long lastThrowTime;
   
   /**
    * Start of the last shot: gates the 2 s gun cooldown and drives the 600 ms muzzle pose.
    */
   public long lastGunTime;
   
   /**
    * Set by cycleWeapon; drawHud shows the weapon name for 1 s after it.
    */
   public long messageTime;
   /**
    * Earliest time the bit-8 label may be shown again by useAction.
    */
   public long labelTime;
   /**
    * Time of the last charge press; chargeLevel starts decaying 1 s after it.
    */
   public long chargeTime;
   /**
    * Cycles 49, 50, 51 via cycleWeapon; 50 selects meleeAttack and 51 selects shootBullet in
    * useAction, 49 does neither.
    */
   public int weaponMode;
   public static final int[] smallFrameDurations = { 120, 200, 120, 200 };
   
   
   /**
    * Starts facing left, idle on the ground with 3 lives and weaponMode 49, which fires nothing.
    */
   public Player2() {
      initSize();
      weaponMode = 49;
      facing = 1;
      state = 1;
      action = 1;
      lives = 3;
      score = 0;
      flags = 0;
      knockedOut = false;
      hitTime = 0l;
   }
   
   /**
    * Between attempts: raises lives back to 3 only when below it, so extra lives survive, and
    * drops whatever is carried or held.
    */
   public final void reset() {
      if (lives < 3) {
         lives = 3;
      }
      knockedOut = false;
      hitTime = 0l;
      carriedItem = null;
      heldItem = null;
      charging = false;
   }
   
   /**
    * Full new game: unlike reset, lives go back to exactly 3 and both scores return to 0.
    */
   public final void restart() {
      reset();
      lives = 3;
      score = 0;
      displayedScore = 0;
   }
   
   public final void initSize() {
      height = 60;
      width = 32;
   }
   
   /**
    * Moves animIndex to the next of 4 frames once the current frame's duration has passed; e.g.
    * frame 1 lasts 200 ms, or 100 ms at walkSpeed 5.
    */
   public final int tickAnim() {
      if ((System.currentTimeMillis() - frameTime) > getFrameDuration(animIndex)) {
         animIndex = ((animIndex + 1) % 4);
         frameTime = System.currentTimeMillis();
      }
      
      return animIndex;
   }
   
   /**
    * Every offset and frame is reset first, so each branch only adds to a known base; the branches
    * are exclusive, and their order sets priority: carrying, knocked out, hurt, the timed actions,
    * airborne, walking, the shot and swing poses, then idle.
    */
   public final void updatePose() {
      dying = false;
      
      bodyX = 0;
      bodyY = -7;
      handX = 8;
      handY = -20;
      gunX = 11;
      gunY = 0;
      attackFrame = 0;
      faceFrame = 0;
      bodyFrame = 0;
      effectFrame = 0;
      hatOffset = 0;
      
      if ((flags & 4) != 0) {
         bodyFrame = 20;
      }
      
      if ((flags & 16) != 0) {
         hatFrame = 20;
      }
      
      // While carrying, the walk cycle still runs but only the leg frame (attackFrame) moves.
      if (carriedItem != null) {
         bodyFrame += 5;
         
         if (walkSpeed != 0) {
            int frame;
            
            // Maps the 4-step cycle 0,1,2,3 onto leg frames 0,1,0,2, so the neutral frame appears
            // between the two strides.
            if ((frame = tickAnim()) == 2) {
               frame = 0;
            }
            
            if (frame == 3) {
               frame = 2;
            }
            
            attackFrame += frame;
         }
         
      } else if (knockedOut) {
         dying = true;
         charging = false;
         bodyFrame = 14;
         bodyX = -15;
         bodyY = 4;
      } else if (action == 5) {
         // For the first 200 ms of a hurt the recoil frame shows; after that the character lies in
         // the same pose as knocked out.
         if (System.currentTimeMillis() - actionTime < 200L) {
            bodyFrame += 4;
            faceFrame += 1;
         } else {
            dying = true;
            bodyFrame = 14;
            bodyX = -15;
            bodyY = 4;
         }
      } else if (action == 13) {
         bodyFrame += 1;
      } else if (action == 10) {
         bodyFrame = 12;
         faceFrame = 1;
         handX += 4;
      } else if (action == 12) {
         bodyFrame += 4;
         // Two-frame throw: bodyFrame + 4 for the first 90 ms, then + 3.
         if (System.currentTimeMillis() - actionTime > 90L) {
            bodyFrame -= 1;
         }
      } else if (state == 2) {
         bodyFrame += 3;
         attackFrame += 3;
         if ((flags & 4) != 0) {
            bodyFrame = 20;
         }
      } else if (state == 3) {
         bodyFrame += 4;
         attackFrame += 3;
         if ((flags & 4) != 0) {
            bodyFrame = 20;
         }
      } else if (action == 4) {
         int frame;
         
         if ((frame = tickAnim()) == 2) {
            frame = 0;
         }
         
         // The second stride also drops the head and the hat by one pixel to give a small bob.
         if (frame == 3) {
            frame = 2;
            handY += 1;
            hatOffset += 1;
         }
         
         bodyFrame += frame;
         attackFrame += frame;
      
      } else if ((System.currentTimeMillis() - lastGunTime) < 600L) {
         bodyFrame = 0;
         // effectFrame is an offset added to bodyFrame in drawSprite, so with bodyFrame 0 it draws
         // sprite 216 as the flash.
         effectFrame = 216 - bodyFrame;
         effectX = 4;
         effectY = -1;
         
         if ((System.currentTimeMillis() - lastGunTime) < 300L) {
            effectX += 1;
         }
         
      } else if ((System.currentTimeMillis() - lastThrowTime) < 600L) {
         // The swing body is sprite 2 + 211 = 213; the effect is 211 + 4 = 215 from 300 to 600 ms,
         // and 211 + 3 = 214 closer in during the first 300 ms.
         bodyFrame = 211;
         effectFrame = 214 - bodyFrame + 1;
         effectX = 27;
         effectY = -7;
         
         if ((System.currentTimeMillis() - lastThrowTime) < 300L) {
            effectFrame = 214 - bodyFrame;
            effectX = 7;
            effectY = -10;
         }
         
      } else if (action == 1) {
         // Idle breathing: animIndex toggles between 0 and 1 every 600 ms, and frame 0 lowers the
         // body one pixel.
         if (((System.currentTimeMillis() - frameTime) > getStepDelay())) {
            animIndex = ((animIndex + 1) % 2);
            frameTime = System.currentTimeMillis();
         }

         if (animIndex == 0) {
            bodyY += 1;
         }
      }
   }
   
   /**
    * Forces an idle, right-facing pose before drawing.
    */
   public final void drawFacingRight(Graphics g, int drawX, int drawY) {
      facing = 2;
      state = 1;
      action = 1;
      walkSpeed = 0;
      drawSprite(g, drawX, drawY);
   }
   
   /**
    * When facing left each part is drawn with its x offset mirrored as x + width - offset, so the
    * sprite stays inside the same box.
    */
   public final void drawSprite(Graphics g, int x, int y) {
      updatePose();
      // Overrides the face sprite chosen by updatePose whenever fewer than 3 lives remain.
      if (lives < 3) {
         faceFrame = 219;
      }
      if (dying) {
         if (facing == 2) {
            GameThread.drawSprite(g, GameThread.sprites[2 + bodyFrame], x + bodyX, y + bodyY, 36);
         } else {
            GameThread.drawSpriteCentered(g, GameThread.sprites[2 + bodyFrame], x - bodyX + width, y + bodyY);
         }
      } else {
         if (hangingPlatform != null) {
            // The hanging pose is drawn 10 px higher, and the method returns before the carried
            // item, held item and eyes are drawn.
            y -= 10;
            
            if (facing == 2) {
               GameThread.drawSprite(g, GameThread.sprites[11], x + 11, y + 0, 36);
               GameThread.drawSprite(g, GameThread.sprites[289], x + 0, y - 7, 36);
               GameThread.drawSprite(g, GameThread.sprites[288], x + 8, y - 20, 36);
               GameThread.drawSprite(g, GameThread.sprites[290], x + 8, y - 20, 36);
            } else {
               GameThread.drawSpriteCentered(g, GameThread.sprites[11], x + width - 11, y + 0);
               GameThread.drawSpriteCentered(g, GameThread.sprites[289], x + width - 0, y - 7);
               GameThread.drawSpriteCentered(g, GameThread.sprites[288], x + width - 8, y - 20);
               GameThread.drawSpriteCentered(g, GameThread.sprites[290], x + width - 8, y - 20);
            }
            return;
         } else if (facing == 2) {
            // Draw order sets layering: legs, then body, effect, head, extra head sprite, hat, and
            // finally the carried or held item in front.
            GameThread.drawSprite(g, GameThread.sprites[8 + attackFrame], x + gunX, y + gunY, 36);
            GameThread.drawSprite(g, GameThread.sprites[2 + bodyFrame], x + bodyX, y + bodyY, 36);
            
            if (effectFrame > 0) {
               GameThread.drawSprite(g, GameThread.sprites[bodyFrame + effectFrame], x + bodyX + effectX, y + bodyY + effectY, 36);
            }
            
            GameThread.drawSprite(g, GameThread.sprites[0 + faceFrame], x + handX, y + handY, 36);
            
            if ((flags & 1) != 0) {
               GameThread.drawSprite(g, GameThread.sprites[111], x + handX + 4, y + handY - 13, 36);
            }
            
            if ((flags & 16) != 0) {
               GameThread.drawSprite(g, GameThread.sprites[hatFrame], x + 8, y - 34 + hatOffset, 36);
            }
            
            if (carriedItem != null) {
               int spriteIndex = 249;
               
               // Carried items of kind 4 use sprite 99; all other kinds share sprite 249.
               if (carriedItem.kind == 4) {
                  spriteIndex = 99;
               }
               
               GameThread.drawSprite(g, GameThread.sprites[spriteIndex], x + 20, y - 16, 36);
            }

            if (heldItem != null) {
               heldItem.drawByKind(g, x + 20, y - 16);
            }
         } else {
            GameThread.drawSpriteCentered(g, GameThread.sprites[8 + attackFrame], x - gunX + width, y + gunY);
            GameThread.drawSpriteCentered(g, GameThread.sprites[2 + bodyFrame], x - bodyX + width, y + bodyY);
            
            if (effectFrame > 0) {
               GameThread.drawSpriteCentered(g, GameThread.sprites[bodyFrame + effectFrame], x - bodyX + width - effectX, y + bodyY + effectY);
            }
            
            GameThread.drawSpriteCentered(g, GameThread.sprites[0 + faceFrame], x - handX + width, y + handY);
            
            if ((flags & 1) != 0) {
               GameThread.drawSpriteCentered(g, GameThread.sprites[111], x - handX + width - 4, y + handY - 13);
            }
            
            if ((flags & 16) != 0) {
               GameThread.drawSpriteCentered(g, GameThread.sprites[hatFrame], x - 8 + width, y - 34 + hatOffset);
            }
            
            if (carriedItem != null) {
               int spriteIndex = 249;
               
               if (carriedItem.kind == 4) {
                  spriteIndex = 99;
               }
               
               GameThread.drawSpriteCentered(g, GameThread.sprites[spriteIndex], x - 20 + width, y - 16);
            }

            if (heldItem != null) {
               heldItem.drawByKind(g, x - 20 + width, y - 16);
            }
         }

         // The eyes overlay is drawn only during action 13 and never in the dying or hanging
         // poses.
         if (action == 13) {
            drawEyes(g, x, y);
         }
      }
   }
   
   /**
    * The x and y arguments are not used; the charge bar is placed from the world position minus
    * the camera.
    */
   public final void drawHud(Graphics g, int x, int y) {
      int screenX = posX - GameThread.cameraX;
      int screenY = posY - GameThread.cameraY;
      Shnyr.drawStringImage(g, "" + displayedScore, 10, 10, Shnyr.LEFTTOP);
      
      // At exactly 5 lives one combined sprite is drawn; otherwise one icon per life goes leftward
      // from x 224 in 10 px steps (224, 214, 204).
      if (lives == 5) {
         GameThread.drawSprite(g, GameThread.sprites[292], 224, 4, Shnyr.LEFTTOP);
      } else {
         for (int life = 0; life < lives; life++) {
            GameThread.drawSprite(g, GameThread.sprites[291], 224 - (10 * life), 4, Shnyr.LEFTTOP);
         }
      }

      if (charging) {
         g.setColor(0);
         g.fillRect(screenX - 4, screenY - height - 16, width + 4, 6);
         // The bar scales chargeLevel 0..10 to the character width; level 5 gives 5 * 32 / 10 = 16
         // px.
         int barWidth = ((chargeLevel * width) / 10);
         g.setColor(65280);
         g.fillRect(screenX - 2, screenY - height - 15, barWidth, 4);
         // The prompt blinks: it shows during even half-second intervals counted from the level
         // start.
         if (Shnyr.abs((int) ((System.currentTimeMillis() - GameThread.levelStartTime) / 500L) % 2) == 0) {
            Shnyr.drawStringImage(g, "ЖМИ 5", screenX + (width / 2), screenY - height - 5, Shnyr.HCENTERVCENTER);
         }
      }
      
      if ((System.currentTimeMillis() - messageTime) < 1000L) {
         // Only modes 50 and 51 have a name; mode 49 shows nothing.
         switch(weaponMode) {
         case 50:
            Shnyr.drawStringImage(g, "Дубинка", 10, 310, Shnyr.LEFTTOP);
            break;
         case 51:
            Shnyr.drawStringImage(g, "Пистолет", 10, 310, Shnyr.LEFTTOP);
            break;
         default:
            break;
         }
      }
   }
   
   public final void drawEyes(Graphics g, int x, int y) {
      // Alternates sprites 62 and 63 every 200 ms, counted from the per-instance startTime so the
      // blink phase differs between instances.
      int frame = 62 + (int) ((System.currentTimeMillis() - startTime) / 200L) % 2;
      
      if (facing == 2) {
         GameThread.drawSprite(g, GameThread.sprites[frame], x + 23, y + 2, 36);
      } else {
         GameThread.drawSpriteCentered(g, GameThread.sprites[frame], x - 23 + width, y + 2);
      }
   }
   
   /**
    * Starting a charge costs one life at once and resets progress; it is refused while hurt or
    * already charging and returns whether it started.
    */
   public final boolean startCharge() {
      if (action == 5) {
         return false;
      }
      
      if (!charging) {
         charging = true;
         loseLives(1);
         chargeLevel = 0;
         state = 1;
         action = 1;
         return true;
      }
      
      return false;
   }
   
   public final void loseLife() {
      lives -= 1;
      checkDeath();
   }
   
   public final void loseLives(int livesLost) {
      lives -= livesLost;
      checkDeath();
   }
   
   /**
    * At zero or fewer lives, anything carried or held is dropped; lives are not clamped and can go
    * below zero.
    */
   public final void checkDeath() {
      if (lives <= 0) {
         heldItem = null;
         carriedItem = null;
      }
   }
   
   public final int getStepDelay() {
      return 600;
   }
   
   /**
    * The index must be 0..3, the range tickAnim keeps animIndex in.
    */
   public final int getFrameDuration(int index) {
      if (walkSpeed == 5) {
         return (frameDurations[index] * 1) / 2;
      }
      return frameDurations[index];
   }
   
   /**
    * Marks the hurt action's start; updatePose and updatePhysics time the recoil, the lying pose
    * and the 3 s timeout from it.
    */
   public final void startHurt() {
      state = 1;
      action = 5;
      actionTime = System.currentTimeMillis();
   }
   
   /**
    * Every bonus adds a flat 100 whatever bonusType is.
    */
   public final void addBonus(int bonusType) {
      score += 100;
   }
   
   /**
    * Zero and negative amounts are ignored, so score never decreases here.
    */
   public final void addScore(int points) {
      if (points > 0) {
         score += points;
      }
   }
   
   /**
    * Actions 5, 10, 12 and 13 cannot be replaced through this method; they end only by their
    * timeouts in updatePhysics or by direct assignment.
    */
   public final void setAction(int newAction) {
      if (((action != 12) && (action != 10)) && ((action != 13) && (action != 5))) {
         action = newAction;
      }
   }
   
   /**
    * Closes a fifth of the gap per call, at least 1; a gap of 23 steps by 4, and any gap below 5
    * steps by 1 until it is closed.
    */
   public final void animateScore() {
      if (displayedScore < score) {
         int increment;
         
         if ((increment = ((score - displayedScore) / 5)) == 0) {
            increment = 1;
         }
         
         displayedScore += increment;
      }
   }
   
   /**
    * Once per frame: it also advances the held item and the score counter before moving the
    * character.
    */
   public final void updatePhysics() {
      // A dead or hurt character cannot keep rising; a hurt one is turned into a fall at speed 1.
      if ((lives <= 0) && (verticalSpeed < 0)) {
         verticalSpeed = 0;
      }
      
      if ((action == 5) && (verticalSpeed < 0)) {
         verticalSpeed = 1;
      }
      
      if (heldItem != null) {
         heldItem.update();
         
         if (heldItem.done) {
            heldItem = null;
         }
      }
      
      animateScore();
      int prevVerticalSpeed = verticalSpeed;
      updateVertical();
      
      if (groundPlatform == null) {
         GameCanvas.game.resetActorState();
      }
      
      // Gravity can bring speed from -1 to exactly 0 at the peak of a jump; forcing 1 stops that
      // frame from being read as landing, which would set state 1 and allow another jump in
      // mid-air.
      if ((prevVerticalSpeed < 0) && (verticalSpeed == 0)) {
         verticalSpeed = 1;
      }
      
      if (verticalSpeed > 0) {
         state = 3;
      }
      
      if (verticalSpeed < 0) {
         state = 2;
      }
      
      if (verticalSpeed == 0) {
         state = 1;
         GameThread.jumpingLeft = false;
         GameThread.jumpingRight = false;
      } else {
         groundPlatform = null;
      }
      
      if (charging) {
         // After 1 s without a press one level is lost; chargeTime is set 400 ms in the past, so
         // further levels are lost every 600 ms.
         if ((System.currentTimeMillis() > (chargeTime + 1000L)) && (chargeLevel > 0)) {
            chargeLevel -= 1;
            chargeTime = System.currentTimeMillis() - 400L;
         }
         
      } else {
         updateWalkSpeed();
         
         // jumpingLeft and jumpingRight keep the jump moving sideways without a held key until
         // landing clears them above.
         if (GameThread.leftHeld || GameThread.jumpingLeft) {
            tryMoveLeft();
            
            if (state == 1) {
               setAction(4);
            }
         }
         
         if (GameThread.rightHeld || GameThread.jumpingRight) {
            tryMoveRight();
            
            if (state == 1) {
               setAction(4);
            }
         }
         
         // Keeps the character inside the 240 px wide view and stops the head going above the
         // camera's top edge.
         if (posX < GameThread.cameraX) {
            posX = GameThread.cameraX;
         }
         
         if ((posX + width) > (GameThread.cameraX + 240)) {
            posX = (GameThread.cameraX + 240) - width;
         }
         
         if ((posY - height) < GameThread.cameraY) {
            posY = GameThread.cameraY + height;
         }
         
         // With no direction held, a grounded character goes idle and stops; setAction leaves the
         // locked actions alone.
         if (!(GameThread.leftHeld || GameThread.rightHeld)) {
            if (state == 1) {
               setAction(1);
               walkSpeed = 0;
            }
         }
         
         // Timeouts: throw pose 180 ms, action 10 480 ms, action 13 1500 ms, hurt 3000 ms; these
         // run only while not charging.
         if ((action == 12) && ((System.currentTimeMillis() - actionTime) > 180L)) {
            action = 1;
         }
         
         if ((action == 10) && ((System.currentTimeMillis() - actionTime) > 480L)) {
            action = 1;
         }
         
         if ((action == 13) && ((System.currentTimeMillis() - actionTime) > 1500L)) {
            action = 1;
         }
         
         if ((action == 5) && ((System.currentTimeMillis() - actionTime) > 3000L)) {
            action = 1;
         }
      }
   }
   
   /**
    * Does nothing once lives reach zero, so the last speed stays; if both directions are held, the
    * right-hand check runs last and decides.
    */
   public final void updateWalkSpeed() {
      if (lives <= 0) {
         return;
      }
      
      if ((action == 13) || (action == 10)) {
         walkSpeed = 0;
      } else if (action == 5) {
         walkSpeed = 0;
      } else {
         if ((state == 3) || (state == 2)) {
            if ((GameThread.leftHeld || GameThread.rightHeld)) {
               walkSpeed = 3;
            }
            
            if ((GameThread.jumpingLeft || GameThread.jumpingRight)) {
               walkSpeed = 3;
            }
         } else {
            if (GameThread.leftHeld) {
               walkSpeed = 3;
               
               if (((System.currentTimeMillis() - GameThread.leftPressTime) > 2000L) && (carriedItem == null)) {
                  walkSpeed = 5;
               }
            }
            
            if (GameThread.rightHeld) {
               walkSpeed = 3;
               
               if (((System.currentTimeMillis() - GameThread.rightPressTime) > 2000L) && (carriedItem == null)) {
                  walkSpeed = 5;
               }
            }
         }
      }
   }
   
   /**
    * Lets the character drop through: when the point under the middle of the feet is not solid, it
    * leaves a standing platform by its thickness plus 2 px and starts falling, or leaves a hanging
    * platform by 4 px.
    */
   public final void snapToSurface() {
      if (GameThread.isSolidAt(posX + (width / 2), posY + height) == 1) {
         return;
      }
      
      if (groundPlatform != null) {
         posY += (groundPlatform.thickness + 2);
         state = 3;
         groundPlatform = null;
         return;
      }
      
      if (hangingPlatform != null) {
         posY += 4;
         hangingPlatform = null;
         return;
      }
   }
   
   /**
    * Vertical step, checked in priority order: head against a ceiling, catching a hanging
    * platform, standing on a platform, landing within this frame's fall, and otherwise free fall.
    * Each probe is taken at both sides, 5 px in from the edges.
    */
   private void updateVertical() {
      if ((verticalSpeed < 0) &&
           ((GameThread.isSolidAt(posX + 5, posY - height) != 0) ||
            (GameThread.isSolidAt((posX + width) - 5, posY - height) != 0))) {
         
         // Hitting a ceiling while rising turns the jump into a slow fall rather than stopping it
         // dead.
         verticalSpeed = 1;
      } else {
         hangingPlatform = null;
         
         // Hanging is only possible with empty hands, no flags and when not rising; the head is
         // then placed 2 px above the platform surface.
         if (((carriedItem == null) && (heldItem == null)) &&
             ((flags == 0) &&
              (GameThread.overPlatform(posX + 5, posY - height) || 
               GameThread.overPlatform((posX + width) - 5, posY - height)) &&
              (verticalSpeed >= 0))) {
               
            hangingPlatform = GameThread.hitPlatform;
            posY = (hangingPlatform.surfaceYAt(posX) + height) - 2;
            verticalSpeed = 0;
         } else {
            if (((GameThread.isPlatformBlocked(posX + 5, posY) == 1) ||
                  (GameThread.isPlatformBlocked((posX + width) - 5, posY) == 1)) &&
                (verticalSpeed >= 0)) {
                  
               groundPlatform = GameThread.hitPlatform;
               
               if (groundPlatform != null) {
                  // Type 103 still grounds the character but is not kept as groundPlatform, so it
                  // is not activated or snapped to.
                  if (groundPlatform.type != 103) {
                     posY = groundPlatform.posY;
                     groundPlatform.activate();
                  } else {
                     groundPlatform = null;
                  }
               }
               
               verticalSpeed = 0;
               walkSpeed = 0;
               state = 1;
            } else if (((GameThread.isPlatformBlocked(posX + 5, posY + verticalSpeed) == 1) ||
                         (GameThread.isPlatformBlocked((posX + width) - 5, posY + verticalSpeed) == 1)) &&
                         (verticalSpeed > 0)) {
               // If the platform hit within this frame's fall is unusable, retry with one less
               // speed; each call lowers the speed and the branch needs speed above 0, so the
               // recursion ends.
               if ((GameThread.hitPlatform == null) || (GameThread.hitPlatform.type == 103)) {
                  verticalSpeed -= 1;
                  updateVertical();
               } else {
                  groundPlatform = GameThread.hitPlatform;
                  state = 1;
                  verticalSpeed = 0;
                  posY = groundPlatform.posY;
                  groundPlatform.activate();
               }
            } else {
               // Gravity adds 1 only on even frames and stops at 10, so a jump at -10 takes about
               // 20 frames to reach its peak.
               if (((GameThread.frameCount % 2) == 0)) {
                  verticalSpeed += 1;
               }
               
               if (verticalSpeed > 10) {
                  verticalSpeed = 10;
               }
               
               posY += verticalSpeed;
            }
         }
      }
   }
   
   /**
    * A press toward the other side only turns the character; stepping starts 100 ms after the key
    * went down, so a short tap turns without moving.
    */
   public final void tryMoveLeft() {
      if (action == 5) {
         return;
      }
      
      if (facing == 2) {
         facing = 1;
         return;
      }
      
      if ((GameThread.frameTime - GameThread.leftPressTime) < 100L) {
         return;
      }
      
      moveLeft(walkSpeed);
   }
   
   /**
    * Tries to move amount px left; when blocked it retries with amount - 1, so the result is the
    * longest step that fits, down to 0. The feet are probed at posY - 5 and the head at 10 px
    * below the top.
    */
   public final void moveLeft(int amount) {
      if (amount == 0) {
         return;
      }
      
      Creature item1 = null;
      Creature item2 = null;
      int pushFirst = 0;
      int pushSecond = 0;
      
      if (GameThread.blockedAt((posX + 5) - amount, posY - 5, 1) == 1) {
         // At the feet only a hit item of kind 1 can be pushed (kind 100 at the head); an item of
         // kind 4 gets setup(5, ...) and the character does not move.
         if (!GameThread.hitItemIs(1)) {
            if (GameThread.hitItemIs(4)) {
               GameThread.hitItem.setup(5, GameThread.hitItem.posX, GameThread.hitItem.posY);
            } else {
               moveLeft(amount - 1);
            }
            
            return;
         }
         
         item1 = GameThread.hitItem;
      }
      
      if (GameThread.blockedAt((posX + 5) - amount, (posY - height) + 10, 1) == 1) {
         if (!GameThread.hitItemIs(100)) {
            if (GameThread.hitItemIs(4)) {
               GameThread.hitItem.setup(5, GameThread.hitItem.posX, GameThread.hitItem.posY);
            } else {
               moveLeft(amount - 1);
            }
            
            return;
         }
         
         item2 = GameThread.hitItem;
      }
      
      // When both probes hit pushable items, the one with the larger posX is pushed.
      if ((item1 != null) && (item2 != null)) {
         if (item1.posX > item2.posX) {
            pushFirst = 1;
         } else {
            pushSecond = 1;
         }
      } else {
         if (item1 != null) {
            pushFirst = 1;
         }
         
         if (item2 != null) {
            pushSecond = 1;
         }
      }
      
      if (pushFirst == 1) {
         // Pushes the item by the overlap with the new left edge: an item ending at 100 with the
         // probe at 97 moves 3 px; the player then retries one pixel shorter.
         item1.moveLeft((item1.posX + item1.width - ((posX + 5) - amount)));
         moveLeft(amount - 1);
      } else if (pushSecond == 1) {
         item2.moveLeft((item2.posX + item2.width - ((posX + 5) - amount)));
         moveLeft(amount - 1);
      } else {
         posX -= amount;
      }
   }
   
   /**
    * Mirror of tryMoveLeft for the right-hand side.
    */
   public final void tryMoveRight() {
      if (action == 5) {
         return;
      }
      
      if (facing == 1) {
         facing = 2;
         return;
         
      } else if ((GameThread.frameTime - GameThread.rightPressTime) < 100L) {
         return;
      }
      
      moveRight(walkSpeed);
   }
   
   /**
    * Mirror of moveLeft probing from the right edge; an item of kind 4 gets setup(6, ...), and a
    * feet block that is not an item also calls handleEdge on the enemy that was hit.
    */
   public final void moveRight(int amount) {
      if (amount == 0) {
         return;
      }
      
      Creature item1 = null;
      Creature item2 = null;
      int pushFirst = 0;
      int pushSecond = 0;
      
      if (GameThread.blockedAt((posX + width) - 5 + amount, posY - 5, 1) == 1) {
         if (!GameThread.hitItemIs(1)) {
            if (GameThread.hitItemIs(4)) {
               GameThread.hitItem.setup(6, GameThread.hitItem.posX, GameThread.hitItem.posY);
            } else {
               if (GameThread.hitEnemy != null) {
                  GameThread.hitEnemy.handleEdge();
               }
               moveRight(amount - 1);
            }
            
            return;
         }
         
         item1 = GameThread.hitItem;
      }
      
      if (GameThread.blockedAt((posX + width) - 5 + amount, (posY - height) + 10, 1) == 1) {
         if (!GameThread.hitItemIs(100)) {
            if (GameThread.hitItemIs(4)) {
               GameThread.hitItem.setup(6, GameThread.hitItem.posX, GameThread.hitItem.posY);
            } else {
               moveRight(amount - 1);
            }
            
            return;
         }
         
         item2 = GameThread.hitItem;
      }
      
      if (item1 != null && item2 != null) {
         if (item1.posX > item2.posX) {
            pushFirst = 1;
         } else {
            pushSecond = 1;
         }
      } else {
         if (item1 != null) {
            pushFirst = 1;
         }
         
         if (item2 != null) {
            pushSecond = 1;
         }
      }
      
      if (pushFirst == 1) {
         // Push distance is the overlap of the new right edge with the item's left edge.
         item1.moveRight(((posX + width) - 5 + amount) - item1.posX);
         moveRight(amount - 1);
      } else {
         if (pushSecond == 1) {
            item2.moveRight(((posX + width) - 5 + amount) - item2.posX);
            moveRight(amount - 1);
         } else {
            posX += amount;
         }
      }
   }
   
   /**
    * Grounded only: a leftward jump at speed -10 that keeps moving left at speed 3 through
    * jumpingLeft.
    */
   public final void jumpLeft() {
      if (state == 1) {
         facing = 1;
         state = 2;
         verticalSpeed = -10;
         walkSpeed = 3;
         GameThread.jumpingLeft = true;
      }
   }
   
   public final void jumpRight() {
      if (state == 1) {
         facing = 2;
         state = 2;
         verticalSpeed = -10;
         walkSpeed = 3;
         GameThread.jumpingRight = true;
      }
   }
   
   /**
    * Releasing jump while rising cuts the ascent short to a slow fall; it always ends in state 3.
    */
   public final void finishJump(int whatADo) {
      if (state == 2) {
         verticalSpeed = 1;
      }
      
      state = 3;
   }
   
   public final void startJump(int whatADo) {
      // On stage 11 a jump starts from any state and ignores canAct, so the character can jump
      // again in mid-air.
      if (GameThread.stage == 11) {
         state = 2;
         verticalSpeed = -10;
         return;
      }
      
      if ((state == 1) && canAct()) {
         state = 2;
         verticalSpeed = -10;
      }
   }
   
   /**
    * False while in actions 5, 10 or 13, or while knocked out.
    */
   public final boolean canAct() {
      if ((action == 10) || (action == 13)) {
         return false;
      }
      
      if (action == 5) {
         return false;
      }
      
      if (knockedOut) {
         return false;
      }
      
      return true;
   }
   
   /**
    * 3 s cooldown; the projectile starts 47 px from the left edge when facing right, or 15 px left
    * of it when facing left (posX + 32 - 47).
    */
   public final void meleeAttack() {
      if (System.currentTimeMillis() < lastThrowTime + 3000L) {
         return;
      }
      
      lastThrowTime = System.currentTimeMillis();
      
      if (facing == 1) {
         GameCanvas.game.fireRight(((posX + width) - 47), posY - 25);
      }
      
      if (facing == 2) {
         GameCanvas.game.fireRight(posX + 47, posY - 25);
      }
      
      Shnyr.PlaySound(Shnyr.SOUND_SHOOT_DUBINKA);
   }
   
   /**
    * 2 s cooldown; adds actor 33 near the muzzle and a projectile of kind 126 moving at 5 px in
    * the facing direction.
    */
   public final void shootBullet() {
      if (System.currentTimeMillis() < (lastGunTime + 2000L)) {
         return;
      }
      
      lastGunTime = System.currentTimeMillis();
      
      if (facing == 1) {
         GameCanvas.game.addActorRaw(33, ((posX + width) - 47) - 7, (posY - 25) + 16);
         GameCanvas.game.addProjectile(126, -5, ((posX + width) - 47), (posY - 25) + 12);
      }
      
      if (facing == 2) {
         GameCanvas.game.addActorRaw(33, (posX + 47) - 4, (posY - 25) + 16);
         GameCanvas.game.addProjectile(126, 5, posX + 47, (posY - 25) + 12);
      }
      
      Shnyr.PlaySound(Shnyr.SOUND_SHOOT);
   }
   
   /**
    * Any other value stays as it is, but the name timer is restarted regardless.
    */
   public final void cycleWeapon() {
      switch (weaponMode) {
      case 49:
         weaponMode = 50;
         break;
      case 50:
         weaponMode = 51;
         break;
      case 51:
         weaponMode = 49;
         break;
      default:
         break;
      }

      messageTime = System.currentTimeMillis();
   }
   
   /**
    * One press does one thing, by priority: charge progress, throw the carried item, throw the
    * held one, the bit-8 label, then the current weapon.
    */
   public final void useAction() {
      if (charging) {
         chargeLevel += 1;
         chargeTime = System.currentTimeMillis();
         
         // Ten presses complete the charge; it then ends without any other effect here.
         if (chargeLevel >= 10) {
            charging = false;
         }
         
         return;
      }
      
      if (carriedItem != null) {
         throwItem();
         return;
      }
      
      if (heldItem != null) {
         throwHeld();
         return;
      }
      
      if (((flags & 8) != 0) || ((flags & 8) != 0)) {
         // The label is shown at most once every 7 s.
         if (System.currentTimeMillis() > labelTime) {
            GameCanvas.game.addLabelActor("Попалят...", posX + (width / 2), (posY - height) - 10);
            labelTime = (System.currentTimeMillis() + 7000L);
         }
         
         return;
      }
      
      if (weaponMode == 50) {
         meleeAttack();
      }
      
      if (weaponMode == 51) {
         shootBullet();
      }
   }
   
   /**
    * Grounded only and with no flags; the hit point is at the front edge, 15 px below the top of
    * the head.
    */
   public final void startAttack() {
      if (flags != 0) {
         return;
      }
      
      if (state == 1) {
         action = 10;
         actionTime = System.currentTimeMillis();
         if (facing == 1) {
            GameCanvas.game.fireRight(posX, (posY - height) + 15);
         }
         
         if (facing == 2) {
            GameCanvas.game.fireRight(posX + width, (posY - height) + 15);
         }
      }
   }
   
   public final void startKick() {
      if (flags != 0) {
         return;
      }
      
      if (state == 1) {
         action = 13;
         actionTime = System.currentTimeMillis();
      }
   }
   
   public final boolean useNearbyActor() {
      int i;
      
      for (i = 0; i < GameCanvas.game.actorCount; i++) {
         Creature2 creature;
         
         // Takes the first actor within 60 px vertically whose left 41 px span contains the
         // player's centre x; the bounds are exclusive.
         if ((Shnyr.abs((creature = GameCanvas.game.actors[i]).posY - posY) < 60) &&
              ((posX + (width / 2)) > creature.posX) &&
              ((posX + (width / 2)) < (creature.posX + 41))) {
               
            if ((creature.kind == 50) || (creature.kind == 49)) {
               creature.handleCommand();
               return true;
            }
            
            if (creature.kind == 25) {
               creature.triggerAction();
               return true;
            }
         }
      }
      
      return false;
   }
   
   /**
    * Using a nearby actor comes first, then throwing; otherwise it probes 13 px beyond the front
    * edge, at mid-body and then at the feet, to pick an item up.
    */
   public final void interact() {
      if (useNearbyActor()) {
         return;
      }

      if (carriedItem != null) {
         throwItem();
         return;
      }
      
      if (heldItem != null) {
         throwHeld();
         return;
      }
      
      int x = posX;
      int y = posY;
      Creature creature;
      Creature2 creature2;

      if (facing == 1) {
         GameThread.blockedAt(x - 13, y - (height / 2), 1);

         if (GameThread.hitItem != null) {
            carriedItem = GameCanvas.game.removeItem(GameThread.hitItem);
            return;
         }
         
         GameThread.blockedAt(x - 13, y - 5, 1);

         if (GameThread.hitItem != null) {
            carriedItem = GameCanvas.game.removeItem(GameThread.hitItem);
            return;
         }
         
         creature2 = GameThread.findActorAt(x - 13, y - 5, 1);

         if (creature2 != null) {
            GameCanvas.game.removeActor(creature2);
            // The held actor comes from slot 60 of the actor array, not the one found, and its
            // position is zeroed because drawSprite draws it relative to the player.
            heldItem = GameCanvas.game.actors[60];
            heldItem.posX = 0;
            heldItem.posY = 0;
         } else {
            creature = GameCanvas.game.findItemAt(x - 13, y - 5);

            if (creature != null) {
               creature.interact();
            }
         }
      }

      if (facing == 2) {
         GameThread.blockedAt(x + width + 13, y - (height / 2), 1);
         if (GameThread.hitItem != null) {
            carriedItem = GameCanvas.game.removeItem(GameThread.hitItem);
            return;
         }
         
         GameThread.blockedAt(x + width + 13, y - 5, 1);
         if (GameThread.hitItem != null) {
            carriedItem = GameCanvas.game.removeItem(GameThread.hitItem);
            return;
         }
         
         creature2 = GameThread.findActorAt(x + width + 13, y - 5, 1);
         if (creature2 != null) {
            GameCanvas.game.removeActor(creature2);
            heldItem = GameCanvas.game.actors[60];
            heldItem.posX = 0;
            heldItem.posY = 0;
         }
         
         creature = GameCanvas.game.findItemAt(x + width + 13, y - (height / 2));
         if (creature != null && creature2 == null) {
            creature.interact();
         }
         
      }
      
   }
   
   /**
    * Kind 0 becomes kind 1 before spawning; the new item starts at velocity (5, -7), mirrored when
    * facing left, and the 180 ms throw pose begins.
    */
   public final void throwItem() {
      if (carriedItem.kind == 0) {
         carriedItem.kind = 1;
      }
      
      if (facing == 1) {
         GameCanvas.game.addItemRaw(carriedItem.kind, ((posX + width) - 20) - 27, posY - 16).setVelocity(-5, -7);
      }
      
      if (facing == 2) {
         GameCanvas.game.addItemRaw(carriedItem.kind, posX + 20, posY - 16).setVelocity(5, -7);
      }
      
      action = 12;
      actionTime = System.currentTimeMillis();
      carriedItem = null;
   }
   
   /**
    * Kind 17 is thrown as kind 18 and any other kind as 0; phase and deadline are copied so the
    * thrown actor continues the held one's timer.
    */
   public final void throwHeld() {
      int thrownKind = 0;
      
      if (heldItem.kind == 17) {
         thrownKind = 18;
      }
      
      Creature2 creature = null;
      
      if (facing == 1) {
         (creature = GameCanvas.game.addActorRaw(thrownKind, ((posX + width) - 20) - 27, posY - 16)).speedX = -10;
      }
      
      if (facing == 2) {
         (creature = GameCanvas.game.addActorRaw(thrownKind, posX + 20, posY - 16)).speedX = 10;
      }
      
      if (creature != null) {
         creature.phase = heldItem.phase;
         creature.deadline = heldItem.deadline;
      }
      
      action = 12;
      actionTime = System.currentTimeMillis();
      heldItem = null;
   }
   
   /**
    * Strict box test: with posX 100 and posY 200, (101, 199) is inside, while x 100 or 132 and y
    * 140 or 200 are outside.
    */
   public final boolean contains(int x, int y) {
      if ((x > posX) && (x < (posX + width)) && 
          (y < posY) && 
          (y > (posY - height))) {
         return true;
      }
      
      return false;
   }
   
   /**
    * Effects by item kind: 3 saves the location and becomes kind 56 so it no longer matches; 1
    * adds a life; 15 hurts and launches the item; 27, 28 and 29 XOR a flag bit, so picking one up
    * again removes its effect.
    */
   public final void useItem(Creature2 item) {
      switch (item.kind) {
      case 3:
         GameCanvas.game.saveLocation();
         item.kind = 56;
         break;
      case 1:
         item.done = true;
         addLife();
         break;
      case 15:
         startHurt();
         loseLives(1);
         item.launch();
         break;
      case 27:
         item.done = true;
         flags ^= 1;
         GameCanvas.game.addLabelActor("Круто", posX + (width / 2), (posY - height) - 10);
         break;
      case 28:
         item.done = true;
         flags ^= 4;
         GameCanvas.game.addLabelActor("Как раз по мне", posX + (width / 2), (posY - height) - 10);
         break;
      case 29:
         item.done = true;
         flags ^= 16;
         GameCanvas.game.addLabelActor("Мой размер", posX + (width / 2), (posY - height) - 10);
         break;
      default:
         break;
      }
      
   }
   
   public final void addLife() {
      lives += 1;
   }
   
   /**
    * Loses a life and is pushed 10 px away from the attacker's x; with equal x there is no push.
    */
   public final void takeHit(int attackerX) {
      lives -= 1;
      
      if (attackerX < posX) {
         posX += 10;
      }
      
      if (posX < attackerX) {
         posX -= 10;
      }
      
      checkDeath();
   }
   
   /**
    * Simplified right-facing pose from GameCanvas.pictureFrames, with the same base offsets as
    * updatePose and only the walking case animated.
    */
   public final void drawMiniature(Graphics g, int x, int y) {
      bodyX = 0;
      bodyY = -7;
      handX = 8;
      handY = -20;
      gunX = 11;
      gunY = 0;
      attackFrame = 0;
      faceFrame = 0;
      bodyFrame = 0;
      
      if (action == 4) {
         int frame;
         
         if ((frame = getSmallFrame()) == 2) {
            frame = 0;
         }
         
         if (frame == 3) {
            frame = 2;
            handY += 1;
         }
         
         bodyFrame += frame;
         attackFrame += frame;
      }
      
      GameThread.drawSprite(g, GameCanvas.pictureFrames[attackFrame], x + gunX, y + gunY, 36);
      GameThread.drawSprite(g, GameCanvas.pictureFrames[4 + bodyFrame], x + bodyX, y + bodyY, 36);
      GameThread.drawSprite(g, GameCanvas.pictureFrames[3 + faceFrame], x + handX, y + handY, 36);
   }
   
   /**
    * Same 4-step timer as tickAnim without the speed-5 halving; it shares animIndex and frameTime
    * with the full-size pose.
    */
   public final int getSmallFrame() {
      if ((System.currentTimeMillis() - frameTime) > getSmallDelay(animIndex)) {
         animIndex = ((animIndex + 1) % 4);
         frameTime = System.currentTimeMillis();
      }
      
      return animIndex;
   }
   
   public final int getSmallDelay(int index) {
      return smallFrameDurations[index];
   }
}
