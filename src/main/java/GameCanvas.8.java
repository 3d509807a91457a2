import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas  
  implements Camera, Runnable, Updatable, GameConstants
{
	public static int frameCount;

	private static int currentScreen;
	private static int previousState;
	private static int nextScreen;
	private static boolean screenChangePending;
	private static boolean firstFrame;
	private static int frameCount2;
	private static int introTimer;
	public static int level;
	public static short[][][] tileMap;

	public static boolean paused;
	public static boolean highQuality;
	private static boolean enabled;

	private static String[] labels;
	public static Font2[] fonts;
	private static Font2 boardLabel;
	public static Font2 clipLevel;
	private static Actor menuSelector;
	private static Actor menuCursor;
	private static Actor camera;
	private static Image backgroundImage;
	private static Graphics backGraphics;
	static int[][] levelTiles;
	static int[] levelTimes;
	static int[][] pathAngles;
	private static boolean[] collisionFlags;
	private static int cursorX;
	private static int cursorY;
	private static boolean cursorVisible;
	private static int[] indexTable;
	private static int nextScreen2;
	private static boolean introSkipped;
	private static boolean dirty;
	private static int messageType;
	private static String currentText;
	private static int keyPressed;
	private static boolean loaded;
	private static int barHeight;
	private static byte[] saveData;
	private static int[][] gridA;
	private static int[][] gridB;
	private static int[][][] frameImagePixels;
	private static int[][][] tileData;
	private static int pendingLevel;
	private static boolean levelLoaded;
	public static boolean cameraLocked;
	private static byte[][][] levelData;
	private static short[] angleTable;
	private static boolean soundEnabled;
	private static boolean inputLocked2;
	private static boolean flagB;
	public static String statusText;
	private static boolean needsRedraw;
	public static int scaledFrameTime;
	static int[] pixelBuffer;
	static int[] bufferSize;
	private static int[] currentSprite;
	private static boolean lockedKeys;

	public static Graphics screenGraphics = null;
	private static Graphics clipGraphics = null;
	private static DirectGraphics directGraphics = null;
	private static Graphics lastGraphics = null;

	static boolean stopRequested;
	static int exitCode;
	private static long pauseStartTime;
	private static boolean hasCursorFocus;
	private static int screenWidth = 320;
	private static int screenHeight = 240;
	private static Display display;
	private static boolean debugMode2;
	static MIDlet midlet;
	private static int frameIntervalMs = 50;
	private long lastFrameTime;

	static int cursorAnimIndex;
	private static long lastTickTime;
	private static int accumulatedMs;
	static int animTick;
	private static GameCanvas instance;
	private static byte[] keyStates;
	private static byte[] keyStatesPrev;
	private static int shakeTimer;
	private static Hashtable imageCache;
	private static Hashtable keyMapSecondary;
	private static int angleResolution = 256;
	static Random random;
	static int intersectX;
	static int intersectY;
	private static int[] levelTable;
	static final int ANGLE_UNIT;
	static final int ANGLE_90;
	private static byte[][] records;
	private static boolean lowMemory;
	private static int dirtyFlags;

	GameCanvas(Object midletArg, Object displayArg)
	{
		super();
		GameCanvas.instance = this;
		GameCanvas.exitCode = -1;
		GameCanvas.debugMode2 = true;
		GameCanvas.midlet = (MIDlet)midletArg;
		GameCanvas.display = (Display)displayArg;
		setCurrentDisplay();
		GameCanvas.keyMapSecondary = new Hashtable();
		(GameCanvas.imageCache = new Hashtable()).put(new Integer(48), new Integer(6));
		GameCanvas.imageCache.put(new Integer(49), new Integer(7));
		GameCanvas.imageCache.put(new Integer(50), new Integer(1));
		GameCanvas.imageCache.put(new Integer(51), new Integer(9));
		GameCanvas.imageCache.put(new Integer(52), new Integer(3));
		GameCanvas.imageCache.put(new Integer(53), new Integer(5));
		GameCanvas.imageCache.put(new Integer(54), new Integer(4));
		GameCanvas.imageCache.put(new Integer(55), new Integer(13));
		GameCanvas.imageCache.put(new Integer(56), new Integer(2));
		GameCanvas.imageCache.put(new Integer(57), new Integer(15));
		GameCanvas.imageCache.put(new Integer(35), new Integer(17));
		GameCanvas.imageCache.put(new Integer(42), new Integer(16));
		GameCanvas.imageCache.put(new Integer(-6), new Integer(18));
		GameCanvas.imageCache.put(new Integer(-7), new Integer(19));
		GameCanvas.keyMapSecondary.put(new Integer(-5), new Integer(5));
		GameCanvas.keyMapSecondary.put(new Integer(-1), new Integer(1));
		GameCanvas.keyMapSecondary.put(new Integer(-2), new Integer(2));
		GameCanvas.keyMapSecondary.put(new Integer(-3), new Integer(3));
		GameCanvas.keyMapSecondary.put(new Integer(-4), new Integer(4));
		GameCanvas.lastTickTime = System.currentTimeMillis();
		this.lastFrameTime = GameCanvas.lastTickTime;
		putKeyMapping(false, 109, 6);
		putKeyMapping(false, 77, 6);
		putKeyMapping(false, 114, 7);
		putKeyMapping(false, 82, 7);
		putKeyMapping(false, 116, 1);
		putKeyMapping(false, 84, 1);
		putKeyMapping(false, 122, 9);
		putKeyMapping(false, 121, 9);
		putKeyMapping(false, 102, 3);
		putKeyMapping(false, 70, 3);
		putKeyMapping(false, 103, 5);
		putKeyMapping(false, 71, 5);
		putKeyMapping(false, 104, 4);
		putKeyMapping(false, 72, 4);
		putKeyMapping(false, 118, 13);
		putKeyMapping(false, 86, 13);
		putKeyMapping(false, 98, 2);
		putKeyMapping(false, 66, 2);
		putKeyMapping(true, 110, 15);
		putKeyMapping(true, 78, 15);
		putKeyMapping(true, 117, 16);
		putKeyMapping(true, 85, 16);
		putKeyMapping(true, 106, 17);
		putKeyMapping(true, 74, 17);
		GameCanvas.currentScreen = 1;
		GameCanvas.previousState = 1;
		GameCanvas.frameCount = -1;
		GameCanvas.nextScreen = -1;
		GameCanvas.screenChangePending = false;
		GameCanvas.firstFrame = true;
		GameCanvas.frameCount2 = 0;
		GameCanvas.introTimer = 0;
		Font2.setCount(4);
		Font2.setParam(0, 0);
		Font2.setParam(1, 150);
		Font2.setParam(2, 50);
		Font2.setParam(3, 700);
	}

	private void update() {
		try {
			if (highQuality) {
				// In high quality mode the frame time is scaled to 8.8 fixed point per second; for
				// example 50 ms gives (50 << 8) / 1000 = 12, the same value the fixed path uses.
				GameCanvas.scaledFrameTime = (GameCanvas.cursorAnimIndex << 8) / 1000;
			} else {
				GameCanvas.cursorAnimIndex = 50;
				GameCanvas.scaledFrameTime = 12;
			}
			if (GameCanvas.firstFrame) {
				GameCanvas.firstFrame = false;
				GameCanvas.frameCount2 = 0;
				GameCanvas.introTimer = 0;
				handleState(0);
			}
			if (GameCanvas.introSkipped) {
				// Inside the dialog only released keys count, so a key held down when the dialog
				// opened does not act on it.
				int releasedKey = findFirstReleasedKey();
				if (GameCanvas.messageType == 1 && !GameCanvas.dirty
						&& (releasedKey == 2 || releasedKey == 14 || releasedKey == 1 || releasedKey == 8)) {
					playSound(0, 8);
					// Toggles the selection between the two options, 0 and 1.
					GameCanvas.keyPressed = (GameCanvas.keyPressed + 1) % 2;
					GameCanvas.needsRedraw = true;
				}
				if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) {
					playSound(0, 5);
					GameCanvas.nextScreen2 = 3;
					GameCanvas.dirty = true;
				}
				// keyPressed 2 marks the choice made with this key; it is outside the 0/1 toggle
				// range.
				if (GameCanvas.messageType == 1 && GameCanvas.loaded && releasedKey == 19) {
					GameCanvas.dirty = true;
					GameCanvas.nextScreen2 = 3;
					GameCanvas.keyPressed = 2;
					GameCanvas.introSkipped = false;
				}
				updateFade(true);
				if (GameCanvas.needsRedraw || GameCanvas.hasCursorFocus) {
					handleState(2);
					if (GameCanvas.introSkipped) {
						setClip(0, 0, 320, 240);
						int boxHeight = GameCanvas.barHeight + 32;
						if (GameCanvas.messageType == 0) {
							GameCanvas.screenGraphics.setColor(-1);
							fillRoundRect(30, 120 - (boxHeight >> 1), 260, boxHeight, 20,
									20);
							GameCanvas.screenGraphics.setColor(-16777216);
							drawRoundRect(30, 120 - (boxHeight >> 1), 260, boxHeight,
									20, 20);
							drawRoundRect(31, 120 - (boxHeight >> 1) + 1, 258,
									boxHeight - 2, 19, 19);
							drawRoundRect(32, 120 - (boxHeight >> 1) + 2, 256,
									boxHeight - 4, 18, 18);
							GameCanvas.fonts[1].setStyle(1);
							GameCanvas.fonts[1].drawString(
									GameCanvas.screenGraphics,
									GameCanvas.statusText, 160, 120, 3);
						} else if (GameCanvas.messageType == 1) {
							boxHeight += 74;
							GameCanvas.screenGraphics.setColor(-1);
							fillRoundRect(30, 120 - (boxHeight >> 1), 260, boxHeight, 20,
									20);
							GameCanvas.screenGraphics.setColor(-16777216);
							drawRoundRect(30, 120 - (boxHeight >> 1), 260, boxHeight,
									20, 20);
							drawRoundRect(31, 120 - (boxHeight >> 1) + 1, 258,
									boxHeight - 2, 19, 19);
							drawRoundRect(32, 120 - (boxHeight >> 1) + 2, 256,
									boxHeight - 4, 18, 18);
							int textY = 120 - (boxHeight >> 1) + 16
									+ (GameCanvas.barHeight >> 1);
							GameCanvas.fonts[1].setStyle(1);
							GameCanvas.fonts[1].drawString(
									GameCanvas.screenGraphics,
									GameCanvas.statusText, 160, textY, 3);
							textY += (GameCanvas.barHeight >> 1) + 16 + 21;
							Font2 optionFont = GameCanvas.fonts[1];
							String selectedText = getString2(GameCanvas.keyPressed == 1 ? 6
									: 7);
							optionFont.setText(selectedText, null);
							int textWidth = Font2.textWidth;
							GameCanvas.menuCursor.advance(GameCanvas.cursorAnimIndex);
							Actor cursor = GameCanvas.menuCursor;
							int cursorTop = textY
									+ (GameCanvas.keyPressed == 1 ? 0 : 21);
							int cursorLeft = 280 - textWidth >> 1;
							cursor.posX = cursorLeft;
							cursor.posY = cursorTop;
							GameCanvas.menuCursor.refresh();
							GameCanvas.fonts[1].setStyle(1);
							GameCanvas.fonts[1].drawString(GameCanvas.screenGraphics,
									getString2(6), 160, textY, 3, true);
							textY += 21;
							GameCanvas.fonts[1].setStyle(1);
							GameCanvas.fonts[1].drawString(GameCanvas.screenGraphics,
									getString2(7), 160, textY, 3, true);
						}
						// the previous message state is restored after the dialog is drawn
						int savedX = GameCanvas.cursorX;
						int savedY = GameCanvas.cursorY;
						boolean savedVisible = GameCanvas.cursorVisible;
						if (GameCanvas.messageType == 1) {
							if (GameCanvas.loaded) {
								setPendingMessages(2, 0, true);
							} else {
								setPendingMessages(-1, 0, true);
							}
						} else {
							setPendingMessages(-1, 1, true);
						}
						drawPendingMessages();
						setPendingMessages(savedY, savedX, savedVisible);
					}
				}
				if (!GameCanvas.introSkipped) {
					clearKeyStates();
					handleState(1);
				}
			} else {
				handleState(1);
				if (!GameCanvas.introSkipped) {
					handleState(2);
				}
			}
			if (!GameCanvas.introSkipped) {
				drawPendingMessages();
			}
			// The screen switch runs after drawing, so the old screen gets its exit step (state 3)
			// before currentScreen changes, and the next frame starts with firstFrame set.
			if (GameCanvas.screenChangePending) {
				handleState(3);
				GameCanvas.screenChangePending = false;
				GameCanvas.firstFrame = true;
				GameCanvas.frameCount = GameCanvas.currentScreen;
				GameCanvas.currentScreen = GameCanvas.nextScreen;
				GameCanvas.nextScreen = -1;
			}
			GameCanvas.frameCount2++;
			GameCanvas.introTimer += GameCanvas.cursorAnimIndex;
			Actor.updateAll();
			FontInit.initFont();
		} catch (Exception e) {
			return;
		}
	}

	public static int getTableValue(int index, int unused) {
		return FrameIndexTable.frameMap[index];
	}

	private static int clamp(int value, int low, int high) {
		return Math.min(Math.max(value, low), high);
	}

	public static int angleToX(int degrees) {
		// Degrees are mapped to ANGLE_UNIT steps per full turn; angleToY uses ANGLE_90 minus the
		// angle as the cosine.
		return sinLookup(degrees * GameCanvas.ANGLE_UNIT / 360);
	}

	public static int angleToY(int degrees) {
		int angle = degrees * GameCanvas.ANGLE_UNIT / 360;
		return sinLookup(GameCanvas.ANGLE_90 - angle);
	}

	private static void drawScore(int score, int x, int y) {
		String text;
		// Scores of 1000 or more get a thousands comma; scores of one million or more show every
		// digit above the last three unseparated.
		if (score < 1000) {
			text = new StringBuffer().append("").append(score).toString();
		} else {
			String digits = String.valueOf(score);
			text = new StringBuffer()
					.append(score / 1000).append(",").append(
							digits.substring(digits.length() - 3)).toString();
		}

		// Digits are 12 px wide and the text is right-aligned at x 310; for example "1,234" starts
		// at 310 - 60 + 6 = 256.
		int drawX = 310 - 12 * text.length();

		if (text.length() > 3) {
			drawX += 6;
		}

		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == ' ') {
				drawX += 6;
			} else if (text.charAt(index) == '.') {
				drawX += 6;
			} else if (text.charAt(index) == ',') {
				drawX += 6;
			} else {
				// Glyph index is the digit value plus 2 in font 0.
				GameCanvas.fonts[0].drawChar(GameCanvas.screenGraphics,
						2 + (text.charAt(index) - 48), drawX,
						30, 0, 0, 0);
				drawX += 12;
			}
		}
	}

	static int[] buildSpriteFrame(int source, Font2 font, int group,
			int frame, int startX, int startY, int flip, int scale) {
		if (source == 19) {
			GameCanvas.currentSprite = GameCanvas.gridB[frame];
			System.arraycopy(GameCanvas.gridA[frame], 0,
					Font2.glyphPixels, 0,
					GameCanvas.gridA[frame].length);
		} else if (source == 20) {
			GameCanvas.currentSprite = GameCanvas.tileData[group][frame];
			System.arraycopy(GameCanvas.frameImagePixels[group][frame], 0,
					Font2.glyphPixels, 0,
					GameCanvas.frameImagePixels[group][frame].length);
		} else {
			GameCanvas.currentSprite = captureSprite(font, group, frame);
		}

		int width = roundFixed(GameCanvas.currentSprite[1] * scale);
		int height = roundFixed(GameCanvas.currentSprite[2] * scale);
		GameCanvas.bufferSize[0] = width;
		GameCanvas.bufferSize[1] = height;

		// The output size is stored in bufferSize before the minimum of 2 is applied, so callers
		// get the unclamped size.
		if (width < 2) {
			width = 2;
		}
		if (height < 2) {
			height = 2;
		}
		// bit 1 mirrors horizontally, bit 2 vertically
		int startCol;
		int colStep;
		if ((flip & 1) == 0) {
			startCol = 0;
			colStep = 1;
		} else {
			startCol = width - 1;
			colStep = -1;
		}

		int startRow;
		int rowDir;
		if ((flip & 2) == 0) {
			startRow = 0;
			rowDir = 1;
		} else {
			startRow = height - 1;
			rowDir = -1;
		}

		// Frames of 19456 pixels or more return null, which sets the limit on the size of
		// pixelBuffer.
		if (width * height >= 19456) {
			return null;
		}

		// Source steps are in 8.8 fixed point; a 10 px sprite stretched to 20 px steps by 128,
		// half a source pixel.
		int srcStepX = (GameCanvas.currentSprite[1] << 8)
				/ width;
		int srcStartX = srcStepX * 0;
		int srcStepY = (GameCanvas.currentSprite[2] << 8)
				/ height;
		int srcY = srcStepY * 0;

		int dst = startCol + startRow * width;
		int rowStep = rowDir * width;

		for (int row = 0; row < height; row++) {
			int srcRow = roundFixed(srcY);
			int srcX = srcStartX;
			int rowOffset = srcRow * GameCanvas.currentSprite[1];
			int rowStart = dst;

			// Rows outside the source are skipped, so their pixels in pixelBuffer are left
			// unchanged.
			if (srcRow >= 0 && srcRow < GameCanvas.currentSprite[2]) {
				for (int col = 0; col < width; col++) {
					int srcCol;
					if ((srcCol = roundFixed(srcX)) < 0) {
						srcCol = 0;
					}
					if (srcCol >= GameCanvas.currentSprite[1]) {
						srcCol = GameCanvas.currentSprite[1] - 1;
					}

					GameCanvas.pixelBuffer[dst] = Font2.glyphPixels[srcCol
							+ rowOffset];
					// pixels in the sprite's transparent colour become magenta
					if ((GameCanvas.pixelBuffer[dst] & 0xFFFFFF) == GameCanvas.currentSprite[0]) {
						GameCanvas.pixelBuffer[dst] = 16711935;
					}

					dst += colStep;
					srcX += srcStepX;
				}
			}

			// Each row starts from its saved start, so a mirrored column walk does not carry into
			// the next row.
			dst = rowStart + rowStep;
			srcY += srcStepY;
		}

		return GameCanvas.bufferSize;
	}

	public final void pause() {
		// lockedKeys makes pause and resume run only as a pair, so repeated hideNotify or
		// showNotify calls do nothing.
		if (GameCanvas.lockedKeys) {
			return;
		}
		GameCanvas.lockedKeys = true;
		if (GameCanvas.currentScreen == 31) {
			Platform.setPaused(true);
		}
		try {
			handleState(5);
			int state = Actor.getIntState(0);
			// A saved state is restored later only when it lies in 0..4; any other value sets
			// pendingLevel to -1, which resume ignores.
			if (Actor.hasIntState(0) && state >= 0 && state < 5) {
				GameCanvas.pendingLevel = state;
				GameCanvas.levelLoaded = false;
			} else {
				GameCanvas.pendingLevel = -1;
				GameCanvas.levelLoaded = false;
			}
			Actor.saveAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// stopRequested makes the run loop idle without painting until resume clears it.
		if (!GameCanvas.stopRequested) {
			GameCanvas.stopRequested = true;
			Actor.shutdownAll();
		}
	}

	public final void resume() {
		if (!GameCanvas.lockedKeys) {
			return;
		}

		GameCanvas.lockedKeys = false;
		if (GameCanvas.currentScreen == 31) {
			Platform.setPaused(false);
		}
		try {
			GameCanvas.needsRedraw = true;
			handleState(4);
			// On these screens the pending level is not restored when the game resumes, unless
			// level is 10.
			if ((GameCanvas.currentScreen == 11 || GameCanvas.currentScreen == 14
					|| GameCanvas.currentScreen == 26 || (GameCanvas.previousState == 11 && (GameCanvas.currentScreen == 29 || GameCanvas.currentScreen == 12)))
					&& GameCanvas.level != 10) {
				;
			} else {
				if (GameCanvas.pendingLevel != -1
						&& GameCanvas.currentScreen != 31) {
					setPendingScreen(GameCanvas.pendingLevel,
							GameCanvas.levelLoaded);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (GameCanvas.stopRequested) {
			// Both clocks are reset, so the time spent paused is not counted as one large frame
			// delta.
			GameCanvas.pauseStartTime = System.currentTimeMillis();
			GameCanvas.lastTickTime = GameCanvas.pauseStartTime;
			this.lastFrameTime = GameCanvas.pauseStartTime;
			GameCanvas.stopRequested = false;
			setCurrentDisplay();
			GameCanvas.hasCursorFocus = true;
			if (!GameCanvas.debugMode2) {
				repaint();
			}
			clearKeyStates();
		}
	}

	/**
	 * Intersects segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4).
	 * Returns 1 and stores the crossing point in intersectX/intersectY,
	 * 0 when they do not meet, -1 when they are parallel.
	 */
	static int segmentIntersect(int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4) {
		// dx2 and dy2 are taken as start minus end, which the signs of the bounding box tests and
		// numerators depend on.
		long dx1 = x2 - x1;
		long dx2 = x3 - x4;
		int minX1;
		int maxX1;
		if (dx1 < 0L) {
			minX1 = x2;
			maxX1 = x1;
		} else {
			maxX1 = x2;
			minX1 = x1;
		}

		// A quick bounding box reject is done on each axis before any products are computed.
		if (dx2 > 0L) {
			if (maxX1 < x4 || x3 < minX1) {
				return 0;
			}

		} else if (maxX1 < x3 || x4 < minX1) {
			return 0;
		}

		long dy1 = y2 - y1;
		long dy2 = y3 - y4;
		int minY1;
		int maxY1;
		if (dy1 < 0L) {
			minY1 = y2;
			maxY1 = y1;
		} else {
			maxY1 = y2;
			minY1 = y1;
		}

		if (dy2 > 0L) {
			if (maxY1 < y4 || y3 < minY1) {
				return 0;
			}

		} else if (maxY1 < y3 || y4 < minY1) {
			return 0;
		}

		long offsetX = x1 - x3;
		long offsetY = y1 - y3;
		long numeratorA = dy2 * offsetX - dx2 * offsetY;
		long denominator;
		// The parameter along the first segment must lie in 0..1; it is checked as numerator
		// against denominator for both signs of the denominator.
		if ((denominator = dy1 * dx2 - dx1 * dy2) > 0L) {
			if (numeratorA < 0L || numeratorA > denominator) {
				return 0;
			}

		} else if (numeratorA > 0L || numeratorA < denominator) {
			return 0;
		}
		long numeratorB = dx1 * offsetY - dy1 * offsetX;
		if (denominator > 0L) {
			if (numeratorB < 0L || numeratorB > denominator) {
				return 0;
			}

		} else if (numeratorB > 0L || numeratorB < denominator) {
			return 0;
		}
		// Parallel segments give -1 only after the range checks, so some parallel pairs return 0
		// instead.
		if (denominator == 0L) {
			return -1;
		}
		long deltaX;
		// Half the denominator is added in the sign of the quotient so the division rounds to
		// nearest rather than toward zero.
		long roundX = sameSignLong(deltaX = numeratorA * dx1,
				denominator) ? denominator >> 1 : -denominator >> 1;

		GameCanvas.intersectX = (int) (x1 + (deltaX + roundX) / denominator);
		long deltaY;
		long roundY = sameSignLong(deltaY = numeratorA * dy1,
				denominator) ? denominator >> 1 : -denominator >> 1;

		GameCanvas.intersectY = (int) (y1 + (deltaY + roundY) / denominator);
		return 1;
	}

	public static boolean isBetween(int bound1, int bound2, int value) {
		if (bound1 > bound2 && value <= bound1 && value >= bound2
				|| bound1 <= bound2 && value >= bound1 && value <= bound2) {
			return true;
		}
		return false;
	}

	protected final void startLoop() {
		// A non-negative exitCode means a loop is already running, so a second call starts no new
		// thread.
		if (GameCanvas.exitCode >= 0) {
			return;
		}

		GameCanvas.screenWidth = 320;
		GameCanvas.screenHeight = 240;
		GameCanvas.keyStates = new byte[24];
		GameCanvas.keyStatesPrev = new byte[24];

		long now = System.currentTimeMillis();
		if (GameCanvas.random == null) {
			GameCanvas.random = new Random(now);
		} else {
			GameCanvas.random.setSeed(now);
		}

		GameCanvas.exitCode = 0;

		new Thread(this).start();
	}

	public final void hideNotify() {
		pause();
	}

	public final void showNotify() {
		resume();
	}

	public final void sizeChanged(int width, int height) {
		GameCanvas.screenWidth = width;
		GameCanvas.screenHeight = height;
	}

	private void setCurrentDisplay() {
		if (GameCanvas.display == null) {
			return;
		}
		GameCanvas.display.setCurrent(this);
	}

	public final void run() {
		try {
			setCurrentDisplay();
			GameCanvas.debugMode2 = false;
			while (GameCanvas.exitCode >= 0) {
				if (!GameCanvas.stopRequested) {
					repaint();
					serviceRepaints();
					GameCanvas.hasCursorFocus = false;
					long now = System.currentTimeMillis();
					// lastFrameTime is capped at the present, so a clock that moves backwards
					// cannot give a negative elapsed time and an overlong sleep.
					this.lastFrameTime = Math.min(this.lastFrameTime, now);
					// The sleep tops each frame up to frameIntervalMs but always lasts at least 1
					// ms, so other threads still get to run when a frame overruns.
					Thread
							.sleep(Math
									.max(
											1L,
											GameCanvas.frameIntervalMs
													- (now - this.lastFrameTime)));
					this.lastFrameTime = System.currentTimeMillis();
				} else {
					this.lastFrameTime = Math.min(this.lastFrameTime,
							System.currentTimeMillis());
					Thread.sleep(1L);
				}

			}

		} catch (Exception e) {
			// Any exception ends the loop and sets exitCode to -1; cleanup and notifyDestroyed
			// then run in every case.
			GameCanvas.exitCode = -1;
		}
		GameCanvas.keyStates = null;
		GameCanvas.keyStatesPrev = null;
		GameCanvas.records = null;
		System.gc();
		GameCanvas.midlet.notifyDestroyed();

	}

	public final void paint(Graphics graphics) {
		// debugMode2 is a reentrancy guard; the constructor sets it and run() clears it, so no
		// paint runs before the loop has started.
		if (GameCanvas.stopRequested || GameCanvas.debugMode2) {
			return;
		}

		GameCanvas.debugMode2 = true;

		// snapshot key states; positive values count held frames, negative ones mark a release
		for (int index = 0; index < 24; index++) {
			// The loop copies each live count into keyStates before advancing it, so update() sees
			// a new press as exactly 1 and a release as a negative value for one frame only; the
			// next paint() turns that negative value into 0.
			GameCanvas.keyStates[index] = GameCanvas.keyStatesPrev[index];
			if (GameCanvas.keyStatesPrev[index] != 0) {
				if (GameCanvas.keyStatesPrev[index] < 0) {
					GameCanvas.keyStatesPrev[index] = 0;
				} else if (GameCanvas.keyStatesPrev[index] < 126) {
					GameCanvas.keyStatesPrev[index]++;
					// Indices 18 to 23 are negated right after the increment, so those keys report
					// a release on the frame after the press, whether or not keyReleased has run.
					if (index >= 18) {
						byte[] states;
						(states = GameCanvas.keyStatesPrev)[index] = (byte) -states[index];
					}
				}
			}
		}

		if (GameCanvas.shakeTimer > 0) {
			if (GameCanvas.shakeTimer != Integer.MAX_VALUE) {
				GameCanvas.shakeTimer -= GameCanvas.cursorAnimIndex;
			}

			clearKeyStates();
		}

		// The elapsed time between paints is clamped to 0..1000 ms, so a stalled thread or a clock
		// moving backwards cannot advance timers by more than one second.
		GameCanvas.cursorAnimIndex = (int) ((GameCanvas.pauseStartTime = System
				.currentTimeMillis()) - GameCanvas.lastTickTime);
		if (GameCanvas.cursorAnimIndex < 0) {
			GameCanvas.cursorAnimIndex = 0;
		}

		if (GameCanvas.cursorAnimIndex > 1000) {
			GameCanvas.cursorAnimIndex = 1000;
		}

		GameCanvas.lastTickTime = GameCanvas.pauseStartTime;
		GameCanvas.accumulatedMs += GameCanvas.cursorAnimIndex;
		GameCanvas.animTick++;
		try {
			if (GameCanvas.lowMemory) {
				// With lowMemory set and any dirty flag set, both graphics references are null for
				// the whole update.
				boolean hasDirtyFlags = (GameCanvas.dirtyFlags != 0);
				if (hasDirtyFlags) {
					GameCanvas.clipGraphics = null;
					GameCanvas.screenGraphics = null;
				} else {
					GameCanvas.clipGraphics = (GameCanvas.screenGraphics = graphics);
				}
			} else {
				GameCanvas.clipGraphics = (GameCanvas.screenGraphics = graphics);
			}
			// A DirectGraphics is fetched again only when the Graphics object changes, because the
			// cached one is tied to the Graphics it came from.
			if (GameCanvas.directGraphics == null || GameCanvas.lastGraphics != GameCanvas.screenGraphics) {
				GameCanvas.directGraphics = DirectUtils
						.getDirectGraphics(GameCanvas.screenGraphics);
				GameCanvas.lastGraphics = GameCanvas.screenGraphics;
			}

			update();
		} catch (Exception e) {
			GameCanvas.exitCode = -1;
		}

		GameCanvas.debugMode2 = false;
	}

	protected final void keyPressed(int keyCode) {
		// Unmapped key codes become index 0, so every unknown key shares slot 0 of the state
		// arrays.
		byte index = getKeyCode(keyCode);
		if (GameCanvas.keyStatesPrev == null) {
			return;
		}

		// A key that is already held keeps its frame count, which blocks key repeat from
		// restarting it at 1.
		if (GameCanvas.keyStatesPrev[index] > 0) {
			return;
		}

		// A release that update() has not yet consumed is dropped when the same key is pressed
		// again in that frame.
		if (GameCanvas.keyStatesPrev[index] < 0) {
			GameCanvas.keyStatesPrev[index] = 0;
		}

		if (GameCanvas.keyStatesPrev[index] < 126) {
			GameCanvas.keyStatesPrev[index]++;
		}

	}

	protected final void keyReleased(int keyCode) {
		byte index = getKeyCode(keyCode);
		if (GameCanvas.keyStatesPrev == null) {
			return;
		}

		// Negating the held count records a release while keeping its length; a key that is not
		// held is left alone.
		if (GameCanvas.keyStatesPrev[index] > 0) {
			byte[] states;
			(states = GameCanvas.keyStatesPrev)[index] = (byte) -states[index];
		}
	}

	private static void putKeyMapping(boolean secondary, int keyCode, int value) {
		Hashtable table;
		Integer key = new Integer(keyCode);

		if (secondary) {
			table = GameCanvas.keyMapSecondary;
		} else {
			table = GameCanvas.imageCache;
		}

		// An existing mapping for the code is replaced, so the last call for a key code wins.
		Integer existing = (Integer) table.get(key);
		if (existing != null) {
			table.remove(key);
		}

		table.put(key, new Integer(value));
	}

	private static byte getKeyCode(int keyCode) {
		Integer key = new Integer(keyCode);
		if (GameCanvas.imageCache == null) {
			return 0;
		}

		Integer mapped;
		// The primary table is checked first, so it wins when a code is in both tables.
		if ((mapped = (Integer) GameCanvas.imageCache
				.get(key)) != null) {
			return mapped.byteValue();
		}

		if ((mapped = (Integer) GameCanvas.keyMapSecondary
				.get(key)) != null) {
			return mapped.byteValue();
		}

		return 0;
	}

	private static void clearKeyStates() {
		if (GameCanvas.keyStates != null && GameCanvas.keyStatesPrev != null) {
			for (int index = 0; index < 24; index++) {
				GameCanvas.keyStates[index] = 0;
				GameCanvas.keyStatesPrev[index] = 0;
			}
		}
	}

	public static boolean isKeyHeld(int keyIndex) {
		if (GameCanvas.keyStates[keyIndex] > 0) {
			return true;
		}

		return false;
	}

	public static boolean isKeyUp(int keyIndex) {
		if (GameCanvas.keyStates[keyIndex] <= 0) {
			return true;
		}

		return false;
	}

	private static int findFirstPressedKey() {
		// The scan runs from high indices to low, so the highest key index wins when several
		// match.
		int index = 24;
		while (--index >= 0) {
			if (GameCanvas.keyStates[index] == 1) {
				return index;
			}
		}
		return -1;
	}

	private static int findFirstReleasedKey() {
		int index = 24;
		while (--index >= 0) {
			if (GameCanvas.keyStates[index] < 0) {
				return index;
			}
		}
		return -1;
	}

	public static boolean isKeyJustPressed(int keyIndex) {
		if (GameCanvas.keyStates[keyIndex] == 1) {
			return true;
		}

		return false;
	}

	public static boolean isKeyJustReleased(int keyIndex) {
		if (GameCanvas.keyStates[keyIndex] < 0) {
			return true;
		}

		return false;
	}

	private static void loadResources(String name, int id, int mode) {
		openResource(name);
		GameCanvas.levelTable = (int[]) readObject(0);
		readObject(1);
		closeStream();
	}

	// rounds an 8.8 fixed-point value to an integer
	static final int roundFixed(int value) {
		// For example 384 (1.5) gives (384 + 128) >> 8 = 2; the result depends on angleResolution
		// being 256.
		return value + (GameCanvas.angleResolution >> 1) >> 8;
	}

}
