import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Camera, Runnable, Updatable, GameConstants {
	public static int screenState;
	public static int level;
	public static short[][][] tileMap;
	public static int cameraX;
	public static int cameraY;
	private static boolean flagP;
	public static int cameraY2;
	public static Font2[] fonts;
	private static Actor camera;
	private static int[] indexTable;
	private static int selectedItem;
	private static int currentScroll;
	private static int maxScroll;
	private static int nextScreen2;
	private static int[] levelOrder;
	private static boolean initialized;
	private static String currentText;
	private static byte[] saveData;
	private static int[][][] tileData;
	private static boolean dirty2;
	private static boolean hasSave2;
	private static int[] levelCodes;
	public static boolean isDemo;
	public static boolean hasCheckpoint;
	private static boolean flagC;
	private static int maxSelection;
	private static int bobOffset;
	private static boolean bobUp;
	public static boolean hideCursor;
	public static int textIndex;
	private static int barHeight2;
	private static boolean hasBonus;
	private static short[] glyphWidths;
	public static Font2[] sprites;
	public static String statusText;
	private static int animFrame;
	private static long fadeTimer;
	public static short[] messageMetrics;
	private static boolean needsRedraw;
	public static Graphics screenGraphics = null;
	private static boolean hasCursorFocus;
	static int cursorAnimIndex;
	static int animTick;

	/**
	 * Level select screen, where mode 0 initializes, mode 1 handles input and animation, and mode
	 * 2 draws, but only when a redraw is pending or the cursor has focus.
	 */
	private void updateStage(int mode) {
		if (mode == 0) {//初始化
			selectedItem = 0;
			// The highest selectable entry comes from the save data, but a value of 10 or more is
			// pulled back by one, so a stored 10 gives indices 0 to 9.
			if ( ( maxSelection = saveData[7]) >= 10) {
				--maxSelection;
			}
			// In demo mode the list always shows ten entries, whatever the save data holds.
			if(isDemo){
				maxSelection = 9;
			}
			final int[] items;
			items = new int[maxSelection + 1];

			// Copies the first maxSelection + 1 entries of levelOrder, so levelOrder must hold at
			// least that many entries or this throws.
			for (int i = 0; i < maxSelection + 1; ++i) {
				items[i] = levelOrder[i];
			}
			setItems(6, items, 4);
			setPendingMessages(2, 0, false);
			bobOffset = 0;
			bobUp = true;
			animFrame = 1;
			fadeTimer = 0L;
			needsRedraw = true;
			hideCursor = false;
		}
		if (mode == 1) {//更新
			moveSelection();
			// The scroll arrows bob between offsets 0 and 4, pausing one tick at each end while
			// the direction flips.
			if (bobUp) {
				if (bobOffset < 4) {
					++bobOffset;
				} else {
					bobUp = false;
				}
			} else if (bobOffset > 0) {
				--bobOffset;
			} else {
				bobUp = true;
			}

			final int key;
			// Key 19 backs out to state 6, while keys 18, 5 and 11 confirm the highlighted entry
			// and clear checkpoint state before switching.
			if ((key = findFirstReleasedKey()) == 19) {
				queueState(6);
			} else if (key == 18 || key == 5 || key == 11) {
				playSound(0, 5);
				nextScreen2 = 1;
				cameraY = 14;
				cameraX = 1;
				flagC = false;
				hasCheckpoint = false;
				setState(selectedItem);
			}

			updateFade(true);
		}

		if (mode == 2 && (needsRedraw || hasCursorFocus)) {
			screenGraphics.setColor(16777215);
			fillRect(screenGraphics, 0, 0, 320, 240);

			initMenu(true);
			camera.setAnimFrame(cursorAnimIndex);
			// Centers the camera actor on the 320 by 240 screen before applying it.
			camera.posX = 320 >> 1;
			camera.posY = 240 >> 1;
			camera.apply();
			fonts[0].drawText(screenGraphics, getString2(75)
					, 160, 50, 3, true);

			drawMenuItems(150);

			// Scroll rings are drawn only when the list is longer than what fits; each is drawn
			// twice, a larger dark ring under a smaller colored one, to give an outline.
			if (currentScroll > maxScroll) {
				screenGraphics.setColor(0);
				drawRing(160, 100 + bobOffset, 0, 8);
				drawRing(160, 210 - bobOffset, 1, 8);
				screenGraphics.setColor(16115261);
				drawRing(160, 99 + bobOffset, 0, 6);
				drawRing(160, 211 - bobOffset, 1, 6);
			}

			setClip(0, 0, 320, 240);
		}

	}


	/**
	 * Help or message screen built from two consecutive strings, a title at textIndex and a body
	 * at textIndex + 1.
	 */
	private void updateHelpScreen(int mode) {
		int index;
		if (mode == 0) {//初始化
			setPendingMessages(-1, -2, false);
			// The title's line metrics are copied into glyphWidths because messageMetrics is
			// reused right after for the body text.
			glyphWidths = new short[(messageMetrics = fonts[0].measure(getString2(index = textIndex), 280)).length];

			for (int i = 0; i < messageMetrics.length; ++i) {
				glyphWidths[i] = messageMetrics[i];
			}

			String nextText;
			nextText = getString2(index + 1);
			statusText = nextText;

			fonts[1].setColorIndex(1);
			messageMetrics = fonts[1].measure(statusText, 280);
			// Box height comes from the line counts held in element 0 of each metrics array, at 17
			// pixels per body line and 20 per title line; for example 3 body lines and 1 title
			// line give 71.
			barHeight2 = messageMetrics[0] * 17 + glyphWidths[0] * 20;
			needsRedraw = true;
			hasBonus = false;

			// Any exception from the save slot check is swallowed, so a failed check leaves the
			// pending screen unchanged.
			try {
				if (!Actor.hasSaveSlot(0)) {
					GameCanvas.stopSound(0);
					setPendingScreen(levelCodes[level], true);
				}
			} catch (Exception e) {
			}

		}

		if (mode == 1) {//更新
			int key;
			if ((key = findFirstReleasedKey()) == 11 || key == 5) {
				nextScreen2 = 4;
				cameraY = 14;
			}

			// Confirming, or having cursor focus, marks the bonus and moves on to state 11.
			if (key == 18 || hasCursorFocus) {
				hasBonus = true;
				queueState(11);
				if (dirty2 || hasSave2 || hasSave2) {
					Actor.chooseSlot(0);
				}
			}

			updateFade(true);
		}

		if (mode == 2 && (needsRedraw || hasCursorFocus)) {
			renderFrame();
			if (Sprite.active) {
				screenGraphics.setColor(16777215);
				fillRoundRect(8, 3, 305, 213, 20, 20);
				drawRoundRect(8, 3, 305, 213, 20, 20);
				fonts[1].setColorIndex(1);
				fonts[0].drawTextWidths(screenGraphics, getString2(index = textIndex), glyphWidths, 160, 16, 0, 999, 3, -1);
				// Sprite frames advance every second tick and wrap on each animation's own frame
				// count.
				sprites[18].drawSprite(screenGraphics, 16, (animTick >> 1) % sprites[18].frameCount(16), 30, 45, 0, 0, 0);
				sprites[18].drawSprite(screenGraphics, 17, (animTick >> 1) % sprites[18].frameCount(17), 70, 45, 0, 0, 0);
				fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(119), 230), 90, 45, 6, true);
				sprites[18].drawSprite(screenGraphics, 15, (animTick >> 1) % sprites[18].frameCount(15), 30, 75, 0, 0, 0);
				fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(120), 230), 60, 75, 6, true);
				sprites[18].drawSprite(screenGraphics, 22, (animTick >> 1) % sprites[18].frameCount(22), 30, 105, 0, 0, 0);
				sprites[18].drawSprite(screenGraphics, 23, (animTick >> 1) % sprites[18].frameCount(23), 70, 105, 0, 0, 0);
				fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(121), 200), 90, 105, 6, true);
				sprites[18].drawSprite(screenGraphics, 20, (animTick >> 1) % sprites[18].frameCount(20), 30, 135, 0, 0, 0);
				fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(122), 230), 60, 135, 6, true);
				sprites[18].drawSprite(screenGraphics, 21, (animTick >> 1) % sprites[18].frameCount(21), 30, 165, 0, 0, 0);
				fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(123), 230), 60, 165, 6, true);
				sprites[18].drawSprite(screenGraphics, 24, (animTick >> 1) % sprites[18].frameCount(24), 30, 195, 0, 0, 0);
				fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(128), 230), 60, 195, 6, true);
				fonts[1].setColorIndex(0);
				// The prompt blinks, visible for 5 of every 10 animation ticks.
				if (animTick % 10 < 5) {
					fonts[1].drawText(screenGraphics, getString2(index = 36 )
							.toUpperCase(), 160, 228, 3, true);
				}
			} else {
				screenGraphics.setColor(16777215);
				// Centers the box vertically; subtraction binds tighter than shift, so this is
				// (240 - barHeight2) / 2.
				fillRoundRect(20, 240 - barHeight2 >> 1, 280, barHeight2, 20, 20);
				drawRoundRect(20, 240 - barHeight2 >> 1, 280, barHeight2, 20, 20);
				fonts[0].drawTextWidths(screenGraphics, getString2(index = textIndex), glyphWidths, 160, 240 - barHeight2 + glyphWidths[0] * 27 >> 1, 0, 999, 3, -1);
				fonts[1].drawTextWidths(screenGraphics, statusText, messageMetrics, 160, 240 + glyphWidths[0] * 27 >> 1, 0, 999, 3, -1);
				fonts[1].setColorIndex(0);
				if (animTick % 10 < 5) {
					fonts[1].drawText(screenGraphics, getString2(index = 36)
							.toUpperCase(), 160, 240 + barHeight2 + 17 >> 1, 3, true);
				}
			}

		}
	}


	/**
	 * Paged instructions screen with six pages, where left and right cycle the pages and back
	 * returns to whichever state opened it.
	 */
	private static void updateMenuPage(int mode) {
		if (mode == 0) {//包含初始化
			setPendingMessages(2, -1, false);
			needsRedraw = true;
			selectedItem = 0;
		}

		if (mode == 1) {//更新
			int key;
			if ((key = findFirstReleasedKey()) == 19) {
				// Where back leads depends on the caller, with state 6 going back to the menu and
				// state 11 starting a transition.
				if (screenState == 6) {
					queueState(6);
				}

				if (screenState == 11) {
					nextScreen2 = 4;
					cameraY = 11;
				}
			} else if (key == 10 || key == 3) {
				playSound(0, 8);
				// Adding 5 modulo 6 steps back one page and wraps, so from page 0 it lands on page
				// 5 without ever going negative.
				selectedItem = (selectedItem += 5) % 6;
				needsRedraw = true;
			} else if (key == 12 || key == 4) {
				playSound(0, 8);
				// Steps forward one page and wraps, so from page 5 it returns to page 0; the page
				// count of 6 must match the switch cases and the "/6" label.
				selectedItem = ++selectedItem % 6;
				needsRedraw = true;
			}

			updateFade(true);
		}

		if (mode == 2 && (needsRedraw || hasCursorFocus)) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, 320, 240);
			fonts[0].drawText(screenGraphics, getString2(63), 160, 10, 3, true);
			fonts[0]
					.drawText(
							screenGraphics,
							new StringBuffer().append("< ").append(selectedItem + 1).append("/").append(6).append(" >").toString(),
							160,
							237,
							33,
							true
					);
			fonts[1].setColorIndex(0);
			switch(selectedItem){
				case 0:
					sprites[18].drawSprite(screenGraphics, 16, (animTick >> 1) % sprites[18].frameCount(16), 30, 40, 0, 0, 0);
					sprites[18].drawSprite(screenGraphics, 17, (animTick >> 1) % sprites[18].frameCount(17), 70, 40, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(119), 190), 100, 40, 6, true);
					sprites[18].drawSprite(screenGraphics, 15, (animTick >> 1) % sprites[18].frameCount(15), 50, 70, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(120), 190), 100, 76, 6, true);
					sprites[18].drawSprite(screenGraphics, 22, (animTick >> 1) % sprites[18].frameCount(22), 30, 100, 0, 0, 0);
					sprites[18].drawSprite(screenGraphics, 23, (animTick >> 1) % sprites[18].frameCount(23), 70, 100, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(121), 190), 100, 100, 6, true);
					sprites[18].drawSprite(screenGraphics, 20, (animTick >> 1) % sprites[18].frameCount(20), 50, 130, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(122), 190), 100, 130, 6, true);
					sprites[18].drawSprite(screenGraphics, 21, (animTick >> 1) % sprites[18].frameCount(21), 50, 160, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(123), 190), 100, 160, 6, true);
					sprites[18].drawSprite(screenGraphics, 24, (animTick >> 1) % sprites[18].frameCount(24), 50, 190, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(128), 190), 100, 190, 6, true);

					break;
				case 1:
					sprites[7].drawSprite(screenGraphics, 3, (animTick >> 1) % sprites[7].frameCount(3), 30, 70, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(135), 230), 60, 70, 6, true);
					sprites[7].drawSprite(screenGraphics, 4, (animTick >> 1) % sprites[7].frameCount(4), 30, 150, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(136), 230), 60, 150, 6, true);

					break;
				case 2:
					sprites[7].drawSprite(screenGraphics, 1, (animTick >> 1) % sprites[7].frameCount(1), 30, 70, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(137), 230), 60, 70, 6, true);
					sprites[7].drawSprite(screenGraphics, 2, (animTick >> 1) % sprites[7].frameCount(2), 30, 120, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(138), 230), 60, 120, 6, true);
					sprites[7].drawSprite(screenGraphics, 0, (animTick >> 1) % sprites[7].frameCount(0), 30, 180, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(139), 230), 60, 180, 6, true);
					break;
				case 3:
					sprites[16].drawSprite(screenGraphics, 2, (animTick >> 1) % sprites[16].frameCount(2), 30, 70, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(140), 230), 60, 70, 6, true);
					sprites[16].drawSprite(screenGraphics, 1, (animTick >> 1) % sprites[16].frameCount(1), 30, 150, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(141), 230), 60, 156, 6, true);
					break;
				case 4:
					sprites[16].drawSprite(screenGraphics, 0, (animTick >> 1) % sprites[16].frameCount(0), 30, 70, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(142), 230), 60, 70, 6, true);
					sprites[25].drawSprite(screenGraphics, 0, (animTick >> 1) % sprites[25].frameCount(0), 30, 172, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(143), 230), 60, 150, 6, true);
					break;
				case 5:
					sprites[33].drawSprite(screenGraphics, 0, (animTick >> 1) % sprites[33].frameCount(0), 30, 80, 0, 0, 0);
					fonts[1].drawText(screenGraphics, fonts[1].wrapText(getString2(144), 230), 60, 70, 6, true);

					break;

			}
		}

	}

}
