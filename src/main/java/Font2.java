import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet: frames of palette-indexed pixels with boxes, animations and palettes. Fonts are
 * sheets whose frames are glyphs, picked through the char map.
 */
public final class Font2 {

	// Scratch ARGB pixels; glyphPixels is the same array.
	public static int[] rgbBuffer = new int[320 * 240];
	public static int[] glyphPixels = rgbBuffer;
	public static int[] pairBuffer = new int[2];
	private static int[] workBuffer;
	private static int[] rect = new int[4];
	public static Object sharedCache;

	// Set by measureString.
	public static int measuredWidth;
	public static int measuredHeight;

	// Draw flags (1 flip x, 2 flip y, 4 turn 90) as MIDP Sprite transforms.
	private static final int[] TRANSFORMS = { 0, 2, 1, 3, 5, 7, 4, 6 };

	// Per frame: size, offset of the top-left from the anchor, boxes, pixels.
	private int[] frameW;
	private int[] frameH;
	private int[] frameX;
	private int[] frameY;
	private short[][] boxes;
	private byte[][] pixels;
	// Per animation: 5 values per frame: frame, ticks, dx, dy, flags.
	private short[][] anims;
	private int[][] palettes;
	private int[] alphas;
	public Image[][] images;

	private int palette;
	private int mode;
	private short[] charMap;
	private int lineHeight;

	// Images are built when asked (buildImages, cacheFrames), so there are no pools to size.
	static void setCount(int count) {
	}

	static void setPoolSize(int pool, int size) {
	}

	static void resetPool(int pool) {
	}

	private static int readU16(byte[] d, int i) {
		return d[i] & 0xff | (d[i + 1] & 0xff) << 8;
	}

	void load(byte[] d, int off) {
		int n = readU16(d, off);
		off += 2;
		frameW = new int[n];
		frameH = new int[n];
		frameX = new int[n];
		frameY = new int[n];
		boxes = new short[n][];
		pixels = new byte[n][];
		for (int f = 0; f < n; f++) {
			frameW[f] = readU16(d, off);
			frameH[f] = readU16(d, off + 2);
			// The offsets are signed: 0xFFF6 reads as -10.
			frameX[f] = (short) readU16(d, off + 4);
			frameY[f] = (short) readU16(d, off + 6);
			// The line height of a font is its tallest glyph.
			lineHeight = Math.max(lineHeight, frameH[f]);
			// A count byte of boxes, 4 shorts each.
			boxes[f] = new short[(d[off + 8] & 0xff) * 4];
			off += 9;
			for (int i = 0; i < boxes[f].length; i++, off += 2) {
				boxes[f][i] = (short) readU16(d, off);
			}
			pixels[f] = new byte[frameW[f] * frameH[f]];
			System.arraycopy(d, off, pixels[f], 0, pixels[f].length);
			off += pixels[f].length;
		}
		anims = new short[readU16(d, off)][];
		off += 2;
		for (int a = 0; a < anims.length; a++) {
			short[] e = anims[a] = new short[readU16(d, off) * 5];
			off += 2;
			for (int i = 0; i < e.length; i += 5, off += 6) {
				e[i] = (short) readU16(d, off);
				e[i + 1] = (short) (d[off + 2] & 0xff);
				// dx and dy are signed bytes; the frame, ticks and flags are unsigned.
				e[i + 2] = d[off + 3];
				e[i + 3] = d[off + 4];
				e[i + 4] = (short) (d[off + 5] & 0xff);
			}
		}
		palettes = new int[d[off++] & 0xff][];
		alphas = new int[palettes.length];
		for (int p = 0; p < palettes.length; p++) {
			palettes[p] = new int[d[off++] & 0xff];
			alphas[p] = 255;
			for (int i = 0; i < palettes[p].length; i++, off += 4) {
				// A colour is two u16, low half first, giving ARGB.
				palettes[p][i] = readU16(d, off) | readU16(d, off + 2) << 16;
			}
		}
	}

	// Rebuilds the current palette's images of a sheet loaded without them.
	void load(boolean build) {
		if (build) {
			buildImages(palette, 0, -1, -1);
		}
	}

	// Images come from buildImages or are made at draw time, whatever the flag.
	void setBuffered(boolean flag) {
	}

	void setMode(int m) {
		mode = m;
	}

	int getMode() {
		return mode;
	}

	void setPalette(int p) {
		palette = p;
	}

	// Multiplies the alpha of palette p's colours when its pixels are turned into ARGB.
	void setAlpha(int p, int alpha) {
		alphas[p] = alpha;
	}

	private Image makeImage(int f, int p) {
		int w = frameW[f];
		int h = frameH[f];
		// A zero-sized frame has no image; drawTransformed then draws nothing.
		if (w == 0 || h == 0) {
			return null;
		}
		byte[] px = pixels[f];
		int[] pal = palettes[p];
		for (int i = 0; i < px.length; i++) {
			int c = pal[px[i] & 0xff];
			// Index 0 is always transparent. Alpha is scaled: colour alpha 255 with alphas[p] 128
			// gives 128.
			rgbBuffer[i] = px[i] == 0 ? 0 : ((c >>> 24) * alphas[p] / 255) << 24 | c & 0xffffff;
		}
		return Image.createRGBImage(rgbBuffer, w, h, true);
	}

