import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Job 10: "Бесплатный чат" asks the host to open the publisher's page, then the MIDlet ends
public class ChatJobTest extends GameTest {
	@Test
	public void freeChatOpensThePublishersPageAndEnds() {
		startMidlet("memory");
		waitForMenu();
		choose("Бесплатный чат");
		// hostCalls holds only platformRequest and notifyDestroyed, in call order.
		waitFor("the MIDlet ends", 3000, () -> hostCalls.contains("notifyDestroyed"));
		// The page request must be the first host call, and the end comes after it.
		assertEquals("platformRequest http://publisher.example/games", hostCalls.get(0));
		assertTrue(hostCalls.indexOf("notifyDestroyed") > 0);
	}
}
