/*
 * Calls the game's own methods directly while the MIDlet sits in the main menu, so each rule is
 * checked without playing. Tests that need a level go through loadStage5, which resets the level
 * state and loads stage 5's file into the shared GameThread. Tests that change shared statics
 * (records, sound, stage) either set back what they change or set what they need first. The
 * resource-format tests build byte streams by hand in the layouts the loaders read, and write them
 * beside the classes so the game can load them by name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The rules the jobs rest on, called on the game's own objects while it waits in the main menu
public class RulesTest extends GameTest {
	static final int[] DEFAULTS = {18500, 16800, 15400, 14000, 13450, 12560, 10000, 8900};
	static GameThread game;

	@BeforeClass
	public static void boot() {
		startMidlet("memory");
		waitForMenu();
		game = GameCanvas.game;
	}

	@Test
	public void aScoreGoesIntoTheRecordsInOrderOncePerGame() {
		System.arraycopy(DEFAULTS, 0, GameCanvas.records, 0, 8);
		GameThread.scoreSaved = false;
		// 14500 fits between 15400 and 14000, and the last default, 8900, drops out.
		GameThread.player.score = 14500;
		game.checkScoreSave();
		assertArrayEquals(new int[] {18500, 16800, 15400, 14500, 14000, 13450, 12560, 10000}, GameCanvas.records);
		// scoreSaved is now set, so a second call changes nothing, even for a higher score.
		GameThread.player.score = 30000;
		game.checkScoreSave();
		assertEquals(18500, GameCanvas.records[0]);
		// Once scoreSaved is cleared, 30000 goes first and 10000 drops off the end.
		GameThread.scoreSaved = false;
		game.checkScoreSave();
		assertArrayEquals(new int[] {30000, 18500, 16800, 15400, 14500, 14000, 13450, 12560}, GameCanvas.records);
		// Zeroing the first entry in memory and then reloading shows that checkScoreSave also
		// wrote the record store.
		GameCanvas.records[0] = 0;
		GameCanvas.loadSettings();
		assertEquals("saved in the record store", 30000, GameCanvas.records[0]);
	}

	@Test
	public void settingsAreReadBackAndADamagedRecordFallsBackToTheDefaults() throws Exception {
		GameCanvas.soundOn = false;
		GameThread.stage = 5;
		GameThread.player.score = 777;
		GameCanvas.records[7] = 5;
		GameCanvas.saveSettings();
		// Each saved value is changed in memory after saving, so loadSettings has to restore every
		// one of them from the store. The player's score comes back as savedScore.
		GameCanvas.soundOn = true;
		GameThread.stage = 1;
		GameCanvas.savedScore = 0;
		GameCanvas.records[7] = 0;
		GameCanvas.loadSettings();
		assertFalse(GameCanvas.soundOn);
		assertEquals(5, GameThread.stage);
		assertEquals(777, GameCanvas.savedScore);
		assertEquals(5, GameCanvas.records[7]);
		// A three-byte record is too short to read, so loadSettings falls back to the default
		// records.
		GameCanvas.recordStore.setRecord(1, new byte[] {1, 2, 3}, 0, 3);
		GameCanvas.loadSettings();
		assertArrayEquals(DEFAULTS, GameCanvas.records);
		// The stage and the sound flag are set back for the tests that follow.
		GameThread.stage = 0;
		GameCanvas.soundOn = true;
	}

	@Test
	public void aLevelFileFillsTheMapTheFlagsAndTheObjects() {
		loadStage5();
		// Stage 5's file is 20 rows by 100 columns (building(5) in MakeResources). tileValue gives
		// -1 past the right edge, and column 96 of the floor row reads 0 because that tile was
		// opened.
		assertEquals(20, GameThread.mapHeight);
		assertEquals(100, GameThread.mapWidth);
		assertEquals(1, GameThread.tileValue(0, 5));
		assertEquals(1, GameThread.tileValue(50, 19));
		assertEquals(0, GameThread.tileValue(96, 19));
		assertEquals(-1, GameThread.tileValue(100, 19));
		assertEquals(6, game.coinCount);
		assertEquals(1, game.enemyCount);
		assertEquals(1, game.checkpointCount);
		// The checkpoint in column 2 gives a respawn x of 70. The respawn y is the floor row's top
		// minus 40, which is 625.
		assertEquals(70, GameThread.respawnX);
		assertEquals(19 * 35 - 40, GameThread.respawnY);
		// Tiles 2 and 15 written at row 2, columns 3 and 4 (index row * 100 + column) become flags
		// after buildTileFlags, and their tile value then reads 0. A plain floor tile carries flag
		// 0.
		GameThread.tileMap[2 * 100 + 3] = 2;
		GameThread.tileMap[2 * 100 + 4] = 15;
		game.buildTileFlags();
		assertEquals(2, GameThread.flagAt(3, 2));
		assertEquals(15, GameThread.flagAt(4, 2));
		assertEquals(0, GameThread.tileValue(3, 2));
		assertEquals(0, GameThread.tileValue(4, 2));
		assertEquals(0, GameThread.flagAt(50, 19));
	}

	static void loadStage5() {
		game.resetLevelState();
		GameThread.checkpointIndex = 0;
		GameThread.topOffset = 2;
		game.screenType = 2;
		game.loadLevel(5);
	}

	@Test
	public void theMapsEdgesAndTilesBlock() {
		loadStage5();
		int width = GameThread.mapWidth * 35, height = GameThread.mapHeight * 35;
		// Anything outside the map counts as solid on all four sides, for both isSolidAt and
		// blockedAt.
		assertEquals(1, GameThread.isSolidAt(-1, 300));
		assertEquals(1, GameThread.isSolidAt(width, 300));
		assertEquals(1, GameThread.isSolidAt(500, -1));
		assertEquals(1, GameThread.isSolidAt(500, height));
		assertEquals(1, GameThread.blockedAt(-1, 300, 1));
		assertEquals(1, GameThread.blockedAt(500, height, 1));
		// The floor row's top is at y 665, but solidity begins 2 px lower at 667, the same 2 that
		// loadStage5 puts in topOffset.
		assertEquals(0, GameThread.isSolidAt(50 * 35, 19 * 35 + 1));
		assertEquals(1, GameThread.isSolidAt(50 * 35, 19 * 35 + 2));
		assertEquals(1, GameThread.blockedAt(50 * 35, 19 * 35 + 2, 1));
		assertEquals(0, GameThread.isSolidAt(96 * 35 + 10, 19 * 35 + 10));
		// Tile 3 at row 10, column 40 holds 5 px below its top edge (y 352) but lets the player
		// through 20 px below it.
		GameThread.tileMap[10 * 100 + 40] = 3;
		assertEquals("a ledge holds at its top", 1, GameThread.isSolidAt(40 * 35, 10 * 35 + 2 + 5));
		assertEquals("and lets through below it", 0, GameThread.isSolidAt(40 * 35, 10 * 35 + 2 + 20));
	}

	@Test
	public void stagesFollowInTheirOrder() {
		// Some pairs jump ahead (6 to 9, 9 to 11), so nextStage is not simply stage + 1.
		int[][] order = {{1, 2}, {2, 3}, {5, 6}, {6, 9}, {9, 11}, {11, 12}, {12, 13}, {13, 14}};
		for (int[] step : order) {
			GameThread.stage = step[0];
			assertEquals(step[1], game.nextStage());
		}
		GameThread.stage = 0;
	}

	@Test
	public void theBackdropClearsTheScreenWhereNoTilesAreDrawn() {
		Image screen = Image.createImage(240, 320);
		int[] pixel = new int[1];
		for (int type : new int[] {1, 3, 2}) {
			Graphics g = screen.getGraphics();
			// The screen is filled white first, so a pixel the backdrop left alone would read
			// 0xffffff. At (120, 100), screen type 2 must paint 0x101830, and types 1 and 3 must
			// paint black.
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
			game.screenType = type;
			GameThread.cameraX = 0;
			GameThread.cameraY = 0;
			game.paintBackdrop(g);
			screen.getRGB(pixel, 0, 1, 120, 100, 1, 1);
			assertEquals("screen type " + type, type == 2 ? 0x101830 : 0, pixel[0] & 0xffffff);
		}
	}

	@Test
	public void longTextIsWrappedIntoLinesThatFit() throws Exception {
		String text = "Во всем оказался виноват школьный учитель Сергея";
		// Every line must measure at most 100 with font 101, and joining the lines with single
		// spaces must give back the text, so lines break only at spaces and the spaces are
		// dropped.
		String[] lines = BitmapFont.wrapText(text, 100, -1, 101);
		assertTrue(lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (String line : lines) {
			assertTrue(line, BitmapFont.measureWidth(line, 101) <= 100);
			joined.append(joined.length() > 0 ? " " : "").append(line);
		}
		assertEquals(text, joined.toString());
		// A word longer than a line has no space to break at. It has to be cut into exactly four
		// pieces that join back without gaps.
		String word = "Пятьдесятшестьсимволоввсловебезединогопробела";
		lines = BitmapFont.wrapText(word, 100, -1, 101);
		assertEquals(4, lines.length);
		assertEquals(word, lines[0] + lines[1] + lines[2] + lines[3]);

		// a font whose glyphs are wider than the average: the word's last piece is too wide but shorter than a piece
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream font = new DataOutputStream(bytes);
		byte[] png = newPng();
		// The stream has 4 sheets, each with 27 edges 12 px apart, so 26 glyphs of 12 px per
		// sheet, against the 7 px glyphs of the regular font. The order is the one
		// MakeResources.font writes: the count, the edges, all the sizes, then all the PNGs.
		font.writeByte(4);
		for (int sheet = 0; sheet < 4; sheet++) {
			font.writeByte(27);
			for (int i = 0; i < 27; i++)
				font.writeShort(i * 12);
		}
		for (int sheet = 0; sheet < 4; sheet++)
			font.writeInt(png.length);
		for (int sheet = 0; sheet < 4; sheet++)
			font.write(png);
		try {
			BitmapFont.loadFont(writeResource("wide-font", bytes.toByteArray()));
			word = "abcdefghijklmnopqrstuvwx";
			lines = BitmapFont.wrapText(word, 100, -1, 101);
			StringBuffer pieces = new StringBuffer();
			for (String line : lines)
				pieces.append(line);
			assertEquals(word, pieces.toString());
		} finally {
			// The regular font is loaded back in finally, so later tests measure with it even if
			// an assertion fails.
			BitmapFont.loadFont("font");
		}
	}

	static byte[] newPng() throws Exception {
		// Reads /new.png in one read call into a 1000-byte buffer and trims the result to the
		// number of bytes read. MakeResources writes that file as a 24×12 PNG.
		InputStream in = Shnyr.class.getResourceAsStream("/new.png");
		byte[] png = new byte[1000];
		int size = in.read(png);
		byte[] whole = new byte[size];
		System.arraycopy(png, 0, whole, 0, size);
		return whole;
	}

	// writes a resource beside the game's and gives its name
	static String writeResource(String name, byte[] data) throws Exception {
		// The file goes in the classpath root, so "/" + name finds it like any other resource.
		FileOutputStream file = new FileOutputStream(new File(new File(RulesTest.class.getResource("/").toURI()), name));
		file.write(data);
		file.close();
		return "/" + name;
	}

	@Test
	public void anImageIsReadWholeFromAStreamThatGivesLessAtATime() throws Exception {
		byte[] png = newPng();
		// Two copies of the PNG are placed back to back and read through a stream that hands out
		// at most 10 bytes per read call. readImage, reached by reflection with setAccessible,
		// must still return a whole image 24 px wide both times, which also shows it takes exactly
		// the given length and leaves the second copy intact.
		byte[] two = new byte[png.length * 2];
		System.arraycopy(png, 0, two, 0, png.length);
		System.arraycopy(png, 0, two, png.length, png.length);
		for (Class<?> reader : new Class<?>[] {Shnyr.class, BitmapFont.class}) {
			Method readImage = reader.getDeclaredMethod("readImage", DataInputStream.class, int.class);
			readImage.setAccessible(true);
			DataInputStream trickle = new DataInputStream(new ByteArrayInputStream(two) {
				public synchronized int read(byte[] b, int off, int len) {
					return super.read(b, off, Math.min(len, 10));
				}
			});
			for (int image = 0; image < 2; image++)
				assertEquals(reader.getName(), 24, ((Image) readImage.invoke(null, trickle, png.length)).getWidth());
		}
	}

	@Test
	public void skippingThroughAFadeOutEndsItClear() {
		Cutscene cutscene = new Cutscene();
		// Script 106 is the two-subtitle cutscene from MakeResources, which ends with a fade out.
		// Stepping through it with runUntilText until it stops must leave fadeLevel at 0.
		cutscene.levelIndex = 106;
		cutscene.reset();
		while (cutscene.running)
			cutscene.runUntilText();
		assertEquals(0, cutscene.fadeLevel);
	}

	@Test
	public void theTeleportDropsThePlayerToTheFloor() {
		loadStage5();
		// An actor of kind 49 at column 10, row 5 with params 6666, 50 and 10 must move the player
		// to x 50 * 35 = 1750 and onto the floor: solid 3 px below the feet and open at the feet.
		// The actor's own y must stay at row 5, 175.
		Creature2 teleport = game.addActor(49, 10, 5);
		teleport.params[0] = 6666;
		teleport.params[1] = 50;
		teleport.params[2] = 10;
		teleport.handleCommand();
		Player2 player = GameThread.player;
		assertEquals(50 * 35, player.posX);
		assertEquals(1, GameThread.isSolidAt(player.posX, player.posY + 3));
		assertEquals(0, GameThread.isSolidAt(player.posX, player.posY));
		assertEquals(5 * 35, teleport.posY);
	}

	@Test
	public void hitsPastAnEnemysHealthFellIt() {
		loadStage5();
		Enemy walker = game.enemies[0];
		// The stage-5 walker starts with health 3. Two collision hits and one tick must put it in
		// mode 1090.
		assertEquals(3, walker.health);
		walker.takeCollisionHit();
		walker.takeCollisionHit();
		walker.tick();
		assertEquals(1090, walker.mode);
	}

	@Test
	public void aCrumblingPlatformFallsAwayAfterItsTime() {
		loadStage5();
		// A platform at x 1400, y 350 is activated and left for 3.1 s. It then gets up to 400
		// updates; the loop stops as soon as activated is set, which the assertion takes as the
		// platform having fallen off the map.
		MapObject platform = game.addPlatformRaw(2, 2, 40 * 35, 10 * 35, 70, 10);
		platform.activate();
		sleep(3100);
		for (int frame = 0; frame < 400 && !platform.activated; frame++)
			platform.update();
		assertTrue("fell off the map", platform.activated);
	}

	@Test
	public void aPackEntryOfTenBytesOrLessIsNoImageAndLoadedImagesAreKept() throws Exception {
		byte[] png = newPng();
		int size = png.length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream pack = new DataOutputStream(bytes);
		// The pack claims three entries with sizes of size, 4 and size, and the 4-byte entry is
		// zeros. Four bytes is no more than ten, so images[1] stays null while the entries on
		// either side of it load.
		pack.writeInt(3);
		pack.writeInt(size);
		pack.writeInt(4);
		pack.writeInt(size);
		pack.write(png, 0, size);
		pack.write(new byte[4]);
		pack.write(png, 0, size);
		writeResource("pack-with-gap", bytes.toByteArray());

		Image[] images = new Image[3];
		Shnyr.loadImageRes(images, null, "/pack-with-gap", false);
		assertNotNull(images[0]);
		assertNull(images[1]);
		assertNotNull(images[2]);
		Image kept = images[2];
		// With flags {false, true, true}, entry 0 is cleared and entry 2, already loaded, is kept
		// as the same object instead of being read again.
		Shnyr.loadImageRes(images, new boolean[] {false, true, true}, "/pack-with-gap", false);
		assertNull(images[0]);
		assertNull(images[1]);
		assertSame(kept, images[2]);
	}
}
