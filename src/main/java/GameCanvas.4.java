import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Camera, Runnable, Updatable, GameConstants {

	public static int gameState;
	private static int currentScreen;
	public static int level;
	public static short[][][] tileMap;
	private static boolean hasSave;
	public static boolean paused;
	public static int screen2;
	private static boolean started;
	private static boolean bossVisited;
	private static String[] strings;
	public static Font2[] fonts;
	private static Font2 boardLabel;
	private static Actor menuCursor;
	private static boolean[] soundPlaying;
	private static boolean mapLoaded;
	private static int[] savedSelections;
	private static int[] indexTable;
	private static int[] menuItems;
	private static int selectedItem;
	private static int firstItemInPage;
	private static int slotCount;
	private static int maxGridSlots;
	private static int nextScreen3;
	private static boolean skipIntroRequested;
	private static int messageState;
	private static int keyRepeatCounter2;
	private static String currentMessage;
	private static int messageTimer;
	private static boolean isDelaying;
	private static int messageHeight;
	private static byte[] saveData;
	private static int[][] gridA;
	private static int[][] gridB;
	private static int[][][] frameImagePixels;
	private static int[][][] frameImagePixels2;
	private static int[] paletteIndices;
	static Image[][] imageSheet;
	static Image[][][] animFrames;
	private static boolean bgmEnabled;
	private static boolean sfxEnabled;
	private static int currentMusic;
	private static boolean musicFlag;
	private static short[] angleData;
	private static byte[] byteData;
	private static int minX;
	private static int maxX;
	private static int minY;
	private static int maxY;
	public static Sprite activeSprite;
	static int[] bestTimes;
	public static int difficulty;
	private static Image[] backgroundImages;
	public static Font2[] sprites;
	public static String statusText;
	private static int currentSelection2;
	private static long transitionProgress;
	private static boolean needsRedraw;
	private static boolean needsRedraw2;
	static Sprite[] actors;
	static int actorCount;
	private static long[] timestamps;
	public static Ship player;
	static int[] pixelBuffer;
	static int[] bufferSize;
	public static Graphics screenGraphics = null;
	static int delta;
	static int animTick;
	static final int ANGLE_90;

	private static void setItems(int menuIndex, int[] itemIndices, int itemsPerPage) {
		indexTable = itemIndices;
		slotCount = itemIndices.length;
		// menuItems has to be at least as long as itemIndices, because the indices are copied in
		// so flag bits can be set without changing the caller's array.
		for (int cnt = 0; cnt < slotCount; cnt++) menuItems[cnt] = itemIndices[cnt];
		firstItemInPage = 0;
		maxGridSlots = itemsPerPage;
		// Restores the selection remembered for this menu
		selectedItem = menuIndex < 0 ? 0 : savedSelections[menuIndex];
		if (selectedItem > slotCount)
			selectedItem = 0;
		// This scrolls so the selection is the last visible row. For example, with 4 rows and
		// selectedItem 6, firstItemInPage becomes 3.
		if (selectedItem > maxGridSlots - 1)
			firstItemInPage = (selectedItem - (maxGridSlots - 1));
	}

	private static void disableItem(int itemIndex, boolean makeInvalid) {
		boolean doNothing = true;
		for (int cnt = 0; cnt < slotCount; cnt++) {
			// Removes the item by shifting the following items down
			if (menuItems[cnt] == itemIndex) {
				// The top bit marks an item as disabled. moveSelection skips marked items, and
				// they are drawn with palette 0.
				menuItems[cnt] |= 0x80000000;
				doNothing = false;
			}
			if (!doNothing) menuItems[cnt] = menuItems[cnt + 1];
		}
		if (!doNothing) { // Keeps the selection in range
			slotCount--;
			if (selectedItem > slotCount) selectedItem = 0;
			if (selectedItem > maxGridSlots - 1) firstItemInPage = (selectedItem - (maxGridSlots - 1));
		}
	}

	private static void replaceItem(int replaceWhat, int replaceWithWhat) {
		for (int i = 0; i < slotCount; i++)
			if (menuItems[i] == replaceWhat) {
				menuItems[i] = replaceWithWhat;
				return;
			}
	}

	private static void moveSelection() {
		int key = findFirstReleasedKey();
		if (nextScreen3 != 0) key = 0;
		// Keys 1 and 8 move up and keys 2 and 14 move down. Input is ignored while a screen change
		// is pending.
		if (key == 1 || key == 8) {
			playSound(0, 8);
			// Skips disabled items
			do {
				selectedItem--;
				if (selectedItem < firstItemInPage) firstItemInPage--;
				if (selectedItem < 0) {
					selectedItem = slotCount - 1;
					firstItemInPage = Math.max(0, slotCount - maxGridSlots);
				}
			} while ((menuItems[selectedItem] & 0x80000000) == Integer.MIN_VALUE);
			needsRedraw = true;
		}
		if (key == 2 || key == 14) {
			playSound(0, 8);
			do {
				selectedItem++;
				if (selectedItem > firstItemInPage + maxGridSlots - 1) firstItemInPage++;
				if (selectedItem == slotCount) {
					selectedItem = 0;
					firstItemInPage = 0;
				}
			} while ((menuItems[selectedItem] & 0x80000000) == Integer.MIN_VALUE);
			needsRedraw = true;
		}
	}

	/**
	 * Fade progress always stays between 0 and 300. A positive currentSelection2 fades in, a
	 * negative one fades out, and the method returns true only on the frame when a fade finishes.
	 */
	private static boolean updateFade(boolean isCutsceneDisabled) {
		int transitionDuration = 300; // Total time to transition from 0 to the full fade
		int step = delta; // Increment value based on delta time
		// A pending nextScreen3 starts a fade-out once, and only when no fade is already running.
		if (nextScreen3 != 0 && currentSelection2 == 0) {
			currentSelection2 = -1;
			if (isKeyJustReleased(18) || isKeyJustReleased(5)) {
				menuCursor.setAnimation(1, -1);
			}
		}
		if (currentSelection2 > 0) {
			transitionProgress += step;
			needsRedraw = true;

			if (transitionProgress > transitionDuration) {
				transitionProgress = transitionDuration; // Cap at max transition duration
				currentSelection2 = 0;
				return true;
			}
		} else if (currentSelection2 < 0) {
			transitionProgress -= step;
			needsRedraw = true;
			if (transitionProgress <= 0) {
				transitionProgress = 0; // Ensure it doesn't go below 0
				currentSelection2 = 0;
				// Once the fade-out finishes, nextScreen3 selects what comes next. 4 queues
				// screen2, 1 queues state 4, and 2, 3 and 5 start a fade back in, with 2 and 3
				// also setting or clearing the skip-intro request.
				if (nextScreen3 == 4) queueState(screen2);
				else if (nextScreen3 == 1) queueState(4);
				else if (nextScreen3 == 2) {
					skipIntroRequested = true;
					currentSelection2 = 1;
				} else if (nextScreen3 == 3) {
					skipIntroRequested = false;
					currentSelection2 = 1;
				} else if (nextScreen3 == 5) {
					currentSelection2 = 1;
				}
				menuCursor.setAnimation(0, -1);
				nextScreen3 = 0;
				return true;
			}
		}
		return false;
	}

	private static void drawFrame(int x1, int color, int x2, int topy, int x01, int height01) {
		setClip(0, 0, 320, 240);
		screenGraphics.setColor(0xffffff);
		fillRoundRect(20, topy, 280, height01, 20, 20);
		screenGraphics.setColor(color);
		drawRoundRect(20, topy, 280, height01, 20, 20);
		drawRoundRect(20 + 1, topy + 1, 280 - 2, height01 - 2, 20 - 1, 20 - 1);
		drawRoundRect(20 + 2, topy + 2, 280 - 4, height01 - 4, 20 - 2, 20 - 2);
	}

	private static void drawMenuItems(int topy) {
		// This moves the list up by 12 pixels for each visible row after the first, so the list is
		// roughly centred on the given y.
		topy -= (Math.min(slotCount, maxGridSlots) - 1) * 12;
		screenGraphics.setColor(0);
		if (slotCount > maxGridSlots && currentScreen != 21) {
			drawRing(160, topy - 16, 0, 5);
		}
		for (int cnt = 0; cnt < Math.min(slotCount, maxGridSlots); cnt++) {
			// The modulo keeps the index inside the item list even when the page start is near the
			// end.
			int i = (firstItemInPage + cnt) % slotCount;
			if (i >= 0) {
				// The low 28 bits of an item hold its string index. Bit 30 marks an item that gets
				// an icon and palette 1.
				String currentItemString = indexTable != null ? getString2(menuItems[i] & 0x0fffffff) : getString2(i);
				fonts[0].measureString(currentItemString.toUpperCase(), null);
				if ((menuItems[i] & 0x80000000) == Integer.MIN_VALUE) {
					fonts[0].setPalette(0);
				} else if (i == selectedItem) {
					fonts[0].setPalette(0);
					if ((menuItems[i] & 0x40000000) == 0x40000000) fonts[0].setPalette(1);
					menuCursor.update(delta);
					fonts[0].measureString(currentItemString, null);
					menuCursor.x = 280 - Font2.measuredWidth >> 1;
					menuCursor.y = topy;
					menuCursor.draw();
				} else {
					fonts[0].setPalette(0);
					if ((menuItems[i] & 0x40000000) == 0x40000000) fonts[0].setPalette(1);
				}
				if ((menuItems[i] & 0x40000000) == 0x40000000) needsRedraw2 = Platform.drawIcon(screenGraphics, backgroundImages[0], 300, topy - 5, 24);
				drawWaveText(currentItemString.toUpperCase(), 0, 160, topy, (cnt + firstItemInPage == selectedItem) ? 3 : 0);
			}
			topy += 25;
			if (currentScreen == 27) topy += 25; // Extra spacing between entries on this screen
		}
		// This undoes the spacing added after the last row, so the down arrow sits just below the
		// last item.
		topy -= 25;
		if (currentScreen == 27) topy -= 25;
		screenGraphics.setColor(0);
		if (slotCount > maxGridSlots && currentScreen != 21) {
			drawRing(160, topy + 16, 1, 5);
		}
	}

	private static void setMessage(String aMessage)  {
		messageState = 0;
		keyRepeatCounter2 = -1;
		currentMessage = aMessage;
		statusText = fonts[1].wrapText(currentMessage, 240);
		fonts[1].measureString(statusText, null);
		messageHeight = Font2.measuredHeight;
		needsRedraw = true;
	}

	private static void showMessage( int aTextEnum,  int key, boolean clearDelayScreen ) {
		messageState = 1;
		isDelaying = clearDelayScreen;
		keyRepeatCounter2 = aTextEnum;
		currentMessage = getString2( aTextEnum );
		messageTimer = 0;
		statusText = fonts[1].wrapText( currentMessage, 240 );
		fonts[1].measureString(statusText, null);
		messageHeight = Font2.measuredHeight;
		needsRedraw = true;
	}

	private static void updateTimers() {
		// bestTimes[0] is converted from milliseconds to seconds here. The bonus is 10000 minus 10
		// for every second past bestTimes[5], and it never goes below 0. For example, 100 s over
		// gives 9000.
		bestTimes[0] /= 1000;
		bestTimes[1] = 10000 - (bestTimes[0] - bestTimes[5]) * 10;
		if (bestTimes[1] < 0) bestTimes[1] = 0;
		// The total adds the three bonuses, and then the total and each bonus are scaled by
		// difficulty.
		bestTimes[4] += bestTimes[2] + bestTimes[3] + bestTimes[1];
		bestTimes[4] *= difficulty;
		for (int i = 1; i < 4; i++) bestTimes[i] *= difficulty;
	}

	private static void drawWaveText(String str, int color, int x0c, int y0c, int distortion) {
		int x0g, dy = 0;
		x0g = 0;
		fonts[0].measureString(str, null);
		int width0g = Font2.measuredWidth;
		for (int i = 0; i < str.length(); i++) {
			// A distortion of 0 keeps every character on the same baseline.
			if(distortion != 0){
				// The vertical offset follows a triangle wave over time and character position.
				// With distortion 3 it cycles through 0..5, is folded above 3, and is shifted by
				// 1, giving offsets from -1 to 2.
				dy = (animTick << (distortion/7)) + (i << 1);
				dy %= (distortion << 1);
				if(dy > distortion) dy = (distortion << 1) - dy;
				dy -= (distortion >> 1);
			}
			fonts[0].drawString(screenGraphics, str.substring(i, i + 1), 160 - (width0g >> 1) + x0g, y0c + dy, Graphics.LEFT | Graphics.VCENTER, true);
			x0g += fonts[0].charWidth(str.charAt(i)) + fonts[0].getSpacing();
		}
	}

	static void drawSpacedText(String str, int color, int x0c, int y0c, int distortion) {
		int x0g = 0;
		fonts[0].measureString(str, null);
		int width0g = Font2.measuredWidth;
		for (int i = 0; i < str.length(); i++) {
			if(distortion == 1) fonts[0].drawString(screenGraphics, str.substring(i, i + 1), 160 - (width0g >> 1) + x0g, 120, Graphics.LEFT | Graphics.VCENTER, true);
			else if(distortion == 3) fonts[0].drawString(screenGraphics, str.substring(i, i + 1), 160 - (width0g >> 1) + x0g, 120 + Sprite.waveScale * Sprite.waveOffsets[i], Graphics.LEFT | Graphics.VCENTER, true);
			x0g += fonts[0].charWidth(str.charAt(i)) + fonts[0].getSpacing();
		}
	}

	/*
	 * Save data layout:
	 * byte 0 - format marker, always 1
	 * bytes 2 and 3 - music and sound effect flags (0 = on)
	 * byte 7 - best level reached
	 * byte 10 - difficulty
	 * bytes 11 and 12 - saved game state, followed by the game data
	 */

	private static void createDefaultSave() {
		// The buffer covers the header and the largest saved game snapshot. Byte 7 starts at -1 so
		// that level 0 is recorded as reached.
		saveData = new byte[20493];
		saveData[0] = 1;
		saveData[7] = -1;
		if (hasSave) {
			// Sound flags are kept only when hasSave is set; otherwise they stay 0, which means
			// on.
			writeByte(saveData, 2, (byte)(bgmEnabled ? 0 : 1));
			writeByte(saveData, 3, (byte)(sfxEnabled ? 0 : 1));
		}
		writeSave();
	}

	private static void writeSave() {
		try {
			byte[] aD1 = new byte[11];
			System.arraycopy(saveData, 0, aD1, 0, aD1.length);
			// Only the first 11 bytes, that is the marker, the flags, the best level and the
			// difficulty, are written to the record store. The saved game state at byte 11 onward
			// is not stored here.
			writeRecord("earthworm", aD1, 0, aD1.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadSave() {
		try {
			byte aD1[] = readRecord("earthworm");
			// A record that is missing, shorter than 11 bytes, or has a different marker is
			// replaced with defaults.
			if (aD1 == null || aD1.length < 11 || aD1[0] != 1) {
				createDefaultSave();
				return;
			}
			saveData = new byte[20493];
			System.arraycopy(aD1, 0, saveData, 0, aD1.length);
			readSaveFlags();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				createDefaultSave();
			} catch (Exception ex2) {
			}
		}
	}

	private static void readSaveFlags() {
		difficulty = saveData[10];
		if (hasSave) {
			bgmEnabled = saveData[2] == 0;
			sfxEnabled = saveData[3] == 0;
		}
	}

	public static void saveGame(int i) {
		writeShort(saveData, 11, (short) i);
		writeByte(saveData, 10, (byte) difficulty);
		// A positive state writes the full game snapshot from byte 13 onward. Zero or less only
		// updates the best level reached.
		if (i > 0) {
			int offset = 13;
			if (byteData != null) {
				for (int idx = 0; idx < byteData.length; idx++) {
					saveData[offset++] = byteData[idx];
				}
			}
			writeShort(saveData, offset, (short) (Ship.flipped ? 1 : 0));
			offset++;
			writeShort(saveData, offset, (short) Ship.energy);
			offset+= 2;
			writeByte(saveData, offset, (byte) player.hp);
			offset++;
			writeShort(saveData, offset, activeSprite == null ? (short) 0 : (short) activeSprite.typeId);
			offset+= 2;
			writeShort(saveData, offset, (short) minX);
			offset+= 2;
			writeShort(saveData, offset, (short) maxX);
			offset+= 2;
			writeShort(saveData, offset, (short) minY);
			offset+= 2;
			writeShort(saveData, offset, (short) maxY);
			offset+= 2;
			// Each actor writes its own state and returns the next free offset, so actors must be
			// restored in the same order.
			for (int idx = 0; idx < actorCount; idx++) offset = actors[idx].saveState(saveData, offset);
		} else {
			// The best level is stored as a signed byte starting at -1, so any level from 0 counts
			// as an improvement.
			if (level > saveData[7])
				writeByte(saveData, 7, (byte) level);
		}
	}

	// Draws a small triangle; hOrV 0 and 1 point up and down, 2 and 3 left and right
	private static void drawRing(int leftx, int topy, int hOrV,  int radius) {
		// The arrow is always centred horizontally at x 160, whatever leftx is. A radius of 5
		// draws 6 lines that shrink to a point.
		int middlex = 320 / 2, middley = topy;
		if(hOrV == 0 || hOrV == 1) for (int cnt0 = middlex - radius, cnt1 = middlex + radius, cnt2 = middley; cnt0 <= cnt1; cnt0++, cnt1--, cnt2 += ((hOrV == 0) ? -1 : +1))
			drawLine(cnt0, cnt2, cnt1, cnt2);
		else
			for (int cnt0 = middley - radius, cnt1 = middley + radius, cnt2 = middlex; cnt0 <= cnt1; cnt0++, cnt1--, cnt2 += ((hOrV == 2) ? -1 : +1))
				drawLine(cnt2, cnt0, cnt2, cnt1);
	}

	static int[] rotateImage(int[] rgbData, int width0j, int height0j, int anchorx0j, int anchory0j, int angle0j, int[] clipData) {
		int width, height, half, x, y, sx, sy, dx, affinex, affiney, saffinex, saffiney;
		// Size of new image
		width = width0j + height0j;
		height = width;
		half = width / 2;
		// Initialize array
		int[] newArray = new int[width * height];
		// Get sine, cosine
		int cosine = sinLookup(ANGLE_90 - angle0j);
		int sine = sinLookup(angle0j);
		// Get correct offsets (16.16 fixed point)
		int halfy = height0j / 2;
		// The starting sample point is the rotated top-left corner of the output square around the
		// anchor, in 16.16 fixed point with the integer anchor added as whole pixels.
		x = ((-(anchorx0j + halfy) * sine + (anchory0j + half) * cosine) << 8) + (anchorx0j << 16);
		y = ((-(anchorx0j + halfy) * cosine - (anchory0j + half) * sine) << 8) + (anchory0j << 16);
		// Shifting by 8 turns the lookup values into per-pixel 16.16 steps, so the loop only adds
		// and never multiplies.
		sine <<= 8;
		cosine <<= 8;
		// Initialize temps
		sx = x;
		sy = y;
		dx = 0;
		// Transform
		for (int j = 0; j < height; j++) {
			affinex = sx;
			affiney = sy;
			for (int i = 0; i < width; i++) {
				saffinex = affinex >> 16;
				saffiney = affiney >> 16;
				// Samples that fall outside the source stay 0, so the corners of the square come
				// out fully transparent.
				if ((saffinex >= 0) && (saffinex < width0j) && (saffiney >= 0) && (saffiney < height0j)) newArray[dx] = rgbData[(saffiney * width0j) + saffinex];
				dx++;
				affinex += sine;
				affiney += cosine;
			}
			sx -= cosine;
			sy += sine;
		}
		// The clip rectangle is the square's top-left corner relative to the anchor, followed by
		// its size, so the caller can place the result around the same anchor.
		clipData[0] = anchorx0j - half;
		clipData[1] = anchory0j - half;
		clipData[2] = width;
		clipData[3] = height;
		return newArray;
	}

	private static int[] captureSprite(Font2 f, int faxis, int findex) {
		int[] result = new int[3];
		int imageWidth, imageHeight, keyColor;
		// Get sprite size
		f.getFrameBounds(Sprite.frameBounds, faxis, findex, 0, 0, 0);
		imageWidth = Sprite.frameBounds[2] - Sprite.frameBounds[0];
		imageHeight = Sprite.frameBounds[3] - Sprite.frameBounds[1];
		// Both sizes are at least 1, because Image.createImage rejects zero sizes.
		if (imageWidth <= 0) imageWidth = 1;
		if (imageHeight <= 1) imageHeight = 1;

		// Create a temporary image with mutable pixel data
		Image tempImg = Image.createImage(imageWidth, imageHeight);
		// Get the graphics for setting the pixel data
		Graphics g = tempImg.getGraphics();
		// Transparent key colour as the display renders it
		keyColor = (g.getDisplayColor(0xff00ff)) & 0x00ffffff;
		// Paint transparent color as background
		g.setColor(0xff00ff);
		g.fillRect(0, 0, imageWidth, imageHeight);

		// Draw frame
		f.paintFrame(g, faxis, findex, -Sprite.frameBounds[0], -Sprite.frameBounds[1], 0, 0, 0);

		// Copy from image to array
		tempImg.getRGB(Font2.rgbBuffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		// Spread the rows apart when the buffer stride is wider than the image
		int stride = imageWidth;
		// The stride equals the width here, so the padding is 0 and the row-spreading block is
		// skipped.
		int padding = stride - imageWidth;
		int tempoffset = padding * imageHeight;
		if (tempoffset != 0) {
			for (int row = imageHeight - 1; row >= 0; row--) {
				tempoffset -= padding;
				int rowStart = row * imageWidth;
				for (int col = 0; col < imageWidth; col++) {
					Font2.rgbBuffer[rowStart + tempoffset + col] = Font2.rgbBuffer[rowStart + col];
					Font2.rgbBuffer[rowStart + col] = 0;
				}
			}
		}

		result[0] = keyColor;
		result[1] = imageWidth;
		result[2] = imageHeight;
		return result;
	}

	private static void createSpriteImages() {
		// Images are built only once. The captured pixel grids are released afterwards, so
		// loadPixelData has to run before this.
		if (imageSheet == null && sprites[14] != null) {
			int f = sprites[14].getFrameCount(0);
			int p = paletteIndices.length;
			imageSheet = new Image[f][p];
			for (int faxis = 0; faxis < f; faxis++) for (int pindex = 0; pindex < p; pindex++) {
				buildSpriteFrame(19, sprites[14], 0, faxis, 0, 0, 0, paletteIndices[pindex]);
				imageSheet[faxis][pindex] = Image.createRGBImage(pixelBuffer, bufferSize[0], bufferSize[1], true);
			}
			gridA = null;
			gridB = null;
		}
		if (animFrames == null && sprites[16] != null) {
			animFrames = new Image[3][][];
			for (int i = 0; i < 3; i++) {
				int f = sprites[16].getFrameCount(i);
				int p = paletteIndices.length;
				animFrames [i] = new Image[f][p];
				for (int faxis = 0; faxis < f; faxis++) for (int pindex = 0; pindex < p; pindex++) {
					buildSpriteFrame(20, sprites[16], i, faxis, 0, 0, 0, paletteIndices[pindex]);
					animFrames[i][faxis][pindex] = Image.createRGBImage(pixelBuffer, bufferSize[0], bufferSize[1], true);
				}
			}
			frameImagePixels = null;
			frameImagePixels2 = null;
		}
	}

	private static void loadPixelData() {
		if (sprites[14] != null) {
			int f = sprites[14].getFrameCount(0);
			gridA = new int[f][];
			gridB = new int[f][];
			for (int faxis = 0; faxis < f; faxis++) {
				gridB[faxis] = captureSprite(sprites[14], 0, faxis);
				gridA[faxis] = new int[gridB[faxis][1] * gridB[faxis][2]];
				System.arraycopy(Font2.rgbBuffer, 0, gridA[faxis], 0, gridA[faxis].length);
			}
		}
		if (sprites[16] != null) {
			frameImagePixels = new int[3][][];
			frameImagePixels2 = new int[3][][];
			for (int i = 0; i < 3; i++) {
				int f = sprites[16].getFrameCount(i);
				frameImagePixels[i] = new int[f][];
				frameImagePixels2[i] = new int[f][];
				for (int j = 0; j < f; j++) {
					frameImagePixels2[i][j] = captureSprite(sprites[16], i, j);
					frameImagePixels[i][j] = new int[frameImagePixels2[i][j][1] * frameImagePixels2[i][j][2]];
					System.arraycopy(Font2.rgbBuffer, 0, frameImagePixels[i][j], 0, frameImagePixels[i][j].length);
				}
			}
		}
		// This asks the VM to collect the temporary capture images before the large grids are
		// used.
		System.gc();
	}

	public static void play(int soundId) {
		playSound(0, soundId);
	}

	private static void playMusic(int musicId, boolean flag) {
		playSound(0, musicId);
		currentMusic = musicId;
		musicFlag = flag;
	}

	public static void playSound(int channel, int soundId) {
		try {
			// Ids below 5 are music and are gated by bgmEnabled. Ids 5 and above are effects, are
			// gated by sfxEnabled, and play on track 1.
			if (soundPlaying == null || soundId >= soundPlaying.length || !soundPlaying[soundId]) return;
			if (soundId < 0) return;
			if (!bgmEnabled && soundId < 5) return;
			if (!sfxEnabled && soundId >= 5) return;
			boolean isPlaying = false;
			try {
				isPlaying = Actor.soundBusy(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An effect is dropped rather than queued while channel 0 is busy, so it never cuts
			// off the sound that is playing.
			if(soundId >= 5 && isPlaying) return;
			if(!bgmEnabled && !sfxEnabled && !sfxEnabled) return;
			try {
				int track = 0;
				if(soundId >= 5) track = 1;
				Actor.startSound(0, soundId, 1, 100, track);
				System.out.println("playsound: " + soundId);
			} catch (Exception e) {
				return;
			}
		} catch (Exception e) {
		}
	}

	private static void stopSound(int num) {
		try {
			if (bgmEnabled || sfxEnabled || sfxEnabled) {
				Actor.haltSound(0);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Mutes sound channel 0 while any sound is enabled
	private static void silenceSound(int num) {
		if(bgmEnabled || sfxEnabled || sfxEnabled) {
			Actor.muteSound(0);
		}
	}

	// Silences active sounds
	private static void silenceAllSounds() {
		silenceSound(0);
		silenceSound(0);
		silenceSound(0);
	}

}
