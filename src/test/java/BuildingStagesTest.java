/*
 * Runs stage 3 and then stage 4 in one MIDlet session, with the tests ordered by name from a to d
 * because each one starts where the last left off: the boss test ends stage 3 and loads stage 4,
 * which the door test needs. Most moves go through teleport, which pauses with the pound key,
 * rewrites the camera and the player while the game is paused, and resumes through the pause menu.
 * The player and the game thread are fetched once in boot and shared by every test.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Stages 3 and 4 (buildings): a moving platform carries the player, walking into a crate pushes it,
// bombs taken with 0 and thrown with 5 bring stage 3's boss down, 0 opens a door and uses stage 4's exit
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildingStagesTest extends GameTest {
	static Player2 player;
	static GameThread game;

	@BeforeClass
	public static void boot() {
		startMidlet("memory");
		// The stage is set before the menu appears so that choosing Continue starts stage 3
		// directly.
		GameThread.stage = 3;
		waitForMenu();
		choose("Продолжить");
		waitFor("stage 3 runs", 10000, () -> GameThread.running && GameThread.stage == 3 && GameThread.mode == 1);
		player = GameThread.player;
		game = GameCanvas.game;
		sleep(2500);
		skipCutscenes(500);
	}

	// pauses, puts the player at x, y (feet) with the camera on it, and continues
	static void teleport(int x, int y) {
		press(KEY_POUND);
		waitFor("the pause", 2000, () -> GameThread.mode == 100);
		// The camera goes 100 px left of and 200 px above the feet, so for x 500 and y 667 it
		// starts at 400, 467 and the player is on screen at once.
		GameThread.cameraX = x - 100;
		GameThread.cameraY = y - 200;
		player.posX = x;
		player.posY = y;
		// Clearing the vertical speed keeps a fall that was under way from carrying over to the
		// new spot.
		player.verticalSpeed = 0;
		choose("Продолжить");
		waitFor("the game resumes", 2000, () -> GameThread.mode != 100);
	}

	// the item of this kind that the stage placed in this column
	static Creature itemAt(int kind, int col) {
		// An item matches by kind and by an x equal to the column times 35, the tile size used
		// throughout. An item that has moved off its column is no longer found, and the method
		// returns null.
		for (int i = 0; i < game.itemCount; i++)
			if (game.items[i].kind == kind && game.items[i].posX == col * 35)
				return game.items[i];
		return null;
	}

	@Test
	public void aMovingPlatformCarriesThePlayer() {
		// Picks the type-102 platform whose path starts at 2 and which sits on row 14 (y 490). If
		// several match, the last one wins.
		MapObject platform = null;
		for (int i = 0; i < game.platformCount; i++)
			if (game.platforms[i].type == 102 && game.platforms[i].pathX[0] == 2 && game.platforms[i].posY == 14 * 35)
				platform = game.platforms[i];
		// A copy in an effectively final local is needed for the lambdas below.
		MapObject ride = platform;
		// The player appears 10 px in from the platform's left and 20 px above its top, so it
		// falls onto the platform.
		teleport(platform.posX + 10, platform.posY - 20);
		waitFor("the player stands on it", 3000, () -> player.groundPlatform == ride);
		// The offset from the platform's left edge is taken once the player is standing. The
		// platform then has to move more than 20 px while the offset stays the same, which shows
		// the player moved with it rather than sliding.
		int offset = player.posX - ride.posX, start = ride.posX;
		waitFor("the platform moves", 5000, () -> Math.abs(ride.posX - start) > 20);
		assertEquals(ride, player.groundPlatform);
		assertEquals(offset, player.posX - ride.posX);
	}

	@Test
	public void bWalkingIntoACratePushesIt() {
		// The crate is the kind-1 item in column 64 (x 2240). The player starts 45 px left of it
		// at the same floor height as the other teleports, faces right (facing 2) and walks for
		// 1.5 s.
		Creature crate = itemAt(1, 64);
		int start = crate.posX;
		teleport(start - 45, 19 * 35 + 2);
		player.facing = 2;
		hold(KEY_6, 1500);
		assertTrue("the crate moved right", crate.posX > start + 10);
		// The player's right edge, posX + width, must pass the crate's old left edge.
		assertTrue("the player follows it", player.posX + Player2.width > start);
	}

	@Test
	public void cBombsTakenAndThrownAtTheBossEndStage3() {
		// Reaching x 3260 either switches mode to 5 or starts a cutscene first. Any cutscene is
		// skipped before mode 5 is checked.
		teleport(3260, 19 * 35 + 2);
		waitFor("the boss", 5000, () -> GameThread.mode == 5 || game.cutscene.running);
		skipCutscenes(500);
		assertEquals(5, GameThread.mode);
		press(GameCanvas.softKeyLeft);
		// After the left soft key is pressed, bit 0x800 of keyMask must be clear.
		assertEquals("the soft key let go", 0, GameCanvas.keyMask & 0x800);
		Creature boss = game.findItemById(19);
		// The boss, id 19, starts with 8 segments and loses one per bomb.
		assertEquals(8, boss.segments);
		hitTheBossWithABomb();
		assertEquals(7, boss.segments);
		// Setting segments to 1 makes the next hit the last one, which saves six more rounds (7
		// down to 1).
		boss.segments = 1;
		hitTheBossWithABomb();
		waitFor("stage 4", 5000, () -> GameThread.stage == 4 && GameThread.mode == 1);
	}

	/**
	 * Waits for a kind-17 actor that has stopped moving vertically (speedY 0), lies left of x
	 * 3400, and has either a negative phase or more than 2500 ms left. It then teleports just left
	 * of that actor facing right, takes it with 0, throws it with 5, and waits until the boss
	 * loses a segment or is finished.
	 */
	static void hitTheBossWithABomb() {
		Creature boss = game.findItemById(19);
		int segments = boss.segments;
		// A one-element array lets the lambda hand back what it found, since a lambda can only
		// read effectively final locals.
		final Creature2[] bomb = new Creature2[1];
		waitFor("a bomb lands with time to spare", 20000, () -> {
			for (int i = 0; i < game.actorCount; i++) {
				Creature2 actor = game.actors[i];
				// The phase in seconds minus the time since deadline, in ms. Phase 4 with 1000 ms
				// gone gives 3000, which is enough; phase 3 with 600 ms gone gives 2400, which is
				// too little.
				long left = actor.phase * 1000L - (System.currentTimeMillis() - actor.deadline);
				// Later matches overwrite earlier ones, so the last matching actor in the array is
				// used.
				if (actor.kind == 17 && actor.speedY == 0 && actor.posX < 3400 && (actor.phase < 0 || left > 2500))
					bomb[0] = actor;
			}
			return bomb[0] != null;
		});
		teleport(bomb[0].posX - Player2.width - 10, 19 * 35 + 2);
		player.facing = 2;
		press(KEY_0);
		assertTrue("the bomb is taken", player.heldItem != null);
		press(KEY_5);
		// segments is the count from before the throw, so any single lost segment ends the wait.
		waitFor("the bomb hits", 3000, () -> boss.segments < segments || boss.finished);
	}

	@Test
	public void dZeroOpensADoorAndUsesTheExitOfStage4() {
		// The kind-3 item in column 20 is the door. Pressing 0 right beside it while facing right
		// must turn its kind to 2.
		Creature door = itemAt(3, 20);
		teleport(door.posX - Player2.width - 8, 19 * 35 + 2);
		player.facing = 2;
		press(KEY_0);
		assertEquals("the door is open", 2, door.kind);
		// Column 95 is x 3330. From there, two presses of 0 have to lead to stage 5.
		teleport(95 * 35 + 5, 19 * 35 + 2);
		press(KEY_0);
		press(KEY_0);
		waitFor("stage 5", 5000, () -> GameThread.stage == 5 && GameThread.mode == 1);
	}
}
