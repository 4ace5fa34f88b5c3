import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import static org.junit.Assert.assertTrue;

// Starts the real MIDlet Shnyr in MicroEmulator, in-process and headless, and plays it through its key handler.
public abstract class GameTest {
	/**
	 * These are the character codes of '0' to '8', '*' and '#', which MIDP uses as the key codes
	 * of those keys.
	 */
	static final int KEY_0 = 48, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, KEY_STAR = 42, KEY_POUND = 35;
	/**
	 * Filled by the host proxy set up in startMidlet and never cleared.
	 */
	static final List<String> hostCalls = new ArrayList<String>();

	// boots the MIDlet (with the record store kind given) and waits for the main or resume menu after the intro
	static void startMidlet(String rms) {
		// The system class loader makes the MIDlet's classes the same ones whose statics the tests
		// read and write; 240 x 320 is the screen size.
		Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--resizableDevice", "240", "320", "Shnyr"});
		// Both are set only once the MIDlet has built its canvas and game.
		waitFor("the MIDlet starts", 10000, () -> Shnyr.Menu != null && GameCanvas.game != null);
		guardRepaints();
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// The proxy records the two calls that end or leave the MIDlet, then hands every call on
		// to the real host.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
			if (method.getName().equals("platformRequest") || method.getName().equals("notifyDestroyed"))
				hostCalls.add(method.getName() + (method.getName().equals("platformRequest") ? " " + args[0] : ""));
			return method.invoke(host, args);
		}));
	}

	// MicroEmulator 2.0.4's EventDispatcher.put merges a repaint into its scheduled paint event under one lock while its
	// event thread clears that event under another, so now and then a repaint from a game thread throws a
	// NullPointerException that ends the thread. The Display gets a dispatcher whose put holds the other lock too.
	static void guardRepaints() {
		try {
			Field current = Display.class.getDeclaredField("eventDispatcher");
			Field lock = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
			current.setAccessible(true);
			lock.setAccessible(true);
			EventDispatcher guarded = new EventDispatcher() {
				public void put(Event event) {
					try {
						synchronized (lock.get(this)) {
							super.put(event);
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			};
			// A daemon thread, so the dispatcher does not keep the JVM alive after the tests.
			Thread thread = new Thread(guarded, EventDispatcher.EVENT_DISPATCHER_NAME);
			thread.setDaemon(true);
			thread.start();
			// Swapped in only after its thread runs, so no event is queued to a dispatcher nobody
			// services.
			current.set(Display.getDisplay(Shnyr.Instance), guarded);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void waitForMenu() {
		waitFor("the menu after the intro", 20000, () -> GameCanvas.screenState == 1 || GameCanvas.screenState == 2);
		sleep(300);
	}

	static void press(int key) {
		Shnyr.Menu.keyPressed(key);
		// The pauses give the game's loop time to see the key down and then up.
		sleep(150);
		Shnyr.Menu.keyReleased(key);
		sleep(150);
	}

	static void hold(int key, long ms) {
		Shnyr.Menu.keyPressed(key);
		sleep(ms);
		Shnyr.Menu.keyReleased(key);
		sleep(100);
	}

	// moves the marker to the item with this text and chooses it with 5
	static void choose(String item) {
		// At most one press of 8 per menu item, so a missing item fails the assert below instead
		// of cycling forever.
		for (int i = 0; i < GameCanvas.currentMenu.length && !GameCanvas.currentMenu[GameCanvas.selectedIndex].equals(item); i++)
			press(KEY_8);
		assertTrue("menu has " + item, GameCanvas.currentMenu[GameCanvas.selectedIndex].equals(item));
		press(KEY_5);
	}

	// a new game from the main menu, past the cutscenes of its start
	static void newGame() {
		choose("Играть");
		waitFor("stage 1 runs", 10000, () -> GameThread.running && GameThread.stage == 1 && GameThread.mode == 1);
		skipCutscenes(3000);
	}

	// holds 6 until done, letting go to skip each cutscene with #
	static void walkRightUntil(String what, long ms, BooleanSupplier done) {
		boolean walking = false;
		long end = System.currentTimeMillis() + ms;
		// 6 is held only in mode 1 with no cutscene; during a cutscene it is let go first, then #
		// skips it.
		while (!done.getAsBoolean()) {
			assertTrue("timed out walking until " + what, System.currentTimeMillis() < end);
			if (GameCanvas.game.cutscene.running) {
				if (walking)
					Shnyr.Menu.keyReleased(KEY_6);
				walking = false;
				press(KEY_POUND);
			} else if (!walking && GameThread.mode == 1) {
				Shnyr.Menu.keyPressed(KEY_6);
				walking = true;
			}
			sleep(50);
		}
		// Let go so no test starts with 6 still held.
		if (walking)
			Shnyr.Menu.keyReleased(KEY_6);
	}

	/**
	 * Returns only after quietMs with no cutscene running; each skip restarts the quiet time, so
	 * chained cutscenes are skipped too.
	 */
	static void skipCutscenes(long quietMs) {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMs) {
			if (GameCanvas.game.cutscene.running) {
				press(KEY_POUND);
				quietSince = System.currentTimeMillis();
			}
			sleep(50);
		}
	}

	static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the deadline, so one that turns true at the deadline
			// still passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
