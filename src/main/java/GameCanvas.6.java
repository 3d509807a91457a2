import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
	implements Camera, Runnable, GameConstants, GameState
{
	public static int frameCount;
	public static int currentLevel;
	public static boolean levelCompleted;
	public static boolean wideView;
	private static boolean suspended;
	private static String[] levelNames;

	public static int worldWidth;
	public static int worldHeight;
	public static Font2[] fonts;
	private static Font2 smallFont;
	private static Font2 largeFont;
	public static Font2 defaultFont;
	private static int[] levelSpriteData;
	private static int[] levelLayers;
	private static int[] levelSettings;
	private static int gameMode;
	private static String statusText;
	private static boolean keysLocked;
	private static byte[] saveData;
	private static int[][][] levelTiles;
	static Image[][] images;
	private static boolean pendingLoad;
	private static boolean pendingExit;
	public static boolean levelStarted;
	private static byte[][][] scripts;
	private static short[] scriptIds;
	private static short[] scriptFrames;
	private static byte[] scriptFlags;
	private static int idOffset;
	public static int runningScripts;
	public static int killCount;
	static boolean endSequence;
	private static int shakeX;
	private static int shakeY;
	private static int minCameraX;
	private static int maxCameraX;
	private static int minCameraY;
	private static int maxCameraY;
	public static boolean snapCamera;
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	private static int cameraSpeedX;
	private static int cameraSpeedY;
	public static int cameraMode;
	private static int maxSpeedX;
	private static int maxSpeedY;
	public static Sprite cameraController;
	public static Sprite cameraTarget;
	public static int[] viewRect;
	private static int shakeSign;
	private static int backgroundDir;
	private static int shakeCooldown;
	private static int flashTimer;
	private static int flashCount;
	private static int swayDir;
	public static int swayOffset;
	private static int[] cheatCode;
	private static int cheatIndex;
	static int[] levelStats;
	private static boolean levelLoaded;
	public static short[] mapData;
	static Sprite[] sprites;
	static int spriteCount;
	public static Ship ship;
	public static Player player;
	public static Player secondPlayer;
	public static Tank tank;
	static int frameTime;
	static int tickCount;

	// Advances every running script by one frame, then updates the camera and the ship's energy.
	private static void updateLevel()
	{
		levelStats[0] += frameTime;
		updateActiveSprites();
		Sprite.computeBounds(3);
		Sprite.processGroup(3);
		int running = 0;
		for(int script = 0; script < scriptIds.length; script++)
		{
			// A frame count of -1 marks a script that is not running.
			if(scriptFrames[script] < 0)
			continue;
			// Scripts with flag bit 2 set loop, and they are left out of runningScripts.
			if((scriptFlags[script] & 2) == 0)
			running++;
			boolean finished = true;
			byte[][] tracks = scripts[script];
			// The post-increment means this pass works on the script's current frame while the
			// stored counter already points at the next one.
			int frame = scriptFrames[script]++;
			for(int i = 0; i < tracks.length; i++)
			{
				byte[] track = tracks[i];
				Sprite sprite = null;
				switch(track[0])
				{
				default:
					break;
				case 2:
				case 3:
					if((sprite = findSprite(readShort(track, 2))) != null)
					{
						sprite.flags |= 1073741824;
						if(frame == 0)
						sprite.flags &= -9;
						if((sprite.flags & 33554432) == 0)
						sprite.activate();
						break;
					} else
					continue;
				}
				// the last two bytes of a track hold the position of its next event
				int pos = readShort(track, track.length - 2);
				int end = track.length - 2;
				int destX = 0;
				int destY = 0;
				int keyFrame = -1;
				do
				{
					if(pos >= end)
					break;
					int eventFrame = readShort(track, pos);
					if(frame < eventFrame)
					{
						finished = false;
						// The saved position moves forward only on the frame just before this
						// event, so the next pass starts its scan here.
						if(frame + 1 == eventFrame)
						writeShort(track, track.length - 2, (short)pos);
					}
					pos += 2;
					int count = track[pos++];
					boolean moved = false;
					for(int event = 0; event < count; event++)
					switch(track[pos++] & 0xff)
					{
					case 11:
					case 12:
					case 21:
					case 31:
					case 41:
						int x = readShort(track, pos);
						pos += 2;
						int y = readShort(track, pos);
						pos += 2;
						// Past move events still have to be read so that pos stays in step, but
						// only the current or a future move becomes the target.
						if(eventFrame < frame)
						break;
						destX = x;
						destY = y;
						// pos - 5 is this event's type byte. Type 12 gives the target as a screen
						// center, so half the 320x240 view is taken off to get the top-left
						// corner.
						if(track[pos - 5] == 12)
						{
							destX -= 160;
							destY -= 120;
						}
						keyFrame = eventFrame;
						moved = true;
						break;

					case 32:
						pos += 2;
						break;

					case 22:
					case 42:
						int animation = track[pos++] & 0xff;
						// The sprite is set only for track types 2 and 3, so animation and flag
						// events are only valid on sprite tracks.
						if(eventFrame == frame && animation != sprite.actor.animationId)
						sprite.actor.playAnimation(animation, -1);
						break;

					case 34:
						int targetId = readShort(track, pos);
						pos += 2;
						int command = readShort(track, pos);
						pos += 2;
						if(eventFrame == frame)
						{
							switch(command)
							{
							case 0:
								if((sprite = findSprite(targetId)) != null)
								sprite.deactivate();
								break;

							case 1:
								if((sprite = findSprite(targetId)) != null)
								{
									sprite.setEnabled(false);
									sprite.setMode(32);
								}
								break;
							}
						}
						break;

					case 23:
					case 43:
						int setFlags = readInt(track, pos);
						pos += 4;
						if(eventFrame == frame)
						{
							// Bit 8388608 in a script flag word stands for sprite flag 8: it is
							// cleared and 8 is set in its place.
							if((setFlags & 8388608) != 0)
							setFlags = setFlags & -8388609 | 8;
							sprite.flags |= setFlags;
						}
						break;

					case 24:
					case 44:
						int clearFlags = readInt(track, pos);
						pos += 4;
						if(eventFrame == frame)
						{
							if((clearFlags & 8388608) != 0)
							clearFlags = clearFlags & -8388609 | 8;
							sprite.flags &= ~clearFlags;
						}
						break;

					// Event types 32, 35, 36, 38 and 39 are read past by their fixed payload size
					// without acting on it, which keeps the later events aligned.
					case 35:
						pos += 2;
						pos += 2;
						pos += 2;
						break;

					case 36:
						pos += 2;
						pos += 2;
						pos += 2;
						pos += 2;
						break;

					case 37:
						short sound = readShort(track, pos);
						pos += 2;
						if(eventFrame == frame)
						{
							stopSound(0);
							playSound(0, sound);
						}
						break;

					case 38:
						pos += 2;
						pos += 2;
						break;

					case 39:
						pos += 2;
						pos += 2;
						pos += 2;
						break;
					}

					// Only a move ends the scan of this track. Other events go on to the next
					// event group.
					if(!moved)
					continue;
					if(frame == eventFrame && pos < end)
					{
						finished = false;
						if(frame + 1 == readShort(track, pos))
						writeShort(track, track.length - 2, (short)pos);
					}
					break;
				} while(true);
				if(track[0] == 1)
				{
					cameraMode = 1;
					if(keyFrame >= 0)
					{
						// Each frame covers an equal share of the remaining distance, for example
						// 90 pixels with 2 frames left moves 30 now. On the key frame the divisor
						// is 1, so the camera lands exactly on the target.
						int stepX = (destX - cameraX) / ((keyFrame - frame) + 1);
						int stepY = (destY - cameraY) / ((keyFrame - frame) + 1);
						cameraX += stepX;
						cameraY += stepY;
					}
					continue;
				}
				if(sprite != null && keyFrame >= 0)
				{
					// Script positions are in whole pixels and are shifted into the sprites'
					// fixed-point units before interpolating.
					int fixedX = destX << Camera.FIXED_SHIFT;
					int fixedY = destY << Camera.FIXED_SHIFT;
					sprite.x += (fixedX - sprite.x) / ((keyFrame - frame) + 1);
					sprite.y += (fixedY - sprite.y) / ((keyFrame - frame) + 1);
				}
			}

			if(finished)
			{
				// A looping script is started again right after it is stopped, so it replays from
				// its first frame.
				stopCinematic(script);
				if((scriptFlags[script] & 2) != 0)
				startCinematic(script);
			}
		}

		runningScripts = running;
		updateCamera();
		// Energy regains 1 every 6 ticks below 100, and only 1 every 12 ticks from empty. A
		// running timer adds 2 per frame until it runs out.
		if(Ship.energy > 0 && Ship.energy < 100 && tickCount % 6 == 0)
		Ship.energy++;
		if(Ship.energy == 0 && tickCount % 12 == 0)
		Ship.energy++;
		if(Ship.timer > 0)
		{
			Ship.timer -= 2;
			Ship.energy += 2;
		}
	}

	/**
	 * With clearBounds the camera bounds are zeroed. Otherwise they are taken from the world size,
	 * less one 320x240 screen.
	 */
	private static void resetLevel(boolean clearBounds)
	{
		levelLoaded = false;
		endSequence = false;
		killCount = 0;
		cameraTarget = null;
		cameraController = null;
		Sprite.linkedSprite = null;
		Sprite.heldSprite = null;
		Sprite.lockedSprite = null;
		Ship.decoy = null;
		Ship.effect = null;
		Ship.target = null;
		Ship.lockTarget = null;
		Ship.timer = 0;
		swayOffset = 0;
		flashCount = 0;
		swayDir = -1;
		flashTimer = 0;
		flashCount = 0;
		backgroundDir = 1;
		viewRect = new int[4];
		cameraY = 0;
		cameraX = 0;
		targetY = 0;
		targetX = 0;
		shakeY = 0;
		shakeX = 0;
		minCameraX = 0;
		minCameraY = 0;
		cameraMode = 0;
		Ship.showDebug = false;
		Sprite.frozen = false;
		Ship.flipped = false;
		levelCompleted = false;
		tank = null;
		levelStats = new int[6];
		if(clearBounds)
		{
			maxCameraX = 0;
			maxCameraY = 0;
		} else
		{
			if(wideView)
			{
				worldWidth = Camera.WIDE_WORLD_WIDTH;
				worldHeight = Camera.WIDE_WORLD_HEIGHT;
			} else
			{
				worldWidth = Actor.layerInfo[3][4];
				worldHeight = Actor.layerInfo[3][5];
			}
			maxCameraX = worldWidth - 320;
			maxCameraY = worldHeight - 240;
		}
		runningScripts = 0;
	}

	private static void startLevel(boolean restore)
	{
		levelStarted = false;
		resetLevel(false);
		// Every script starts stopped, with frame -1.
		scriptFrames = new short[scripts.length];
		for(int i = 0; i < scriptFrames.length; i++)
		scriptFrames[i] = -1;

		scriptFlags = new byte[scripts.length];
		clearSprites();
		clearKeyStates();
		if(levelSpriteData[currentLevel] != -1)
		loadSpriteData();
		for(int j = 0; j < spriteCount; j++)
		if(sprites[j] != null)
		sprites[j].initialize();

		// The short at offset 11 of saveData is nonzero only when a checkpoint has been stored.
		// The restore reads fields in a fixed order starting at offset 13, and that order must
		// match what saveGame writes.
		if(restore && readShort(saveData, 11) > 0)
		{
			if(readShort(saveData, 11) > 0)
			{
				int pos = 13;
				if(scriptFlags != null)
				{
					for(int i = 0; i < scriptFrames.length; i++)
					{
						scriptFlags[i] &= -3;
						stopCinematic(i);
					}

				}
				resetLevel(false);
				Sprite.clearGroup(3);
				Sprite.clearGroup(2);
				if(scriptFlags != null)
				{
					for(int i = 0; i < scriptFlags.length; i++)
					{
						scriptFlags[i] = saveData[pos++];
						scriptFlags[i] &= -3;
					}

				}
				// Sprites with the top flag bit set are removed. The index steps back because
				// removeSprite moves the last sprite into this slot.
				for(int i = 0; i < spriteCount; i++)
				if((sprites[i].flags & 0x80000000) != 0)
				{
					removeSprite(sprites[i]);
					i--;
				}

				Ship.flipped = saveData[pos] == 1;
				pos++;
				ship.setFlipped(Ship.flipped);
				ship.refresh(0);
				Ship.energy = readShort(saveData, pos);
				pos += 2;
				ship.hp = saveData[pos];
				pos++;
				cameraController = null;
				Sprite controller = findSprite(readShort(saveData, pos));
				pos += 2;
				minCameraX = readShort(saveData, pos);
				pos += 2;
				maxCameraX = readShort(saveData, pos);
				pos += 2;
				minCameraY = readShort(saveData, pos);
				pos += 2;
				maxCameraY = readShort(saveData, pos);
				pos += 2;
				for(int i = 0; i < spriteCount; i++)
				pos = sprites[i].loadState(saveData, pos);

				// The camera is snapped to the ship before the saved controller is put back, so
				// the restored view starts from the ship.
				setCameraTarget(ship, true);
				cameraTarget.refresh(0);
				updateCamera();
				cameraController = controller;
				if(cameraController != null)
				cameraController.state = 194;
				snapCamera = true;
				cameraMode = 0;
				updateCamera();
			}
			pause();
			ship.hp = 100;
		} else
		{
			pause();
			saveGame(0);
		}
		updateLevel();
		snapCamera = true;
	}

	private static void clearSprites()
	{
		for(int i = 0; i < spriteCount; i++)
		if(sprites[i] != null)
		sprites[i] = null;

		Sprite.clearAll();
		spriteCount = 0;
		ship = null;
		player = null;
		secondPlayer = null;
	}

	// Sprites near the view are moved to the active group, the others are disabled.
	static void updateActiveSprites()
	{
		Sprite sprite = Sprite.groupHeads[1];
		Sprite.clearGroup(2);
		while(sprite != null)
		{
			Sprite next = sprite.next[1];
			if((sprite.flags & 0x80) != 0)
			{
				sprite.deactivate();
				sprite = next;
				continue;
			}
			boolean visible = true;
			if(sprite.shapeType == 2)
			{
				int bounds[] = sprite.computeBounds(sprite.frame);
				// Positions are 8-bit fixed point, so this is a 600-pixel margin around the view.
				int margin = 600 << 8;
				visible = rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], viewRect[0] - margin, viewRect[1] - margin, viewRect[2] + margin, viewRect[3] + margin);
			} else
			{
				int dx = cameraX + 160 - roundFixed(sprite.x);
				int dy = cameraY + 120 - roundFixed(sprite.y);
				// Point sprites use the Manhattan distance from the screen center, with the same
				// 600-pixel cutoff.
				if(Math.abs(dx) + Math.abs(dy) >= 600)
				visible = false;
			}
			if(visible)
			{
				if((sprite.flags & 0xc000020) == 0)
				Sprite.addToGroup(sprite, 2);
				else
				if((sprite.flags & 0x8000000) != 0)
				sprite.setEnabled(false);
			} else
			{
				sprite.setEnabled(false);
			}
			sprite = next;
		}

		// Active sprites that do not have flag 0x2000000 are run through deactivate().
		for(Sprite active = Sprite.groupHeads[2]; active != null;)
		{
			Sprite nextActive = active.next[2];
			if((active.flags & 0x2000000) == 0)
			active.deactivate();
			active = nextActive;
		}

	}

	public static boolean isInView(int rect[])
	{
		return rectsOverlap(rect[0], rect[1], rect[2], rect[3], viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
	}

	static void setCameraTarget(Sprite sprite, boolean flag)
	{
		if(sprite == null)
		{
			snapCamera = true;
			if(cameraTarget == null)
			cameraTarget = ship;
		} else
		if(sprite != cameraTarget)
		{
			cameraTarget = sprite;
			snapCamera = true;
		}
	}

	public static void removeSprite(Sprite sprite)
	{
		// The loop never checks slot 0. Swapping the last sprite into the gap breaks the id order,
		// so the array is sorted again from the slot before it.
		for(int i = spriteCount; --i > 0;)
		{
			if(sprites[i] != sprite)
			continue;
			spriteCount--;
			sprites[i] = sprites[spriteCount];
			sprites[spriteCount] = null;
			sortSprites(i - 1);
			break;
		}

		sprite.dispose();
	}

	private static void sortSprites(int start)
	{
		for(int j = start; j < spriteCount - 1; j++)
		{
			for(int k = j; k < spriteCount; k++)
			if(sprites[j].id > sprites[k].id)
			{
				Sprite sprite = sprites[j];
				sprites[j] = sprites[k];
				sprites[k] = sprite;
			}

		}

		// idOffset is the number of unused ids below the highest one. findSprite uses it to narrow
		// its lower search bound.
		idOffset = sprites[spriteCount - 1].id - spriteCount + 1;
	}

	// Binary search over the sprites, which are kept sorted by id.
	public static Sprite findSprite(int id)
	{
		if(id <= 0)
		return null;
		// Ids are positive and rise by at least one per slot, so the sprite with a given id can be
		// no further along than index id.
		int high = Math.min(spriteCount - 1, id);
		int low = Math.max(0, id - idOffset - 1);
		for(int mid = high; low <= high;)
		{
			int current = sprites[mid].id;
			if(current > id)
			high = mid;
			else
			if(current < id)
			low = mid;
			else
			return sprites[mid];
			int next = (low + high) / 2;
			if(mid == next)
			break;
			mid = next;
		}

		return null;
	}

	static void updateCamera()
	{
		switch(cameraMode)
		{
		// Mode 1 means a script drives the camera, and the follow logic is skipped.
		case 1:
			break;

		default:
			maxSpeedX = 10;
			maxSpeedY = 10;
			if(cameraController != null && cameraController.state != 0)
			cameraController.controlCamera();
			else
			updateCameraTarget();
			if(snapCamera)
			{
				cameraSpeedX = 0;
				cameraSpeedY = targetY - cameraY;
				cameraX = targetX;
				cameraY = targetY;
				snapCamera = false;
				break;
			}
			int dx = targetX - cameraX;
			int dy = targetY - cameraY;
			// Within twice the speed limit, the limit drops to half the remaining distance, so the
			// camera slows down as it closes in rather than overshooting.
			if(Math.abs(dx) <= maxSpeedX << 1)
			if(Math.abs(dx) > 1)
			maxSpeedX = Math.abs(dx) / 2;
			else
			maxSpeedX = Math.abs(dx);
			cameraSpeedX += roundFixed(Sprite.scaleByTime(dx > 0 ? GameConstants.CAMERA_ACCEL_X : -GameConstants.CAMERA_ACCEL_X));
			cameraSpeedX = clamp(cameraSpeedX, -maxSpeedX, maxSpeedX);
			if(Math.abs(dy) <= maxSpeedY << 1)
			if(Math.abs(dy) > 1)
			maxSpeedY = Math.abs(dy) / 2;
			else
			maxSpeedY = Math.abs(dy);
			cameraSpeedY += roundFixed(Sprite.scaleByTime(dy > 0 ? GameConstants.CAMERA_ACCEL_Y : -GameConstants.CAMERA_ACCEL_Y));
			// When the ship climbs to within 40 pixels of the top edge, the camera moves up at
			// full speed to keep it on screen.
			if(cameraTarget == ship && dy < 0 && roundFixed(ship.y - GameConstants.SHIP_TOP_OFFSET) - 40 < cameraY)
			cameraSpeedY = -maxSpeedY;
			cameraSpeedY = clamp(cameraSpeedY, -maxSpeedY, maxSpeedY);
			cameraX += cameraSpeedX;
			cameraY += cameraSpeedY;
			break;
		}
		// Each frame the shake flips direction and shrinks by one on its positive swings, so 3
		// dies away over a few frames.
		if(shakeSign != 0)
		{
			shakeSign = -shakeSign;
			shakeY = -shakeY;
			shakeX = -shakeX;
			if(shakeY > 0)
			shakeY--;
			if(shakeX > 0)
			shakeX--;
			if(shakeY == 0 && shakeX == 0)
			shakeSign = 0;
		}
		shakeCooldown -= frameTime;
		cameraX += shakeX;
		cameraY += shakeY;
		cameraX = clamp(cameraX, minCameraX, maxCameraX);
		cameraY = clamp(cameraY, minCameraY, maxCameraY);
		viewRect[0] = cameraX << 8;
		viewRect[1] = cameraY << 8;
		// The wide view covers 500 pixels instead of 320. viewRect is in fixed point, with
		// inclusive right and bottom edges.
		if(wideView)
		viewRect[2] = (cameraX + 500) - 1 << 8;
		else
		viewRect[2] = (cameraX + 320) - 1 << 8;
		viewRect[3] = (cameraY + 240) - 1 << 8;
		if(isSwayEnabled())
		{
			if(cameraY < 10 || cameraY >= (worldHeight - 240) - 10)
			{
				swayOffset = 0;
			} else
			{
				int step = roundFixed(Sprite.scaleByTime(GameConstants.SWAY_SPEED)) * swayDir;
				if((swayOffset += step) > 10)
				{
					swayOffset = 10;
					swayDir = -1;
				} else
				if(swayOffset < -10)
				{
					swayOffset = -10;
					swayDir = 1;
				}
			}
		}
		if(levelLayers[(currentLevel * 5) + 2] != -1)
		Actor.setLayerPosition(2, cameraX, cameraY + swayOffset);
		if(levelLayers[(currentLevel * 5) + 3] != -1)
		Actor.setLayerPosition(3, cameraX, cameraY + swayOffset);
		if(levelLayers[(currentLevel * 5) + 4] != -1)
		Actor.setLayerPosition(4, cameraX, cameraY + swayOffset);
		int range = (worldWidth - 240) << 8;
		if(!isStageLoaded() && levelLayers[currentLevel * 5] != -1)
		{
			int bgX = 0;
			int bgY = 0;
			if(wideView)
			{
				bgX = Actor.layerInfo[0][12];
				bgX += roundFixed(Sprite.scaleByTime(player.scrollSpeed) >> 1);
				bgY = 0;
			} else
			if(currentLevel == 5 || currentLevel == 6)
			{
				if((tickCount % 2) == 0)
				{
					bgX = Actor.layerInfo[0][12];
					bgX += roundFixed(Sprite.scaleByTime(GameConstants.BACKGROUND_SWAY_SPEED)) * backgroundDir;
				} else
				bgX = Actor.layerInfo[0][12];
				if(bgX > 20)
				{
					bgX = 20;
					backgroundDir = -1;
				} else
				if(bgX < 0)
				{
					bgX = 0;
					backgroundDir = 1;
				}
			} else
			{
				bgX = 0;
				if(Actor.layerInfo[0][4] > 320)
				bgX = cameraX >> 1;
				bgY = 0;
				if(Actor.layerInfo[0][5] > 240)
				{
					// The background scrolls vertically in proportion to the camera's share of its
					// own scroll range.
					int ratio = fixedDivide(range, (Actor.layerInfo[0][5] - 240) << 8);
					int scaled = fixedDivide(cameraY << 8, ratio);
					bgY = roundFixed(scaled);
				}
			}
			Actor.setLayerPosition(0, bgX, bgY);
		}
	}

	public static int tileIndex(int x, int y)
	{
		if(x < 0 || y < 0)
		return -1;
		// Tiles are 20 pixels square. For example, (45, 30) falls in column 2, row 1.
		int column = x / 20;
		int row = y / 20;
		if(column >= Actor.layerInfo[3][2] || row >= Actor.layerInfo[3][3])
		return -1;
		else
		return (row * Actor.layerInfo[3][2]) + column;
	}

	static void startShake(int i, int j)
	{
		if(shakeSign != 0 || shakeCooldown > 0)
		return;
		shakeSign = 1;
		shakeY = 3;
		shakeX = 3;
		shakeCooldown = 0;
	}

	static void updateCameraTarget()
	{
		if(cameraTarget == ship)
		{
			maxSpeedX = roundFixed(Sprite.scaleByTime(GameConstants.CAMERA_SPEED)) << 1;
			maxSpeedY = roundFixed(Sprite.scaleByTime(GameConstants.CAMERA_SPEED)) << 1;
			int centerX;
			if(ship.state == 106)
			{
				ship.updateHitRect();
				centerX = Sprite.hitRect[0] + Sprite.hitRect[2] >> 1;
			} else
			{
				centerX = ship.x;
			}
			int bottom = ship.computeBounds(ship.frame)[3];
			if(ship.state != 137)
			{
				int lead = ship.isFacingLeft() ? -20 : 20;
				targetX = roundFixed(centerX + (lead << 8));
				targetY = roundFixed(bottom - 15360) + 10;
			} else
			{
				targetX = roundFixed(cameraTarget.x);
				targetY = roundFixed(cameraTarget.y) - 50;
			}
		} else
		if(cameraTarget == player)
		{
			snapCamera = true;
			if(player.state >= 196 && player.state <= 201)
			targetY = 0;
			else
			targetY = roundFixed(cameraTarget.y) - 150;
			targetX = 0;
			maxSpeedY = 20;
		} else
		{
			targetX = roundFixed(cameraTarget.x);
			targetY = roundFixed(cameraTarget.y) + 10;
			maxSpeedX = 20;
			maxSpeedY = 20;
		}
		targetX -= 160;
		targetY -= 120;
		targetX = clamp(targetX, minCameraX, maxCameraX);
		targetY = clamp(targetY, minCameraY, maxCameraY);
	}

	public static boolean checkCheatCode()
	{
		int key;
		// A wrong key starts the sequence over. -1 means no key was released, which keeps the
		// progress made so far.
		if((key = findFirstReleasedKey()) == cheatCode[cheatIndex])
		{
			cheatIndex++;
			if(cheatIndex == cheatCode.length)
			{
				cheatIndex = 0;
				gameMode = 2;
				setMessage(getString2(71));
				return true;
			}
		} else
		if(key != -1)
		cheatIndex = 0;
		return false;
	}

	// Replaces each "%s" followed by an index digit with the matching argument.
	public static String formatString(String s, String arg)
	{
		String as[] = { arg };
		int i = 0;
		String s1 = "";
		if(s.indexOf('%') < 0)
		return s;
		int j = 0;
		do
		{
			if((j = s.indexOf('%', j)) < 0 || j == s.length() - 1)
			{
				s1 = s1 + s.substring(i);
				j = -1;
			} else
			if(s.charAt(j + 1) == 's' || s.charAt(j + 1) == 'S')
			{
				int index = -1;
				if(j + 2 < s.length())
				index = s.charAt(j + 2) - 48;
				if(index >= 0 && index <= 9)
				{
					s1 = s1 + s.substring(i, j);
					s1 = s1 + as[index];
					j += 3;
					i = j;
				} else
				{
					j++;
				}
			} else
			{
				j++;
			}
		} while(j >= 0);
		return s1;
	}
}
