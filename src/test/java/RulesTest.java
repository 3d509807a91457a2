/*
 * Checks the game's low-level readers and rules by calling its methods directly, with no keys
 * involved except in the key test. Inputs are built byte by byte with the little-endian helpers
 * short16, int32 and cat. The container helper writes them as split resource files under
 * Game.DATA. Each test reads them back through the game's own loaders and compares the results.
 * Members are reached by string name through Game, so a renamed field or method fails only when
 * the test runs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** The rules the jobs rest on, called in the running game (MIDlet class loader, loop frozen). */
public class RulesTest {

	@AfterClass
	public static void end() throws Exception {
		Game.stop();
	}

	@Test
	public void containerReadsSplitEmptyAndLzmaEntries() throws Exception {
		Game.boot();
		Game.freeze();
		// words from a short list give literals, matches and repeats at near and far distances
		String[] words = { "red ", "green ", "blue ", "black ", "white ", "grey ", "pink ", "orange " };
		// The fixed seed gives the same text on each run; about one piece in five is a random
		// capital letter instead of a word.
		Random r = new Random(7);
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 6000)
			sb.append(r.nextInt(5) == 0 ? (char) ('A' + r.nextInt(26)) : words[r.nextInt(8)]);
		byte[] text = sb.toString().getBytes("UTF-8");
		ByteArrayOutputStream lz = new ByteArrayOutputStream();
		// The encoder is told the text's length up front; this packed stream becomes entry 2
		// behind flag byte 129.
		LZMAOutputStream out = new LZMAOutputStream(lz, new LZMA2Options(), text.length);
		out.write(text);
		out.close();
		// entries 0-2 in "/t", 3-4 in "/t.1"; entry 3 is a packed int[] read in place
		container("t", 3, cat(5, "abc".getBytes()), new byte[0], cat(127 + 2, lz.toByteArray()),
				cat(0, new byte[] { 0x12, 2, (byte) 0xFE, (byte) 0xFF, 0x34, 0x12 }), cat(1, "xyz".getBytes()));