	// Builds images[p] for frames first..last (-1 = the last frame); the pool is -1 in every call.
	void buildImages(int p, int first, int last, int pool) {
		if (images == null) {
			images = new Image[palettes.length][];
		}
		if (images[p] == null) {
			images[p] = new Image[pixels.length];
		}
		if (last < 0) {
			last = pixels.length - 1;
		}
		for (int f = first; f <= last; f++) {
			images[p][f] = makeImage(f, p);
		}
	}

	// Builds the images of frames first..last for every palette.
	void cacheFrames(int first, int last) {
		for (int p = 0; p < palettes.length; p++) {
			buildImages(p, first, last, -1);
		}
	}

	void releaseData() {
		pixels = null;
	}

	void dispose() {
		pixels = null;
		images = null;
	}

	int frameWidth(int f) {
		return frameW[f];
	}

	int frameHeight(int f) {
		return frameH[f];
	}

	int frameCount(int anim) {
		return anims[anim].length / 5;
	}

	int frameOf(int anim, int aframe) {
		return anims[anim][aframe * 5];
	}

	int ticksFor(int anim, int aframe) {
		return anims[anim][aframe * 5 + 1];
	}

	// Copies box b of frame f (x1, y1, x2, y2 from the anchor) into out; false if there is none.
	boolean getBox(int[] out, int f, int b) {
		if (b * 4 >= boxes[f].length) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			out[i] = boxes[f][b * 4 + i];
		}
		return true;
	}

	// Rectangle {x1, y1, x2, y2} of frame f drawn at (x, y) with the given flags.
	private void frameRect(int[] r, int f, int x, int y, int flags) {
		int x1 = frameX[f];
		int y1 = frameY[f];
		int w = frameW[f];
		int h = frameH[f];
		if ((flags & 1) != 0) {
			// Mirrors the span around the anchor: x1 -4 with w 10 (-4..6) becomes -6..4.
			x1 = -x1 - w;
		}
		if ((flags & 2) != 0) {
			y1 = -y1 - h;
		}
		// A quarter turn swaps width and height.
		if ((flags & 4) != 0) {
			int t = x1;
			x1 = -y1 - h;
			y1 = t;
			w = h;
			h = frameW[f];
		}
		r[0] = x + x1;
		r[1] = y + y1;
		r[2] = r[0] + w;
		r[3] = r[1] + h;
	}

	// Draws frame f with its top-left at (x, y), from the built image or else from the pixels.
	void drawTransformed(Graphics g, int f, int x, int y, int flags) {
		Image img = images != null && images[palette] != null ? images[palette][f] : null;
		if (img == null && pixels != null) {
			img = makeImage(f, palette);
		}
		if (img != null) {
			g.drawRegion(img, 0, 0, frameW[f], frameH[f], TRANSFORMS[flags & 7], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
		frameRect(rect, f, x + dx, y + dy, flags);
		drawTransformed(g, f, rect[0], rect[1], flags);
	}

	// Animation entry offsets follow the call's flips; the entry's flags are xor'd with the call's.
	void getOffsets(int[] rect, int anim, int aframe, int x, int y, int flags) {
		short[] e = anims[anim];
		int i = aframe * 5;
		// The entry's offset is mirrored with the call's flips, so a flipped sprite keeps its
		// parts in place.
		x += (flags & 1) != 0 ? -e[i + 2] : e[i + 2];
		y += (flags & 2) != 0 ? -e[i + 3] : e[i + 3];
		frameRect(rect, e[i], x, y, flags ^ e[i + 4]);
	}

	void drawSprite(Graphics g, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
		getOffsets(rect, anim, aframe, x + dx, y + dy, flags);
		short[] e = anims[anim];
		drawTransformed(g, e[aframe * 5], rect[0], rect[1], flags ^ e[aframe * 5 + 4]);
	}

	// Text. map[c] is the glyph frame of character c, -1 for none.
	void setCharMap(short[] map) {
		charMap = map;
	}

	int getSpacing() {
		return 1;
	}

	int getLineHeight() {
		return lineHeight;
	}

	// A character without a glyph takes the width of ' '.
	int charWidth(char c) {
		// Characters beyond the map count as having no glyph.
		int f = c < charMap.length ? charMap[c] : -1;
		if (f < 0) {
			f = charMap[' '];
		}
		return f < 0 ? 0 : frameW[f];
	}

	/**
	 * Line metrics of s wrapped at width: [0] = line count, then per line the start and end index
	 * in s and the width. Lines break at '\n', else at the last space that fits.
	 */
	short[] measure(String s, int width) {
		int len = s.length();
		// Room for the worst case, a break at every character plus the last line: 1 + 3 * (len +
		// 1).
		short[] m = new short[4 + 3 * len];
		int n = 0;
		int start = 0;
		int w = 0;
		int brk = -1;
		int brkW = 0;
		int afterW = 0;
		for (int i = 0; i <= len; i++) {
			// A virtual '\n' at the end closes the last line, so an empty string yields one line
			// of width 0.
			char c = i < len ? s.charAt(i) : '\n';
			if (c == '\n') {
				m[1 + 3 * n] = (short) start;
				m[2 + 3 * n] = (short) i;
				m[3 + 3 * n++] = (short) w;
				start = i + 1;
				w = 0;
				brk = -1;
				continue;
			}
			int cw = charWidth(c) + getSpacing();
			if (c == ' ') {
				brk = i;
				brkW = w;
				afterW = w + cw;
			}
			w += cw;
			// A line always takes at least one character, even one wider than width.
			if (w > width && i > start) {
				m[1 + 3 * n] = (short) start;
				if (brk > start) {
					m[2 + 3 * n] = (short) brk;
					m[3 + 3 * n++] = (short) brkW;
					// The next line keeps only the width after the space.
					w -= afterW;
					start = brk + 1;
				} else {
					m[2 + 3 * n] = (short) i;
					// The character that overflowed starts the next line.
					m[3 + 3 * n++] = (short) (w - cw);
					w = cw;
					start = i;
				}
				brk = -1;
			}
		}
		m[0] = (short) n;
		short[] r = new short[1 + 3 * n];
		System.arraycopy(m, 0, r, 0, r.length);
		return r;
	}

	// s with a '\n' at each line break of measure(s, width).
	String wrapText(String s, int width) {
		short[] m = measure(s, width);
		StringBuffer sb = new StringBuffer();
		for (int l = 0; l < m[0]; l++) {
			if (l > 0) {
				sb.append('\n');
			}
			sb.append(s.substring(m[1 + 3 * l], m[2 + 3 * l]));
		}
		return sb.toString();
	}

	// Sets measuredWidth (widest line) and measuredHeight; metrics is null in every call.
	void measureString(String s, short[] metrics) {
		short[] m = measure(s, Integer.MAX_VALUE);
		measuredWidth = 0;
		for (int l = 0; l < m[0]; l++) {
			measuredWidth = Math.max(measuredWidth, m[3 + 3 * l]);
		}
		measuredHeight = m[0] * lineHeight;
	}

	/**
	 * Draws lines first.. (at most count) of s as laid out in metrics. The anchor places the
	 * block vertically and each line horizontally. The last argument is -1 in every call.
	 */
	void drawWrappedText(Graphics g, String s, short[] m, int x, int y, int first, int count, int anchor, int unused) {
		int n = Math.min(m[0] - first, count);
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= n * lineHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= n * lineHeight >> 1;
		}
		for (int l = first; l < first + n; l++, y += lineHeight) {
			int k = 1 + 3 * l;
			int lx = x;
			if ((anchor & Graphics.RIGHT) != 0) {
				lx -= m[k + 2];
			} else if ((anchor & Graphics.HCENTER) != 0) {
				lx -= m[k + 2] >> 1;
			}
			for (int i = m[k]; i < m[k + 1]; i++) {
				char c = s.charAt(i);
				if (c < charMap.length && charMap[c] >= 0) {
					drawFrame(g, charMap[c], lx, y, 0, 0, 0);
				}
				// Characters without a glyph still advance, by the width of ' '.
				lx += charWidth(c) + getSpacing();
			}
		}
	}

	// Draws s, broken into lines at '\n'; the flag is true in every call.
	void drawString(Graphics g, String s, int x, int y, int anchor, boolean flag) {
		drawWrappedText(g, s, measure(s, Integer.MAX_VALUE), x, y, 0, 999, anchor, -1);
	}

	void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawString(g, s, x, y, anchor, true);
	}

	// Shared buffers.
	static int[] getBuffer(int[] buf) {
		return buf != null ? buf : rgbBuffer;
	}

	static int[] getLineBuffer(int[] buf) {
		return buf != null ? buf : pairBuffer;
	}

	// A scratch buffer of at least w * h ints, other than px.
	static int[] getWorkBuffer(int[] px, int w, int h) {
		// The buffer only grows; it is shared by every caller.
		if (workBuffer == null || workBuffer.length < w * h) {
			workBuffer = new int[w * h];
		}
		return workBuffer;
	}

	/**
	 * Returns px flipped (t bit 1 in x, bit 2 in y) and then, with bit 4, turned 90 degrees
	 * clockwise. w and h are the output size, so with bit 4 the source is h wide and w high.
	 */
	static int[] transformPixels(int[] px, int w, int h, int t) {
		int sw = (t & 4) != 0 ? h : w;
		int sh = (t & 4) != 0 ? w : h;
		int[] out = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int sx = (t & 4) != 0 ? row : col;
				// With bit 4, output (row, col) reads the source at x = row, y = sh - 1 - col,
				// turning it clockwise.
				int sy = (t & 4) != 0 ? sh - 1 - col : row;
				if ((t & 1) != 0) {
					sx = sw - 1 - sx;
				}
				if ((t & 2) != 0) {
					sy = sh - 1 - sy;
				}
				out[row * w + col] = px[sy * sw + sx];
			}
		}
		return out;
	}
}
