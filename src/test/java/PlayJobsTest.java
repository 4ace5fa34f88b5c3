/*
 * Plays stage 1 with one MIDlet for the whole class. Before each test a new game starts unless one
 * is already running, so a test may end with the game either running or stopped. The tests cover
 * walking, coin scoring and a jump, pausing with the pound key, and three outside pauses: the
 * host's pauseApp, another Displayable made current, and pauseApp while the main menu shows, which
 * must change nothing. assertPaused and assertResumed hold the shared checks of the pause menu and
 * of frames running again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Jobs 3, 5 and 13: playing, pausing and continuing, and the host pausing the game (and nothing in the main menu)
public class PlayJobsTest extends GameTest {
	@BeforeClass
	public static void boot() {
		startMidlet("memory");
		waitForMenu();
	}

	@Before
	public void aGameRuns() {
		if (!GameThread.running)
			newGame();
	}

	@Test
	public void aNewGameWalksCollectsCoinsAndJumps() {
		Player2 player = GameThread.player;
		assertEquals(1, GameThread.stage);
		assertEquals(3, player.lives);
		assertEquals(11, GameCanvas.game.coinCount);
		assertEquals(2, GameCanvas.game.enemyCount);
		int x = player.posX, score = player.score;
		hold(KEY_6, 2500);
		assertTrue("walked right", player.posX > x + 90);
		assertTrue("a coin scored", player.score >= score + 100);
		int floor = player.posY;
		// keyPressed and keyReleased are called on the canvas directly, so 2 stays down until a
		// rise of more than 50 px is seen.
		Shnyr.Menu.keyPressed(KEY_2);
		waitFor("the jump rises", 2000, () -> player.posY < floor - 50);
		Shnyr.Menu.keyReleased(KEY_2);
		waitFor("the jump lands", 3000, () -> player.posY == floor && player.state == 1);
		waitFor("the score shows", 3000, () -> player.displayedScore == player.score);
		// The player object captured at the start must show a displayed score of 0 after pausing
		// and starting a new game.
		press(KEY_POUND);
		newGame();
		assertEquals("a new game shows no score", 0, player.displayedScore);
	}

	@Test
	public void poundPausesAndContinueResumesWhereItStopped() {
		press(KEY_POUND);
		assertPaused();
		int x = GameThread.player.posX, y = GameThread.player.posY;
		// The position and frame count are taken while paused. They must stay put for 0.5 s and
		// advance again after Continue.
		long frames = GameThread.frameCount;
		sleep(500);
		assertEquals(x, GameThread.player.posX);
		assertEquals(y, GameThread.player.posY);
		choose("Продолжить");
		assertResumed();
		assertTrue("the game runs again", GameThread.frameCount > frames);
	}

	@Test
	public void theHostsPauseAndAHiddenScreenPauseTheGame() {
		MIDletBridge.getMIDletAccess().pauseApp();
		assertPaused();
		choose("Продолжить");
		assertResumed();
		// Making a Form current hides the canvas and pauses the game. Showing the canvas again
		// must leave it paused until Continue is chosen.
		Display.getDisplay(Shnyr.Instance).setCurrent(new Form("call"));
		waitFor("the game pauses", 3000, () -> GameThread.mode == 100);
		Display.getDisplay(Shnyr.Instance).setCurrent(Shnyr.Menu);
		sleep(300);
		assertPaused();
		choose("Продолжить");
		assertResumed();
		// After ExitToMenu, pauseApp must leave the main menu in place (screen state 1, first
		// entry "Играть") instead of switching to the pause menu.
		Shnyr.Instance.ExitToMenu();
		MIDletBridge.getMIDletAccess().pauseApp();
		sleep(300);
		assertEquals(1, GameCanvas.screenState);
		assertEquals("Играть", GameCanvas.currentMenu[0]);
		newGame();
		assertEquals(1, GameThread.stage);
	}

	static void assertPaused() {
		assertEquals(100, GameThread.mode);
		assertTrue(GameCanvas.inMenu);
		assertEquals(2, GameCanvas.screenState);
		assertEquals("Продолжить", GameCanvas.currentMenu[0]);
	}

	static void assertResumed() {
		waitFor("the game resumes", 2000, () -> GameThread.mode == 1);
		assertFalse(GameCanvas.inMenu);
		long frames = GameThread.frameCount;
		// More than five frames have to pass, and mode must still be 1 afterwards, so a resume
		// that pauses again at once fails.
		waitFor("frames pass", 2000, () -> GameThread.frameCount > frames + 5);
		assertEquals(1, GameThread.mode);
	}
}