		Game.call("openResource", "/t");
		assertEntry("xyz", 1, 4); // forward into the second file
		assertEntry("abc", 5, 0); // back to the first file and its header
		assertArrayEquals(text, (byte[]) Game.call("readEntry", 2));
		assertEquals("LZMA flag byte less 127", 2, Game.num("flagByte"));
		assertEquals(0, ((byte[]) Game.call("readEntry", 1)).length); // empty
		assertEntry("abc", 5, 0); // backward in the same file
		// After flag 0, entry 3 reads as an int[] of two 16-bit values, low byte first: FE FF
		// gives -2 and 34 12 gives 0x1234.
		assertArrayEquals(new int[] { -2, 0x1234 }, (int[]) Game.call("readObject", 3));
		assertEntry("xyz", 1, 4); // forward after an object read straight from the stream
		Game.call("closeStream");
	}

	private static void assertEntry(String text, int flag, int i) throws Exception {
		assertEquals("entry " + i, text, new String((byte[]) Game.call("readEntry", i)));
		assertEquals("flag of entry " + i, flag, Game.num("flagByte"));
	}

	/** Writes "/name" holding entries [0, split) and "/name.1" the rest, as the game's container. */
	private static void container(String name, int split, byte[]... entries) throws Exception {
		// The header is written as 16-bit little-endian values: entry count, file count (2 when
		// split), a zero, and, only when split, the index of the first entry in the second file;
		// for "/t" that is 5, 2, 0, 3.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		short16(f, entries.length);
		short16(f, split < entries.length ? 2 : 1);
		short16(f, 0);
		if (split < entries.length)
			short16(f, split);
		body(f, 4 * (split + 1), entries, 0, split);
		write(name, f);
		if (split == entries.length)
			return;
		f = new ByteArrayOutputStream();
		body(f, 4 * (entries.length - split + 1), entries, split, entries.length);
		write(name + ".1", f);
	}

	private static void body(ByteArrayOutputStream f, int table, byte[][] entries, int from, int to) {
		// Offsets are absolute within the file, and the first points just past the header and this
		// table of to - from + 1 int32 values. The extra last offset marks the end of the final
		// entry. In the first "/t" file the header is 8 bytes and the table 16, giving offsets 24,
		// 28, 28 and 28 plus the length of entry 2.
		int at = f.size() + table;
		for (int i = from; i <= to; i++) {
			int32(f, at);
			at += i < to ? entries[i].length : 0;
		}
		for (int i = from; i < to; i++)
			f.write(entries[i], 0, entries[i].length);
	}

	/**
	 * Writes the low two bytes of v, low first; write keeps only the low 8 bits of each int.
	 */
	private static void short16(ByteArrayOutputStream f, int v) {
		f.write(v);
		f.write(v >> 8);
	}

	private static void write(String name, ByteArrayOutputStream f) throws Exception {
		try (FileOutputStream o = new FileOutputStream(new File(Game.DATA, name))) {
			f.writeTo(o);
		}
	}

	private static byte[] cat(int flag, byte[] data) {
		byte[] r = new byte[data.length + 1];
		r[0] = (byte) flag;
		System.arraycopy(data, 0, r, 1, data.length);
		return r;
	}

	@Test
	public void spriteLandsOnAWallPathFollowsItsSlopeAndStopsAtTheWall() throws Exception {
		// level 0's paths: floor at y 200, a slope up from x 600 to (900, 140), floor on to a wall at x 1260
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		// This hand-made entry starts with its flag byte, then path count 2 and a 1. Each path
		// follows as a 0, its point count and its x, y pairs.
		f.write(0);
		int[][] paths = { { 20, 200, 600, 200, 900, 140, 1260, 140 }, { 1260, 140, 1260, 0 } };
		short16(f, paths.length);
		short16(f, 1);
		for (int[] p : paths) {
			short16(f, 0);
			short16(f, p.length / 2);
			for (int v : p)
				short16(f, v);
		}
		container("3", 1, f.toByteArray());
		try {
			Game.toLevel(0);
		} finally {
			// The file is removed right after loading, even when loading fails, so later loads do
			// not find it.
			new File(Game.DATA, "3").delete();
		}
		Game.freeze();
		Object ship = Game.get("player");
		// A fixed 50 ms frame makes every applyMotion step the same length.
		Game.set("frameMillis", 50);
		Game.set(ship, "posX", 700 << 8);
		Game.set(ship, "posY", 100 << 8);
		Game.set(ship, "velY", 0);
		// The ship gets at most 40 steps to fall from y 100 onto the slope; near x 700 the slope
		// is at 200 - 60 × 100 / 300 = 180. The foot must match it within 256, one pixel in 8.8.
		for (int i = 0; i < 40 && !(Boolean) Game.invoke(ship, "onGround"); i++)
			Game.invoke(ship, "applyMotion");
		assertEquals("landed on the slope", slope(ship), foot(ship), 256);
		Game.set(ship, "velX", 200 << 8);
		for (int i = 0; i < 60; i++) {
			Game.invoke(ship, "applyMotion");
			assertTrue("stays on the path", (Boolean) Game.invoke(ship, "onGround"));
			assertEquals("on the path at x " + (Game.num(ship, "posX") >> 8), slope(ship), foot(ship), 256);
		}
		int[] box = (int[]) Game.get(ship, "hitBox");
		// The box's right edge must end on the wall at x 1260, and the sideways speed must be
		// cleared.
		assertEquals("stopped at the wall", 1260 << 8, Game.num(ship, "posX") + box[2]);
		assertEquals(0, Game.num(ship, "velX"));
	}

	private static int foot(Object ship) throws Exception {
		return Game.num(ship, "posY") + ((int[]) Game.get(ship, "hitBox"))[3];
	}

	/** The paths' height under the middle of the ship's box, in 8.8. */
	private static int slope(Object ship) throws Exception {
		int[] b = (int[]) Game.get(ship, "bounds");
		int x = (b[0] + b[2]) >> 1;
		// The height is flat at 200 left of 600 and flat at 140 right of 900; between them it
		// falls 60 over 300 px, so x 750 gives 200 - 30 = 170, all in 8.8.
		return x < 600 << 8 ? 200 << 8 : x > 900 << 8 ? 140 << 8 : (200 << 8) - (int) (60L * (x - (600 << 8)) / 300);
	}

	@Test
	public void effectsReadTheirParametersTurnOffAndDrawFromTheirOffsetInsideTheClip() throws Exception {
		Game.boot();
		Game.freeze();
		int[][] params = (int[][]) Game.get("effectParams");
		// The effect replaces the alpha 0xFF with 128 = 0x80 and keeps the colour, so 0xFF123456
		// becomes 0x80123456.
		params[10] = new int[] { 0, 128 }; // alpha: a fixed alpha of 128
		Game.call("setFlag", 10, true);
		int[] out = (int[]) Game.call("applyEffects", null, new int[] { 0xFF123456 }, 0, 0, 1, 1, 0, false, false);
		assertEquals(0x80123456, out[0]);
		Game.call("setFlag", 10, false);
		assertNull("turned off", Game.call("applyEffects", null, new int[] { 0xFF123456 }, 0, 0, 1, 1, 0, false, false));
		params[7] = new int[] { 0, 200, 0 }; // grey with a fixed alpha of 200 and the magenta key
		Game.call("setFlag", 7, true);
		// With the key argument true, pure magenta becomes 0 and the other pixels get alpha 200 =
		// 0xC8 and grey.
		out = (int[]) Game.call("applyEffects", null, new int[] { 0xFFFFFFFF, 0xFFFF00FF, 0xFF804020 }, 0, 0, 3, 1, 0, true,
				false);
		assertArrayEquals("white stays, magenta goes", new int[] { 0xC8FFFFFF, 0, 0xC8808080 }, Arrays.copyOf(out, 3));
		Game.call("setFlag", 7, false);

		Image img = Image.createImage(4, 2);
		Graphics g = img.getGraphics();
		// Drawing from array index 1, two pixels wide, puts green then blue in the image's first
		// two columns; the masks below compare colour only.
		Game.call("drawPixelsDirect", g, new int[] { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF }, 1, 3, 0, 0, 2, 1, false);
		int[] rgb = new int[2];
		img.getRGB(rgb, 0, 2, 0, 0, 2, 1);
		assertEquals("drawn from offset 1", 0x00FF00, rgb[0] & 0xFFFFFF);
		assertEquals(0x0000FF, rgb[1] & 0xFFFFFF);
		// a 4x2 blend at x 1 under the clip x 2..3: two columns a row are read, and go to columns 1 and 2
		g.setClip(2, 0, 2, 2);
		int[] screen = { 1, 2, 3, 4, 5, 6, 7, 8 };
		Game.call("drawFiltered", g, new int[8], screen, 1, 0, 4, 2, 0, true, false, true);
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, new int[] { screen[1], screen[2], screen[5], screen[6] });
	}

	@Test
	public void aCinematicSpriteTrackFindsTheObjectOfItsSheetAndTheFirstSlotCanBeRemoved() throws Exception {
		Game.toLevel(0);
		Game.freeze();
		Object sheet = Game.get(Game.get(PlayJobsTest.find(4), "anim"), "frames");
		// Bytes 2 (low) and 3 (high) of the track hold the sheet's index in sprites, and
		// findSprite is given that same 16-bit index rebuilt from them.
		byte[] track = { 3, 0, (byte) Arrays.asList((Object[]) Game.get("sprites")).indexOf(sheet), 0, 0, 0, 0, 0 };
		Game.set("cinematicTracks", new byte[][][] { { track } });
		Game.set("cinematicFrames", new short[1]);
		Game.set("cinematicFlags", new byte[1]);
		Game.call("startCinematic", 0);
		Object played = Game.call("findSprite", (track[2] & 0xFF) | track[3] << 8);
		assertSame("the track names an object drawn with its sheet", sheet, Game.get(Game.get(played, "anim"), "frames"));

		Object first = ((Object[]) Game.get("actors"))[0];
		int count = Game.num("spriteCount");
		Game.call("removeSprite", first);
		assertEquals(count - 1, Game.num("spriteCount"));
		Object[] actors = (Object[]) Game.get("actors");
		assertFalse(Arrays.asList(actors).contains(first));
		// The remaining count - 1 actors must keep rising ids, so removing the first one moves the
		// rest up without reordering them.
		for (int i = 1; i < count - 1; i++)
			assertTrue("kept in id order", Game.num(actors[i - 1], "id") < Game.num(actors[i], "id"));
	}

	@Test
	public void packedArraysReadEveryTypeAndWidth() throws Exception {
		Game.boot();
		Game.freeze();
		byte[] big = new byte[3 + 300];
		big[0] = 0x08; // u16 count
		// This is a 16-bit count of 300, low byte first: (byte) 300 is 44, and 44 + 1 × 256 = 300.
		// Byte 302 is element 299 after the three header bytes.
		big[1] = (byte) 300;
		big[2] = 1;
		big[302] = 9;
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 0x00, 3, 1, -1, 127, // byte[]
				0x01, 2, -1, 5, // short[] from sign-extended bytes
				0x11, 2, 0x34, 0x12, -1, -1, // short[] from s16
				0x02, 1, -128, 0x12, 1, 0, -128, 0x22, 1, 0x78, 0x56, 0x34, 0x12, // int[] from s8, s16, s32
				0x25, 2, 0x11, 1, 2, 0, 0x01, 0, // short[][]: one more level
				0x06, 1, 0x26, 1, 0x22, 1, 5, 0, 0, 0 }); // int[][][]: two more levels
		assertArrayEquals(new byte[] { 1, -1, 127 }, (byte[]) read(in));
		assertArrayEquals(new short[] { -1, 5 }, (short[]) read(in));
		assertArrayEquals(new short[] { 0x1234, -1 }, (short[]) read(in));
		assertArrayEquals(new int[] { -128 }, (int[]) read(in));
		assertArrayEquals(new int[] { -32768 }, (int[]) read(in));
		assertArrayEquals(new int[] { 0x12345678 }, (int[]) read(in));
		assertArrayEquals(new short[][] { { 2 }, {} }, (short[][]) read(in));
		assertArrayEquals(new int[][][] { { { 5 } } }, (int[][][]) read(in));
		byte[] b = (byte[]) read(new ByteArrayInputStream(big));
		assertEquals(300, b.length);
		assertEquals(9, b[299]);
	}

	private static Object read(ByteArrayInputStream in) throws Exception {
		return Game.call("readObject", (java.io.InputStream) in);
	}

	@Test
	public void stringTableKeepsUtf8AndGivesNullForEmpty() throws Exception {
		Game.boot();
		Game.freeze();
		String[] s = { "One", "", "Größe", "end" };
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The layout is an int32 count, then each string's end offset in the data, then the data.
		// "Größe" is 7 UTF-8 bytes, so the offsets are 3, 3, 10, 13, and the repeated 3 is the
		// empty string, which must read as null.
		int32(f, s.length);
		for (String x : s) {
			data.write(x.getBytes("UTF-8"));
			int32(f, data.size());
		}
		data.writeTo(f);
		Game.set("strings", null);
		Game.set("encoding", "UTF-8");
		Game.call("loadStrings", (java.io.InputStream) new ByteArrayInputStream(f.toByteArray()));
		for (int pass = 0; pass < 2; pass++) { // raw table, then the cache
			assertEquals("One", Game.call("getString", 0));
			assertNull(Game.call("getString", 1));
			assertEquals("Größe", Game.call("getString", 2));
			assertEquals("end", Game.call("getString", 3));
			Game.call("cacheStrings");
		}
	}

	private static void int32(ByteArrayOutputStream f, int v) {
		for (int k = 0; k < 32; k += 8)
			f.write(v >> k);
	}

	@Test
	public void saveRecordIsElevenBytesAndBadOnesAreRebuilt() throws Exception {
		Game.boot();
		Game.freeze();
		Game.set("savesSoundSettings", true);
		// A 10-byte record and an 11-byte one with 2 in byte 0 must both be rebuilt as 11 bytes
		// with 1 in byte 0 and -1 in byte 7.
		for (byte[] bad : new byte[][] { { 1, 0, 0, 0, 0, 0, 0, 4, 0, 0 }, { 2, 0, 0, 0, 0, 0, 0, 4, 0, 0, 2 } }) {
			Game.putRecord(bad);
			Game.call("loadSave");
			byte[] rec = Game.record();
			assertEquals(11, rec.length);
			assertEquals(1, rec[0]);
			assertEquals("rebuilt save has no level", -1, rec[7]);
		}
		// In the record, byte 2 = 1 turns music off, byte 7 = 4 is the level and byte 10 = 2 the
		// difficulty; saving level 6 must change only byte 7.
		Game.putRecord(new byte[] { 1, 0, 1, 0, 0, 0, 0, 4, 0, 0, 2 });
		Game.call("loadSave");
		assertEquals(2, Game.num("difficulty"));
		assertFalse("byte 2 set: music off", Game.bool("musicOn"));
		assertTrue("byte 3 clear: sound on", Game.bool("soundOn"));
		Game.set("level", 6);
		Game.call("saveGame", 0);
		Game.call("writeSave");
		assertArrayEquals(new byte[] { 1, 0, 1, 0, 0, 0, 0, 6, 0, 0, 2 }, Game.record());
	}

	@Test
	public void keyCodesMapToIndicesAndSoftKeysReleaseThemselves() throws Exception {
		Game.boot(); // on the splash, which ignores keys
		String[] chars = { "", "2tT", "8bB", "4fF", "6hH", "5gG", "0mM", "1rR", "", "3yz", "", "", "", "7vV", "", "9nN",
				"*uU", "#jJ" };
		// Index i of chars lists the characters that map to key index i; empty entries list none.
		for (int i = 0; i < chars.length; i++)
			for (char c : chars[i].toCharArray())
				assertEquals("key '" + c + "'", i, ((Number) Game.call("getKeyIndex", (int) c)).intValue());
		int[] codes = { Game.UP, 1, Game.DOWN, 2, Game.LEFT, 3, Game.RIGHT, 4, Game.FIRE, 5, Game.SOFT_LEFT, 18,
				Game.SOFT_RIGHT, 19, 'x', 0 };
		for (int i = 0; i < codes.length; i += 2)
			assertEquals("key " + codes[i], codes[i + 1], ((Number) Game.call("getKeyIndex", codes[i])).intValue());

		Game.press('5');
		Game.press(Game.SOFT_LEFT);
		Game.frames(3);
		// live is read once, so the check after release relies on the game updating this same
		// array in place.
		byte[] live = (byte[]) Game.get("keyStatesPrev");
		assertTrue("held key counts frames", live[5] > 1);
		assertEquals("soft key released itself", 0, live[18]);
		Game.release('5');
		Game.release(Game.SOFT_LEFT);
		Game.frames(2);
		assertEquals(0, live[5]);
	}

	@Test
	public void timeBonusFallsTenPerSecondOverParAndScalesByDifficulty() throws Exception {
		Game.boot();
		Game.freeze();
		// [0] time in ms, [1] time bonus, [2], [3] other bonuses, [4] total, [5] par in s
		Game.set("summaryScores", new int[] { 125000, 0, 300, 200, 50, 100 });
		Game.set("difficulty", 2);
		Game.call("computeScore");
		// 125000 ms becomes 125 s, which is 25 s over par. 19500 is 2 × 9750, where 9750 is 10000
		// less ten for each of those 25 seconds. The other bonuses double to 600 and 400, and
		// 20600 is 19500 + 600 + 400 plus 100, twice the 50 given in [4].
		assertArrayEquals(new int[] { 125, 19500, 600, 400, 20600, 100 }, (int[]) Game.get("summaryScores"));
		Game.set("summaryScores", new int[] { 2000000, 0, 0, 0, 0, 100 });
		Game.set("difficulty", 1);
		Game.call("computeScore");
		// At 2000 s, 1900 over par, the time bonus stops at 0 rather than going negative.
		assertArrayEquals(new int[] { 2000, 0, 0, 0, 0, 100 }, (int[]) Game.get("summaryScores"));
	}
}
