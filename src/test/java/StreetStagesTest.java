/*
 * Plays stage 1 and then stage 2 in one session, in name order from a to g, each test starting
 * where the last one left the player: after the opening cutscene, then at the first checkpoint,
 * which the lost-life test restarts from, and finally on into stages 2 and 3. Positions and enemy
 * fields are written directly, so each situation comes up at once instead of through play.
 * aimNextBottle keeps rewriting a thrown bottle's x on every poll until it lands, which makes it
 * hit or miss on demand.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Stages 1 and 2 played in order: cutscene keys, checkpoints, an enemy shot down, a lost last life,
// the end of stage 1, stage 2's bottles and its end past the car
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreetStagesTest extends GameTest {
	static Player2 player;
	static GameThread game;

	@BeforeClass
	public static void boot() {
		startMidlet("memory");
		waitForMenu();
		choose("Играть");
		player = GameThread.player;
		game = GameCanvas.game;
	}

	@Test
	public void aCutsceneStarShowsTheNextLineAndPoundEndsIt() {
		// Star must show the next subtitle of script 106 while the cutscene keeps running. Pound
		// ends it, and the wait passes once the cutscene has stopped or moved on to another
		// script.
		waitFor("the first cutscene's first line", 8000, () -> game.cutscene.running && "Опять этот район... Надо найти Серёгу.".equals(game.cutscene.subtitle));
		press(KEY_STAR);
		assertEquals("Жми 5, чтобы ударить.", game.cutscene.subtitle);
		assertTrue(game.cutscene.running);
		press(KEY_POUND);
		waitFor("the cutscene ends", 1000, () -> game.cutscene.levelIndex != 106 || !game.cutscene.running);
		skipCutscenes(2000);
	}

	@Test
	public void bWalkingToACheckpointSavesIt() {
		walkRightUntil("the first checkpoint", 30000, () -> GameThread.checkpointIndex == 1);
		// Checkpoint 1 is of type 1, and its y is the top of the last row, 9 * 35 = 315 on the
		// 10-row street map.
		assertEquals(1, game.checkpointType[1]);
		assertEquals("on the floor", (GameThread.mapHeight - 1) * 35, game.checkpointY[1]);
		boolean label = false;
		for (int i = 0; i < game.actorCount; i++)
			label |= "Точка сохранения".equals(game.actors[i].text);
		assertTrue("the checkpoint says so", label);
	}

	@Test
	public void cThePistolHitsAnEnemyUntilItFalls() {
		// Two presses of star must switch weaponMode to 51.
		press(KEY_STAR);
		press(KEY_STAR);
		assertEquals(51, player.weaponMode);
		player.facing = 2;
		Enemy enemy = game.enemies[1];
		int enemies = game.enemyCount;
		enemy.posX = player.posX + 60;
		skipCutscenes(300); // an enemy coming near stops the player with a cutscene first
		// Before each shot the enemy is put 60 px ahead again. A hit shows as hurtUntil lying in
		// the future, and 2 s pass before the next shot, so three hits must bring health to 0.
		for (int shot = 0; shot < 3; shot++) {
			enemy.posX = player.posX + 60;
			press(KEY_5);
			waitFor("a hit", 2000, () -> System.currentTimeMillis() < enemy.hurtUntil);
			sleep(2000);
		}
		assertEquals(0, enemy.health);
		waitFor("it falls off", 5000, () -> game.enemyCount == enemies - 1);
	}

	@Test
	public void dLosingTheLastLifeRestartsAtTheCheckpoint() {
		// With one life left, enemy 0 is put 10 px from the player at the same height with
		// nextActionTime 0. After the knock-out, the restart must bring back three lives and put
		// the player at column 25 (x 875), the first checkpoint.
		player.lives = 1;
		Enemy fighter = game.enemies[0];
		fighter.posX = player.posX + 10;
		fighter.posY = player.posY;
		fighter.nextActionTime = 0;
		waitFor("the last life is lost", 3000, () -> player.knockedOut);
		waitFor("the stage restarts at the checkpoint", 5000, () -> !player.knockedOut && player.lives == 3 && player.posX == 25 * 35);
		assertEquals(1, GameThread.checkpointIndex);
		assertEquals(1, GameThread.stage);
	}

	@Test
	public void eTheLastCheckpointEndsStageOneAndStageTwoStartsAtItsStart() {
		// Mode 3 or 4 marks the end of stage 1. Stage 2 must then load with screen type 3, two
		// enemies (the first of type 100), and the player right of x 230.
		walkRightUntil("the last checkpoint", 40000, () -> GameThread.mode == 3 || GameThread.mode == 4);
		assertEquals(1, GameThread.stage);
		skipCutscenes(500);
		waitFor("stage 2", 5000, () -> GameThread.stage == 2 && GameThread.mode == 1);
		assertEquals(3, game.screenType);
		assertTrue("right of the throwers", player.posX > 230);
		assertEquals(2, game.enemyCount);
		assertEquals(100, game.enemies[0].type);
		assertEquals(0, GameThread.isSolidAt(1000, 200));
	}

	@Test
	public void fBottlesTakeALifeOnAHitAndScoreANearMiss() {
		// A bottle landing 20 px right of the player's left side has to cost a life. One landing
		// 30 px to the left has to score as a near miss.
		int lives = player.lives, score = player.score;
		aimNextBottle(20);
		assertTrue("a hit takes a life", player.lives < lives);
		aimNextBottle(-30);
		assertTrue("a near miss scores", player.score > score);
	}

	// steers the next bottle thrown to land this far right of the player's left side
	static void aimNextBottle(int offset) {
		// A thrown bottle is a kind-19 actor that isn't done and is rising (speedY below 0). The
		// last such actor found is used.
		final Creature2[] bottle = new Creature2[1];
		waitFor("a bottle is thrown", 8000, () -> {
			for (int i = 0; i < game.actorCount; i++)
				if (game.actors[i].kind == 19 && !game.actors[i].done && game.actors[i].speedY < 0)
					bottle[0] = game.actors[i];
			return bottle[0] != null;
		});
		waitFor("the bottle lands", 5000, () -> {
			// The bottle's x is set on every poll to the camera x plus the player's screen x plus
			// offset. The wait ends once its kind is no longer 19.
			bottle[0].posX = GameThread.cameraX + player.screenPosX + offset;
			return bottle[0].kind != 19;
		});
	}

	@Test
	public void gWalkingPastTheCarEndsStageTwoAndStageThreeLoads() {
		// Lives are refilled, and the camera and player are moved to x 3200 and 3300. Walking on
		// must end stage 2 with enemy 0 in phase 5, and then stage 3 must load with a map 100
		// columns wide.
		player.lives = 3;
		GameThread.cameraX = 3200;
		player.posX = 3300;
		walkRightUntil("stage 2 ends", 20000, () -> GameThread.mode == 3 || GameThread.mode == 4);
		assertEquals(5, game.enemies[0].phase);
		waitFor("stage 3", 5000, () -> GameThread.stage == 3 && GameThread.mode == 1);
		assertEquals(100, GameThread.mapWidth);
	}
}
