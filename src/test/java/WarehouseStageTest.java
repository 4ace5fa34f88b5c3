import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Stage 3 (a building): a moving platform carries the player, walking into a crate pushes it
public class WarehouseStageTest extends GameTest {
	static Player2 player;
	static GameThread game;

	@BeforeClass
	public static void boot() {
		startMidlet("memory");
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
		GameThread.cameraX = x - 100;
		GameThread.cameraY = y - 200;
		player.posX = x;
		player.posY = y;
		player.verticalSpeed = 0;
		choose("Продолжить");
		waitFor("the game resumes", 2000, () -> GameThread.mode == 1);
	}

	@Test
	public void aMovingPlatformCarriesThePlayer() {
		MapObject platform = null;
		for (int i = 0; i < game.platformCount; i++)
			if (game.platforms[i].type == 102 && game.platforms[i].pathX[0] == 2 && game.platforms[i].posY == 14 * 35)
				platform = game.platforms[i];
		MapObject ride = platform;
		teleport(platform.posX + 10, platform.posY - 20);
		waitFor("the player stands on it", 3000, () -> player.groundItem == ride);
		int offset = player.posX - ride.posX, start = ride.posX;
		waitFor("the platform moves", 5000, () -> Math.abs(ride.posX - start) > 20);
		assertEquals(ride, player.groundItem);
		assertEquals(offset, player.posX - ride.posX);
	}

	@Test
	public void walkingIntoACratePushesIt() {
		Creature crate = null;
		for (int i = 0; i < game.itemCount; i++)
			if (game.items[i].kind == 1 && game.items[i].posX == 64 * 35)
				crate = game.items[i];
		int start = crate.posX;
		teleport(start - 45, 19 * 35 + 2);
		player.facing = 2;
		hold(KEY_6, 1500);
		assertTrue("the crate moved right", crate.posX > start + 10);
		assertTrue("the player follows it", player.posX + Player2.width > start);
	}
}
