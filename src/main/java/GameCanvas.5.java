import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: draws the play field and the HUD, creates level objects and runs cinematic tracks.
public final class GameCanvas extends FullCanvas implements Camera, Runnable, Updatable, GameConstants {

	public static int frameCount;

	private static int currentScreen;
	public static int level;

	public static boolean paused;
	public static boolean highQuality;
	private static boolean enabled;

	public static Font2[] fonts;
	private static Actor menuCursor;
	private static Image backgroundImage;
	private static int[] layerIds;
	private static int[] indexTable;

	private static boolean dirty;
	private static boolean loaded;
	private static int[][][] tileData;
	public static boolean cameraLocked;

	private static int rotation;
	private static int offsetX;
	private static int offsetY;

	public static int fontSize;

	private static Image[] frames;
	private static int frameTick;
	private static int frameIndex;
	private static int[] frameTable;

	private static int frameDelayMedium;

	private static int frameDelayFast;

	private static int frameDelaySlow;

	private static byte[][][] levelData;

	private static short[] cinematicIds;
	private static short[] cinematicMaxIds;
	private static short[] angleTable;
	private static byte[] bytesA;

	private static int spriteBase;
	public static int cameraX4;
	public static int cameraY3;
	public static int cinematicPhase;
	public static int[] cooldowns;

	public static int languageId;

	public static Font2[] sprites;

	private static Font2[] layerSprites;

	public static String statusText;

	static Sprite[] actors;

	private static byte[] levelData2;
	static int actorCount;

	static long elapsedMillis;

	private static long[] difficultyValues;
	public static Ship player;
	public static Player altMenu;
	public static Player ally;
	private static int blinkTick;
	public static int progressA;
	public static int progressB;
	public static Graphics screenGraphics = null;
	static int animTick;

