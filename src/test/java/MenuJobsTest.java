/*
 * Boots the MIDlet once and checks the main menu's screens using GameCanvas's static state. boot
 * watches the start: it records whether the game opened on screen state 0 in menu mode, and the
 * highest progress index seen while Shnyr.loading is set, until the menu comes up. The tests then
 * drive the menu with key presses. Each screen test returns to screen state 1 before it ends.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// Jobs 1, 2, 6, 7, 8 and 9: the start and the screens of the main menu
public class MenuJobsTest extends GameTest {
	static boolean introShown;
	static int progressSeen;

	@BeforeClass
	public static void boot() {
		startMidlet("memory");
		introShown = GameCanvas.screenState == 0 && GameCanvas.inMenu;
		// Polling every 5 ms while the screen state is 0 samples the progress index during
		// loading.
		while (GameCanvas.screenState == 0) {
			if (Shnyr.loading)
				progressSeen = Math.max(progressSeen, GameThread.progressIndex);
			sleep(5);
		}
		waitForMenu();
	}

	@Test
	public void startShowsTheIntroLoadsTheSpritesThenTheMainMenu() {
		assertTrue(introShown);
		assertTrue("the progress bar advanced", progressSeen > 0);
		assertEquals(309, GameThread.progressMax);
		// progressMax is 309 and there are 310 sprites, so the index runs from 0 to 309.
		for (int i = 0; i < 310; i++)
			assertNotNull("sprite " + i, GameThread.sprites[i]);
		assertEquals(1, GameCanvas.screenState);
		assertArrayEquals(new String[] {"Играть", "Звук включен", "Помощь", "Рекорды", "Об авторах", "Бесплатный чат", "Выход"}, GameCanvas.currentMenu);
	}

	@Test
	public void keysMoveTheMarkerAndWrapAround() {
		// From index 0, pressing 8 moves to 1. Two presses of 2 go 1 to 0 and then wrap to 6, the
		// last of the seven entries. Pressing 8 on 6 wraps back to 0.
		GameCanvas.selectedIndex = 0;
		press(KEY_8);
		assertEquals(1, GameCanvas.selectedIndex);
		press(KEY_2);
		press(KEY_2);
		assertEquals(6, GameCanvas.selectedIndex);
		press(KEY_8);
		assertEquals(0, GameCanvas.selectedIndex);
	}

	@Test
	public void soundTurnsOffAndOnAndIsSaved() throws Exception {
		choose("Звук включен");
		assertEquals("Звук выключен", GameCanvas.currentMenu[1]);
		assertFalse(GameCanvas.soundOn);
		assertFalse(savedSound());
		choose("Звук выключен");
		assertEquals("Звук включен", GameCanvas.currentMenu[1]);
		assertTrue(GameCanvas.soundOn);
		assertTrue(savedSound());
	}

	/**
	 * Reads the sound flag from record 1 of the store "Set" as the boolean after its first 32
	 * bytes (eight ints).
	 */
	static boolean savedSound() throws Exception {
		RecordStore store = RecordStore.openRecordStore("Set", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		in.skipBytes(8 * 4);
		return in.readBoolean();
	}

	@Test
	public void helpShowsTheControlsAndAnyKeyGoesBack() {
		choose("Помощь");
		assertEquals(5, GameCanvas.screenState);
		press(KEY_4);
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void recordsShowTheDefaultsAndAnyKeyGoesBack() {
		choose("Рекорды");
		assertEquals(3, GameCanvas.screenState);
		assertArrayEquals(new int[] {18500, 16800, 15400, 14000, 13450, 12560, 10000, 8900}, GameCanvas.records);
		press(KEY_0);
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void aboutHasTwoPagesThenFiveGoesBack() {
		choose("Об авторах");
		assertEquals(4, GameCanvas.screenState);
		// About the authors has pages 1 and 2 in infoMode. 8 turns the page and 5 leaves.
		assertEquals(1, GameCanvas.infoMode);
		press(KEY_8);
		assertEquals(2, GameCanvas.infoMode);
		press(KEY_5);
		assertEquals(1, GameCanvas.screenState);
		assertEquals("Играть", GameCanvas.currentMenu[0]);
	}
}
