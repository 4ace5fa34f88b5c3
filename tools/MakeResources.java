/*
 * main fills the resource folder in a fixed order: folders, single images, three image packs, the
 * font, the cutscene scripts, the level files and the MIDI files. Every binary goes through
 * DataOutputStream, so ints and shorts are big-endian. Each image is a PNG encoded in memory by
 * ImageIO, so its length is known before it is written. Levels are described by the nested Level
 * class, which starts from a walled box. Through supports, it searches the buildStageN bodies of
 * GameThread.java with regular expressions so that floor is put under what those methods place.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads into src/main/resources, in the formats its loading code reads
 * (Shnyr.loadImageRes, BitmapFont.loadFont, Cutscene.loadScript, GameThread.loadLevel).
 * Art is a blank placeholder (plain one-colour PNGs), sound is silent.
 * Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {
	static File out = new File("src/main/resources");
	static String gameSource;

	public static void main(String[] args) throws IOException {
		// GameThread's source is read once and kept for Level.supports to search.
		gameSource = new String(Files.readAllBytes(new File("src/main/java/GameThread.java").toPath()), "UTF-8");
		new File(out, "240").mkdirs();
		new File(out, "midi").mkdirs();
		write("240/l", png(240, 320, 0x203050));
		write("240/s", png(240, 320, 0x305020));
		write("new.png", png(24, 12, 0xff3030));
		// 0x80000000 has a non-zero alpha byte, so png uses it as given: black at half opacity.
		write("ten.png", png(32, 32, 0x80000000));
		pack("240/pics", 310);
		pack("240/picsLoad", 10);
		pack("240/picsNum", 11);
		font();
		scripts();
		levels();
		// A standard MIDI file with one track holding only its end-of-track event, written under
		// six names.
		byte[] silent = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
		for (String name : new String[] {"x", "1", "2", "3", "4", "5"})
			write("midi/" + name + ".mid", silent);
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
			f.write(data);
		}
	}

	static byte[] png(int w, int h, int argb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, (argb >>> 24) == 0 ? 0xff000000 | argb : argb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	// int count; count ints, the sizes; then the PNGs in order
	static void pack(String name, int count) throws IOException {
		byte[][] images = new byte[count][];
		for (int i = 0; i < count; i++) {
			// Only "240/pics" ends in "pics". In it, entries 283 to 287 are 35×35 in five set
			// colours (entry 286 is the 0x101830 that RulesTest expects from screen type 2's
			// backdrop), and entries 0 to 30 are 16×22 with hues spread around the wheel.
			// "picsNum" entries are 7×10 white. All the rest are 14×14, or 12×16 in picsLoad, with
			// hue (i * 37 % 360) / 360; for i = 40 that is 1480 % 360 = 40.
			if (name.endsWith("pics") && i >= 283 && i <= 287)
				images[i] = png(35, 35, new int[] {0x504030, 0x302418, 0x806040, 0x101830, 0x403020}[i - 283]);
			else if (name.endsWith("pics") && i <= 30)
				images[i] = png(16, 22, Color.HSBtoRGB(i / 31f, 0.6f, 0.9f));
			else if (name.endsWith("Num"))
				images[i] = png(7, 10, 0xffffff);
			else
				images[i] = png(name.endsWith("Load") ? 12 : 14, name.endsWith("Load") ? 16 : 14, Color.HSBtoRGB((i * 37 % 360) / 360f, 0.7f, 0.9f));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// All the lengths come before any image data, so entry i starts after the header at the
		// sum of the lengths before it.
		data.writeInt(count);
		for (byte[] image : images)
			data.writeInt(image.length);
		for (byte[] image : images)
			data.write(image);
		write(name, bytes.toByteArray());
	}

	// byte sheet count; per sheet a byte n and n shorts (glyph left edges and one past the last); the sizes; the PNGs
	static void font() throws IOException {
		// Glyph counts per sheet. Each glyph is 7 px wide, drawn as a white block 5 px wide over
		// rows 1 to 7, which leaves a 2 px gap and a blank top row.
		int[] glyphs = {33, 33, 26, 26, 11, 29};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(glyphs.length);
		byte[][] sheets = new byte[glyphs.length][];
		for (int s = 0; s < glyphs.length; s++) {
			// n is the glyph count + 1 because the edges include one past the last glyph: 33
			// glyphs give the 34 shorts 0, 7, ..., 231.
			data.writeByte(glyphs[s] + 1);
			for (int i = 0; i <= glyphs[s]; i++)
				data.writeShort(i * 7);
			BufferedImage img = new BufferedImage(glyphs[s] * 7, 8, BufferedImage.TYPE_INT_ARGB);
			for (int x = 0; x < img.getWidth(); x++)
				for (int y = 1; y < 8; y++)
					if (x % 7 < 5)
						img.setRGB(x, y, 0xffffffff);
			ByteArrayOutputStream sheet = new ByteArrayOutputStream();
			ImageIO.write(img, "png", sheet);
			sheets[s] = sheet.toByteArray();
		}
		for (byte[] sheet : sheets)
			data.writeInt(sheet.length);
		for (byte[] sheet : sheets)
			data.write(sheet);
		write("font", bytes.toByteArray());
	}

	static void scripts() throws IOException {
		script(3, 1, "Вот он, главный. Кидай в него бомбы, пока не рухнет!");
		script(100, 2, "Эй, ты! Стоять, это наш двор!");
		script(101, 1, "Кепка моя нашлась. Теперь к Серёге.");
		script(102, 1, "Склад. Где-то здесь прячут Серёгу.");
		script(103, 1, "Отсюда всё видно как на ладони.");
		script(104, 2, "Без формы сюда нельзя, проваливай!");
		script(106, 1, "Опять этот район... Надо найти Серёгу.", "Жми 5, чтобы ударить.");
		script(120, 1, "Выход уже близко, не зевай.");
		script(140, 1, "Серёга, выходи! Я знаю, что ты здесь.");
		script(141, 3, "Это всё я устроил. Прости, Шнур.");
		script(200, 2, "Попался! Без формы тут не ходят.");
		script(201, 1, "Продержаться бы пятьдесят секунд.");
	}

	// int background; int step count; steps: bars, fade in, picture, subtitles, fade out
	static void script(int id, int picture, String... lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(1);
		// The step count is 4 fixed steps plus one per subtitle, so script 106, with two
		// subtitles, has 6.
		data.writeInt(4 + lines.length);
		data.writeInt(8);
		data.writeInt(2);
		data.writeInt(6);
		data.writeInt(500);
		data.writeInt(4);
		data.writeInt(picture);
		for (String line : lines) {
			data.writeInt(1);
			data.writeUTF(line);
		}
		data.writeInt(7);
		data.writeInt(500);
		// Each script goes to the file "d" followed by its id, for example d106.
		write("d" + id, bytes.toByteArray());
	}

	/**
	 * A tile grid stored row by row (index r * cols + c), plus lists of entries that bytes writes
	 * out section by section.
	 */
	static class Level {
		int rows, cols;
		byte[] tiles;
		List<int[]> enemies = new ArrayList<>(), coins = new ArrayList<>(), platforms = new ArrayList<>(), checkpoints = new ArrayList<>();

		// a floor on the last row and walls at both ends
		Level(int rows, int cols) {
			this.rows = rows;
			this.cols = cols;
			tiles = new byte[rows * cols];
			fill(0, rows - 1, cols - 1, rows - 1);
			fill(0, 0, 0, rows - 1);
			fill(cols - 1, 0, cols - 1, rows - 1);
		}

		/**
		 * Sets every tile of the inclusive rectangle of columns c0 to c1 and rows r0 to r1 to 1.
		 */
		void fill(int c0, int r0, int c1, int r1) {
			for (int c = c0; c <= c1; c++)
				for (int r = r0; r <= r1; r++)
					tiles[r * cols + c] = 1;
		}

		void hole(int c, int r) {
			tiles[r * cols + c] = 0;
		}

		// floor under what buildStageN places with weight (items, enemies) and under the pads the player presses 0 at;
		// next to the floor it is a pillar, so the way along the floor can be jumped
		Level supports(int stage) {
			// The body runs lazily up to the first newline followed by a tab and a closing brace,
			// which is the method's end at one tab of indentation. If there is no match, the level
			// stays as it is.
			Matcher body = Pattern.compile("void buildStage" + stage + "\\(\\)(.*?)\n\t}", Pattern.DOTALL).matcher(gameSource);
			if (!body.find())
				return this;
			// Matches add calls of three or five ints, taking the kind first and the column and
			// row last. For example, addEnemy(1, 0, 3, 24, 18) gives kind 1, column 24, row 18.
			Matcher m = Pattern.compile("add(Item|Enemy|Actor)\\((\\d+), (?:\\d+, \\d+, )?(\\d+), (\\d+)\\)").matcher(body.group(1));
			List<int[]> placed = new ArrayList<>();
			while (m.find()) {
				int kind = Integer.parseInt(m.group(2));
				// Every Item is kept, every Enemy except kind 30, and Actors only of kind 49 or
				// 50. Actors get width 1, so their support spans two columns.
				if (m.group(1).equals("Enemy") ? kind != 30 : m.group(1).equals("Item") || kind == 49 || kind == 50)
					placed.add(new int[] {Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), m.group(1).equals("Actor") ? 1 : 0});
			}
			for (int[] p : placed) {
				// A thing with another kept thing directly below it (same column, next row) gets
				// no support of its own. Otherwise the row under it is filled. If that row is
				// within the bottom three, the fill reaches down to rows - 2 and joins the floor
				// as a pillar. On 20 rows, something on row 16 fills rows 17 to 18, something on
				// row 10 fills only row 11, and something on row 18 gets nothing, since the floor
				// is already there.
				boolean stacked = false;
				for (int[] q : placed)
					stacked |= q[0] == p[0] && q[1] == p[1] + 1;
				if (!stacked && p[1] + 1 < rows - 1)
					fill(p[0], p[1] + 1, p[0] + p[2], p[1] + 1 >= rows - 3 ? rows - 2 : p[1] + 1);
			}
			return this;
		}

		/**
		 * The layout is rows and cols as single bytes (writeByte keeps only the low 8 bits), the
		 * tiles row by row, and then int sections in this order: an empty one, enemies, another
		 * empty one, coins, platforms, checkpoints, and two more empty ones. A section is its
		 * entry count followed by every value of every entry, so entries carry no length of their
		 * own.
		 */
		byte[] bytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeByte(rows);
			data.writeByte(cols);
			data.write(tiles);
			data.writeInt(0);
			section(data, enemies);
			data.writeInt(0);
			section(data, coins);
			section(data, platforms);
			section(data, checkpoints);
			data.writeInt(0);
			data.writeInt(0);
			return bytes.toByteArray();
		}

		static void section(DataOutputStream data, List<int[]> entries) throws IOException {
			data.writeInt(entries.size());
			for (int[] entry : entries)
				for (int value : entry)
					data.writeInt(value);
		}

		/**
		 * Returns the level itself so calls can be chained.
		 */
		Level add(List<int[]> list, int... values) {
			list.add(values);
			return this;
		}
	}

	// a street: coins along the floor, two enemies, checkpoints where the player stands (the last one ends the stage)
	static Level street() {
		Level l = new Level(10, 60);
		// Coins at columns 10, 14, ..., 50 on row 8, eleven in all, the count PlayJobsTest expects
		// on stage 1.
		for (int c = 10; c < 54; c += 4)
			l.add(l.coins, 0, c, 8);
		l.add(l.enemies, 1, 3, 3, 20, 8).add(l.enemies, 1, 0, 3, 38, 8);
		// The checkpoint in column 25 is where StreetStagesTest expects the restart after a lost
		// last life.
		for (int c : new int[] {7, 25, 42, 56})
			l.add(l.checkpoints, 0, c, 9);
		return l;
	}

	// a building: the floor of the last row, what buildStageN places, coins, one walker, the start at the left
	static Level building(int stage) {
		Level l = new Level(20, 100).supports(stage);
		// Coins at columns 6, 12, ..., 36 on row 18, six in all, the count RulesTest expects on
		// stage 5.
		for (int c = 6; c < 40; c += 6)
			l.add(l.coins, 0, c, 18);
		l.add(l.enemies, 1, 0, 3, 24, 18);
		// The checkpoint in column 2 gives the respawn x of 70 that RulesTest checks.
		l.add(l.checkpoints, 0, 2, 19);
		return l;
	}

	static void levels() throws IOException {
		// Stages 1 and 6 share the street layout.
		write("240/1", street().bytes());
		write("240/6", street().bytes());
		write("240/3", building(3).bytes());
		write("240/4", building(4).bytes());
		Level five = building(5);
		// The floor tile in column 96 is opened, which gives the 0 that RulesTest reads there.
		five.hole(96, 19);
		write("240/5", five.bytes());
		write("240/9", building(9).bytes());
		// Stage 11 is a short 30-column room, built without supports.
		Level eleven = new Level(20, 30);
		eleven.add(eleven.enemies, 1, 0, 3, 20, 18).add(eleven.coins, 0, 10, 18).add(eleven.checkpoints, 0, 3, 19);
		write("240/11", eleven.bytes());
		Level twelve = building(12);
		// Stage 12 gets a ledge on row 10 from column 72 to 98, with column 90 open on rows 9 and
		// 10.
		twelve.fill(72, 10, 98, 10);
		twelve.hole(90, 9);
		twelve.hole(90, 10);
		write("240/12", twelve.bytes());
		// Stage 13 is 31 rows by 40 columns, with a full-width floor on row 14 between the walls.
		// The start is on the bottom row, and the coin at column 8 lies on the way EndJobTest
		// walks.
		Level thirteen = new Level(31, 40).supports(13);
		thirteen.fill(1, 14, 38, 14);
		thirteen.add(thirteen.checkpoints, 0, 2, 30).add(thirteen.coins, 0, 8, 29);
		write("240/13", thirteen.bytes());
		// Stage 14, reached after stage 13's ending, is a 10×10 box that holds only a checkpoint.
		Level end = new Level(10, 10);
		write("240/14", end.add(end.checkpoints, 0, 2, 9).bytes());
	}
}