	private static void renderFrame() {
		setClip(0, 0, 320, 240);
		if (isEndingState()) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, 320, 240);
		}
		if (cameraLocked) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, 320, 240);
		} else if (isStageLoaded()) {
			screenGraphics.drawImage(backgroundImage, 0, 0, 0);
		} else if (layerIds[level * 5] != -1) {
			Actor.drawLayer(screenGraphics, 0, 0, 0);
		}
		if (layerIds[level * 5 + 2] != -1) {
			Actor.drawLayer(screenGraphics, 0, 0, 2);
		}
		if (layerIds[level * 5 + 3] != -1) {
			Actor.drawLayer(screenGraphics, 0, 0, 3);
		}
		if (highQuality) {
			if (sprites[21] != null && (altMenu.state < 196 || altMenu.state > 201)) {
				if (altMenu.posY <= Updatable.MAX_ALT_Z) {
					// The value is rounded from fixed point, and the shift divides it by 8.
					fontSize = roundFixed(-Updatable.MIN_ALT_Z) >> 3;
				}
				if (currentScreen == 14) {
					int step = 0;
					rotation += fontSize;
					if (fontSize >= 4) {
						if (fontSize < 10) {
							step = frameDelaySlow;
						} else if (fontSize < 19) {
							step = frameDelayMedium;
						} else {
							step = frameDelayFast;
						}
					}
					if (fontSize >= 4) {
						// frameTick cycles through frameTable.length*step ticks, so frameIndex
						// moves forward one frame every step ticks. Below fontSize 4 the animation
						// is frozen, which also avoids dividing by a step of 0.
						if (++frameTick >= frameTable.length * step) {
							frameTick = 0;
						}
						frameIndex = frameTick / step;
					}
				}
				Image image = frames[frameIndex];
				int x = 160 - offsetX;
				int y = 100 - offsetY + 20;
				drawImage(screenGraphics, image, x, y, 20);
				drawRegion(frames[frameIndex], 0, 0, offsetX, offsetY, 2, 160, 120, 36);
				drawRegion(frames[frameIndex], 0, 0, offsetX, offsetY, 3, 160, 120, 20);
				drawRegion(frames[frameIndex], 0, 0, offsetX, offsetY, 1, 160, 120, 24);
			}
			if (altMenu.state != 200 && altMenu.state != 197) {
				if (altMenu.state == 199 || altMenu.state == 198) {
					Font2 font = fonts[0];
					String string = getString2(134);
					font.drawString(screenGraphics, string, 160, 120, 3, true);
				}
			} else {
				Font2 font = fonts[0];
				String string = getString2(133);
				font.drawString(screenGraphics, string, 160, 120, 3, true);
			}
		}
		Sprite.clearList(4);
		Sprite sprite = Sprite.listHeads[3];
		while (sprite != null) {
			Sprite next = sprite.nextInList[3];
			// Sprites carrying any of the flags 0xc000008 are never drawn.
			if ((sprite.flags & 0xc000008) != 0) {
				sprite = next;
				continue;
			}
			int[] box;
			if (sprite.actor != null && (highQuality
				? ((box = sprite.toScreen(sprite.getBounds(Sprite.tempBounds)))[3] > cooldowns[1] && box[1] < cooldowns[3] + (240 << 8) ? 1 : 0) != 0
				: isInView(sprite.toScreen(sprite.getBounds(Sprite.tempBounds))))
				|| sprite.type == 5 && (sprite.params[8] == 12 || sprite.params[8] == 14)) {
				Sprite.addToList(sprite, 4);
			}
			sprite = next;
		}
		Sprite.drawList(4);
		if (layerIds[level * 5 + 4] != -1) {
			Actor.drawLayer(screenGraphics, 0, 0, 4);
		}
		if (level == 10 || currentScreen == 26) {
			return;
		}
		if (currentScreen == 14) {
			blinkTick = animTick;
		}
		fonts[1].setColorSet(0);
		if (highQuality) {
			sprites[2].drawFrame(screenGraphics, 0, 0, 15, 0, 0, 0);
			String string = (new StringBuffer()).append("x").append(Ship.lives).toString();
			fonts[1].drawString(screenGraphics, string, 40, 19, 0, true);
			if (altMenu.hp >= 15 || blinkTick % 6 < 3) {
				int frame = blinkTick % sprites[7].getFrameCount(1);
				sprites[7].drawAnimFrame(screenGraphics, 1, frame, 80, 22, 0, 0, 0);
				String percent = (new StringBuffer()).append(altMenu.hp).append("%").toString();
				fonts[1].drawString(screenGraphics, percent, 90, 19, 0, true);
			}
			sprites[2].drawFrame(screenGraphics, 8, 210, 15, 0, 0, 0);
			String ammoA = (new StringBuffer()).append("x").append(altMenu.ammo[0]).toString();
			fonts[1].drawString(screenGraphics, ammoA, 230, 19, 0, true);
			sprites[2].drawFrame(screenGraphics, 9, 260, 15, 0, 0, 0);
			String ammoB = (new StringBuffer()).append("x").append(altMenu.ammo[1]).toString();
			fonts[1].drawString(screenGraphics, ammoB, 280, 19, 0, true);
			screenGraphics.setColor(0xffffff);
			sprites[2].drawFrame(screenGraphics, 12, 72, 213, 0, 0, 0);
			// Progress is mapped to a 180-pixel bar drawn from right to left: 0 gives x=250 and
			// MAX_PROGRESS gives x=70.
			int markerA = 180 - progressA * 180 / Camera.MAX_PROGRESS;
			sprites[2].drawFrame(screenGraphics, 11, markerA + 70, 201, 0, 0, 0);
			drawLine(markerA + 70, 215, markerA + 70, 218);
			int markerB = 180 - progressB * 180 / Camera.MAX_PROGRESS;
			sprites[2].drawFrame(screenGraphics, 10, markerB + 70, 221, 0, 0, 0);
			drawLine(markerB + 70, 215, markerB + 70, 218);
			return;
		}
		sprites[2].drawFrame(screenGraphics, 0, 0, 15, 0, 0, 0);
		String string = (new StringBuffer()).append("x").append(Ship.lives).toString();
		fonts[1].drawString(screenGraphics, string, 40, 19, 0, true);
		if (player.hp >= 15 || blinkTick % 6 < 3) {
			int frame = blinkTick % sprites[7].getFrameCount(1);
			sprites[7].drawAnimFrame(screenGraphics, 1, frame, 80, 22, 0, 0, 0);
			String percent = (new StringBuffer()).append(player.hp).append("%").toString();
			fonts[1].drawString(screenGraphics, percent, 90, 19, 0, true);
		}
		if (Ship.bonus > 0) {
			int frame = blinkTick % sprites[2].getFrameCount(2);
			sprites[2].drawAnimFrame(screenGraphics, 2, frame, 20, 210, 0, 0, 0);
			String bonusText = (new StringBuffer()).append("x").append(Ship.bonus).toString();
			fonts[1].drawString(screenGraphics, bonusText, 40, 214, 0, true);
		} else if (Ship.energy >= 100 || blinkTick % 6 < 3) {
			sprites[2].drawFrame(screenGraphics, 1, 20, 210, 0, 0, 0);
			String number = formatNumber(Ship.energy, languageId);
			String energyText = (new StringBuffer()).append("x").append(number).toString();
			fonts[1].drawString(screenGraphics, energyText, 40, 214, 0, true);
		}
		if (paused && (Tank.timer >= 20000 || Tank.timer % 300 >= 150)) {
			// The timer is in milliseconds and is rounded up to whole seconds. Under 20000 it
			// blinks with a 300 ms period.
			drawScore((Tank.timer + 999) / 1000, 310, 30);
		}
	}


	public static void drawTile(Graphics graphics, int layer, int x, int y) {
		int tile = Actor.getTile(layer, x / 20, y / 20);
		// 65535 marks an empty tile cell.
		boolean empty = tile == 65535;
		if (!empty) {
			int flags = Actor.getTileFlags(layer, x / 20, y / 20) & 0xff;
			if (layerSprites[layer].getMode() == 0) {
				layerSprites[layer].drawTransformed(graphics, tile, x - cameraX4, y - cameraY3, flags);
				return;
			}
			int drawX = x;
			int drawY = y;
			// flipped tiles are anchored at the opposite edge
			if ((flags & 0x1) != 0) {
				drawX += 20;
			}
			if ((flags & 0x2) != 0) {
				drawY += 20;
			}
			layerSprites[layer].drawFrame(graphics, tile, drawX - cameraX4, drawY - cameraY3, flags, 0, 0);
		}
	}

	static void startCinematic(int id) {
		// While the player exists with no hp left, no cinematic is started.
		if (player != null && player.hp <= 0) {
			return;
		}
		byte[][] tracks = levelData[id];
		angleTable[id] = 0;
		// Bit 0x1 marks the cinematic as running; stopCinematic clears it and sets 0x4.
		bytesA[id] = (byte) (bytesA[id] | 0x1);
		for (int i = 0; i < tracks.length; i++) {
			byte[] track = tracks[i];
			int size = 4;
			switch (track[0]) {
				case 1:
				cinematicPhase = 1;
				break;
				case 2: {
				// findSprite's result is used without a null check, so a track that names an
				// absent sprite throws here.
				Sprite sprite = findSprite(readShort(track, 2));
				sprite.flags |= 0x40000000;
				sprite.handleEvent((Sprite) null, 28, 0, 0, 0);
				size = 6;
				break;
				}
				case 3: {
				short spriteId = readShort(track, 2);
				if ((bytesA[id] & 0x2) == 0) {
					if (spriteId >= sprites.length || sprites[spriteId] == null) {
						new StringBuffer().append("Error, can not find sprite id: ").append(spriteId);
					}
					// A null Sprite is dereferenced here, so this line throws a
					// NullPointerException whenever bit 0x2 of the cinematic's flags is clear.
					writeShort(track, 2, (short) ((Sprite) null).id);
				}
				size = 6;
				break;
				}
				default:
				break;
			}
			// The size is written into the two spare bytes at the end of the track. It is 4 for
			// most types and 6 for types 2 and 3.
			writeShort(track, track.length - 2, (short) size);
		}
	}

	static void stopCinematic(int id) {
		// Calling stop on a cinematic that never ran (-1) or has already stopped (-2) does
		// nothing, so its tracks are not undone twice.
		if (angleTable[id] < 0) {
			return;
		}
		if (player != null && player.hp <= 0) {
			// Once the player is dead, bit 0x2 is cleared, so the sprites of type-3 tracks are
			// still reactivated below.
			bytesA[id] = (byte) (bytesA[id] & 0xfffffffd);
		}
		byte[][] tracks = levelData[id];
		angleTable[id] = -2;
		bytesA[id] = (byte) (bytesA[id] | 0x4);
		bytesA[id] = (byte) (bytesA[id] & 0xfffffffe);
		for (int i = 0; i < tracks.length; i++) {
			byte[] track;
			switch ((track = tracks[i])[0]) {
				case 1:
				// Phase 2 is entered only from phase 1, which a type-1 track sets in
				// startCinematic.
				if (cinematicPhase == 1) {
					cinematicPhase = 2;
				}
				break;
				case 2: {
				Sprite sprite = findSprite(readShort(track, 2));
				sprite.flags &= 0xbfffffff;
				sprite.handleEvent(sprite, 25, 0, 0, 0);
				break;
				}
				case 3: {
				short spriteId = readShort(track, 2);
				Sprite sprite;
				if ((bytesA[id] & 0x2) == 0 && (sprite = findSprite(spriteId)) != null) {
					if (sprite.actor != null) {
						writeShort(track, 2, (short) getTableValue(sprite.type, 0));
					}
					sprite.setActive(true);
				}
				break;
				}
				default:
				break;
			}
		}
	}

	private static int findSpriteSlot(int id) {
		for (int i = 0; i < cinematicIds.length; i++) {
			if (cinematicIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public static Sprite activateObject(int id, boolean b) {
		if (id > 0) {
			Sprite findSprite;
			// Objects carrying flag 0x80000000, which createObject sets, are skipped here. For any
			// other id, the cinematic slot with that id has its 0x2 bit cleared.
			if ((findSprite = findSprite(id)) != null && (findSprite.flags & 0x80000000) == 0) {
				findSprite.setActive(b);
				return findSprite;
			}
			int idx;
			if ((idx = findSpriteSlot(id)) >= 0) {
				bytesA[idx] = (byte) (bytesA[idx] & 0xfffffffd);
			}
		}
		return null;
	}

	public static Sprite acquireObject(int id) {
		if (id > 0) {
			Sprite findSprite;
			if ((findSprite = findSprite(id)) != null && (findSprite.flags & 0x80000000) == 0 && 
				findSprite.type != 2) {
				findSprite.enable();
				return findSprite;
			}
			int idx;
			// When no live sprite exists, the cinematic registered under this id is started, but
			// only if it is not currently running.
			if ((idx = findSpriteSlot(id)) >= 0 && angleTable[idx] < 0) {
				startCinematic(idx);
			}
		}
		return null;
	}

	private static void loadCinematics(byte[] data) {
		int pos = 0;
		new StringBuffer().append("data.length = ").append(data.length);
		// The first byte is the number of cinematics. It is read as a signed byte, so a count
		// above 127 comes out negative and the array allocation throws.
		levelData = new byte[data[pos++]][][];
		cinematicIds = new short[levelData.length];
		cinematicMaxIds = new short[levelData.length];
		new StringBuffer().append("number_of_cinematics = ").append(levelData.length);
		for (int i = 0; i < levelData.length; i++) {
			int maxFrame = 0;
			
			short cinematicId = readShort(data, pos);
			pos += 2;
			cinematicIds[i] = cinematicId;
			levelData[i] = new byte[data[pos++]][];
			// The two bytes after the track count are skipped and not stored.
			pos += 2;
			new StringBuffer().append("number_of_tracks = ").append(levelData[i].length);
			for (int track = 0; track < levelData[i].length; track++) {
				int start = pos;
				byte type = data[pos++];
				pos++;
				switch (type) {
					case 2:
					pos += 2;
					break;
					case 3: {
					short bit = readShort(data, pos);
					pos += 2;
					// Each sprite-type track sets bit "bit" of elapsedMillis. A bit of 64 or more
					// wraps around modulo 64, because the shift count of a long only uses its low
					// six bits.
					elapsedMillis |= 1L << bit;
					break;
					}
					default:
					break;
				}
				short keyCount = readShort(data, pos);
				pos += 2;
				for (int key = 0; key < keyCount; key++) {
					short frame = readShort(data, pos);
					pos += 2;
					if (frame > maxFrame) {
						maxFrame = frame;
					}
					byte commandCount = data[pos++];
					// skip each command's arguments; the size depends on the command code
					for (int c = 0; c < commandCount; c++) {
						// Each command is a one-byte code followed by arguments; this switch only
						// skips the arguments so the track can be cut out. Codes that "break" get
						// two more bytes added after the switch, while codes that "continue" skip
						// that step. So 11 takes 4 bytes, 22 takes 1, 23 takes 4, 36 takes 8, 35
						// takes 6, 34 takes 4, 37 takes 2, and an unlisted code takes 0. A code
						// with the wrong size shifts every later read.
						switch (data[pos++] & 0xff) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
							pos += 2;
							break;
							case 22:
							case 42:
							pos++;
							continue;
							case 23:
							case 24:
							case 43:
							case 44:
							pos += 4;
							continue;
							case 32:
							pos += 2;
							continue;
							// 36, 35/39 and 34/38 fall through into each other, so the argument
							// sizes add up: 36 takes 2+2+2 plus the shared 2 after the switch,
							// which is 8 bytes.
							case 36:
							pos += 2;
							// falls through
							case 35:
							case 39:
							pos += 2;
							// falls through
							case 34:
							case 38:
							pos += 2;
							break;
							case 37:
							break;
							default:
							continue;
						}
						pos += 2;
					}
				}
				int length = pos - start;
				// two extra bytes hold the track's runtime size
				levelData[i][track] = new byte[length + 2];
				System.arraycopy(data, start, levelData[i][track], 0, length);
			}
			cinematicMaxIds[i] = (short) maxFrame;
		}
		// An angleTable value of -1 means the cinematic has never run; acquireObject starts a
		// cinematic only while this value is negative. startCinematic sets it to 0 and
		// stopCinematic sets it to -2.
		angleTable = new short[levelData.length];
		for (int i = 0; i < angleTable.length; i++) {
			angleTable[i] = -1;
		}
		bytesA = new byte[levelData.length];
	}

	private static void loadLevel() {
		if (highQuality) {
			elapsedMillis = 2105348L;
		} else {
			elapsedMillis = 40965L;
		}
		// The per-level value is ORed onto a base mask that depends on the quality mode.
		elapsedMillis |= difficultyValues[level];
		actors = new Sprite[650];
		actorCount = 0;
		Sprite.resetAll();
		for (int i = 0; i < levelData2.length;) {
			short[] array = new short[levelData2[i++]];
			for (int n = 0; n < array.length; n++) {
				// Each value is two bytes in little-endian order. The low byte is masked to
				// 0..255, and the high byte keeps its sign, so 0x34, 0x82 gives -32204.
				array[n] = (short)((levelData2[i++] & 0xff) + (levelData2[i++] << 8));
			}
			short n3;
			// These types are never created from level data, even though some of them also appear
			// in the case list below.
			if ((n3 = array[0]) != 16 && n3 != 60 && n3 != 17 && 
				n3 != 59 && n3 != 27 && n3 != 50 && 
				n3 != 26) {
				Sprite sprite;
				switch (n3) {
					case 1:
					sprite = player = (Ship) Ship.create(n3, 1, array);
					break;
					case 4:
					case 8:
					case 9:
					case 16:
					case 23:
					case 25:
					case 26:
					case 27:
					case 28:
					case 31:
					case 32:
					case 37:
					case 38:
					case 41:
					case 44:
					case 45:
					case 46:
					case 47:
					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 65:
					sprite = (Player) Player.create(n3, 1, array);
					break;
					case 14:
					sprite = altMenu = (Player) Player.create(n3, 1, array);
					break;
					case 21:
					sprite = ally = (Player) Player.create(n3, 1, array);
					break;
					case 36:
					sprite = (Tank) Tank.create(n3, 1, array);
					break;
					default:
					sprite = Sprite.create(n3, 1, array);
					break;
				}
				(actors)[actorCount++] = sprite;
			}
		}
		sortSprites(0);
	}

	public static Sprite createObject(int type, int spriteIndex, int x, int y) {
		Sprite sprite;
		switch (type) {
			case 5:
			(sprite = new Sprite()).params = new short[11];
			sprite.params[1] = (short) sprite.id;
			sprite.params[8] = 14;
			sprite.params[9] = 2;
			break;
			case 65:
			sprite = new Player();
			break;
			default:
			sprite = new Sprite();
			break;
		}
		// Runtime objects take ids counted from spriteBase, using the current actor count.
		sprite.id = spriteBase + actorCount;
		(actors)[actorCount++] = sprite;
		sprite.type = type;
		if (spriteIndex != -1) {
			sprite.actor = new Actor(sprites[spriteIndex], roundFixed(x), roundFixed(y));
		}
		// Flag 0x80000000 marks a runtime-created object, which activateObject and acquireObject
		// refuse to hand out.
		sprite.flags |= 0x80000020;
		sprite.posX = x;
		sprite.posY = y;
		sprite.setup();
		sprite.refresh();
		sprite.enable();
		sprite.setState(0);
		Sprite.addToList(sprite, 1);
		sprite.addFlag(128);
		return sprite;
	}

	public static Sprite createEffect(int x, int y, int variant) {
		Sprite sprite;
		(sprite = createObject(12, 7, x, y)).actor.setAnimation(3, -1);
		sprite.refresh();
		sprite.addFlag(1024);
		sprite.addFlag(4096);
		return sprite;
	}

	public static Sprite createPlatform(int x, int y, int angle, int x1, int y1, int x2, int y2) {
		Sprite sprite;
		(sprite = createObject(24, 22, x, y)).params = new short[12];
		sprite.params[1] = (short) sprite.id;
		sprite.params[6] = 0;
		sprite.params[7] = (short) angle;
		sprite.params[8] = 0;
		sprite.params[9] = 3;
		sprite.params[10] = 200;
		sprite.params[11] = 0;
		sprite.setup();
		sprite.setOrigin(x, y);
		sprite.actor.setAnimation(0, -1);
		sprite.refresh();
		sprite.addFlag(1024);
		sprite.addFlag(4096);
		return sprite;
	}
}
