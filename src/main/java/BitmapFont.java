/*
 * Draws and measures text either with the platform's default font or with bitmap glyph sheets read
 * from a resource. The resource is read once during class initialisation into static tables of
 * sheet images and glyph boundaries, and every measuring and drawing call reads those tables.
 * glyphIndex picks the sheet and returns the glyph slot, passing the sheet through the shared
 * sheetIndex field, so a lookup and the boundary reads after it are done together under one lock.
 * Wrapping splits text into words, measures them, and hands the lines it builds to the drawing
 * routine one line height apart.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private static Font defaultFont = Font.getDefaultFont();
	/**
	 * Calls getImages while the class initialises. The fields below that have no initialiser keep
	 * what loadFont stored; the fields that have an initialiser get their value only after it
	 * returns.
	 */
	private static Image[] glyphImages = getImages();
	private static int sheetIndex = 0;
	private static Object lock = new Object();
	private static Image[] loadedImages;
	/**
	 * Holds, for each sheet, the x boundaries of its glyphs. Glyph k spans from entry k to entry k
	 * + 1, so {0, 7, 13} gives widths of 7 and 6.
	 */
	public static int[][] glyphWidths;
	/**
	 * Vertical draw offset for each sheet; loadFont fills it with zeros.
	 */
	private static int[] glyphOffsetsY;
	private static int lineHeight = 8;
	/**
	 * Assumed pixels per character, used only to size the pieces that an overlong word is cut
	 * into.
	 */
	private static int avgCharWidth = 7;

	public static final Image[] getImages() {
		try {
			if (loadedImages == null) {
				loadFont("font");
			}
		} catch (Exception ex) {
		}
		return loadedImages;
	}

	/**
	 * The resource starts with a byte count of sheets. For each sheet there is a byte
	 * glyph-boundary count followed by that many shorts, then one int byte size per sheet, then
	 * the encoded images in the same order. A read failure is printed and leaves in place whatever
	 * tables were already assigned.
	 */
	public static final void loadFont(String resourceName) {
		DataInputStream dis = new DataInputStream(Shnyr.Instance.getClass().getResourceAsStream(resourceName));
		try {
			byte imageCount;
			loadedImages = new Image[imageCount = dis.readByte()];
			glyphWidths = new int[imageCount][];
			for (int i = 0; i < imageCount; i++) {
				int glyphCount;
				glyphWidths[i] = new int[glyphCount = dis.readByte()];
				for (int j = 0; j < glyphCount; j++) {
					glyphWidths[i][j] = dis.readShort();
				}
			}
			int[] imageSizes = new int[imageCount];
			for (int i = 0; i < imageCount; i++) {
				imageSizes[i] = dis.readInt();
			}
			for (int i = 0; i < imageCount; i++) {
				loadedImages[i] = readImage(dis, imageSizes[i]);
			}
			glyphOffsetsY = new int[imageCount];
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Reads exactly size bytes. A size of 10 or less gives a null slot, and those bytes are still
	 * consumed.
	 */
	private static Image readImage(DataInputStream dis, int size) {
		byte[] data = new byte[size];
		try {
			dis.readFully(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (size > 10) {
			return Image.createImage(data, 0, size);
		}
		return null;
	}

	/**
	 * Type 101 gives the bitmap font's fixed line height and 100 gives the system font's height;
	 * any other type gives -1.
	 */
	public static final int getMetric(int fontType) {
		if (fontType == 101) {
			return lineHeight;
		}
		if (fontType == 100) {
			return defaultFont.getHeight();
		}
		return -1;
	}

	/**
	 * Sums the glyph spans and subtracts one per character, because drawString advances by the
	 * span minus one. "AB" with spans 7 and 6 measures 13 - 2 = 11. A character without a glyph
	 * adds nothing but still subtracts one.
	 */
	public static final int measureWidth(String text, int fontType) {
		if (fontType == 100) {
			return defaultFont.stringWidth(text);
		}
		int totalWidth = 0;
		try {
			for (int i = 0; i < text.length(); i++) {
				synchronized (lock) {
					int glyphIndex;
					if ((glyphIndex = glyphIndex(text.charAt(i))) != -1) {
						try {
							totalWidth += currentWidths()[glyphIndex + 1] - currentWidths()[glyphIndex];
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			return totalWidth - text.length();
		}
		return totalWidth - text.length();
	}

	public static final int drawLines(Graphics g, String[] lines, int x, int y, int maxWidth, int anchor, int fontType) {
		for (int i = 0; i < lines.length; i++) {
			drawString(g, lines[i], x, y + i * getMetric(fontType), anchor, fontType);
		}
		return 0;
	}

	public static final int drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int anchor, int fontType) {
		if (fits(text, maxWidth, fontType)) {
			drawString(g, text, x, y, anchor, fontType);
			return 0;
		}
		String[] lines = wrapTextUnlimited(text, maxWidth, fontType);
		drawLines(g, lines, x, y, maxWidth, anchor, fontType);
		return 0;
	}

	public static final boolean fits(String text, int maxWidth, int fontType) {
		if (measureWidth(text, fontType) <= maxWidth) {
			return true;
		}
		return false;
	}

	/**
	 * Appends words, each with a space, while the line stays within maxWidth. A word wider than
	 * maxWidth on its own is cut into pieces of maxWidth / 7 characters, so 70 px gives
	 * 10-character pieces, and the tail that fits starts the current line.
	 */
	public static final String[] wrapText(String text, int maxWidth, int maxLines, int fontType) {
		int charLimit = maxWidth / avgCharWidth;
		String[] words = splitWords(text);
		Vector lines = new Vector();
		String currentLine;
		int lineWidth;
		lineWidth = measureWidth(currentLine = words[0], fontType);
		if (words.length == 1 && lineWidth <= maxWidth) {
			lines.addElement(words[0]);
		}
		int wordIndex = 0;
		// Keeps cutting the first word while its remaining tail is too wide. For a lone word, the
		// tail that finally fits is added as the last line.
		while (lineWidth > maxWidth) {
			int pieceEnd = Math.min(wordIndex + charLimit, words[0].length());
			lines.addElement(words[0].substring(wordIndex, pieceEnd));
			currentLine = words[0].substring(pieceEnd);
			wordIndex += charLimit;
			lineWidth = measureWidth(currentLine, fontType);
			if (words.length == 1 && lineWidth <= maxWidth) {
				lines.addElement(currentLine);
			}
		}
		for (int i = 1; i < words.length; i++) {
			// Counts one extra pixel along with the word. When the sum passes maxWidth, the
			// current line is flushed and the word starts a new line.
			if (lineWidth + measureWidth(words[i], fontType) + 1 > maxWidth) {
				lines.addElement(currentLine);
				lineWidth = measureWidth(currentLine = words[i], fontType);
				wordIndex = 0;
				while (lineWidth > maxWidth) {
					int pieceEnd = Math.min(wordIndex + charLimit, words[i].length());
					lines.addElement(words[i].substring(wordIndex, pieceEnd));
					currentLine = words[i].substring(pieceEnd);
					wordIndex += charLimit;
					lineWidth = measureWidth(currentLine, fontType);
				}
			} else {
				lineWidth = measureWidth(currentLine = currentLine + " " + words[i], fontType);
			}
			// The last word never flushes the line in progress, so that line is added here.
			if (i == words.length - 1) {
				lines.addElement(currentLine);
			}
			// A maxLines of -1 means no limit. Otherwise wrapping stops once the count is reached,
			// and the remaining words are dropped.
			if (maxLines != -1 && lines.size() >= maxLines) {
				break;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static final String[] wrapTextUnlimited(String text, int maxWidth, int fontType) {
		return wrapText(text, maxWidth, -1, fontType);
	}

	/**
	 * Trims the ends and then splits on every single space. Two spaces in a row give an empty
	 * word, and empty text gives one empty word.
	 */
	public static final String[] splitWords(String text) {
		text = text.trim();
		Vector words = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ') {
				words.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		words.addElement(text.substring(start, text.length()));
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	public static final void drawString(Graphics g, String text, int x, int y, int anchor, int fontType) {
		if (fontType == 100) {
			if (anchor == Shnyr.HCENTERVCENTER) {
				// Uses HCENTER | TOP, because MIDP does not accept VCENTER as an anchor for
				// drawing strings.
				anchor = 17;
			}
			int oldColor = g.getColor();
			g.setColor(0);
			g.drawString(text, x, y, anchor);
			g.setColor(oldColor);
			return;
		}
		int textHeight = lineHeight;
		int glyphLeft = 0;
		int glyphRight = 0;
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		// Centring shifts x left by half the measured width and y up by half the line height.
		// Right-top shifts x left by the full width.
		if (anchor == Shnyr.HCENTERVCENTER) {
			x -= measureWidth(text, fontType) / 2;
			y -= textHeight / 2;
		}
		if (anchor == Shnyr.RIGHTTOP) {
			x -= measureWidth(text, fontType);
		}
		for (int i = 0; i < text.length(); i++) {
			try {
				synchronized (lock) {
					// A character without a glyph gives index -1. Reading entry -1 then throws,
					// and the catch skips that character without advancing x.
					int glyphIndex = glyphIndex(text.charAt(i));
					glyphRight = currentWidths()[glyphIndex + 1];
					glyphLeft = currentWidths()[glyphIndex];
				}
				if (text.charAt(i) != ' ') {
					// The clip is set to the glyph's own rectangle and the whole sheet is drawn
					// shifted left by the glyph's boundary, so only that glyph shows.
					g.setClip(x, y, glyphRight - glyphLeft, textHeight);
					g.drawImage(glyphImages[sheetIndex], x - glyphLeft, y + glyphOffsetsY[sheetIndex], Shnyr.LEFTTOP);
				}
				// Advances by the span minus one so that neighbouring glyphs overlap by a pixel,
				// matching measureWidth. Spaces advance without drawing.
				x += glyphRight - glyphLeft - 1;
			} catch (Exception e) {
				continue;
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static int[] currentWidths() {
		return glyphWidths[sheetIndex];
	}

	// selects the glyph sheet for the character and returns its index in that sheet
	private static int glyphIndex(char c) {
		// Sheet 0 holds upper-case Cyrillic, 1 lower-case Cyrillic, 2 upper-case Latin, 3
		// lower-case Latin, 4 digits with space at slot 10, and 5 punctuation. Four single
		// characters take slot 32, right after the 32 letters of the Cyrillic sheets.
		if (c == '\u0408') {
			sheetIndex = 1;
			return 32;
		}
		if (c == '\u03f8') {
			sheetIndex = 0;
			return 32;
		}
		if (c >= 'a' && c <= 'z') {
			sheetIndex = 3;
			return c - 'a';
		}
		if (c == '\u0451') {
			sheetIndex = 1;
			return 32;
		}
		if (c == '\u0401') {
			sheetIndex = 0;
			return 32;
		}
		if (c >= '\u0430' && c <= '\u044f') {
			sheetIndex = 1;
			return c - '\u0430';
		}
		if (c >= '0' && c <= '9') {
			sheetIndex = 4;
			return c - '0';
		}
		if (c >= 'A' && c <= 'Z') {
			sheetIndex = 2;
			return c - 'A';
		}
		if (c >= '\u0410' && c <= '\u042f') {
			sheetIndex = 0;
			return c - '\u0410';
		}
		if (c == ' ') {
			sheetIndex = 4;
			return 10;
		}
		sheetIndex = 5;
		// The slot is the character's position in this list, or -1 if it is not in the list.
		return "`!@#$%^&*()-+,.\"';:[]{}/\\<>?=".indexOf(String.valueOf(c));
	}
}
