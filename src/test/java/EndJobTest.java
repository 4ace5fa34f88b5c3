/*
 * Plays stage 13 from Continue to its ending and follows what comes after: stage 14 on screen type
 * 5, the score saved, the score found among the records, and 5 leading back to the main menu with
 * the game thread stopped.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Job 4: stage 13's ending, the end screen with the score, the score in the records, 5 leaves
public class EndJobTest extends GameTest {
	@Test
	public void theEndingLeadsToTheEndScreenAndTheScoreIntoTheRecords() {
		startMidlet("memory");
		GameThread.stage = 13;
		waitForMenu();
		choose("Продолжить");
		waitFor("stage 13 runs", 10000, () -> GameThread.running && GameThread.stage == 13 && GameThread.mode == 1);
		walkRightUntil("stage 13 ends", 60000, () -> GameThread.stage != 13);
		waitFor("the end screen", 5000, () -> GameThread.stage == 14 && GameCanvas.game.screenType == 5);
		int score = GameThread.player.score;
		assertTrue("a coin on the way scored", score >= 100);
		waitFor("the score is saved", 8000, () -> GameThread.scoreSaved);
		boolean listed = false;
		// Any one equal entry is enough, because the score's rank among the records is not
		// checked.
		for (int record : GameCanvas.records)
			listed |= record == score;
		assertTrue("the score is in the records", listed);
		press(KEY_5);
		waitFor("the main menu", 3000, () -> GameCanvas.inMenu && GameCanvas.screenState == 1);
		assertFalse(GameThread.running);
		assertEquals("Играть", GameCanvas.currentMenu[0]);
	}
}
