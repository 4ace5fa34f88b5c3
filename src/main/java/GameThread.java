/*
 * Runs the game loop on its own thread and holds all the state of the current level: the tile map,
 * pooled enemies, items, platforms, actors and number effects, plus parallel arrays for coins,
 * checkpoints and projectiles. run waits for loadRequested, calls startLevel, then calls
 * handleMode roughly every 50 ms; handleMode reads input, updates the world and steps through
 * level-end and pause modes, and paintScreen draws the result shifted by the camera. Collision
 * queries such as blockedAt and tileAt are static and reach the level through GameCanvas.game, so
 * entity classes can call them. They return their hit objects through static slots such as
 * hitItem, hitEnemy, hitPlatform and hitType, which are only meaningful right after the call.
 * Level layout works in 35-pixel tiles, and the add methods fill preallocated pools rather than
 * allocating.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Thread
{
	/**
	 * Keeps the inner frame loop of run going; restartLevel and checkTimeout clear it so run falls
	 * back to its outer loop.
	 */
	public static boolean running;
	/**
	 * Set by restartLevel and gotoStage. run only sees it from its outer loop, that is once
	 * running is false, and then calls startLevel and clears it.
	 */
	public static boolean loadRequested;
	/**
	 * Timestamp taken on each pass of the frame loop in run, before the tick test.
	 */
	public static long frameTime;
	/**
	 * Incremented once per tick; updatePlayerControl uses it modulo 2 and 5 to spread coin, actor
	 * and checkpoint checks over different frames.
	 */
	public static int frameCount;
	/**
	 * Set in handleInput only on the press edge of the direction key, so it records when the
	 * current hold began.
	 */
	public static long leftPressTime;
	public static long rightPressTime;
	/**
	 * Current held state of the direction keys, rewritten each handled frame; runEnding also sets
	 * rightHeld to walk the player during the scripted ending.
	 */
	public static boolean leftHeld;
	public static boolean jumpingLeft;
	public static boolean rightHeld;
	public static boolean jumpingRight;
	/**
	 * Map size in tiles; cell (col,row) lives at tileMap[row * mapWidth + col], so mapWidth *
	 * mapHeight must not exceed the 2000-byte arrays.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Result slot cleared at the start of isSolidAt, isPlatformBlocked and overPlatform, and set
	 * only by the last two when a platform is hit.
	 */
	public static MapObject hitPlatform;
	/**
	 * Cleared at the start of blockedAt and set only when the caller's selfId is 1 and the
	 * blocking item has kind 1 or 4; hitItemIs reads it.
	 */
	public static Creature hitItem;
	/**
	 * Cleared at the start of blockedAt and set to the enemy that blocked the queried point.
	 */
	public static Enemy hitEnemy;
	public static Player2 player;
	/**
	 * World-pixel position of the top-left corner of the 240x320 view; every paint method
	 * subtracts it to get screen coordinates.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Set when a level starts; the 50-second stage timers, the end-screen delay, cutscene triggers
	 * and checkpoint animation all measure from it.
	 */
	public static long levelStartTime;
	public static int pendingLoads;
	public static int spriteCursor;
	public static int progressMax;
	public static int progressIndex;
	/**
	 * 310 images addressed by fixed indices throughout the paint code; spriteLoaded holds one flag
	 * per index and both arrays go to Shnyr.loadImageRes together.
	 */
	public static Image[] sprites;
	public static boolean[] spriteLoaded;
	/**
	 * Current level number: getStageType maps it to screenType, startLevel chooses the extra
	 * builder by it, and loadLevel uses it as the resource name.
	 */
	public static int stage = 0;
	/**
	 * Raw map codes from the level file; buildTileFlags moves code 2 and every code of 11 or more
	 * into tileFlags and zeroes them here, so only the remaining codes block movement.
	 */
	public static byte[] tileMap;
	public static byte[] tileFlags;
	/**
	 * Pool of five floating number effects; the first effectCount entries are live and
	 * updateEffects swaps finished ones behind them.
	 */
	public static NumberDisplay[] effects;
	public static int effectCount;
	/**
	 * Pool of 30 enemies; the first enemyCount are live and updateEnemies swaps removed ones to
	 * the tail so the objects are reused.
	 */
	public Enemy[] enemies;
	public int enemyCount;
	/**
	 * Pool of 61 actors, though the add methods stop at 60; removeActor parks removed actors in
	 * the extra slot.
	 */
	public Creature2[] actors;
	public int actorCount;
	/**
	 * Pool of 21 items, though addItem stops at 20; removeItem parks removed items in the extra
	 * slot 20.
	 */
	public Creature[] items;
	public int itemCount;
	public MapObject[] platforms;
	public int platformCount;
	/**
	 * Coins are parallel arrays in load order; removeCoin shifts later entries down so the order
	 * is kept, and the visibleFrom..visibleTo index range depends on that order.
	 */
	public int coinCount;
	public int[] coinType;
	public int[] coinX;
	public int[] coinY;
	public long[] coinTime;
	/**
	 * Up to five checkpoints from the level file; checkpointReached treats the last one as the
	 * level end and paintCheckpoints skips the first and the last.
	 */
	public int checkpointCount;
	public int[] checkpointType;
	public int[] checkpointX;
	public int[] checkpointY;
	/**
	 * Up to five projectiles as parallel arrays; for types 123 and 124 the speed slot counts ticks
	 * rather than movement.
	 */
	public int projectileCount;
	public int[] projectileType;
	public int[] projectileX;
	public int[] projectileSpeed;
	public int[] projectileY;
	public Cutscene cutscene;
	/**
	 * Grid position and pixel offset of the first drawn tile, recomputed by paintBackdrop and
	 * paintTiles on every paint.
	 */
	public static int cameraCol;
	public static int cameraRow;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	/**
	 * paintHud shows the hint sprite until this time; resetHintTimer sets it hintDuration
	 * milliseconds ahead.
	 */
	public long hintEnd;
	public long hintDuration;
	/**
	 * Guard so checkScoreSave inserts the final score into the records only once.
	 */
	public static boolean scoreSaved;
	/**
	 * Vertical shift subtracted from y before dividing by 35 in the collision queries;
	 * getStageType sets it to 16 or 2.
	 */
	public static int topOffset;
	/**
	 * Kind of the item that isPlatformBlocked last hit, or -1 when that call hit no item.
	 */
	public static int hitType;
	public static Player2 cameraTarget;
	/**
	 * Start time of mode 3 or mode 4; handleMode counts the 2-second level-clear pause from it.
	 */
	public static long stateTime;
	/**
	 * Per-level record of scripted events already fired, mostly as bits so each event runs once;
	 * stages 5 and 11 compare it to 0 as a plain value. resetLevelState zeroes it.
	 */
	public int progressFlags;
	/**
	 * Index range of coins inside the horizontal view, recomputed every other frame; 160 and 0
	 * mean none, which makes paintCoins draw nothing.
	 */
	public static int visibleFrom;
	public static int visibleTo;
	/**
	 * Highest checkpoint reached. resetLevelState leaves it alone, so a reload after death places
	 * the player at that checkpoint through addCheckpoint; handleMode sets it to 0 when moving to
	 * the next stage.
	 */
	public static int checkpointIndex;
	/**
	 * When set, updateCamera keeps the view inside the rectangle from boundMinX/boundMinY with
	 * size boundWidth x boundHeight; enterBonusMode fills it and getStageType and resetLevelState
	 * clear the flag.
	 */
	public boolean boundedCamera;
	public int boundWidth;
	public int boundHeight;
	public int boundMinX;
	public int boundMinY;
	/**
	 * Position saved by saveLocation; updatePlayerControl moves the player back here once
	 * teleportEnd has passed and then sets teleportEnd to 0, meaning no return pending.
	 */
	public static int savedX;
	public static int savedY;
	public static long teleportEnd;
	/**
	 * Time of the last spawn step and number of steps taken, used by updateSpawn on stage 3.
	 */
	public long lastSpawn;
	public int spawnCounter;
	/**
	 * Mode to restore when a pause ends through syncKeys.
	 */
	public int previousMode;
	/**
	 * Game state read by handleMode and paintScreen: 1 and 5 are play (5 also spawns), 3 waits for
	 * the finishing player, 4 shows the level-clear text, 100 is paused under the menu.
	 */
	public static int mode;
	/**
	 * Ticks run in the current one-second window of run, counted from lastFrame; the window
	 * restarts after more than a second.
	 */
	public int tickCount = 0;
	public long lastFrame;
	/**
	 * Player start position for the next load, set by addCheckpoint for the checkpoint whose index
	 * equals checkpointIndex.
	 */
	public static int respawnX;
	public static int respawnY;
	/**
	 * Level statistics for the level-clear text: the totals grow as objects are added, and
	 * recordStats derives the collected and defeated counts from what is left.
	 */
	public int bonusCollected;
	public int enemiesDefeated;
	public int startScore;
	public int totalCoins;
	public int totalEnemies;
	public int totalBonus;
	/**
	 * Layout type from getStageType: 2 enables tile drawing and the tiled backdrop, 5 is the end
	 * screen, and 1, 2 and 3 receive input and updates.
	 */
	public int screenType;

	// ==========================================================
	// Input bitmask constants
	// ==========================================================
	public static int keyNone;
	public static int keyJumpLeft;
	public static int keyJump;
	public static int keyJumpRight;
	public static int keyRight;
	public static int keyDown;
	public static int keySpare;
	public static int keyLeft;
	public static int keyCycle;
	public static int keyInteract;
	public static int keyPause;
	public static int keyAction;

	/**
	 * Creature animated by paintTitle on the title screen.
	 */
	public Creature2 titleWalker;
	/**
	 * Next value handed out by nextId, starting at 1000; blockedAt treats a selfId under 1000
	 * differently when testing enemies.
	 */
	public static int idCounter;

	static
	{
		// Each key is one bit of GameCanvas.keyMask, the keys down now, and of
		// GameCanvas.pendingKey, the mask seen on the previous handled frame; a press is a bit in
		// the first but not the second, a release the reverse.
		keyNone = 0;
		keyJumpLeft = 1;
		keyJump = 2;
		keyJumpRight = 4;
		keyRight = 8;
		keyDown = 32;
		keySpare = 64;
		keyLeft = 128;
		keyCycle = 256;
		keyInteract = 512;
		keyPause = 1024;
		keyAction = 2048;
	}

	/**
	 * Creates every pool object up front, so loading a level only resets counts and reinitialises
	 * existing objects instead of allocating.
	 */
	public GameThread()
	{
		hintDuration = 5000L;
		// player and the sprite and map arrays are static, so building another GameThread replaces
		// them for every user of these fields.
		player = new Player2();
		cutscene = new Cutscene();
		sprites = new Image[310];
		spriteLoaded = new boolean[310];
		tileMap = new byte[2000];
		tileFlags = new byte[2000];
		enemies = new Enemy[30];
		int i = 0;
		for (; i < enemies.length; i++)
			enemies[i] = new Enemy();

		// One slot more than addItem's limit of 20, kept as the spare that removeItem swaps with.
		items = new Creature[21];
		for (i = 0; i < items.length; i++)
			items[i] = new Creature();

		platforms = new MapObject[60];
		for (i = 0; i < platforms.length; i++)
			platforms[i] = new MapObject();
		// One slot more than the actor limit of 60, kept as the spare that removeActor swaps with.
		actors = new Creature2[61];
		for (i = 0; i < actors.length; i++)
			actors[i] = new Creature2();
		effects = new NumberDisplay[5];
		for (i = 0; i < effects.length; i++)
			effects[i] = new NumberDisplay();

		coinType = new int[160];
		coinX = new int[160];
		coinY = new int[160];
		coinTime = new long[160];
		checkpointType = new int[5];
		checkpointX = new int[5];
		checkpointY = new int[5];
		projectileType = new int[5];
		projectileX = new int[5];
		projectileY = new int[5];
		projectileSpeed = new int[5];
		cameraX = 0;
		cameraY = 0;
		titleWalker = new Creature2();
		titleWalker.changeState(64, 100, 0);
		idCounter = 1000;
	}

	/**
	 * Clears the screen to black, or on screenType 2 covers it with the repeated backdrop sprite
	 * instead. With 35-pixel cells, 11 columns and 15 rows cover 385x525 pixels, enough for the
	 * 240x320 view at any offset; for example cameraX 100 gives cameraCol 2 and a first column at
	 * x -30.
	 */
	public final void paintBackdrop(Graphics g)
	{
		g.setColor(0);
		if (screenType != 2)
			g.fillRect(0, 0, 240, 320);
		if (screenType == 2)
		{
			cameraCol = cameraX / 35;
			cameraRow = cameraY / 35;
			cameraOffsetX = cameraCol * 35 - cameraX;
			cameraOffsetY = cameraRow * 35 - cameraY;
			for (int drawRow = cameraRow + 14 - 1; drawRow >= cameraRow - 1; drawRow--)
			{
				for (int drawCol = cameraCol + 10; drawCol >= cameraCol; drawCol--)
				{
					drawSprite(g, sprites[286], cameraOffsetX + (drawCol - cameraCol) * 35, cameraOffsetY + (drawRow - cameraRow) * 35, Shnyr.LEFTTOP);
				}
			}
		}
	}

	/**
	 * Skips a sprite that is not loaded and prints a message instead of passing null to drawImage.
	 */
	public static final void drawSprite(Graphics g, Image src, int x, int y, int anchor)
	{
		if (src == null)
		{
			System.out.println("null image");
			return;
		}
		g.drawImage(src, x, y, anchor);
	}

	/**
	 * Starts one column left of the camera so decorations that reach into the next cell are still
	 * drawn at the left edge; cameraX 100 gives cameraCol 1 and a first column at x -65. Rows go
	 * from bottom to top, so sprites in higher rows overlap those below. Anchor 32 + 4 is
	 * Graphics.BOTTOM | LEFT, which puts decorations on the bottom edge of their cell.
	 */
	public final void paintTiles(Graphics g)
	{
		cameraCol = cameraX / 35 - 1;
		cameraRow = cameraY / 35;
		cameraOffsetX = cameraCol * 35 - cameraX;
		cameraOffsetY = cameraRow * 35 - cameraY;
		if (screenType == 2)
		{
			for (int drawRow = cameraRow + 14 - 1; drawRow >= cameraRow - 1; drawRow--)
			{
				for (int drawCol = cameraCol; drawCol <= cameraCol + 10; drawCol++)
				{
					int tileCode;
					if ((tileCode = tileAt(drawCol, drawRow)) > 0)
					{
						drawSprite(g, sprites[tileCode], cameraOffsetX + (drawCol - cameraCol) * 35, cameraOffsetY + (drawRow - cameraRow) * 35, Shnyr.LEFTTOP);
						// A tile that tileAt maps to 287 with an empty raw cell to its right gets
						// sprite 284 drawn over that neighbour, 4 pixels higher.
						if (tileCode == 287 && tileValue(drawCol + 1, drawRow) == 0)
						{
							drawSprite(g, sprites[284], cameraOffsetX + (drawCol - cameraCol + 1) * 35, cameraOffsetY + (drawRow - cameraRow) * 35 - 4, Shnyr.LEFTTOP);
						}
					}
					// An empty cell above a raw code 1 gets sprite 285 along the top of the tile
					// below, raised 4 pixels.
					if (tileCode == 0 && tileValue(drawCol, drawRow + 1) == 1)
					{
						drawSprite(g, sprites[285], cameraOffsetX + (drawCol - cameraCol) * 35, cameraOffsetY + (drawRow - cameraRow + 1) * 35 - 4, Shnyr.LEFTTOP);
					}
					byte flag;
					// Flags come from buildTileFlags; each value picks a decoration sprite, most
					// with a small x nudge inside the cell.
					if ((flag = flagAt(drawCol, drawRow)) == 2)
					{
						drawSprite(g, sprites[91], cameraOffsetX + (drawCol - cameraCol) * 35, cameraOffsetY + (drawRow - cameraRow) * 35, Shnyr.LEFTTOP);
					}
					if (flag == 11)
					{
						drawSprite(g, sprites[232], cameraOffsetX + (drawCol - cameraCol) * 35, cameraOffsetY + (drawRow - cameraRow) * 35, Shnyr.LEFTTOP);
					}
					if (flag == 12)
					{
						drawSprite(g, sprites[268], cameraOffsetX + (drawCol - cameraCol) * 35 + 4, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 13)
					{
						drawSprite(g, sprites[269], cameraOffsetX + (drawCol - cameraCol) * 35 + 4, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 14)
					{
						drawSprite(g, sprites[270], cameraOffsetX + (drawCol - cameraCol) * 35 + 4, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 15)
					{
						drawSprite(g, sprites[271], cameraOffsetX + (drawCol - cameraCol) * 35 + 4, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 16)
					{
						drawSprite(g, sprites[257], cameraOffsetX + (drawCol - cameraCol) * 35 + 4, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 17)
					{
						drawSprite(g, sprites[258], cameraOffsetX + (drawCol - cameraCol) * 35 + 4, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 18)
					{
						drawSprite(g, sprites[259], cameraOffsetX + (drawCol - cameraCol) * 35 + 5, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 19)
					{
						drawSprite(g, sprites[260], cameraOffsetX + (drawCol - cameraCol) * 35 + 6, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 20)
					{
						drawSprite(g, sprites[251], cameraOffsetX + (drawCol - cameraCol) * 35 + 3, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 21)
					{
						// Flags 21 and 27 go through drawSpriteCentered, which draws the image
						// mirrored with its bottom-right corner on the right edge of this cell.
						drawSpriteCentered(g, sprites[251], cameraOffsetX + (drawCol - cameraCol + 1) * 35 + 3, cameraOffsetY + (drawRow - cameraRow + 1) * 35);
					}
					if (flag == 22)
					{
						drawSprite(g, sprites[262], cameraOffsetX + (drawCol - cameraCol) * 35 + 3, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 23)
					{
						drawSprite(g, sprites[263], cameraOffsetX + (drawCol - cameraCol) * 35 + 3, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 25)
					{
						drawSprite(g, sprites[181], cameraOffsetX + (drawCol - cameraCol) * 35 + 3, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 26)
					{
						drawSprite(g, sprites[264], cameraOffsetX + (drawCol - cameraCol) * 35 + 10, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 27)
					{
						drawSpriteCentered(g, sprites[265], cameraOffsetX + (drawCol - cameraCol + 1) * 35, cameraOffsetY + (drawRow - cameraRow + 1) * 35);
					}
					if (flag == 28)
					{
						drawSprite(g, sprites[265], cameraOffsetX + (drawCol - cameraCol) * 35 + 10, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					if (flag == 29)
					{
						drawSprite(g, sprites[174], cameraOffsetX + (drawCol - cameraCol) * 35 + 3, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
					}
					// Flags 32 to 36 map onto the consecutive sprites 274 to 278; flag 34, for
					// example, draws sprite 276.
					if (flag < 32 || flag > 36)
						continue;
					drawSprite(g, sprites[274 + (flag - 32)], cameraOffsetX + (drawCol - cameraCol) * 35 + 3, cameraOffsetY + (drawRow - cameraRow + 1) * 35, 32 + 4);
				}
			}
		}
	}

	/**
	 * Converts the player's world position to screen pixels by subtracting the camera.
	 */
	public final void paintPlayer(Graphics g)
	{
		int drawX = player.posX;
		int drawY = player.posY;
		drawX -= cameraX;
		drawY -= cameraY;
		player.drawSprite(g, drawX, drawY);
	}

	/**
	 * The call order is the layering: backdrop and tiles first, then actor layers 1 and 2/3,
	 * platforms, enemies, items, layer-5 actors, coins, checkpoints, the player, projectiles, HUD
	 * text, effects, and the player's own HUD on top.
	 */
	public final void paintAll(Graphics g)
	{
		paintBackdrop(g);
		paintTiles(g);
		paintSolidActors(g);
		paintLooseActors(g);
		paintPlatforms(g);
		paintEnemies(g);
		paintItems(g);
		paintTriggers(g);
		paintCoins(g);
		paintCheckpoints(g);
		paintPlayer(g);
		paintFloaters(g);
		paintHud(g);
		paintEffects(g);
		player.drawHud(g, 0, 0);
	}

	public final void resetHintTimer()
	{
		hintEnd = System.currentTimeMillis() + hintDuration;
	}

	/**
	 * The teleport countdown shows whole seconds left, for example 12400 ms left shows 12, and
	 * stops once the time has passed. Stages 7 and 11 also show what remains of the 50-second
	 * limit that handleMode enforces.
	 */
	public final void paintHud(Graphics g)
	{
		int countdown;
		if (teleportEnd > 0L && (countdown = (int) ((teleportEnd - System.currentTimeMillis()) / 1000L)) >= 0)
		{
			Shnyr.drawStringImage(g, "" + countdown + " сек.", 120, 16, Shnyr.HCENTERVCENTER);
		}
		if (System.currentTimeMillis() < hintEnd)
		{
			g.drawImage(sprites[282], 120, 60, Shnyr.HCENTERVCENTER);
		}
		if ((stage == 11 || stage == 7) && 50000L - (System.currentTimeMillis() - levelStartTime) >= 0L)
		{
			Shnyr.drawStringImage(g, "" + ((50000L - (System.currentTimeMillis() - levelStartTime)) / 1000L) + " сек.", 120, 16, Shnyr.LEFTTOP);
		}
	}

	/**
	 * Only projectile types 125 and 126 have a sprite; types 123 and 124 are never drawn.
	 */
	public final void paintFloaters(Graphics g)
	{
		for (int i = 0; i < projectileCount; i++)
		{
			if (projectileType[i] == 125 || projectileType[i] == 126)
			{
				g.drawImage(sprites[281], projectileX[i] - cameraX, projectileY[i] - cameraY, Shnyr.HCENTERVCENTER);
			}
		}
	}

	/**
	 * Fills the gap with the last entry, so order is not kept and a caller looping over
	 * projectiles must step its index back to test the moved entry.
	 */
	public final void removeProjectile(int idx)
	{
		if (idx != projectileCount - 1)
		{
			projectileX[idx] = projectileX[projectileCount - 1];
			projectileY[idx] = projectileY[projectileCount - 1];
			projectileSpeed[idx] = projectileSpeed[projectileCount - 1];
			projectileType[idx] = projectileType[projectileCount - 1];
		}
		projectileCount--;
	}

	/**
	 * Types 125 and 126 move horizontally by their speed. Any projectile outside the camera's
	 * horizontal span is removed. Types 123 and 125 cost the player a life on contact. Types 123
	 * and 124 stay still and use speed as an age, removed once it passes 10; fireLeft and
	 * fireRight start it at 0, so they last 11 ticks. Types 124 and 126 damage the first enemy
	 * they hit and disappear.
	 */
	public final void updateProjectiles()
	{
		for (int i = 0; i < projectileCount; i++)
		{
			if (projectileType[i] == 126 || projectileType[i] == 125)
			{
				projectileX[i] += projectileSpeed[i];
			}
			// Stationary types 123 and 124 are removed as well if the camera scrolls past them.
			if (projectileX[i] < cameraX || projectileX[i] > cameraX + 240)
			{
				removeProjectile(i);
				i--;
			}
			else if ((projectileType[i] == 125 || projectileType[i] == 123) && player.contains(projectileX[i], projectileY[i]) && projectileType[i] != 124)
			{
				player.loseLife();
				removeProjectile(i);
				i--;
			}
			else
			{
				if (projectileType[i] == 123 || projectileType[i] == 124)
				{
					projectileSpeed[i]++;
					if (projectileSpeed[i] > 10)
					{
						removeProjectile(i);
						i--;
						continue;
					}
				}
				if (projectileType[i] == 126 || projectileType[i] == 124)
				{
					for (int j = 0; j < enemyCount; j++)
					{
						if (enemies[j].isHit(projectileX[i], projectileY[i]))
						{
							enemies[j].takeDamage(1);
							removeProjectile(i);
							i--;
							// Ends the enemy loop after one hit, since enemyCount never exceeds
							// the 30 that addEnemy allows.
							j = 30;
						}
					}
				}
			}
		}
	}

	/**
	 * The horizontal cull was done in updatePlayerControl through visibleFrom and visibleTo; this
	 * only culls vertically, with a 10-pixel margin.
	 */
	public final void paintCoins(Graphics g)
	{
		for (int i = visibleFrom; i <= visibleTo; i++)
		{
			if (coinY[i] > cameraY - 10 && coinY[i] < cameraY + 320 + 10)
			{
				paintCoin(g, i);
			}
		}
	}

	/**
	 * The frame is elapsed time / 200 ms modulo 4, and frame 3 is shown as frame 1, so the
	 * animation runs 0,1,2,1 while the coin bobs up by 0,1,2,1 pixels. addCoin shifts each
	 * coinTime by a random amount so coins do not move in step. Type 1 coins are drawn only on
	 * stage 3, as two sprites stacked.
	 */
	public final void paintCoin(Graphics g, int i)
	{
		if (coinType[i] == 0)
		{
			int animFrame = (int) ((System.currentTimeMillis() - coinTime[i]) / 200L) % 4;
			int offsetY3 = -1 * (animFrame % 3);
			if (animFrame == 3)
			{
				offsetY3 = -1;
				animFrame = 1;
			}
			g.drawImage(sprites[223 + animFrame], coinX[i] - cameraX, coinY[i] - cameraY + offsetY3, Shnyr.HCENTERVCENTER);
		}
		if (coinType[i] == 1 && stage == 3)
		{
			g.drawImage(sprites[174], coinX[i] - cameraX, coinY[i] - cameraY, Shnyr.HCENTERVCENTER);
			g.drawImage(sprites[175], coinX[i] - cameraX, coinY[i] - cameraY, Shnyr.HCENTERVCENTER);
		}
	}

	/**
	 * Skips index 0 and the last checkpoint, so only the ones in between are drawn; with four
	 * checkpoints, indices 1 and 2 are painted.
	 */
	public final void paintCheckpoints(Graphics g)
	{
		for (int i = 1; i < checkpointCount - 1; i++)
		{
			paintCheckpoint(g, i);
		}
	}

	/**
	 * Uses the same 0,1,2,1 cycle as coins, moving right and up 3 pixels per step. Type 2, which
	 * addCheckpoint stores for a file type of 0, stays on frame 0 until checkpointReached changes
	 * it to 1.
	 */
	public final void paintCheckpoint(Graphics g, int i)
	{
		int offsetX = 0;
		int offsetY = 0;
		int animFrame = (int) ((System.currentTimeMillis() - levelStartTime) / 200L) % 4;
		if (checkpointType[i] == 2)
		{
			animFrame = 0;
		}
		offsetX = 3 * (animFrame % 3);
		offsetY = -3 * (animFrame % 3);
		if (animFrame == 3)
		{
			offsetX = 3;
			offsetY = -3;
			animFrame = 1;
		}
		g.drawImage(sprites[220 + animFrame], checkpointX[i] - cameraX + offsetX, checkpointY[i] - cameraY + offsetY, 32 + 4);
	}

	/**
	 * Shows the closing text and the total score; after 5 seconds it adds the exit prompt and
	 * stores the score once.
	 */
	public final void paintEndScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		BitmapFont.drawWrapped(g, "Во всем оказался виноват школьный учитель Сергея ... Шнур нашел свою деваху и жил долго и счастливо", 10, 10, 220, Shnyr.LEFTTOP, 101);
		Shnyr.drawStringImage(g, "Очков набрано за игру " + player.score, 10, 100, Shnyr.LEFTTOP);

		if (System.currentTimeMillis() > levelStartTime + 5000L)
		{
			Shnyr.drawStringImage(g, "Жмите 5 для выхода", 240 / 2, 320 - 20, Shnyr.HCENTERVCENTER);

			checkScoreSave();
		}
	}

	/**
	 * Insertion into the descending record table: the score replaces the last entry and bubbles up
	 * while larger than the one above. With records 50,30,10 and score 40, slot 2 becomes 40,
	 * swaps with 30 and stops under 50, giving 50,40,30. clearScores then persists the table.
	 */
	public final void checkScoreSave()
	{
		if (!scoreSaved)
		{
			scoreSaved = true;
			int index = GameCanvas.records.length - 1;

			GameCanvas.records[index] = player.score;
			while ((index > 0) && GameCanvas.records[index] > GameCanvas.records[index - 1])
			{
				int tmp = GameCanvas.records[index - 1];

				GameCanvas.records[index - 1] = GameCanvas.records[index];
				GameCanvas.records[index] = tmp;

				index--;
			}

			clearScores();
		}
	}

	/**
	 * A running cutscene replaces everything and the end screen comes next in priority. Modes 1,
	 * 3, 4 and 5 draw the world, mode 4 with the level-clear text; mode 100 draws the world under
	 * a tiled overlay. Any other mode draws nothing.
	 */
	public final void paintScreen(Graphics g)
	{
		if (cutscene.running)
		{
			cutscene.paint(g);
			return;
		}
		if (screenType == 5)
		{
			paintEndScreen(g);
			return;
		}
		switch (mode)
		{
			case 1:
			case 3:
			case 4:
			case 5:
				paintAll(g);
				if (mode == 4)
				{
					paintLevelClear(g);
					return;
				}
				break;
			case 100:
				paintAll(g);
				paintBackground(g);
				break;
		}
	}

	/**
	 * Covers 272x352 pixels in 32-pixel steps, a little more than the 240x320 screen.
	 */
	public final void paintBackground(Graphics g)
	{
		int x = 0, y = 0;

		for (x = 0; x < 272; x += 32)
		{
			for (y = 0; y < 352; y += 32)
			{
				g.drawImage(GameCanvas.tenImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Stage 2 shows no summary. The counts come from recordStats, and points earned is the score
	 * gained since resetLevelState took startScore.
	 */
	public final void paintLevelClear(Graphics g)
	{
		if (stage == 2)
			return;
		Shnyr.drawStringImage(g, "Уровень пройден", 120, 130, Shnyr.HCENTERVCENTER);
		Shnyr.drawStringImage(g, "Врагов побеждено " + enemiesDefeated + "/" + totalEnemies, 120, 142, Shnyr.HCENTERVCENTER);
		Shnyr.drawStringImage(g, "Бонусов собрано " + bonusCollected + "/" + totalCoins, 120, 154, Shnyr.HCENTERVCENTER);
		Shnyr.drawStringImage(g, "Очков заработано " + (player.score - startScore), 120, 166, Shnyr.HCENTERVCENTER);
	}

	/**
	 * Entity draw methods take the negated camera position as an offset from world to screen.
	 */
	public final void paintEnemies(Graphics g)
	{
		for (int i = 0; i < enemyCount; i++)
		{
			enemies[i].drawByType(g, -cameraX, -cameraY);
		}
	}

	public final void paintItems(Graphics g)
	{
		for (int i = 0; i < itemCount; i++)
		{
			items[i].render(g, -cameraX, -cameraY);
		}
	}

	public final void paintTriggers(Graphics g)
	{
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].layer == 5)
			{
				actors[i].drawByKind(g, -cameraX, -cameraY);
			}
		}
	}

	public final void paintSolidActors(Graphics g)
	{
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].layer == 1)
			{
				actors[i].drawByKind(g, -cameraX, -cameraY);
			}
		}
	}

	public final void paintLooseActors(Graphics g)
	{
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].layer == 3 || actors[i].layer == 2)
			{
				actors[i].drawByKind(g, -cameraX, -cameraY);
			}
		}
	}

	public final void paintPlatforms(Graphics g)
	{
		for (int i = 0; i < platformCount; i++)
		{
			platforms[i].render(g, -cameraX, -cameraY);
		}
	}

	/**
	 * Sets phase 0 on every live actor of kind 22, 23 or 34.
	 */
	public final void resetActorState()
	{
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].kind == 23 || actors[i].kind == 22 || actors[i].kind == 34)
			{
				actors[i].phase = 0;
			}
		}
	}

	/**
	 * Allocates the flag array if it is missing, then clears every flag and the sprite cursor.
	 */
	public static final void clearSpriteFlags()
	{
		spriteCursor = 0;
		if (spriteLoaded == null)
		{
			spriteLoaded = new boolean[310];
		}
		for (int i = 0; i < spriteLoaded.length; i++)
			spriteLoaded[i] = false;
	}

	public final void markSpritesLoaded()
	{
		for (int i = 0; i < 310; i++)
			spriteLoaded[i] = true;
	}

	/**
	 * Picks a random loading message index, then loads the sprite set with the current flags.
	 * Exceptions are printed and swallowed, so a failed load leaves sprites as they were and
	 * drawSprite skips any null.
	 */
	public final void loadSprites()
	{
		GameCanvas.loadingIndex = Shnyr.nextInt() % GameCanvas.loadingMessages.length;
		try
		{
			Shnyr.loadImageRes(sprites, spriteLoaded, "/240/pics", true);

			Thread.yield();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * clearSpriteFlags followed by markSpritesLoaded leaves every flag true before loadSprites
	 * runs.
	 */
	public final void reloadAssets()
	{
		spriteCursor = 0;
		clearSpriteFlags();
		markSpritesLoaded();
		loadSprites();
	}

	/**
	 * Clearing running ends the inner frame loop in run, so the outer loop sees loadRequested and
	 * reloads stage 1.
	 */
	public final void restartLevel()
	{
		loadRequested = true;
		stage = 1;
		player.restart();
		running = false;
	}

	/**
	 * Restores the score from GameCanvas.savedScore after player.restart; the load happens once
	 * run's outer loop sees loadRequested.
	 */
	public final void gotoStage(int stageNum)
	{
		loadRequested = true;
		stage = stageNum;
		stageNum = 0;
		player.restart();
		player.score = GameCanvas.savedScore;
	}

	/**
	 * Returns a sprite index for paintTiles, not the raw code: -1 outside the map, on screenType 2
	 * raw 1 becomes 287 and raw 3 becomes 285, and every other case, including every code on other
	 * screen types, gives 0.
	 */
	public static final int tileAt(int col, int row)
	{
		if (col < 0 || col >= mapWidth)
		{
			return -1;
		}
		if (row < 0 || row >= mapHeight)
		{
			return -1;
		}
		byte tileCode = tileMap[row * mapWidth + col];
		if (GameCanvas.game.screenType == 2)
		{
			switch (tileCode)
			{
				case 1:
					return 287;
				case 3:
					return 285;
			}
		}
		return 0;
	}

	/**
	 * Raw tile code, or -1 for a cell outside the map.
	 */
	public static final byte tileValue(int col, int row)
	{
		if (col < 0 || col >= mapWidth)
		{
			return -1;
		}
		if (row < 0 || row >= mapHeight)
		{
			return -1;
		}
		return tileMap[row * mapWidth + col];
	}

	/**
	 * Decoration flag written by buildTileFlags, or -1 outside the map.
	 */
	public static final byte flagAt(int col, int row)
	{
		if (col < 0 || col >= mapWidth)
		{
			return -1;
		}
		if (row < 0 || row >= mapHeight)
		{
			return -1;
		}
		return tileFlags[row * mapWidth + col];
	}

	/**
	 * Returns the first live actor of kind 17 whose isNear accepts the point, or null.
	 */
	public static final Creature2 findActorAt(int x, int y, int selfId)
	{
		for (int i = 0; i < GameCanvas.game.actorCount; i++)
		{
			if (GameCanvas.game.actors[i].kind == 17 && GameCanvas.game.actors[i].isNear(x, y))
			{
				return GameCanvas.game.actors[i];
			}
		}
		return null;
	}

	/**
	 * Returns the first live item of kind 2 or 3 whose hit area contains the point, or null.
	 */
	public final Creature findItemAt(int x, int y)
	{
		for (int i = 0; i < GameCanvas.game.itemCount; i++)
		{
			if ((GameCanvas.game.items[i].kind == 3 || GameCanvas.game.items[i].kind == 2) && GameCanvas.game.items[i].isHit(x, y))
			{
				return GameCanvas.game.items[i];
			}
		}
		return null;
	}

	/**
	 * Tests a world point in order: outside the map is blocked; then any item other than the
	 * caller, matched by id; then enemies; then tiles. Callers with selfId under 1000 collide with
	 * any enemy except subtype 4, while higher ids collide with any enemy but themselves. Returns
	 * 1 for blocked and 0 for free, and leaves hitItem or hitEnemy set when one caused the block.
	 */
	public static final byte blockedAt(int x, int y, int selfId)
	{
		hitItem = null;
		hitEnemy = null;
		if (x < 0 || x >= mapWidth * 35)
		{
			return 1;
		}
		if (y < 0 || y >= mapHeight * 35)
		{
			return 1;
		}
		for (int i = 0; i < GameCanvas.game.itemCount; i++)
		{
			if (selfId != GameCanvas.game.items[i].id && GameCanvas.game.items[i].isHit(x, y))
			{
				if (selfId == 1 && (GameCanvas.game.items[i].kind == 1 || GameCanvas.game.items[i].kind == 4))
				{
					hitItem = GameCanvas.game.items[i];
				}
				return 1;
			}
		}
		for (int i = 0; i < GameCanvas.game.enemyCount; i++)
		{
			if (selfId < 1000)
			{
				if (GameCanvas.game.enemies[i].isHit(x, y) && GameCanvas.game.enemies[i].subtype != 4)
				{
					hitEnemy = GameCanvas.game.enemies[i];
					return 1;
				}
				continue;
			}
			if (selfId != GameCanvas.game.enemies[i].id && GameCanvas.game.enemies[i].isHit(x, y))
			{
				hitEnemy = GameCanvas.game.enemies[i];
				return 1;
			}
		}
		int col = x / 35;
		// topOffset shifts the grid down before the row is found; with topOffset 16, y 50 gives
		// row 0.
		int row = (y - topOffset) / 35;
		byte tileCode;
		if ((tileCode = tileMap[row * mapWidth + col]) > 0)
		{
			if (GameCanvas.game.screenType == 2 && tileCode == 3)
			{
				// On screenType 2, code 3 blocks only in the top 10 pixels of its cell, measured
				// on y without topOffset: y 709 gives 9 and blocks, y 710 gives 10 and is free.
				if (y % 35 < 10)
				{
					return 1;
				}
				return 0;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * True only when the last blockedAt call recorded an item of the given kind.
	 */
	public static final boolean hitItemIs(int id)
	{
		if (hitItem != null && hitItem.kind == id)
		{
			return true;
		}
		return false;
	}

	/**
	 * Same map-edge and tile rules as blockedAt, including the partial code 3, but ignores items
	 * and enemies; hitPlatform is cleared and never set here.
	 */
	public static final byte isSolidAt(int x, int y)
	{
		hitPlatform = null;
		if (x < 0 || x >= mapWidth * 35)
		{
			return 1;
		}
		if (y < 0 || y >= mapHeight * 35)
		{
			return 1;
		}
		int col = x / 35;
		int row = (y - topOffset) / 35;
		byte tileCode;
		if ((tileCode = tileMap[row * mapWidth + col]) > 0)
		{
			if (GameCanvas.game.screenType == 2 && tileCode == 3)
			{
				if (y % 35 < 10)
				{
					return 1;
				}
				return 0;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Checks items, then platforms, then tiles, and treats any positive tile code as solid with no
	 * partial code 3. hitType or hitPlatform records what blocked the point.
	 */
	public static final byte isPlatformBlocked(int x, int y)
	{
		hitPlatform = null;
		hitType = -1;
		if (x < 0 || x >= mapWidth * 35)
		{
			return 1;
		}
		if (y < 0 || y >= mapHeight * 35)
		{
			return 1;
		}
		int i = 0;
		for (; i < GameCanvas.game.itemCount; i++)
		{
			if (GameCanvas.game.items[i].isHit(x, y))
			{
				hitType = GameCanvas.game.items[i].kind;
				return 1;
			}
		}
		for (i = 0; i < GameCanvas.game.platformCount; i++)
		{
			if (GameCanvas.game.platforms[i].contains(x, y))
			{
				hitPlatform = GameCanvas.game.platforms[i];
				return 1;
			}
		}
		int col = x / 35;
		int row = (y - topOffset) / 35;
		return tileMap[row * mapWidth + col] > 0 ? (byte) 1 : (byte) 0;
	}

	/**
	 * Unlike the other queries, the map edge returns false here, and only platforms whose
	 * activated flag is set count.
	 */
	public static final boolean overPlatform(int x, int y)
	{
		hitPlatform = null;
		if (x < 0 || x >= mapWidth * 35)
		{
			return false;
		}
		if (y < 0 || y >= mapHeight * 35)
		{
			return false;
		}
		for (int i = 0; i < GameCanvas.game.platformCount; i++)
		{
			if (GameCanvas.game.platforms[i].activated && GameCanvas.game.platforms[i].contains(x, y))
			{
				hitPlatform = GameCanvas.game.platforms[i];
				return true;
			}
		}
		return false;
	}

	/**
	 * For each other live item, tests a point 5 pixels inside its top-left corner against the
	 * given item's hit area.
	 */
	public final boolean overlapsItem(Creature item)
	{
		int i = 0;
		for (i = 0; i < itemCount; i++)
		{
			if (items[i] != item && item.isHit(items[i].posX + 5, items[i].posY + 5))
			{
				return true;
			}
		}
		return false;
	}

	public final void setCameraTarget(Player2 p)
	{
		cameraTarget = p;
	}

	public final void setCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Centres the target horizontally with a 30-pixel lead in its facing direction (facing 2 adds
	 * 30, facing 1 subtracts 30) and keeps it 177 pixels from the top, then clamps to the map.
	 * Movement per call is capped at 10 pixels across and 20 down or up: last x 100 and desired
	 * 150 gives 110. The bottom clamp is repeated after smoothing, and a bounded camera overrides
	 * everything.
	 */
	public final void updateCamera()
	{
		int lastX;
		int lastY;
		int lookAhead;
		if (cameraTarget == null)
		{
			return;
		}
		lastX = cameraX;
		lastY = cameraY;
		lookAhead = 0;
		if (cameraTarget.facing == 2)
		{
			lookAhead = 30;
		}
		if (cameraTarget.facing == 1)
		{
			lookAhead = -30;
		}
		cameraX = cameraTarget.posX - 240 / 2 + Player2.width / 2 + lookAhead;
		if (cameraX < 0)
		{
			cameraX = 0;
		}
		if (cameraX + 240 >= mapWidth * 35)
		{
			cameraX = mapWidth * 35 - 240;
		}
		cameraY = cameraTarget.posY - 160 - 17;
		if (cameraY < 0)
		{
			cameraY = 0;
		}
		if (cameraY + 320 >= mapHeight * 35)
		{
			cameraY = mapHeight * 35 - 320;
		}
		if (Shnyr.abs(lastX - cameraX) > 10)
		{
			if (lastX - cameraX < 0)
			{
				cameraX = lastX + 10;
			}
			else
			{
				cameraX = lastX - 10;
			}
		}
		if (Shnyr.abs(lastY - cameraY) > 20)
		{
			if (lastY - cameraY < 0)
			{
				cameraY = lastY + 20;
			}
			else
			{
				cameraY = lastY - 20;
			}
		}
		if (cameraY + 320 >= mapHeight * 35)
		{
			cameraY = mapHeight * 35 - 320;
		}
		if (boundedCamera)
		{
			if (cameraX < boundMinX)
			{
				cameraX = boundMinX;
			}
			if (cameraX + 240 > boundMinX + boundWidth)
			{
				cameraX = boundMinX + boundWidth - 240;
			}
			if (cameraY < boundMinY)
			{
				cameraY = boundMinY;
			}
			if (cameraY + 320 > boundMinY + boundHeight)
			{
				cameraY = boundMinY + boundHeight - 320;
			}
		}
	}

	/**
	 * Finished effects are swapped behind the live ones and the index steps back so the entry
	 * moved in is updated this frame too.
	 */
	public final void updateEffects()
	{
		for (int i = 0; i < effectCount; i++)
		{
			effects[i].update();
			if (effects[i].finished)
			{
				NumberDisplay tmp = effects[i];
				effects[i] = effects[effectCount - 1];
				effects[effectCount - 1] = tmp;
				effectCount--;
				i--;
			}
		}
	}

	/**
	 * Player input and physics run before the other entities; the camera follows last so the frame
	 * is drawn from the settled position.
	 */
	public final void updateGame()
	{
		updateEffects();
		updatePlayerControl();
		updateEnemies();
		updateActors();
		updatePlatforms();
		updateItems();
		updateProjectiles();
		checkTriggers();
		updateCamera();
	}

	/**
	 * Stage-specific scripted events, each fired once by marking progressFlags. Stage 1 plays
	 * cutscene 100 when the player is within 140 pixels left of the leftmost enemy and within 100
	 * pixels of the map bottom. Stage 2 ends once every enemy reaches phase 5, which happens at
	 * once with no enemies, and passing x 3400 forces that phase. A player at (2700, 640) on stage
	 * 3 is 40 and 25 pixels from the second trigger point, so cutscene 104 plays.
	 */
	public final void checkTriggers()
	{
		if (stage == 1)
		{
			if ((progressFlags & 1) == 0 && System.currentTimeMillis() > levelStartTime + 1000L)
			{
				showCutscene(106);
				progressFlags |= 1;
			}
			if ((progressFlags & 2) == 0)
			{
				int nearestX = mapWidth * 35;
				for (int i = 0; i < enemyCount; i++)
				{
					if (nearestX > enemies[i].posX)
					{
						nearestX = enemies[i].posX;
					}
				}
				if (nearestX - player.posX < 140 && Shnyr.abs(player.posY - mapHeight * 35) < 100 && nearestX > player.posX)
				{
					progressFlags |= 2;
					showCutscene(100);
				}
			}
		}
		if (stage == 2)
		{
			boolean allDead = true;
			for (int i = 0; i < enemyCount; i++)
			{
				if (player.posX > 3400)
					enemies[i].phase = 5;
				if (enemies[i].phase != 5)
				{
					allDead = false;
				}
			}
			if (allDead == true)
			{
				finishLevel();
			}
		}
		if (stage == 3)
		{
			if (System.currentTimeMillis() - levelStartTime > 2000L && (progressFlags & 1) == 0)
			{
				progressFlags |= 1;
				showCutscene(102);
			}
			if (Shnyr.abs(player.posX - 2660) < 80 && Shnyr.abs(player.posY - 665) < 50 && (progressFlags & 2) == 0)
			{
				progressFlags |= 2;
				showCutscene(104);
			}
			if (Shnyr.abs(player.posX - 1400) < 80 && Shnyr.abs(player.posY - 245) < 50 && (progressFlags & 4) == 0)
			{
				progressFlags |= 4;
				showCutscene(103);
			}
			if (Shnyr.abs(player.posX - 3290) < 80 && Shnyr.abs(player.posY - 665) < 100 && (progressFlags & 8) == 0)
			{
				progressFlags |= 8;
				showCutscene(3);
				player.flags = 0;
				// The last stage 3 event adds an item in the bottom-right cell, clears the four
				// tiles above it in the last column and switches to the spawning mode.
				addItem(19, mapWidth - 1, mapHeight - 1);
				tileMap[(mapHeight - 2) * mapWidth + mapWidth - 1] = 0;
				tileMap[(mapHeight - 3) * mapWidth + mapWidth - 1] = 0;
				tileMap[(mapHeight - 4) * mapWidth + mapWidth - 1] = 0;
				tileMap[(mapHeight - 5) * mapWidth + mapWidth - 1] = 0;
				enterBonusMode(1);
			}
		}
		if (stage == 5 && Shnyr.abs(player.posX - 3290) < 80 && Shnyr.abs(player.posY - 630) < 50 && progressFlags == 0)
		{
			progressFlags = 1;
			showCutscene(120);
		}
		if (stage == 11 && progressFlags == 0 && System.currentTimeMillis() > levelStartTime + hintDuration + 1000L)
		{
			showCutscene(201);
			progressFlags = 1;
		}
		if (stage == 12)
		{
			if (Shnyr.abs(player.posX - 3150) < 80 && Shnyr.abs(player.posY - 315) < 50 && (progressFlags & 1) == 0)
			{
				progressFlags |= 1;
				showCutscene(120);
			}
			// Setting the flags to 3 also marks event 1 done; enemies of type 11 are only marked
			// here, and updateEnemies takes them out on its next pass.
			if (player.posX > 3150 && (progressFlags & 2) == 0)
			{
				progressFlags = 3;
				for (int i = 0; i < enemyCount; i++)
				{
					if (enemies[i].type == 11)
					{
						enemies[i].removed = true;
					}
				}
			}
		}
	}

	/**
	 * Physics first, then the teleport return, then checks spread over frames: coins on even
	 * frames, checkpoints every fifth frame, actor ranges on odd frames, and death last.
	 */
	public final void updatePlayerControl()
	{
		player.updatePhysics();
		if (teleportEnd > 0L && System.currentTimeMillis() > teleportEnd)
		{
			player.posX = savedX;
			player.posY = savedY;
			setCamera(player.posX - 240 / 2, player.posY - 320 / 2);
			teleportEnd = 0L;
		}
		if (frameCount % 2 == 0)
		{
			// 160 is the "none found" value; after the scan the coins in view are
			// visibleFrom..visibleTo, which paintCoins relies on.
			visibleFrom = 160;
			visibleTo = 0;
			for (int i = 0; i < coinCount; i++)
			{
				if (coinX[i] > cameraX - 10 && coinX[i] < cameraX + 240 + 10)
				{
					visibleTo = i;
					if (visibleFrom == 160)
					{
						visibleFrom = i;
					}
					if (player.contains(coinX[i], coinY[i]))
					{
						collectCoin(i);
					}
				}
			}
		}
		if (frameCount % 5 == 0)
		{
			for (int i = 0; i < checkpointCount; i++)
			{
				// The player's centre must be within 50 pixels of the checkpoint on both axes, and
				// only a checkpoint with a higher index than the current one counts, so progress
				// never moves back.
				if (Shnyr.abs(player.posX + Player2.width / 2 - checkpointX[i]) < 50 && Shnyr.abs(player.posY + Player2.height / 2 - checkpointY[i]) < 50 && checkpointIndex < i)
				{
					checkpointIndex = i;
					checkpointReached();
				}
			}
		}
		if (frameCount % 2 == 1)
		{
			for (int i = 0; i < actorCount; i++)
			{
				if (actors[i].isPlayerInRange())
				{
					player.useItem(actors[i]);
				}
			}
		}
		checkDeath();
	}

	/**
	 * The first frame at zero lives marks the player knocked out and records the time; about two
	 * seconds later the level reloads, and respawn comes from the kept checkpointIndex.
	 */
	public final void checkDeath()
	{
		if (player.lives <= 0)
		{
			if (!player.knockedOut)
			{
				player.knockedOut = true;
				player.hitTime = System.currentTimeMillis();
			}
			else if (System.currentTimeMillis() - player.hitTime > 2000L)
			{
				onPlayerDeath(checkpointIndex);
			}
		}
	}

	/**
	 * Ignored while the player has no lives left; otherwise mode 3 lets handleMode wait for the
	 * player to finish.
	 */
	public final void finishLevel()
	{
		if (player.lives <= 0)
		{
			return;
		}
		mode = 3;
		stateTime = System.currentTimeMillis();
		player.action = 1;
	}

	/**
	 * Marks the checkpoint as reached, which restarts its animation. The last one ends the level,
	 * after cutscene 101 on stage 1; on stage 3 it does nothing more. Any other checkpoint shows a
	 * text label 30 pixels above it.
	 */
	public final void checkpointReached()
	{
		checkpointType[checkpointIndex] = 1;
		if (checkpointIndex == checkpointCount - 1)
		{
			if (stage == 1)
			{
				player.flags = 1;
				showCutscene(101);
			}
			if (stage == 3)
			{
				return;
			}
			finishLevel();
			return;
		}
		addLabelActor("Точка сохранения", checkpointX[checkpointIndex], checkpointY[checkpointIndex] - 30);
	}

	/**
	 * Only the first call sets the bounds: the bottom-right 480x640 pixels of the map. With
	 * mapWidth 100, boundMinX is 3500 - 480 = 3020.
	 */
	public final void enterBonusMode(int trigger)
	{
		mode = 5;
		if (!boundedCamera)
		{
			boundedCamera = true;
			boundWidth = 480;
			boundHeight = 640;
			boundMinX = mapWidth * 35 - boundWidth;
			boundMinY = mapHeight * 35 - boundHeight;
			spawnCounter = 0;
		}
	}

	/**
	 * Adds the bonus, shows a floating 100 at the coin and removes it from the arrays.
	 */
	public final void collectCoin(int idx)
	{
		player.addBonus(coinType[idx]);
		addEffect(2, 100, coinX[idx], coinY[idx]);
		removeCoin(idx);
		Shnyr.PlaySound(Shnyr.SOUND_BONUS);
	}

	/**
	 * On stage 3 the player is moved to x 70 two rows above the map bottom with a 50-second timer;
	 * updatePlayerControl returns them to the saved spot when it ends.
	 */
	public final void saveLocation()
	{
		savedX = player.posX;
		savedY = player.posY;
		if (stage == 3)
		{
			player.posX = 70;
			player.posY = (mapHeight - 2) * 35;
			setCamera(player.posX - 240 / 2, player.posY - 320 / 2);
			teleportEnd = System.currentTimeMillis() + 50000L;
		}
		resetHintTimer();
		Shnyr.PlaySound(Shnyr.SOUND_SECRET_ROOM);
	}

	/**
	 * Shifts later coins down to keep load order, unlike the swap removal used for the object
	 * pools.
	 */
	public final void removeCoin(int idx)
	{
		for (int i = idx; i < coinCount - 1; i++)
		{
			coinType[i] = coinType[i + 1];
			coinX[i] = coinX[i + 1];
			coinY[i] = coinY[i + 1];
			coinTime[i] = coinTime[i + 1];
		}
		coinCount--;
	}

	/**
	 * Finished objects are swapped to the end of the live range for reuse, and the index steps
	 * back so the swapped-in one is updated this frame; the next three methods do the same.
	 */
	public final void updateItems()
	{
		for (int i = 0; i < itemCount; i++)
		{
			items[i].update();
			if (items[i].finished)
			{
				Creature tmp = items[i];
				items[i] = items[itemCount - 1];
				items[itemCount - 1] = tmp;
				i--;
				itemCount--;
			}
		}
	}

	public final void updatePlatforms()
	{
		for (int i = 0; i < platformCount; i++)
		{
			platforms[i].update();
			if (platforms[i].removed)
			{
				MapObject tmp = platforms[i];
				platforms[i] = platforms[platformCount - 1];
				platforms[platformCount - 1] = tmp;
				i--;
				platformCount--;
			}
		}
	}

	public final void updateEnemies()
	{
		for (int i = 0; i < enemyCount; i++)
		{
			enemies[i].tick();
			if (enemies[i].removed)
			{
				Enemy tmp = enemies[i];
				enemies[i] = enemies[enemyCount - 1];
				enemies[enemyCount - 1] = tmp;
				i--;
				enemyCount--;
			}
		}
	}

	public final void updateActors()
	{
		for (int i = 0; i < actorCount; i++)
		{
			actors[i].update();
			if (actors[i].done)
			{
				Creature2 tmp = actors[i];
				actors[i] = actors[actorCount - 1];
				actors[actorCount - 1] = tmp;
				i--;
				actorCount--;
			}
		}
	}

	/**
	 * Called while paused: a fresh press of the pause key restores the mode saved by pauseGame.
	 * pendingKey is updated on both paths so edges stay correct.
	 */
	public final void syncKeys()
	{
		if ((GameCanvas.pendingKey & keyPause) == 0 && (GameCanvas.keyMask & keyPause) != 0)
		{
			GameCanvas.pendingKey = GameCanvas.keyMask;
			mode = previousMode;
		}
		else
		{
			GameCanvas.pendingKey = GameCanvas.keyMask;
		}
	}

	/**
	 * Stage 6 is followed by 9 and 9 by 11; others go up by one, so stage 4 leads to 5.
	 */
	public final int nextStage()
	{
		if (stage == 6)
			return 9;
		if (stage == 9)
			return 11;
		return stage + 1;
	}

	/**
	 * Mode 3 keeps updating until player.state reaches 1, then switches to mode 4 and records
	 * statistics; that tick still runs the later checks. The end screen only waits for a key. Mode
	 * 4 waits 2 seconds and starts the next stage from checkpoint 0. Stages 7 and 11 end after 50
	 * seconds.
	 */
	public final void handleMode()
	{
		if (mode == 3)
		{
			if (stateTime == 0L)
			{
				stateTime = System.currentTimeMillis();
			}
			if (player.state == 1)
			{
				mode = 4;
				stateTime = System.currentTimeMillis();
				recordStats();
			}
			else
			{
				updateMovement();
			}
		}
		if (screenType == 5)
		{
			checkTimeout();
			refreshScreen();
			return;
		}
		if (mode == 4)
		{
			if (System.currentTimeMillis() - stateTime > 2000L)
			{
				stage = nextStage();
				checkpointIndex = 0;
				startLevel();
			}
			refreshScreen();
			return;
		}
		if ((stage == 11 || stage == 7) && System.currentTimeMillis() - levelStartTime > 50000L)
		{
			finishLevel();
		}
		if (mode == 1 || mode == 5)
		{
			updateMovement();
		}
		if (mode == 5)
		{
			updateSpawn();
		}
		refreshScreen();
	}

	/**
	 * Stage 3 only: every 3 seconds the last live actor of kind 40 shoots and the counter
	 * advances. When the counter modulo 40 is 1 an enemy is added and the counter bumped, so the
	 * same value does not spawn again next tick; enemies appear at counts 1, 41, 81 and so on.
	 */
	public final void updateSpawn()
	{
		if (stage == 3)
		{
			if (System.currentTimeMillis() - lastSpawn > 3000L)
			{
				Creature2 spawner = null;
				for (int i = 0; i < actorCount; i++)
				{
					if (actors[i].kind == 40)
					{
						spawner = actors[i];
					}
				}
				if (spawner != null)
				{
					spawner.shoot();
				}
				lastSpawn = System.currentTimeMillis();
				spawnCounter++;
			}
			if (spawnCounter % 40 == 1 && spawnCounter > 0)
			{
				addEnemy(3, 6, 5, mapWidth - 30, mapHeight - 5);
				spawnCounter++;
			}
		}
	}

	/**
	 * What is left in the level is subtracted from the totals counted while it loaded.
	 */
	public final void recordStats()
	{
		bonusCollected = totalCoins - coinCount;
		enemiesDefeated = totalEnemies - enemyCount;
	}

	/**
	 * Input and updates run only for screen types 1, 2 and 3; type 3 also sets flag bit 1 and the
	 * player's screen x.
	 */
	public final void updateMovement()
	{
		if (screenType == 1 || screenType == 2 || screenType == 3)
		{
			handleInput();
		}
		if (screenType == 3)
		{
			progressFlags |= 1;
			player.screenPosX = player.posX - cameraX;
		}
		if (screenType == 1 || screenType == 2 || screenType == 3)
		{
			updateGame();
		}
	}

	/**
	 * Remembers the mode for syncKeys and shows the resume menu.
	 */
	public final void pauseGame()
	{
		previousMode = mode;
		mode = 100;
		Shnyr.Menu.showResumeMenu();
		GameCanvas.inMenu = true;
	}

	/**
	 * Ticks run when tickCount * 50 is below the time since lastFrame, up to 20 a second; at 120
	 * ms with 2 ticks done, 100 < 120 runs another. After more than a second the window resets,
	 * dropping any backlog. Whenever the mode is not 100 and the menu is not shown, pauseGame
	 * runs. Once running is false, the menu branch keeps repainting at the same rate.
	 */
	public final void run()
	{
		try
		{
			tickCount = 0;
			lastFrame = System.currentTimeMillis();
			while (true)
			{
				Thread.yield();
				if (loadRequested)
				{
					Thread.yield();
					startLevel();
					running = true;
					loadRequested = false;
					tickCount = 0;
					lastFrame = System.currentTimeMillis();
					continue;
				}
				while (running)
				{
					frameTime = System.currentTimeMillis();
					if (frameTime - lastFrame > 1000L)
					{
						tickCount = 0;
						lastFrame = frameTime;
					}
					Thread.yield();
					if (tickCount * 50 < frameTime - lastFrame)
					{
						frameCount++;
						tickCount++;
						if (mode != 100)
						{
							handleMode();
						}
						if (mode == 100)
						{
							syncKeys();
							refreshScreen();
						}
					}
					if (mode != 100 && !Shnyr.Menu.isShown())
					{
						pauseGame();
					}
				}
				if (GameCanvas.inMenu)
				{
					frameTime = System.currentTimeMillis();
					if (frameTime - lastFrame > 1000L)
					{
						tickCount = 0;
						lastFrame = frameTime;
					}
					Thread.yield();
					if (tickCount * 50 < frameTime - lastFrame)
					{
						tickCount++;
						frameTime = System.currentTimeMillis();
						refreshScreen();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Puts the player into action and state 1 before handing the cutscene number to the cutscene
	 * player.
	 */
	public final void showCutscene(int cutsceneId)
	{
		try
		{
			player.action = 1;
			player.state = 1;
			cutscene.levelIndex = cutsceneId;
			cutscene.play(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builders add scripted objects on top of the loaded file, in tile coordinates. Platform path
	 * points come in opposite-sign pairs with equal last arguments, so each leg is undone by the
	 * next.
	 */
	public final void buildStage3()
	{
		player.flags = 0;
		addItem(3, 37, 7);
		addItem(1, 55, 7);

		addItem(1, 64, 18);

		addActor(28, 77, 10);

		addActor(29, 33, 14);

		addActor(1, 73, 12);

		addEnemy(2, 4, 1, 78, 18);

		addEnemy(1, 1, 3, 53, 18);
		addEnemy(1, 2, 7, 63, 6);
		addEnemy(1, 2, 7, 70, 14);
		addEnemy(1, 2, 1, 66, 11);

		MapObject p;
		(p = addPlatform(102, 3, 40, 8, 10 * 7, 10)).addPathPoint(0, +1, 7 * 35);
		p.addPathPoint(0, 0, 4 * 10);
		p.addPathPoint(0, -1, 7 * 35);
		p.addPathPoint(0, 0, 4 * 10);

		Creature2 actor;
		(actor = addActor(58, 40, 8)).params[0] = 2;
		actor.params[1] = 7;

		(p = addPlatform(102, 3, 43, 15, 10 * 7, 10)).addPathPoint(0, +1, 4 * 35);
		p.addPathPoint(0, 0, 4 * 10);
		p.addPathPoint(0, -1, 4 * 35);
		p.addPathPoint(0, 0, 4 * 10);

		(actor = addActor(58, 43, 15)).params[0] = 2;
		actor.params[1] = 4;

		(p = addPlatform(102, 3, 52, 11, 10 * 7, 10)).addPathPoint(0, +1, 8 * 35);
		p.addPathPoint(0, 0, 4 * 10);
		p.addPathPoint(0, -1, 8 * 35);
		p.addPathPoint(0, 0, 4 * 10);

		(actor = addActor(58, 52, 11)).params[0] = 2;
		actor.params[1] = 8;

		(p = addPlatform(102, 3, 68, 6, 10 * 7, 10)).addPathPoint(0, +1, 12 * 35);
		p.addPathPoint(0, 0, 4 * 10);
		p.addPathPoint(0, -1, 12 * 35);
		p.addPathPoint(0, 0, 4 * 10);

		(actor = addActor(58, 68, 6)).params[0] = 2;
		actor.params[1] = 12;

		(p = addPlatform(102, 3, 18, 14, 10 * 7, 10)).addPathPoint(0, 2, 87);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -2, 87);
		p.addPathPoint(0, 0, 1 * 10);

		(actor = addActor(58, 18, 14)).params[0] = 2;
		actor.params[1] = 10;

		(p = addPlatform(102, 3, 8, 14, 10 * 7, 10)).addPathPoint(2, 0, 87);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(-2, 0, 87);
		p.addPathPoint(0, 0, 1 * 10);

		(p = addPlatform(102, 3, 1, 14, 1 * 35, 10)).addPathPoint(0, -2, 87);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, 2, 87);
		p.addPathPoint(0, 0, 1 * 10);

		(actor = addActor(58, 1, 9)).params[0] = 1;
		actor.params[1] = 5;

		(p = addPlatform(102, 3, 8, 9, 10 * 7, 10)).addPathPoint(2, 0, 87);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(-2, 0, 87);
		p.addPathPoint(0, 0, 1 * 10);

		(p = addPlatform(102, 3, 21, 9, 10 * 7, 10)).addPathPoint(0, -2, 87);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, 2, 87);
		p.addPathPoint(0, 0, 1 * 10);

		(actor = addActor(58, 21, 4)).params[0] = 2;
		actor.params[1] = 5;

		(p = addPlatform(102, 3, 8, 4, 10 * 7, 10)).addPathPoint(3, 0, 58);
		p.addPathPoint(0, 0, 2 * 10);
		p.addPathPoint(-3, 0, 58);
		p.addPathPoint(0, 0, 2 * 10);

		addActor(1, 17, 3);

		addEnemy(1, 5, 8, 39, 7);
		addEnemy(1, 5, 8, 56, 10);

		addItem(1, 36, 7);
		addItem(1, 45, 15);

		addActor(3, 34, 18);

		addActor(56, 4, 18);

		addEnemy(30, 0, 0, 48, 13);
		addEnemy(30, 0, 0, 50, 13);
		addEnemy(30, 0, 0, 36, 17);
		addEnemy(30, 0, 0, 39, 17);
		addActor(40, 91, 15);
		// Reloading at checkpoint 2 marks the first three stage 3 events (bits 1, 2 and 4) as done
		// so they do not play again.
		if (checkpointIndex == 2)
		{
			progressFlags = 7;
			mode = 5;
		}
	}

	/**
	 * Items carry messageCode values 1002, 1004 and 1006, and actors of kind 25 below carry 1001,
	 * 1003 and 1005.
	 */
	public final void buildStage5()
	{
		player.flags = 0;
		addItem(3, 8, 8);
		addItem(3, 14, 8).messageCode = 1002;
		addItem(3, 8, 12);
		addItem(3, 14, 12);
		addItem(3, 25, 13).messageCode = 1004;
		addItem(3, 36, 6).messageCode = 1006;
		addItem(3, 59, 18);
		addItem(3, 78, 18);

		addItem(1, 49, 18);
		addItem(1, 56, 14);
		addItem(1, 80, 18);
		addItem(1, 86, 18);
		addItem(1, 86, 17);

		addActor(41, 9, 3);
		addActor(41, 2, 8);
		addActor(41, 3, 12);
		addActor(41, 11, 18);
		addActor(41, 47, 14);

		addActor(41, 69, 14);
		addActor(41, 70, 5);

		Creature2 cc;
		(cc = addActor(63, 90, 19)).params[0] = 4;
		cc.params[1] = 2;

		(cc = addActor(63, 94, 19)).params[0] = 3;
		cc.params[1] = 1;

		(cc = addActor(58, 21, 4)).params[0] = 2;
		cc.params[1] = 14;

		(cc = addActor(58, 40, 7)).params[0] = 2;
		cc.params[1] = 6;

		(cc = addActor(58, 52, 11)).params[0] = 2;
		cc.params[1] = 4;

		(cc = addActor(58, 60, 7)).params[0] = 2;
		cc.params[1] = 11;

		(cc = addActor(58, 84, 6)).params[0] = 2;
		cc.params[1] = 7;

		(cc = addActor(59, 37, 4)).params[0] = 7;
		cc.params[1] = 201;
		cc.params[2] = 2;

		(cc = addActor(60, 1, 18)).params[0] = 5;
		cc.params[1] = 201;
		cc.params[2] = 0;

		(cc = addActor(60, 1, 13)).params[0] = 5;
		cc.params[1] = 201;
		cc.params[2] = 0;

		(cc = addActor(60, 1, 4)).params[0] = 5;
		cc.params[1] = 201;
		cc.params[2] = 0;


		(cc = addActor(25, 17, 7)).params[0] = 1001;
		cc.phase = 2;

		(cc = addActor(25, 4, 16)).params[0] = 1003;
		cc.phase = 2;

		(cc = addActor(25, 44, 13)).params[0] = 1005;
		cc.phase = 2;


		addEnemy(1, 2, 7, 52, 6);
		addEnemy(1, 2, 8, 47, 14);
		addEnemy(1, 2, 7, 55, 18);

		addEnemy(10, 7, 7, 98, 14);

		MapObject p;
		(p = addPlatform(102, 3, 21, 18, 10 * 7, 10)).addPathPoint(0, -5, 7 * 14);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, 5, 7 * 14);
		p.addPathPoint(0, 0, 1 * 10);

		(p = addPlatform(102, 3, 40, 7, 10 * 7, 10)).addPathPoint(0, 4, 52);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 52);
		p.addPathPoint(0, 0, 1 * 10);

		(p = addPlatform(102, 3, 52, 11, 10 * 7, 10)).addPathPoint(0, 4, 61);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 61);
		p.addPathPoint(0, 0, 1 * 10);

		(p = addPlatform(102, 3, 60, 7, 10 * 7, 10)).addPathPoint(0, 6, 64);
		p.addPathPoint(0, 0, 6 * 10);
		p.addPathPoint(0, -6, 64);
		p.addPathPoint(0, 0, 1 * 10);

		(p = addPlatform(102, 3, 84, 6, 10 * 7, 10)).addPathPoint(0, 3, 81);
		p.addPathPoint(0, -3, 81);

		addActor(49, 97, 19).params[0] = 6667;

		addEnemy(14, 0, 0, 96, 19);
		addEnemy(14, 0, 0, 96, 18);
		addEnemy(14, 0, 0, 96, 17);

		addEnemyAt(14, 0, 0, 3360, 580);

	}

	public final void buildStage4()
	{
		// Actors of kind 49 mostly come in pairs: the first carries 6666 and a column and row, and
		// the second sits at or just below that cell carrying -1.
		Creature2 ca;
		(ca = addActor(49, 9, 5)).params[0] = 6666;
		ca.params[1] = 9;
		ca.params[2] = 10;
		(ca = addActor(49, 9, 11)).params[0] = -1;

		(ca = addActor(49, 2, 12)).params[0] = 6666;
		ca.params[1] = 2;
		ca.params[2] = 18;
		(ca = addActor(49, 2, 19)).params[0] = -1;

		(ca = addActor(49, 43, 19)).params[0] = 6666;
		ca.params[1] = 15;
		ca.params[2] = 6;
		(ca = addActor(49, 15, 6)).params[0] = -1;

		(ca = addActor(49, 28, 10)).params[0] = 6666;
		ca.params[1] = 34;
		ca.params[2] = 10;
		(ca = addActor(49, 34, 11)).params[0] = -1;

		(ca = addActor(49, 48, 5)).params[0] = 6666;
		ca.params[1] = 53;
		ca.params[2] = 5;
		(ca = addActor(49, 53, 6)).params[0] = -1;

		(ca = addActor(49, 96, 6)).params[0] = 6666;
		ca.params[1] = 86;
		ca.params[2] = 17;
		(ca = addActor(49, 86, 18)).params[0] = -1;

		(ca = addActor(50, 95, 18)).params[0] = 6667;


		addActor(41, 3, 11);
		addActor(41, 22, 10);
		addActor(41, 32, 18);
		addActor(41, 62, 11);
		addActor(41, 78, 18);
		addActor(41, 89, 5);
		addActor(41, 37, 18);

		addEnemy(30, 0, 0, 8, 2);
		addEnemy(30, 0, 0, 5, 8);
		addEnemy(30, 0, 0, 7, 15);
		addEnemy(1, 2, 2, 11, 15);
		addEnemy(1, 2, 2, 69, 11);
		addEnemy(1, 3, 9, 29, 15);

		addEnemy(30, 0, 0, 26, 14);
		addEnemy(30, 0, 0, 30, 14);
		addEnemy(30, 0, 0, 32, 14);
		addEnemy(30, 0, 0, 40, 14);

		addEnemy(30, 0, 0, 46, 2);
		addEnemy(30, 0, 0, 55, 2);
		addEnemy(30, 0, 0, 77, 2);
		addEnemy(30, 0, 0, 87, 2);

		addEnemy(30, 0, 0, 88, 13);
		addEnemy(30, 0, 0, 90, 13);
		addEnemy(30, 0, 0, 92, 13);

		addItem(3, 83, 5);
		addItem(3, 20, 18);
	}

	/**
	 * Each moving platform is paired with an actor of kind 58 at its start cell.
	 */
	public final void buildStage9()
	{
		addActor(41, 10, 5);
		addActor(41, 3, 11);
		addActor(41, 3, 18);
		addActor(41, 15, 18);
		addActor(41, 36, 10);

		Creature2 cc;
		MapObject p;

		(p = addPlatform(102, 3, 12, 6, 10 * 7, 10)).addPathPoint(0, 4, 12 * 8);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 12 * 8);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 12, 6)).params[0] = 2;
		cc.params[1] = 11;


		(p = addPlatform(102, 3, 20, 11, 10 * 7, 10)).addPathPoint(0, 4, 52);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 52);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 20, 11)).params[0] = 2;
		cc.params[1] = 6;

		(p = addPlatform(102, 3, 49, 5, 10 * 7, 10)).addPathPoint(0, 4, 113);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 113);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 49, 5)).params[0] = 2;
		cc.params[1] = 13;

		(p = addPlatform(102, 3, 61, 12, 10 * 7, 10)).addPathPoint(0, 4, 43);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 43);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 61, 12)).params[0] = 2;
		cc.params[1] = 10;

		(p = addPlatform(102, 3, 85, 6, 10 * 7, 10)).addPathPoint(0, 4, 12 * 8);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 12 * 8);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 85, 6)).params[0] = 2;
		cc.params[1] = 11;

		(p = addPlatform(102, 3, 96, 6, 10 * 7, 10)).addPathPoint(0, 4, 12 * 8);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 12 * 8);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 96, 6)).params[0] = 2;
		cc.params[1] = 11;


		(cc = addActor(49, 80, 6)).params[0] = 6666;
		cc.params[1] = 25;
		cc.params[2] = 18;

		(cc = addActor(49, 44, 19)).params[0] = 6666;
		cc.params[1] = 80;
		cc.params[2] = 6;

		(cc = addActor(49, 90, 18)).params[0] = 6667;
	}

	public final void buildStage10()
	{
		addItem(3, 6, 18);
		addItem(3, 11, 18);
		addItem(3, 23, 18);
		addItem(3, 35, 5);
		addItem(3, 70, 5);

		Creature2 cc;
		MapObject p;
		(p = addPlatform(102, 3, 31, 14, 10 * 7, 10)).addPathPoint(0, 4, 35);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 35);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 31, 14)).params[0] = 2;
		cc.params[1] = 4;


		(p = addPlatform(102, 3, 5, 6, 10 * 7, 10)).addPathPoint(0, 4, 52);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 52);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 5, 6)).params[0] = 2;
		cc.params[1] = 6;

		(p = addPlatform(102, 3, 9, 6, 10 * 7, 10)).addPathPoint(0, 4, 52);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 52);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 9, 6)).params[0] = 2;
		cc.params[1] = 6;

		(p = addPlatform(102, 3, 38, 6, 10 * 7, 10)).addPathPoint(0, 4, 61);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 61);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 38, 6)).params[0] = 2;
		cc.params[1] = 7;

		(p = addPlatform(102, 3, 45, 13, 10 * 7, 10)).addPathPoint(0, 4, 43);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 43);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 45, 13)).params[0] = 2;
		cc.params[1] = 5;

		(p = addPlatform(102, 3, 52, 13, 10 * 7, 10)).addPathPoint(0, 4, 43);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 43);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 52, 13)).params[0] = 2;
		cc.params[1] = 5;

		(p = addPlatform(102, 3, 59, 6, 10 * 7, 10)).addPathPoint(0, 4, 61);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 61);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 59, 6)).params[0] = 2;
		cc.params[1] = 7;

		(p = addPlatform(102, 3, 87, 5, 10 * 7, 10)).addPathPoint(0, 4, 78);
		p.addPathPoint(0, 0, 1 * 10);
		p.addPathPoint(0, -4, 78);
		p.addPathPoint(0, 0, 1 * 10);

		(cc = addActor(58, 87, 5)).params[0] = 2;
		cc.params[1] = 9;

		(cc = addActor(50, 38, 19)).params[0] = 6666;
		cc.params[1] = 65;
		cc.params[2] = 8;

		(cc = addActor(50, 79, 19)).params[0] = 6666;
		cc.params[1] = 38;
		cc.params[2] = 18;

		(cc = addActor(50, 95, 19)).params[0] = 6667;
	}

	/**
	 * Coins here are placed in pixels with a random nudge of nextInt() % 10; the player is moved
	 * 40 pixels right after the respawn point is applied.
	 */
	public final void buildStage12()
	{
		Creature2 cc;
		(cc = addActor(50, 97, 9)).params[0] = 6667;
		addActor(49, 76, 9);

		(cc = addActor(49, 81, 19)).params[0] = 6666;
		cc.params[1] = 76;
		cc.params[2] = 8;

		addPlatform(102, 1, 81, 10, 10 * 7, 10);
		addPlatform(102, 1, 84, 10, 10 * 7, 10);
		addPlatform(102, 1, 87, 10, 15 * 7, 10);

		addEnemy(14, 0, 0, 90, 8);
		addEnemy(14, 0, 0, 90, 7);
		addEnemy(14, 0, 0, 90, 6);
		addEnemy(14, 0, 0, 90, 5);

		addEnemyAt(14, 0, 0, 3150, 160);
		addItemRaw(1, 2565 + Shnyr.nextInt() % 10, 280);
		addItemRaw(1, 2565 + Shnyr.nextInt() % 10, 245);
		addItemRaw(1, 2565 + Shnyr.nextInt() % 10, 210);
		addItemRaw(1, 2565 + Shnyr.nextInt() % 10, 175);

		addItemRaw(1, 2610 + Shnyr.nextInt() % 10, 245);
		addItemRaw(1, 2610 + Shnyr.nextInt() % 10, 210);
		addItemRaw(1, 2610 + Shnyr.nextInt() % 10, 175);

		addItemRaw(1, 3016, 595);
		addItemRaw(1, 3016, 560);
		addItemRaw(1, 3016, 525);
		addItemRaw(1, 3016, 490);

		addItemRaw(1, 3051, 490);
		addItemRaw(1, 3051, 525);

		addItemRaw(1, 2981, 525);


		addEnemy(11, 8, 7, 92, 9);

		addEnemy(110, 101, 3, 81, 18);

		player.posX = player.posX + 40;

	}

	public final void buildStage13()
	{
		addActor(49, 5, 19);
		addActor(49, 17, 30);
		addActor(67, 15, 30);
		addActor(68, 16, 26);
		addEnemy(12, 8, 7, 15, 13);
	}

	/**
	 * Screen type 3 gets a fixed empty 200x10 map with two enemies and one actor placed in pixels,
	 * and returns without reading a file. Otherwise it reads resource "/240/<levelIndex>": height
	 * and width as bytes, then one byte per cell, then sections that each start with an int count.
	 * readByte is signed, so each dimension must stay within 1..127 and their product within the
	 * 2000-byte map.
	 */
	public final void loadLevel(int levelIndex)
	{
		if (screenType == 3)
		{
			mapHeight = 10;
			mapWidth = 200;
			tileMap = new byte[2000];
			addEnemyAt(100, 0, 0, 3 * 30, 9 * 30 + 4);
			addEnemyAt(100, 0, 0, 5 * 30, 10 * 30 + 26);
			addActorRaw(20, 3400, 290);
			return;
		}
		try
		{
			DataInputStream dis = new DataInputStream(Shnyr.Instance.getClass().getResourceAsStream("/240/" + Integer.toString(levelIndex)));
			mapHeight = dis.readByte();
			mapWidth = dis.readByte();
			for (int i = 0; i < mapWidth * mapHeight; i++)
			{
				tileMap[i] = dis.readByte();
			}
			int actorEntries = dis.readInt();
			for (int i = 0; i < actorEntries; i++)
			{
				addActor(dis.readInt(), dis.readInt(), dis.readInt());
			}
			int enemyEntries = dis.readInt();
			for (int i = 0; i < enemyEntries; i++)
			{
				// Enemy records are five ints: type, subtype, value, column and row.
				addEnemy(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
			}
			// Entries in this section are read and skipped
			int skippedEntries = dis.readInt();
			for (int i = 0; i < skippedEntries; i++)
			{
				dis.readInt();
				dis.readInt();
				dis.readInt();
			}
			int coinEntries = dis.readInt();
			for (int i = 0; i < coinEntries; i++)
			{
				addCoin(dis.readInt(), dis.readInt(), dis.readInt());
			}
			int platformEntries = dis.readInt();
			for (int i = 0; i < platformEntries; i++)
			{
				// Platform records are five ints after an implied type of 0: subtype, column, row,
				// width and height.
				addPlatform(0, dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
			}
			int checkpointEntries = dis.readInt();
			for (int i = 0; i < checkpointEntries; i++)
			{
				addCheckpoint(dis.readInt(), dis.readInt(), dis.readInt());
			}
			int itemEntries = dis.readInt();
			for (int i = 0; i < itemEntries; i++)
			{
				addItem(dis.readInt(), dis.readInt(), dis.readInt());
			}
			// Entries in this section are read and skipped
			int lastSkippedEntries = dis.readInt();
			for (int i = 0; i < lastSkippedEntries; i++)
			{
				dis.readInt();
				dis.readInt();
				dis.readInt();
			}
			// Any read error is printed, and the flags are still built from whatever was read.
			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		buildTileFlags();
		levelStartTime = System.currentTimeMillis();
	}

	/**
	 * Code 2 and every code of 11 or more become decoration flags and are zeroed in the map, so
	 * they never block; codes 1 and 3 to 10 stay solid. A raw 27 becomes flag 27, drawn mirrored
	 * by paintTiles.
	 */
	public final void buildTileFlags()
	{
		for (int i = 0; i < mapWidth * mapHeight; i++)
		{
			tileFlags[i] = 0;
			if (tileMap[i] == 2)
			{
				tileFlags[i] = 2;
				tileMap[i] = 0;
			}
			if (tileMap[i] >= 11)
			{
				tileFlags[i] = tileMap[i];
				tileMap[i] = 0;
			}
		}
	}

	/**
	 * Transform 2 is Sprite.TRANS_MIRROR and anchor 40 is Graphics.BOTTOM | RIGHT, so the image is
	 * flipped and placed with its bottom-right corner at (x, y).
	 */
	public static final void drawSpriteCentered(Graphics g, Image src, int x, int y)
	{
		g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), 2, x, y, 40);
	}

	/**
	 * Only the counts are reset; pooled objects keep old data until an add method reinitialises
	 * them. checkpointIndex and the score survive, and startScore snapshots the score for the
	 * level summary.
	 */
	public final void resetLevelState()
	{
		progressFlags = 0;
		coinCount = 0;
		enemyCount = 0;
		platformCount = 0;
		checkpointCount = 0;
		actorCount = 0;
		itemCount = 0;
		projectileCount = 0;
		bonusCollected = 0;
		enemiesDefeated = 0;
		startScore = player.score;
		totalCoins = 0;
		totalEnemies = 0;
		totalBonus = 0;
		boundedCamera = false;
		System.gc();
	}

	/**
	 * Converts tile to pixels with y raised 2 pixels; returns null once 30 enemies exist, and the
	 * totals only grow on success.
	 */
	public final Enemy addEnemy(int type, int subtype, int value, int col, int row)
	{
		if (enemyCount < 30)
		{
			enemies[enemyCount].setup(type, subtype, value, col * 35, row * 35 - 2);
			enemyCount++;
			totalEnemies++;
			return enemies[enemyCount - 1];
		}
		return null;
	}

	public final Enemy addEnemyAt(int type, int subtype, int value, int x, int y)
	{
		if (enemyCount < 30)
		{
			enemies[enemyCount].setup(type, subtype, value, x, y);
			enemyCount++;
			totalEnemies++;
			return enemies[enemyCount - 1];
		}
		return null;
	}

	/**
	 * Returns null once 60 actors exist; slot 60 stays as the spare for removeActor.
	 */
	public final Creature2 addActor(int type, int x, int y)
	{
		if (actorCount < 60)
		{
			actors[actorCount].changeState(type, x * 35, y * 35);
			actorCount++;
			return actors[actorCount - 1];
		}
		return null;
	}

	public final Creature2 addActorRaw(int type, int x, int y)
	{
		if (actorCount < 60)
		{
			actors[actorCount].changeState(type, x, y);
			actorCount++;
			return actors[actorCount - 1];
		}
		return null;
	}

	public final Creature2 addLabelActor(String msg, int x, int y)
	{
		if (actorCount < 60)
		{
			actors[actorCount].initAsLabel(msg, x, y);
			actorCount++;
			return actors[actorCount - 1];
		}
		return null;
	}

	/**
	 * The limit of 20 keeps slot 20 free as the spare for removeItem.
	 */
	public final Creature addItem(int type, int x, int y)
	{
		if (itemCount < 20)
		{
			items[itemCount].setup(type, x * 35, y * 35);
			itemCount++;
			return items[itemCount - 1];
		}
		return null;
	}

	/**
	 * The value is shown as text; nothing is added once five effects are live.
	 */
	public final void addEffect(int type, int value, int x, int y)
	{
		if (effectCount < 5)
		{
			effects[effectCount].init(2, x, y, "" + value);
			effectCount++;
		}
	}

	/**
	 * Silently dropped when five projectiles are live.
	 */
	public final void addProjectile(int type, int speed, int x, int y)
	{
		if (projectileCount < 5)
		{
			projectileX[projectileCount] = x;
			projectileY[projectileCount] = y;
			projectileType[projectileCount] = type;
			projectileSpeed[projectileCount] = speed;
			projectileCount++;
		}
	}

	/**
	 * Starts at speed 0, which updateProjectiles uses as the age of these stationary types.
	 */
	public final void fireLeft(int x, int y)
	{
		addProjectile(123, 0, x, y);
	}

	public final void fireRight(int x, int y)
	{
		addProjectile(124, 0, x, y);
	}

	/**
	 * Places the coin inside its tile: tile (4, 2) gives (155, 80). Only types 0 and 1 are counted
	 * in the totals.
	 */
	public final void addCoin(int type, int x, int y)
	{
		if (coinCount < 160)
		{
			coinType[coinCount] = type;
			coinX[coinCount] = x * 35 + 15;
			coinY[coinCount] = y * 35 + 10;
			coinTime[coinCount] = System.currentTimeMillis() - Shnyr.nextInt() % 200;
			coinCount++;
			if (type == 0)
			{
				totalCoins++;
			}
			if (type == 1)
			{
				totalBonus++;
			}
		}
	}

	/**
	 * A file type of 0 is stored as 2, the still frame in paintCheckpoint. The checkpoint whose
	 * index equals checkpointIndex sets the respawn point 40 pixels above itself, which is how a
	 * reload after death starts at the last one reached.
	 */
	public final void addCheckpoint(int type, int x, int y)
	{
		if (checkpointCount < 5)
		{
			if (type == 0)
			{
				type = 2;
			}
			checkpointType[checkpointCount] = type;
			checkpointX[checkpointCount] = x * 35;
			checkpointY[checkpointCount] = y * 35;
			if (checkpointCount == checkpointIndex)
			{
				respawnX = x * 35;
				respawnY = y * 35 - 40;
			}
			checkpointCount++;
		}
	}

	public final Creature addItemRaw(int type, int x, int y)
	{
		if (itemCount < 20)
		{
			items[itemCount].setup(type, x, y);
			itemCount++;
			return items[itemCount - 1];
		}
		return null;
	}

	public final MapObject addPlatform(int type, int subtype, int x, int y, int w, int h)
	{
		if (platformCount < 60)
		{
			platforms[platformCount].setup(type, subtype, x * 35, y * 35, w, h);
			platformCount++;
			return platforms[platformCount - 1];
		}
		return null;
	}

	public final MapObject addPlatformRaw(int type, int subtype, int x, int y, int w, int h)
	{
		if (platformCount < 60)
		{
			platforms[platformCount].setup(type, subtype, x, y, w, h);
			platformCount++;
			return platforms[platformCount - 1];
		}
		return null;
	}

	/**
	 * Stage 14 is the end screen and keeps the previous topOffset; 1 and 6 give type 1 with offset
	 * 16; 2 and 7 give type 3; others give type 2, both with offset 2.
	 */
	public final int getStageType()
	{
		boundedCamera = false;
		switch (stage)
		{
			case 14:
				return 5;
			case 1:
			case 6:
				topOffset = 16;
				return 1;
			case 7:
			case 2:
				topOffset = 2;
				return 3;
		}
		topOffset = 2;
		return 2;
	}

	public final void onPlayerDeath(int checkpoint)
	{
		player.reset();
		startLevel();
	}

	/**
	 * Order matters: screenType must be set before loadLevel, whose checkpoints set the respawn
	 * point before the player is placed; builders run after placement because stage 12 moves the
	 * player and stage 3 reads checkpointIndex; settleSpawn then drops the player to the ground
	 * before the camera is centred.
	 */
	public final void startLevel()
	{
		clearSpriteFlags();
		resetLevelState();
		clearScores();
		screenType = getStageType();
		loadLevel(stage);
		player.posX = respawnX;
		player.posY = respawnY;
		if (stage == 3)
		{
			buildStage3();
		}
		if (stage == 4)
		{
			buildStage4();
		}
		if (stage == 5)
		{
			buildStage5();
		}
		if (stage == 9)
		{
			buildStage9();
		}
		if (stage == 10)
		{
			buildStage10();
		}
		if (stage == 12)
		{
			buildStage12();
		}
		if (stage == 13)
		{
			buildStage13();
		}
		settleSpawn();
		setCamera(player.posX - 240 / 2, player.posY - 320 / 2);
		setCameraTarget(player);
		markSpritesLoaded();
		loadSprites();
		player.reset();
		mode = 1;
		running = true;
		stateTime = 0L;
		levelStartTime = System.currentTimeMillis();
	}

	/**
	 * Moves the player down one pixel at a time until the pixel under their feet is solid; the map
	 * bottom counts as solid, so the loop always ends.
	 */
	public final void settleSpawn()
	{
		player.drawX = 0;
		player.drawY = 0;
		while (isSolidAt(player.posX, player.posY + Player2.height + 1) == 0)
		{
			player.posY++;
		}
	}

	/**
	 * Runs the ending as a blocking sequence with its own 45 ms loops and runs it only once. It
	 * moves the first type-12 enemy to a fixed spot as type 15, walks the player to x 540 (15 * 35
	 * + 15), plays two cutscenes, animates the kind-68 actor until phase 2, then walks to x 580
	 * three pixels per step, kicks and attacks three times before finishing.
	 */
	public final void runEnding()
	{
		int i;
		if ((progressFlags & 1) == 0)
		{
			progressFlags = 1;
			Creature2 dummy = null;
			for (i = 0; i < actorCount; i++)
			{
				if (actors[i].kind == 68)
				{
					dummy = actors[i];
				}
			}
			for (i = 0; i < enemyCount; i++)
			{
				if (enemies[i].type == 12)
				{
					enemies[i].type = 15;
					enemies[i].posX = 595;
					enemies[i].posY = 30 * 35;
					break;
				}
			}
			showCutscene(140);
			while (player.posX < 15 * 35 + 15)
			{
				rightHeld = true;
				updateGame();
				refreshScreen();
				try
				{
					Thread.sleep(45L);
				}
				catch (Exception e)
				{
				}
			}
			rightHeld = false;
			player.updatePhysics();
			showCutscene(141);
			dummy.phase = 1;
			while (dummy.phase != 2)
			{
				dummy.update();
				refreshScreen();
				try
				{
					Thread.sleep(45L);
				}
				catch (Exception e)
				{
				}
			}
			enemies[0].type = 17;
			while (player.posX < 580)
			{
				rightHeld = true;
				player.posX += 3;
				refreshScreen();
				try
				{
					Thread.sleep(45L);
				}
				catch (Exception ex)
				{
				}
			}
			rightHeld = false;
			player.startKick();
			while (player.action == 13)
			{
				player.updatePhysics();
				refreshScreen();
				try
				{
					Thread.sleep(45L);
				}
				catch (Exception e)
				{
				}
			}
			waitAnimation();
			waitAnimation();
			waitAnimation();
		}
		finishLevel();
	}

	/**
	 * Starts an attack and keeps updating and repainting until the player's action is no longer
	 * 10.
	 */
	public final void waitAnimation()
	{
		player.startAttack();
		while (player.action == 10)
		{
			updateGame();
			refreshScreen();
			try
			{
				Thread.sleep(45L);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * While charging, only a press of the action key is handled. A pause press clears the key so
	 * it is not seen again, then pauses; a cycle press switches weapon; bit 4096 clears both
	 * masks. Those branches return early and update pendingKey themselves.
	 */
	public final void handleInput()
	{
		if (player.charging)
		{
			if ((GameCanvas.pendingKey & keyAction) == 0 && (GameCanvas.keyMask & keyAction) != 0)
			{
				player.useAction();
			}
			GameCanvas.pendingKey = GameCanvas.keyMask;
			return;
		}
		if ((GameCanvas.pendingKey & keyPause) == 0 && (GameCanvas.keyMask & keyPause) != 0)
		{
			GameCanvas.pendingKey = GameCanvas.keyMask;
			GameCanvas.keyMask &= ~keyPause;
			pauseGame();
			return;
		}
		if ((GameCanvas.pendingKey & keyCycle) == 0 && (GameCanvas.keyMask & keyCycle) != 0)
		{
			GameCanvas.pendingKey = GameCanvas.keyMask;
			player.cycleWeapon();
			return;
		}
		if ((GameCanvas.pendingKey & 4096) == 0 && (GameCanvas.keyMask & 4096) != 0)
		{
			GameCanvas.keyMask = keyNone;
			GameCanvas.pendingKey = keyNone;
			return;
		}
		if ((GameCanvas.keyMask & keyLeft) != 0)
		{
			if ((GameCanvas.pendingKey & keyLeft) == 0)
			{
				leftPressTime = System.currentTimeMillis();
			}
			leftHeld = true;
		}
		else
		{
			leftHeld = false;
		}
		if ((GameCanvas.keyMask & keyRight) != 0)
		{
			if ((GameCanvas.pendingKey & keyRight) == 0)
			{
				rightPressTime = System.currentTimeMillis();
			}
			rightHeld = true;
		}
		else
		{
			rightHeld = false;
		}
		if ((GameCanvas.keyMask & keyDown) != 0 && (GameCanvas.pendingKey & keyDown) == 0)
		{
			player.snapToSurface();
		}
		// A jump press with a direction held turns into a directional jump.
		if ((GameCanvas.keyMask & keyJump) != 0 && (GameCanvas.pendingKey & keyJump) == 0)
		{
			if (leftHeld)
			{
				player.jumpLeft();
			}
			else if (rightHeld)
			{
				player.jumpRight();
			}
			else
			{
				player.startJump(0);
			}
		}
		if ((GameCanvas.keyMask & keyJump) == 0 && (GameCanvas.pendingKey & keyJump) != 0)
		{
			player.finishJump(0);
		}
		if ((GameCanvas.keyMask & keyJumpLeft) != 0 && (GameCanvas.pendingKey & keyJumpLeft) == 0)
		{
			player.jumpLeft();
		}
		if ((GameCanvas.keyMask & keyJumpRight) != 0 && (GameCanvas.pendingKey & keyJumpRight) == 0)
		{
			player.jumpRight();
		}
		if ((GameCanvas.keyMask & keyJumpRight) == 0 && (GameCanvas.pendingKey & keyJumpRight) != 0)
		{
			jumpingRight = false;
			player.finishJump(0);
		}
		if ((GameCanvas.keyMask & keyJumpLeft) == 0 && (GameCanvas.pendingKey & keyJumpLeft) != 0)
		{
			jumpingLeft = false;
			player.finishJump(0);
		}
		// Action fires on release, and only when it was the only key down on the previous frame.
		if (GameCanvas.pendingKey == keyAction && GameCanvas.keyMask != keyAction)
		{
			player.useAction();
		}
		if ((GameCanvas.keyMask & keyInteract) != 0 && (GameCanvas.pendingKey & keyInteract) == 0)
		{
			player.interact();
		}
		// Storing the mask here is what makes next frame's press and release tests work.
		GameCanvas.pendingKey = GameCanvas.keyMask;
	}

	/**
	 * Fills the hole with the last live item, moves the spare from slot 20 into the tail and parks
	 * the removed item in slot 20. With five items, removing index 1 sets items[1] = items[4],
	 * items[4] = old items[20], items[20] = removed.
	 */
	public final Creature removeItem(Creature item)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (items[i] == item)
			{
				items[i] = items[itemCount - 1];
				items[itemCount - 1] = items[20];
				items[20] = item;
				itemCount--;
				return item;
			}
		}
		return null;
	}

	/**
	 * Same rotation as removeItem, using slot 60 as the spare.
	 */
	public final void removeActor(Creature2 actor)
	{
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i] == actor)
			{
				actors[i] = actors[actorCount - 1];
				actors[actorCount - 1] = actors[60];
				actors[60] = actor;
				actorCount--;
				return;
			}
		}
	}

	/**
	 * Paused, it draws the normal game screen; otherwise a fixed scene with the animated walker,
	 * whose y is pinned to 0.
	 */
	public final void paintTitle(Graphics g)
	{
		if (mode == 100)
		{
			paintScreen(g);
			return;
		}
		titleWalker.update();
		titleWalker.posY = 0;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		for (int i = 0; i <= 7; i++)
		{
			g.drawImage(sprites[283], i * 35, 320, 32 + 4);
			for (int j = 0; j < 9; j++)
			{
				g.drawImage(sprites[287], i * 35, 320 - 35 * (j + 1), 32 + 4);
			}
		}
		for (int i = -1; i <= 7; i++)
		{
			g.drawImage(sprites[285], i * 35, 300, 32 + 4);
		}
		g.drawImage(sprites[91], 10, 215, 32 + 4);
		g.drawImage(sprites[91], 200, 215, 32 + 4);
		g.drawImage(sprites[251], 130, 288, 32 + 4);
		player.drawFacingRight(g, 10, 290);
		titleWalker.drawWalker(g, 0, 288);
		for (int i = 0; i <= 9; i++)
			g.drawImage(sprites[148], i * 25 - 10, 5, Shnyr.LEFTTOP);
	}

	/**
	 * Persists the settings through GameCanvas.saveSettings, which checkScoreSave and startLevel
	 * rely on.
	 */
	public final void clearScores()
	{
		GameCanvas.saveSettings();
	}

	public final void refreshScreen()
	{
		Shnyr.Menu.repaintAndWait();
	}

	/**
	 * After 5 seconds any key clears input, stops the frame loop and opens the main menu; until
	 * then pendingKey just follows the mask.
	 */
	public final void checkTimeout()
	{
		if ((System.currentTimeMillis() > levelStartTime + 5000L) && (GameCanvas.pendingKey != 0))
		{
			GameCanvas.keyMask = keyNone;
			GameCanvas.pendingKey = keyNone;

			GameCanvas.inMenu = true;

			running = false;
			GameCanvas.resumeReady = false;
			Shnyr.Menu.showMainMenu();
			return;
		}
		GameCanvas.pendingKey = GameCanvas.keyMask;
	}

	/**
	 * Adds three actors of kind 8 at randomly nudged positions; dir sets the side and the sign of
	 * the horizontal speed, and the vertical speed is 4 plus a random 0 to 3.
	 */
	public final void spawnSparks(int x, int y, int dir)
	{
		for (int i = 0; i < 3; i++)
		{
			Creature2 actor;
			if ((actor = addActorRaw(8, x + dir * Shnyr.nextInt() % 5, y + Shnyr.nextInt() % 5)) != null)
			{
				actor.speedX = dir * (3 + Shnyr.nextInt() % 3);
				actor.speedY = 4 + Shnyr.nextInt() % 4;
			}
		}
	}

	/**
	 * Returns the value before incrementing, so the first call gives 1000.
	 */
	public final int nextId()
	{
		idCounter++;
		return idCounter - 1;
	}

	/**
	 * Matches on the item's kind field and returns the first live match, or null.
	 */
	public final Creature findItemById(int id)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (items[i].kind == id)
			{
				return items[i];
			}
		}
		return null;
	}

	public final void paintEffects(Graphics g)
	{
		for (int i = 0; i < effectCount; i++)
		{
			effects[i].render(g, -cameraX, -cameraY);
		}
	}
}
