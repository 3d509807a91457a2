import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Camera, Runnable,
		Updatable, GameConstants {
	public static int frameCount;

	private static boolean enabled;
	private static boolean bonusReady;

	public static int cameraY2;

	private static int[] indexTable;

	private static int[][][] frameImagePixels;

	static Image[][] imageSheet;

	static Image[][][] animFrames;

	public static int fontSize;

	private static Image[] frames;

	private static byte[][][] levelData;

	private static short[] cinematicMaxIds;

	private static short[] angleTable;

	public static int cameraX3;
	static boolean dialogOpen;
	public static boolean cameraSnap;
	public static Sprite activeSprite;
	private static Font2 soundPlayer;
	private static boolean advanceFlag;
	static int[] bestTimes;
	private static boolean flagB;
	public static String statusText;
	public static short[] messageMetrics;
	public static Graphics screenGraphics = null;
	private static Graphics clipGraphics = null;
	private static int screenWidth = 320;
	private static int screenHeight = 240;
	private static int angleResolution = 256;
	static Random random;
	private static int[] levelTable;
	private static int[] arcTable;
	static final int ANGLE_90;
	static final int ANGLE_180;
	static final int ANGLE_270;
	static final int ANGLE_360;

	private static String currentName;
	private static InputStream resourceStream;
	private static int bytesRead;
	private static short lastKey;
	private static int[] offsets;
	private static short chunkCount;
	private static short[] chunkStarts;
	private static int chunkIndex;
	private static int flagByte;
	private static boolean compressed;
	private static byte[] skipBuffer;

	/**
	 * The XOR of two ints is non-negative exactly when their sign bits match. Zero counts as
	 * positive.
	 */
	static final boolean sameSign(int a, int b) {
		if ((a ^ b) >= 0) {
			return true;
		}
		return false;
	}

	private static boolean sameSignLong(long a, long b) {
		if ((a ^ b) >= 0L) {
			return true;
		}
		return false;
	}

	/**
	 * The result lies in min..max-1. When min equals max, it returns max.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int value;
			if ((value = random.nextInt()) < 0) {
				value = -value;
			}
			return min + (value % (max - min));
		}
		return max;
	}

	/**
	 * Only the quarter wave 0..ANGLE_90 is stored. The other quadrants are mirrored or negated.
	 * Masking with ANGLE_360 - 1 needs ANGLE_360 to be a power of two.
	 */
	static int sinLookup(int angle) {
		int i;
		if (angle < 0) {
			angle = -angle;
		}
		if ((i = (angle) & (ANGLE_360 - 1)) <= ANGLE_90) {
			return (levelTable[i]);
		} else if (i < ANGLE_180) {
			i = ANGLE_180 - i;
			return -(levelTable[i]);
		} else if (i <= ANGLE_270) {
			i = i - ANGLE_180;
			return -(levelTable[i]);
		} else {
			i = ANGLE_360 - i;
			return levelTable[i];
		}
	}

	/**
	 * This returns cos * 256 / sin. A zero sine gives Integer.MAX_VALUE.
	 */
	static int cotLookup(int angle) {
		int result = 0;
		result = sinLookup((angle));
		if (result == 0) {
			return Integer.MAX_VALUE;
		}
		result = ((sinLookup((ANGLE_90) - (angle))) << 8) / (result);
		return result;
	}

	/**
	 * When no step brackets the value, it falls back to the vertical angle at the end of the
	 * range, or else to 0.
	 */
	private static int findSegment(int from, int to, int value) {
		int i;
		for (i = from; i < to; i++) {
			if (cotLookup(i) <= value && value < cotLookup(i + 1)) {
				return i;
			}
		}
		if (from == ANGLE_90 || to == ANGLE_90) {
			return ANGLE_90;
		} else if (from == ANGLE_270 || to == ANGLE_270) {
			return ANGLE_270;
		}
		return 0;
	}

	/**
	 * arcTable is built on first use. It maps the ratio minor/major, scaled to 0..angleResolution,
	 * to an angle. Each octant then mirrors or offsets that angle.
	 */
	static int computeAngle(int dx, int dy) {
		if (arcTable == null) {
			arcTable = new int[angleResolution + 1];
			for (int i = 0; i < angleResolution + 1; i++) {
				arcTable[i] = angleResolution > 0 ? (i > 0 ? findSegment(0,
						ANGLE_90, ((i) * angleResolution / (angleResolution)))
						: (i == 0 ? 0 : findSegment(ANGLE_270, ANGLE_360,
								((i) * angleResolution / (angleResolution)))))
						: (angleResolution == 0 ? (i > 0 ? ANGLE_90 : (i == 0 ? 0
								: ANGLE_270))
								: (i > 0 ? findSegment(ANGLE_90, ANGLE_180,
										((i) * angleResolution / (angleResolution)))
										: (i == 0 ? ANGLE_180
												: findSegment(ANGLE_180,
														ANGLE_270,
														((i) * angleResolution / (angleResolution))))));
			}
		}

		if (dx == 0) {
			if (dy > 0) {
				return ANGLE_90;
			} else if (dy == 0) {
				return (0);
			}
			return ANGLE_270;
		} else if (dx > 0) {
			if (dy >= 0) {
				if (dx >= dy) {
					// With dx = dy, the index is angleResolution, the last table entry.
					return (arcTable[(dy * angleResolution)
							/ dx]);
				} else {
					return (ANGLE_90
							- arcTable[(dx * angleResolution)
									/ dy]);
				}
			} else {
				if (dx >= -dy) {
					return (ANGLE_360
							- arcTable[(-dy * angleResolution)
									/ dx]);
				} else {
					return (ANGLE_270
							+ arcTable[(dx * angleResolution)
									/ -dy]);
				}
			}
		} else {
			if (dy >= 0) {
				if (-dx >= dy) {
					return (ANGLE_180
							- arcTable[(dy * angleResolution)
									/ -dx]);
				} else {
					return (ANGLE_90
							+ arcTable[(-dx * angleResolution)
									/ dy]);
				}
			} else {
				if (-dx >= -dy) {
					return (ANGLE_180
							+ arcTable[(-dy * angleResolution)
									/ -dx]);
				} else {
					return (ANGLE_270
							- arcTable[(-dx * angleResolution)
									/ -dy]);
				}
			}
		}
	}

	/**
	 * Edges are inclusive, so rectangles that only touch count as overlapping.
	 */
	static boolean rectsOverlap(int left1, int top1, int right1, int bottom1,
			int left2, int top2, int right2, int bottom2) {
		if (right1 < left2) {
			return false;
		}
		if (left1 > right2) {
			return false;
		}
		if (bottom1 < top2) {
			return false;
		}
		if (top1 > bottom2) {
			return false;
		}
		return true;
	}

	/**
	 * This uses 8 fractional bits, rounded by adding half a unit (128 while angleResolution is
	 * 256). 384 * 640 gives (245760 + 128) >> 8 = 960, which is 1.5 * 2.5 = 3.75.
	 */
	static int fixedMultiply(int a, int b) {
		long product;
		return ((int) ((((product = (long) a * b)) + (angleResolution >> 1)) >> 8));
	}

	/**
	 * This divides with one extra bit, then adds 1 and halves to round. For 256 / 512: (131072 /
	 * 512 + 1) >> 1 = 128, which is 0.5.
	 */
	private static int fixedDivide(int a, int b) {
		return (int) ((((long) a << 8 << 1) / (b)) + 1L) >> 1;
	}

	private static void openResource(String name) {
		// Reopening the same name is a no-op, so repeated reads keep the stream position.
		if (currentName != null && name.compareTo(currentName) == 0) {
			return;
		}
		closeStream();
		currentName = name;
		resourceStream = getResource(name);
		// File header: lastKey, chunk count, then each chunk's first index, all as unsigned 16-bit
		// little-endian values.
		lastKey = (short) readUnsignedShort();
		chunkStarts = new short[(chunkCount = (short) readUnsignedShort())];
		for (int i = 0; i < chunkCount; i++) {
			chunkStarts[i] = (short) readUnsignedShort();
		}
		chunkIndex = 0;
		readChunkHeader();
	}

	private static InputStream getResource(String path) {
		InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
		InputStream stream = resourceAsStream;
		InputStream stream1 = resourceAsStream;
		return resourceAsStream;
	}

	/**
	 * The last chunk's entry count comes from lastKey. The others use the gap to the next chunk
	 * start.
	 */
	private static void readChunkHeader() {
		int length;
		if (chunkIndex == chunkCount - 1) {
			length = lastKey - chunkStarts[chunkIndex];
		} else {
			length = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
		}
		offsets = new int[length + 1];
		for (int i = 0; i < length + 1; i++) {
			// Each offset is a little-endian 32-bit value.
			offsets[i] = ((int) (((int) ((int) (readUnsignedByte() & 0xff))) & 0xff)
					| ((int) ((int) (readUnsignedByte() & 0xff)) << 8 | ((int) ((int) (readUnsignedByte() & 0xff)) << 16 | ((int) ((int) (readUnsignedByte() & 0xff)) << 24))));
		}
	}

	/**
	 * bytesRead is reset here because every reopened stream starts at offset 0.
	 */
	private static void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e1) {
			}
			resourceStream = null;
		}
		bytesRead = 0;
		System.gc();
	}

	/**
	 * The stream only reads forward. bytesRead tracks the position inside the current chunk file,
	 * so an earlier target forces a reopen and a later one is skipped to.
	 */
	private static int seekChunk(int position) {
		int chunk;
		// This picks the last chunk whose first index is at most position, which gives -1 if
		// position lies before every start.
		for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > position; chunk--) {
		}
		if (chunkIndex != chunk) {
			chunkIndex = chunk;
			closeStream();
			// Chunk 0 is the base file and carries the index header. Chunk n is the file "name.n".
			if (chunkIndex == 0) {
				String name = currentName;
				currentName = null;
				openResource(name);
			} else {
				resourceStream = getResource(new StringBuffer().append(
						currentName).append(".").append(chunkIndex).toString());
				readChunkHeader();
			}
		} else if (resourceStream == null) {
			if (chunkIndex == 0) {
				String name = currentName;
				currentName = null;
				openResource(name);
			} else {
				resourceStream = getResource(new StringBuffer().append(
						currentName).append(".").append(chunkIndex).toString());
			}
		}
		int offset = position - chunkStarts[chunkIndex];
		int start = offsets[offset];
		// Entry size is the gap between neighbouring offsets, which is why offsets holds one more
		// value than the chunk has entries.
		int length = offsets[offset + 1] - offsets[offset];
		int target = start;
		if (bytesRead != target) {
			if (bytesRead > target) {
				closeStream();
				if (chunkIndex == 0) {
					resourceStream = getResource(currentName);
				} else {
					resourceStream = getResource(new StringBuffer().append(
							currentName).append(".").append(chunkIndex)
							.toString());
				}
			} else {
				target -= bytesRead;
			}
			skipBytes(target);
		}
		compressed = false;
		if (length > 0) {
			// a leading flag byte of 127 or more marks an LZMA-packed entry
			if ((flagByte = ((int) ((int) (readUnsignedByte() & 0xff)) & 0xff)) >= 127) {
				flagByte -= 127;
				compressed = true;
			}
			// The returned length excludes the flag byte.
			length--;
		}
		return length;
	}

	// Reads an entry, unpacking it with an LZMA range decoder when it is compressed
	private static byte[] decompressChunk(int position) {
		int size = seekChunk(position);
		byte[] result = null;
		if (compressed) {
			try {
				InputStream source = resourceStream;
				int packed = size;

				InputStream stream = source;
				byte[] header = new byte[13];
				byte[] body = new byte[packed - 13];
				readStreamFully(stream, header, 0, 13);
				readStreamFully(stream, body, 0, packed - 13);
				int[] props = new int[5];
				for (int i = 0; i < 5; i++) {
					props[i] = ((int) ((int) (header[i] & 0xff)) & 0xff);
				}
				int outSize = 0;
				for (int i = 0; i < 4; i++) {
					outSize += ((int) ((int) (header[i + 5] & 0xff)) & 0xff) << (i << 3);
				}
				int propByte;
				// With a property byte of 93, lc = 2, pb = (93 % 45) / 9 = 0 and lpBits = 3, so
				// probCount = 1846 + (768 << 3) = 7990.
				int lc = (propByte = props[0]) / 45;
				int lp;
				int pb = (lp = propByte % 45) / 9;
				int lpBits = lp % 9;
				int probCount = 1846 + (768 << lpBits + pb);
				outputBuffer = new byte[outSize];
				probabilities = new short[probCount];
				int outLimit = outSize;

				byte[] bodyBuffer = body;

				int literalBits = lc;
				int posBits = pb;

				int lenBits = lpBits;

				int tableSize = probCount << 1;

				int bodyLength = bodyBuffer.length;
				int lenProbs = 1846 + (768 << lenBits + posBits);
				short[] probs = probabilities;

				int state = 0;
				int afterMatch = 0;
				int prevByte = 0;

				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				int literalMask = (1 << literalBits) - 1;
				int posMask = (1 << posBits) - 1;
				// All probabilities start at 1024, which is half of the 2048 scale, meaning an
				// even chance for each bit.
				if (tableSize >= lenProbs << 1) {
					for (int i = 0; i < lenProbs; i++) {
						probs[i] = 1024;
					}
					int len = bodyLength;
					byte[] buf = bodyBuffer;

					inputBuffer = bodyBuffer;
					inputLength = len;
					inputPos = 0;
					code = 0L;
					range = 4294967295L;
					// The range coder is primed with five body bytes before the first bit is
					// decoded.
					for (int i = 0; i < 5; i++) {
						code = (code << 8) | readRangeByte();
					}
					while (outPos < outLimit) {
						int posState = outPos & literalMask;
						if (decodeBit(0 + (state << 4) + posState) == 0) {
							int litBase = 1846 + 768 * (((outPos & posMask)
									<< lenBits) + ((prevByte & 0xff) >> 8 - lenBits));
							// A literal moves the state back toward the literal states: 0-3 go to
							// 0, 4-9 drop by 3, and 10-11 drop by 6.
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							// Right after a match, the byte at distance rep0 steers the decoding.
							// Once a decoded bit differs from that byte's bit, the remaining bits
							// are decoded plainly.
							if (afterMatch != 0) {
								byte matchByte = outputBuffer[outPos - rep0];
								int base = litBase;
								int sym = 1;
								do {
									int matchBit = (matchByte >> 7) & 1;
									matchByte <<= 1;
									int bit = decodeBit(base
											+ (((1 + matchBit) << 8) + sym));
									sym = (sym << 1) | bit;
									if (matchBit != bit) {
										for (; sym < 256; sym = (sym << 1)
												| decodeBit(base + sym)) {
										}
										break;
									}
								} while (sym < 256);
								prevByte = sym & 0xff;
								afterMatch = 0;
							} else {
								int base = litBase;
								int sym = 1;
								while ((sym = (sym << 1)
										| decodeBit(base + sym)) < 256) {
								}
								prevByte = sym & 0xff;
							}
							outputBuffer[outPos++] = (byte) prevByte;
							continue;
						}
						afterMatch = 1;
						int length2;
						if (decodeBit(state + 192) == 1) {
							if (decodeBit(state + 204) == 0) {
								// A short rep: one byte is copied from distance rep0 and no length
								// is decoded.
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									state = state < 7 ? 9 : 11;
									prevByte = outputBuffer[outPos - rep0]
											& 0xff;
									outputBuffer[outPos++] = (byte) prevByte;
									continue;
								}
							} else {
								// Using rep1, rep2 or rep3 moves the chosen distance to the front,
								// and the skipped ones shift down one slot.
								int swap;
								if (decodeBit(state + 216) == 0) {
									swap = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
										swap = rep2;
									} else {
										swap = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = swap;
							}
							length2 = decodeDistance(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							length2 = decodeDistance(818, posState);
							int dist;
							// The length, capped at 3, picks one of four 6-bit slot trees. Slots
							// below 4 are the distance itself.
							if ((dist = decodeBits(
									432 + ((length2 < 4 ? length2 : 3) << 6), 6)) >= 4) {
								int extraBits = (dist >> 1) - 1;
								int base = (2 | (dist & 1)) << extraBits;
								// For slot 6, extraBits = 2 and base = 8, giving distances 8..11
								// before the +1 below.
								if (dist < 14) {
									rep0 = base
											+ decodeReverseBits(base + 688
													- dist - 1, extraBits);
								} else {
									// Large distances take their middle bits straight from the
									// coder without probabilities, and the low 4 bits come from a
									// reverse-bit tree.
									int shift = extraBits - 4;
									long r = range;
									long c = code;
									int bits = 0;
									for (int k = shift; k > 0; k--) {
										r >>= 1;
										bits <<= 1;
										if (c >= r) {
											c -= r;
											bits |= 1;
										}
										if (r < 16777216L) {
											r <<= 8;
											c = (c << 8) | readRangeByte();
										}
									}
									range = r;
									code = c;
									int low;
									rep0 = (low = base + (bits << 4))
											+ decodeReverseBits(802, 4);
								}
							} else {
								rep0 = dist;
							}
							rep0++;
						}
						// The decoded length is offset by 2, so the shortest match copies 2 bytes.
						// Copying stops at outLimit even if the match is longer.
						length2 += 2;
						do {
							prevByte = outputBuffer[outPos - rep0] & 0xff;
							outputBuffer[outPos++] = (byte) prevByte;
						} while (--length2 > 0 && outPos < outLimit);
					}
				}
				// The decoder tables and the input are released before the result is returned, and
				// bytesRead moves past the whole packed entry.
				probabilities = null;
				inputBuffer = null;
				System.gc();
				bytesRead += size;
				result = outputBuffer;
				outputBuffer = null;
			} catch (Exception e1) {
			}
		} else {
			readFully(result = new byte[size], 0, result.length);
		}
		return result;
	}

	private static void skipBytes(int count) {
		if (count == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		for (; count > 256; count -= 256) {
			readFully(skipBuffer, 0, 256);
		}
		if (count > 0) {
			readFully(skipBuffer, 0, count);
		}
	}

	private static int readUnsignedByte() {
		int value = 0;
		try {
			value = resourceStream.read();
		} catch (Exception e1) {
		}
		bytesRead++;
		return value;
	}

	private static int readUnsignedShort() {
		return ((int) ((int) (readUnsignedByte() & 0xff)) & 0xff)
				| ((int) ((int) (readUnsignedByte() & 0xff)) << 8);
	}

	/**
	 * bytesRead advances by the requested count, not by the bytes the stream reports.
	 */
	private static int readFully(byte[] buffer, int offset, int count) {
		int pos = 0;
		int remaining = count;
		try {
			while (remaining > 0) {
				int read = resourceStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Exception e1) {
		}
		bytesRead += count;
		return count;
	}

	private static Object readObject(int position) {
		seekChunk(position);
		// bytesRead2 counts bytes that parseObject takes straight from the stream, so bytesRead
		// can stay in step afterward.
		bytesRead2 = 0;
		Object result;
		if (compressed) {
			byte[] data = decompressChunk(position);
			ByteArrayInputStream stream;
			result = parseObject(stream = new ByteArrayInputStream(
					data));
		} else {
			result = parseObject(resourceStream);
			bytesRead += bytesRead2;
		}
		return result;
	}

	/**
	 * An out-of-range index or a decoding failure yields an empty string.
	 */
	static String getString(int index) {
		if (index >= records.length) {
			return "";
		}
		try {
			return new String(records[index], "UTF-8");
		} catch (Exception e1) {
			return "";
		}
	}

	private static byte[][] records;
	private static byte[] inputBuffer;
	private static int inputLength;

	private static int readRangeByte() {
		// Past the end of the body this returns 255 instead of failing.
		if (inputPos == inputLength) {
			return 255;
		}
		return ((int) ((int) (inputBuffer[inputPos++] & 255)) & 255);
	}

	private static int decodeBit(int index) {
		// Probabilities use 11 bits (scale 2048). Each decoded bit moves its probability 1/32 of
		// the way toward that outcome.
		long bound = (range >> 11) * probabilities[index];
		if (code < bound) {
			range = bound;
			probabilities[index] += 2048 - probabilities[index] >> 5;
			// The coder renormalises whenever range falls below 2^24, pulling in one more byte.
			if (range < 16777216L) {
				code = (code << 8) | readRangeByte();
				range <<= 8;
			}
			return 0;
		}
		range -= bound;
		code -= bound;
		probabilities[index] -= probabilities[index] >> 5;
		if (range < 16777216L) {
			code = (code << 8) | readRangeByte();
			range <<= 8;
		}
		return 1;
	}

	private static int decodeBits(int base, int count) {
		int value = 1;
		for (int i = count; i > 0; i--) {
			value = (value << 1) + decodeBit(base + value);
		}
		// Bits are gathered with a leading 1 marker, which is removed here. For count 3, value
		// runs 8..15 and the result is 0..7.
		return value - (1 << count);
	}

	/**
	 * Lengths fall in three bands: 0-7 and 8-15 use 3-bit trees chosen by posState, and 16 and up
	 * use an 8-bit tree.
	 */
	private static int decodeDistance(int base, int posState) {
		if (decodeBit(base) == 0) {
			return decodeBits(base + 2 + (posState << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBits(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBits(base + 258, 8);
	}

	private static byte[] outputBuffer;

	/**
	 * Bits come out least significant first, unlike decodeBits.
	 */
	private static int decodeReverseBits(int base, int count) {
		int value = 1;
		int result = 0;
		for (int i = 0; i < count; i++) {
			int bit = decodeBit(base + value);
			value = (value << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	private static int inputPos;
	private static short[] probabilities;
	private static long range;
	private static long code;
	private static int bytesRead2;

	static final void setClip(int x, int y, int width, int height) {
		screenGraphics.setClip(x, y, width, height);
	}

	private static void drawLine(int x1, int y1, int x2, int y2) {
		screenGraphics.drawLine(x1, y1, x2, y2);
	}

	static final void fillRect(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.fillRect(x, y, width, height);
	}

	static final void drawRect(int x, int y, int width, int height) {
		screenGraphics.drawRect(x, y, width, height);
	}

	private static void drawRoundRect(int x, int y, int width, int height,
			int arcW, int arcH) {
		screenGraphics.drawRoundRect(x, y, width, height, arcW, arcH);
	}

	private static void fillRoundRect(int x, int y, int width, int height,
			int arcW, int arcH) {
		screenGraphics.fillRoundRect(x, y, width, height, 20, 20);
	}

	static final void drawImage(Graphics graphics, Image image, int x, int y,
			int anchor) {
		try {
			graphics.drawImage(image, x, y, anchor);
		} catch (Exception e1) {
		}
	}

	private static void drawRegion(Image image, int x, int y, int width,
			int height, int transform, int dstX, int dstY, int anchor) {
		if ((0 + width) >= image.getWidth()) {
			width += image.getWidth() - (0 + width);
		}
		if (((0 + height)) >= image.getHeight()) {
			height += image.getHeight() - (0 + height);
		}
		if ((height <= 0) || (width <= 0)) {
			return;
		}
		try {
			screenGraphics.drawRegion(image, 0, 0, width, height, transform,
					160, 120, anchor);
		} catch (Exception e1) {
		}
	}

	static final Image createImage(int[] pixels, int width, int height,
			boolean alpha) {
		Image image;
		return image = Image.createRGBImage(pixels, width, height, alpha);
	}

	static final void drawPixels2(Graphics graphics, int[] pixels, int offset,
			int scanLength, int x, int y, int width, int height, boolean alpha,
			boolean flag, int transform) {
		if (transform != 0) {
			// Transform bit 4 swaps width and height, and the row length follows the new width.
			if ((transform & 4) != 0) {
				int swap = width;
				width = height;
				height = swap;
				scanLength = width;
			}
			pixels = Font2.transformPixels(pixels, width, height, transform);
		}
		int column = offset % scanLength;
		int row = offset / scanLength;
		int h = height;
		int w = width;
		int rowCount = row;
		int colOffset = column;
		int strideValue = scanLength;
		int[] srcPixels = pixels;
		Graphics targetGraphics = graphics;
		int screenW = screenWidth;
		int screenH = screenHeight;
		boolean useAlpha = alpha;
		int hh = h;
		int ww = w;
		int dstY = y;
		int dstX = x;
		int[] pixelBuffer = srcPixels;
		int clipH = screenH;
		int clipW = screenW;
		Graphics gfx = graphics;
		int translateX0 = 0;
		int translateY0 = 0;
		int translateX = gfx.getTranslateX();
		int translateY = gfx.getTranslateY();
		// Translation is removed so that clipping against the screen works in absolute
		// coordinates. It is restored after drawing.
		gfx.translate(-translateX, -translateY);
		int drawX = dstX + translateX;
		int drawY = dstY + translateY;
		int srcStart = colOffset + rowCount * strideValue;
		if (gfx == clipGraphics) {
			if (drawX >= clipW || drawX + ww <= 0 || drawY >= clipH || drawY
					+ hh <= 0) {
				return;
			}
			// Clipping the left or top edge moves the source start forward by the hidden columns
			// or rows.
			if (drawX <= 0) {
				srcStart -= drawX;
				ww += drawX;
				drawX = 0;
			}
			if (drawX + ww >= clipW) {
				ww = clipW - drawX;
			}
			if (drawY + hh >= clipH) {
				hh = clipH - drawY;
			}
			if (drawY <= 0) {
				srcStart -= drawY * strideValue;
				hh += drawY;
				drawY = 0;
			}
		}
		// Pixels are moved to the front of the array so drawRGB starts at offset 0. This
		// overwrites the caller's array.
		if (srcStart > 0) {
			int length = pixelBuffer.length;
			int dst = 0;
			for (int src = srcStart; src < length; src++) {
				pixelBuffer[dst++] = pixelBuffer[src];
			}
			srcStart = 0;
		}
		gfx.drawRGB(pixelBuffer, srcStart, strideValue, drawX, drawY, ww, hh,
				useAlpha);
		gfx.translate(translateX, translateY);
	}

	public static final void getPixels(Image image, int[] pixels, int offset,
			int stride, int x, int y, int width, int height) {
		image.getRGB(pixels, offset, stride, x, y, width, height);
	}

	private static int writeByte(byte[] buffer, int pos, byte value) {
		buffer[pos++] = value;
		return pos;
	}

	/**
	 * Values are written low byte first, matching readShort and readInt.
	 */
	static int writeShort(byte[] buffer, int pos, short value) {
		buffer[pos++] = (byte) value;
		buffer[pos++] = (byte) (value >>> 8);
		return pos;
	}

	static int writeInt(byte[] buffer, int pos, int value) {
		buffer[pos++] = (byte) value;
		buffer[pos++] = (byte) (value >>> 8);
		buffer[pos++] = (byte) (value >>> 16);
		buffer[pos++] = (byte) (value >>> 24);
		return pos;
	}

	static short readShort(byte[] buffer, int pos) {
		return (short) (((int) ((int) (buffer[pos++] & 0xff)) & 0xff) | ((int) ((int) (buffer[pos] & 0xff)) << 8));
	}

	static int readInt(byte[] buffer, int pos) {
		return ((int) ((int) (buffer[pos++] & 0xff)) & 0xff)
				| ((int) ((int) (buffer[pos++] & 0xff)) << 8)
				| ((int) ((int) (buffer[pos++] & 0xff)) << 16)
				| ((int) ((int) (buffer[pos] & 0xff)) << 24);
	}
}
