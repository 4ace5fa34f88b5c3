/*
 * Checks that settings survive a restart by running the first session in a separate JVM with its
 * own user.home, then booting the MIDlet again in this JVM against the same folder. main is that
 * child run: it turns sound off, plays stage 1 to its end, prints the score, and reports through
 * its exit code whether stage 2 was reached. The test reads the printed score from the child's log
 * and compares it with the score that Continue restores.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Job 12: scores, sound, stage and score are kept in the record store "Set" across a restart
public class ContinueJobTest extends GameTest {
	// the first run of the MIDlet, in its own JVM: sound off, stage 1 played to its end, stage 2 started
	public static void main(String[] args) {
		try {
			startMidlet("file");
			waitForMenu();
			choose("Звук включен");
			newGame();
			walkRightUntil("stage 2 starts", 120000, () -> GameThread.stage == 2 && GameThread.mode == 1);
			sleep(500);
			System.out.println("saved score " + GameThread.player.score);
		} finally {
			// The exit code is 0 only when stage 2 is running, so a timeout or an exception in the
			// child still ends its JVM, and the non-zero exit fails the test.
			System.exit(GameThread.stage == 2 ? 0 : 1);
		}
	}

	@Test
	public void continueStartsTheSavedStageWithTheSavedScore() throws Exception {
		File home = Files.createTempDirectory("shnyr").toFile();
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), "ContinueJobTest").redirectErrorStream(true).redirectOutput(new File(home, "log")).start();
		int exit = first.waitFor();
		String output = new String(Files.readAllBytes(new File(home, "log").toPath()), "UTF-8");
		assertEquals(output, 0, exit);
		// The regex keeps only the digits after "saved score ". If nothing matches, the whole log
		// is left and parseInt throws.
		int saved = Integer.parseInt(output.replaceAll("(?s).*saved score (\\d+).*", "$1"));
		assertTrue("coins of stage 1 scored", saved > 0);

		System.setProperty("user.home", home.getPath());
		startMidlet("file");
		waitForMenu();
		assertEquals(2, GameCanvas.screenState);
		assertEquals("Звук выключен", GameCanvas.currentMenu[2]);
		assertFalse(GameCanvas.soundOn);
		choose("Рекорды");
		press(KEY_5);
		assertEquals(2, GameCanvas.screenState);
		choose("Продолжить");
		waitFor("the saved stage runs", 10000, () -> GameThread.running && GameThread.mode == 1);
		assertEquals(2, GameThread.stage);
		assertEquals(saved, GameThread.player.score);
	}
}
