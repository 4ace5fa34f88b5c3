/*
 * Choosing Exit must make notifyDestroyed the only call the host sees.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Job 11: "Выход" ends the MIDlet
public class ExitJobTest extends GameTest {
	@Test
	public void exitEndsTheMidlet() {
		startMidlet("memory");
		waitForMenu();
		choose("Выход");
		waitFor("the MIDlet ends", 3000, () -> hostCalls.contains("notifyDestroyed"));
		assertEquals("[notifyDestroyed]", hostCalls.toString());
	}
}
