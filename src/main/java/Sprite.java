/** Base class of every game object: the spawn record, lists, states, animation, motion and collision. */
public class Sprite {

	// ---- records, lists, states, animation, drawing, saving ----

	/** Object type (record [0]) and unique id (record [1]). */
	int type;
	int id;
	/** Behaviour state, the one left last, and the one to enter when this one ends (-1 none, -2 remove). */
	int state;
	int prevState;
	int nextState = -1;
	/** Ms spent in the current state. */
	int stateTime;
	/**
	 * Flag word. 8 hides (blink), 0x80 keeps the object awake, 0x2000000 marks it awake (in group 3),
	 * 0x80000000 marks an object made at run time.
	 */
	int flags;
	/** Spawn record: [0] type, [1] id, [2],[3] position in pixels, [7] path index, [8..11] box. */
	short[] params;
	/** The animation, or null for an object that is never drawn. */
	Actor anim;
	/** World position, 8-bit fixed point. */
	int posX;
	int posY;
	/** World box and the box relative to the position: left, top, right, bottom. */
	int[] bounds = new int[4];
	int[] hitBox = new int[4];
	int hp;
	int maxHp;
	int[] counters = new int[8];
	/** Linked partner object. */
	Sprite target;
	/** State table, rows of EntityTables: [0] state, [1] animation, [2] ms, [4] next state. */
	short[][] stateTable;
	/** Next object in each list. */
	Sprite[] links = new Sprite[5];

	/** First object of each list: 1 all objects, 2 near the view, 3 awake (updated, drawn), 4 drawn. */
	static Sprite[] groupHeads = new Sprite[5];
	/** Holds the object just made by the caller. */
	static Sprite spawned;

	/** Makes an object of the given type from its record and adds it to list n. */
	static Sprite create(int type, int n, short[] params) {
		Sprite sprite = new Sprite();
		sprite.create(type, params);
		Sprite.register(sprite, n);
		return sprite;
	}

	/**
	 * Takes type, id and position from the record. The type's sheet (FrameIndexTable) is marked for
	 * loading; the level loads it after the objects, and initialize() binds it.
	 */
	void create(int type, short[] params) {
		this.type = type;
		this.params = params;
		id = params[1];
		// Record positions are pixels; 100 becomes 25600 in 8.8 fixed point.
		posX = params[2] << 8;
		posY = params[3] << 8;
		// Record [4] holds the starting flags (paths: 2048; 1024 collides, 4096 falls).
		flags = params[4];
		int sheet = sheetOf(type);
		if (sheet >= 0) {
			// One bit per sheet, so sheet numbers must be below 64.
			GameCanvas.neededSheets |= 1L << sheet;
			anim = new Actor(GameCanvas.sprites[sheet], params[2], params[3]);
		}
		// Ship (1) and Tank (36) do not load their state tables themselves.
		if (type == 1) {
			stateTable = loadStateTable(0);
			// The player starts on the wall paths.
			flags |= 1024;
		} else if (type == 36) {
			stateTable = loadStateTable(21);
		}
	}

	private static int sheetOf(int type) {
		// Types beyond frameMap have no sheet and get no animation.
		return type < FrameIndexTable.frameMap.length ? GameCanvas.getTableValue(type, 0) : -1;
	}

	/** Sends the initialise event (3) with the type. */
	void setup() {
		onStateEvent(3, type);
	}

	/** Starts a level object once the sheets are loaded: initialise, box, first state. */
	void initialize() {
		if (anim != null) {
			anim.setSheet(GameCanvas.sprites[sheetOf(type)]);
		}
		setup();
		updateHitBox();
		setState(0);
		// The camera follows the player: the Ship, or the rocket in a race.
		if (type == 1 || type == 14) {
			GameCanvas.setCameraTarget(this, true);
		}
	}

	/** At the end of loading: starts the object and puts it back in list 1. */
	void release() {
		initialize();
		register(this, 1);
	}

	/** Moves the home position of the record (pixels) to x, y (fixed point). */
	void setOrigin(int x, int y) {
		params[2] = (short) (x >> 8);
		params[3] = (short) (y >> 8);
	}

	void addFlags(int bits) {
		flags |= bits;
	}

	void clearFlags(int bits) {
		flags &= ~bits;
	}

	boolean hasFlags(int bits) {
		return (flags & bits) != 0;
	}

	// ---- lists ----

	static void register(Sprite sprite, int n) {
		sprite.links[n] = groupHeads[n];
		groupHeads[n] = sprite;
	}

	// Takes sprite out of list n if it is there. Its own link stays, so a walk of the list that
	// stands on it goes on.
	private static void drop(Sprite sprite, int n) {
		Sprite prev = null;
		for (Sprite s = groupHeads[n]; s != null; prev = s, s = s.links[n]) {
			if (s == sprite) {
				if (prev == null) {
					groupHeads[n] = s.links[n];
				} else {
					prev.links[n] = s.links[n];
				}
				return;
			}
		}
	}

	/** Empties list n. Emptying group 3 puts its objects to sleep. */
	static void clearGroup(int n) {
		if (n == 3) {
			for (Sprite s = groupHeads[3]; s != null; s = s.links[3]) {
				// Only the flag is cleared; the links are left, as the head is dropped.
				s.flags &= ~0x2000000;
			}
		}
		groupHeads[n] = null;
	}

	/** Forgets every list when a level is loaded or cleared. */
	static void resetAll() {
		groupHeads = new Sprite[5];
	}

	/** Wakes the object (flag 0x2000000, group 3: updated and drawn) or puts it to sleep. */
	void setEnabled(boolean on) {
		// Returning when the flag already matches keeps an object from being linked into list 3
		// twice, which would loop the list.
		if (on == ((flags & 0x2000000) != 0)) {
			return;
		}
		if (on) {
			flags |= 0x2000000;
			register(this, 3);
		} else {
			flags &= ~0x2000000;
			drop(this, 3);
		}
	}

	/** Takes the object out of every list. */
	void unlink() {
		for (int n = 1; n < 5; n++) {
			drop(this, n);
		}
		flags &= ~0x2000000;
	}

	/**
	 * Updates every object of list n. An object removed (state -2) before its turn gets this last
	 * update and is then taken out: one made at run time leaves the game, a level object stays
	 * listed as removed so that the checkpoint keeps its place.
	 */
	static void processGroup(int n) {
		Sprite next;
		for (Sprite s = groupHeads[n]; s != null; s = next) {
			// The next object is taken before update, which may unlink this one.
			next = s.links[n];
			// Read before update: an object removed during its own update keeps it for one more
			// frame.
			boolean removed = s.state == -2;
			s.update();
			// The hero's quick and air shot (Ship 108, 111) asks each frame for a search of its range.
			if (searchRange != 0) {
				searchRange = 0;
				s.search(heroDamage());
			}
			if (removed) {
				if ((s.flags & 0x80000000) != 0) {
					GameCanvas.removeSprite(s);
					// The ship keeps one effect object, one energy marker and one decoy at a time: once one
					// is gone a new one may come.
					if (s == Ship.effect) {
						Ship.effect = null;
					}
					if (s == Ship.target) {
						Ship.target = null;
					}
					if (s == Ship.decoy) {
						Ship.decoy = null;
					}
				} else {
					s.unlink();
				}
			}
		}
	}

	static void drawList(int n) {
		for (Sprite s = groupHeads[n]; s != null; s = s.links[n]) {
			s.render();
		}
	}

	// ---- states ----

	static short[][] loadStateTable(int i) {
		return EntityTables.allTables[i];
	}

	private short[] row(int s) {
		if (stateTable != null) {
			for (int i = 0; i < stateTable.length; i++) {
				if (stateTable[i][0] == s) {
					return stateTable[i];
				}
			}
		}
		return null;
	}

	/** Column col of the current state's table row (4 = next state), -1 without a row. */
	int nextState(int col) {
		short[] row = row(state);
		return row == null ? -1 : row[col];
	}

	/**
	 * Leaves the current state (event 18) and enters s (event 10). The table row gives the
	 * animation and the next state; the animation plays once when a next state follows its end.
	 */
	void setState(int s) {
		onStateEvent(18, state);
		prevState = state;
		state = s;
		stateTime = 0;
		short[] row = row(s);
		// Column 4 is the next state.
		nextState = row == null ? -1 : row[4];
		resetAnim();
		onStateEvent(10, s);
	}

	/**
	 * Plays the current state's animation from the table, unless it is running already: once when
	 * it leads to the next state or the row's time is -1 (the object's own code waits for its end).
	 */
	void resetAnim() {
		short[] row = row(state);
		if (row != null && anim != null) {
			// Loops 1 plays once; -1 repeats.
			anim.setAnimation(row[1], row[2] < 0 || nextState != -1 && row[2] == 0 ? 1 : -1);
		}
	}

	/**
	 * Frame prologue: state time and animation advance, and the state ends into nextState after
	 * the row's time in ms, or else when its animation has played.
	 */
	void preUpdate() {
		stateTime += GameCanvas.frameMillis;
		paint();
		short[] row = row(state);
		if (row != null && nextState != -1
				&& (row[2] > 0 ? stateTime >= row[2] : anim != null && anim.isFinished())) {
			// The new state is entered before the move, so its setup applies to this frame's
			// motion.
			setState(nextState);
		}
		applyMotion();
	}

	/** Per-frame body. A plain object without a state table goes when its animation has played. */
	public void update() {
		preUpdate();
		// A level end (type 10) sends the player that meets its box to the end state 136, once.
		if (type == 10 && state != -2 && overlaps(bounds, GameCanvas.player.bounds)) {
			GameCanvas.player.onEvent(this, 35, 0, 0, 136);
			setState(-2);
		}
		// The decoy that a spent bonus throws (Ship.decoy) hits the power shot's targets that it meets.
		if (this == Ship.decoy && state != -2) {
			queryMask = 1450108919333585680L;
			search(heroDamage());
		}
		// Level items: type 22 (sheet 18) met by the player, type 20 (sheet 16) by the race's rocket.
		if ((type == 22 || type == 20) && state >= 0) {
			pickUp(type == 22 ? GameCanvas.player : GameCanvas.raceRocket);
		}
		// Without a state table nothing else ends the object, so a finished animation removes it.
		if (stateTable == null && anim != null && anim.isFinished() && state != -2) {
			setState(-2);
		}
		// Effects and debris (type 61) that loop go when a screen away from the view or at rest.
		if (type == 61 && state != -2 && (isOutOfView(range(320)) || isRestingNow())) {
			setState(-2);
		}
		// Lasers and rain (type 58) hit the hero they meet with their spawner's damage (counters[0]) and
		// go, as they do at a wall or a screen away from the view.
		if (type == 58 && state != -2) {
			queryMask = 2;
			if (findTarget(counters[0]) != null || (contactLeft | contactRight) != 0
					|| isOutOfView(range(320))) {
				setState(-2);
			}
		}
		// Drops (type 12) go to the hero that meets them: the heal (animation 1) adds hp, the energy
		// marker (3) starts the refill that GameCanvas.updateLevel pays out.
		if (type == 12 && state != -2 && overlaps(bounds, GameCanvas.player.bounds)) {
			if (anim.current == 1) {
				GameCanvas.player.addHp(Tuning.HEAL_HP);
			} else {
				Ship.timer = Tuning.ENERGY_REFILL;
			}
			setState(-2);
		}
		// The boss's partner (type 53): a second after the boss sends it to 284 (a phase lost),
		// it moves on to 285 and the boss winds up its swings (166, 167); the boss sends it back to 0.
		if (type == 53 && state == 284 && stateTime >= 1000) {
			setState(285);
			target.setState(166);
		}
	}

	/**
	 * Shows the item's look, animation record [7] (the next one once reached), and gives what it holds
	 * to the player that meets it. The help's legend (sheet 18) starts with the checkpoint, whose two
	 * looks are 16 and 17 and whose number is record [8], then the bonus (15) that the decoy spends.
	 * In a race, look 1 is a shield charge (counters[1], spent with 5) and look 2 boost time
	 * (counters[2]). The other looks do nothing.
	 */
	private void pickUp(Sprite player) {
		// State 1 shows the next look, record [7] + 1.
		anim.setAnimation(params[7] + state, -1);
		if (state != 0 || player == null || !overlaps(bounds, player.bounds)) {
			return;
		}
		if (type == 20 && params[7] == 1) {
			player.counters[1]++;
		} else if (type == 20 && params[7] == 2) {
			player.counters[2] += Updatable.spaceBoostTime;
		} else if (type == 22 && params[7] == 16) {
			Ship.checkpoint = params[8];
			GameCanvas.hasCheckpoint = true;
			// reached before the snapshot, so that it stays reached after a restore
			setState(1);
			GameCanvas.saveGame(Ship.checkpoint);
			return;
		} else if (type == 22 && params[7] == 15) {
			Ship.bonus++;
		} else {
			return;
		}
		setState(-2);
	}

	/** Event handler: 0 is damage from source; the subclasses handle the other events. */
	void onEvent(Sprite source, int event, int x, int y, int value) {
	}

	/** State hook: 3 initialise (arg = type), 10 state entry, 18 state exit (arg = the state left). */
	void onStateEvent(int event, int arg) {
	}

	/** Aims the camera at this object instead of at the camera target. */
	void controlCamera() {
		GameCanvas.targetX = GameCanvas.roundFixed(posX) - 160;
		GameCanvas.targetY = GameCanvas.roundFixed(posY) - 120;
	}

	// ---- drawing ----

	/** Advances the animation by the frame time. */
	void paint() {
		if (anim != null) {
			anim.update(GameCanvas.frameMillis);
		}
	}

	/**
	 * Draws the animation frame at the object's place on the screen, mirrored when facing left, and
	 * keeps that screen point in the actor's anchor. The race camera keeps the rocket 270 px below
	 * the view's top (updateCameraTarget), so a race is drawn 90 px higher (renderFrame keeps
	 * objects up to 240 px below the view).
	 */
	void render() {
		if (anim != null) {
			anim.anchorX = GameCanvas.roundFixed(posX) - GameCanvas.cameraX;
			anim.anchorY = GameCanvas.roundFixed(posY) - GameCanvas.cameraY - GameCanvas.swayOffset - (GameCanvas.raceLevel ? 90 : 0);
			anim.frames.drawSprite(GameCanvas.screenGraphics, anim.current, anim.frame, anim.anchorX, anim.anchorY,
					facingLeft() ? 1 : 0, 0, 0);
		}
	}

	/** Fills rect with the extent of the animation frame, in pixels around the position. */
	int[] getBounds(int[] rect) {
		anim.frames.getOffsets(rect, anim.current, anim.frame, 0, 0, facingLeft() ? 1 : 0);
		return rect;
	}

	/** Turns a pixel rect around the position into world coordinates (fixed point), in place. */
	int[] toWorld(int[] rect) {
		rect[0] = posX + (rect[0] << 8);
		rect[1] = posY + (rect[1] << 8);
		rect[2] = posX + (rect[2] << 8);
		rect[3] = posY + (rect[3] << 8);
		return rect;
	}

	// ---- checkpoint ----

	/**
	 * Writes flags, position, hp and state at off and returns the next offset. Objects made at run
	 * time are not kept: a restore removes them before loadState.
	 */
	int saveState(byte[] data, int off) {
		// Nothing is written for run-time objects, so save and load must walk the same level
		// objects in the same order.
		if ((flags & 0x80000000) != 0) {
			return off;
		}
		// Each object takes 16 bytes: three ints and two shorts.
		off = GameCanvas.writeInt(data, off, flags);
		off = GameCanvas.writeInt(data, off, posX);
		off = GameCanvas.writeInt(data, off, posY);
		off = GameCanvas.writeShort(data, off, (short) hp);
		return GameCanvas.writeShort(data, off, (short) state);
	}

	/** Reads what saveState wrote. A removed object leaves its lists; others re-enter their state. */
	int loadState(byte[] data, int off) {
		// The awake flag is cleared because the lists are rebuilt; left set, setEnabled(true)
		// would return early and never re-register.
		flags = GameCanvas.readInt(data, off) & ~0x2000000;
		posX = GameCanvas.readInt(data, off + 4);
		posY = GameCanvas.readInt(data, off + 8);
		hp = GameCanvas.readShort(data, off + 12);
		int s = GameCanvas.readShort(data, off + 14);
		if (s == -2) {
			state = -2;
			unlink();
		} else if (s != state) {
			// The state is entered again only when it differs, so a running animation is not
			// restarted.
			setState(s);
		}
		return off + 16;
	}

	/** Sound effects of an object: effects.play(id) is GameCanvas.play(id). */
	static GameCanvas effects;

	/** Line scale and per-character offsets of GameCanvas.drawSpacedText's wave style. */
	static int waveScale;
	static int[] waveOffsets;

	// ---- motion, collision and targeting ----

	// Units: positions 8.8 fixed point, speeds and accelerations per second, scaled by the frame time
	// (GameCanvas.frameMillis, ms). Flag 4096 adds gravity, flag 1024 stops the object at the
	// wall paths (type-2 objects). Path segments: |dy| <= |dx| running left to right is a floor
	// (solid below), running right to left a ceiling (solid above); steeper ones are walls.

	/** Velocity and acceleration. */
	int velX;
	int velY;
	int accelX;
	int accelY;
	/** This frame's move; the collision pass shortens it. */
	int offX;
	int offY;
	/** Speed along the heading (Tank); speed and vertical acceleration of the flyers (Player). */
	int velocity;
	int headingSpeed;
	int verticalAccel;
	/** Heading, or the slope of the floor stood on, in GameCanvas angle units. */
	int angle;
	/** Draw transform bits (Tank turrets). */
	int rotation;
	/** Last x move, taken as the next one. */
	int pushX;
	/** Velocity at the end of the last move: what a carried or released object takes on. */
	int[] motion = new int[2];
	/** Centre of the world box. */
	int[] center = new int[2];
	boolean faceLeft;
	/** Object grabbed, ridden or climbed. */
	Sprite attached;
	/** Path flags plus side bit (8 floor, 4 ceiling, 1 left wall, 2 right wall) of the last pass; 0 = none. */
	int contactBottom;
	int contactTop;
	int contactLeft;
	int contactRight;
	/** Id of the path stood on (-1 none) and its segment vector. */
	int groundId = -1;
	int slopeX;
	int slopeY;
	/** A path's index in GameCanvas.pathPoints; for a mover, the path last touched, and its segment. */
	int pathIndex;
	int segment;
	/** Touched a floor on the last move after being in the air. */
	boolean landed;
	/** 2 for an object whose extent is its record box (a path). */
	int shapeType;
	/** Frame asked of computeBounds, tick stamp (frameStamp), animation phase (Tank smoke). */
	int frame;
	int stamp;
	int phase;

	static final int GRAVITY = 245760;
	/** Type mask of the searches: bit n = type n. */
	static long queryMask;
	static long searchMode;
	static int searchRange;
	static Sprite hitSprite;
	static Sprite linkedSprite;
	static Sprite heldSprite;
	static Sprite lockedSprite;
	static Object spriteCache;
	static Object frameCache;
	static boolean frozen;
	static boolean active;
	static long maxFrameTime;
	static int collisionPasses;
	static int[] edges = new int[4];
	static int[] scratch = new int[4];
	static int[] boxBuffer = new int[4];
	static int[] tempBounds = new int[4];
	static int[] frameBounds = new int[4];
	static int[] hitRect = new int[4];
	static int[] reachRect = new int[4];
	private static boolean landedLast;
	private static boolean collided;

	// ---- motion ----

	/** Per-frame amount of a per-second value. */
	static int scaleByTime(int v) {
		// 60 px/s (15360) at 50 ms gives 768, 3 px. The division truncates, so small values give
		// 0.
		return v * GameCanvas.frameMillis / 1000;
	}

	/** This frame's move at speed v that has just taken acceleration a. */
	static int scaledStep(int v, int a) {
		// v already holds this frame's acceleration; half of a * t * t is taken back.
		return scaleByTime(v) - scaleByTime(scaleByTime(a)) / 2;
	}

	static int magnitude(int x, int y) {
		// Doubles keep the squares of fixed-point values from overflowing an int.
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}

	static int frameStamp(int ticks) {
		return GameCanvas.animTick + ticks;
	}

	/** Result of the last applyPhysics: the walker has just landed. */
	static boolean justLanded() {
		return landedLast;
	}

	void setSpeedX(int v) {
		velX = v;
	}

	void setSpeedY(int v) {
		velY = v;
	}

	void limitSpeed(int max) {
		if (velX > max) {
			velX = max;
		} else if (velX < -max) {
			velX = -max;
		}
	}

	void applyAccelX(int a) {
		velX += scaleByTime(a);
	}

	void applyAccelY(int a) {
		velY += scaleByTime(a);
	}

	/** Adds an acceleration per second; -1 for y takes verticalAccel. */
	void applyAcceleration(int ax, int ay) {
		velX += scaleByTime(ax);
		velY += scaleByTime(ay == -1 ? verticalAccel : ay);
	}

	void applyImpulse(int vx, int vy) {
		velX += vx;
		velY += vy;
	}

	void resetMotion() {
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
	}

	/** Speed along an angle (0 = right, ANGLE_90 = down). */
	void setVelocityAlong(int speed, int a) {
		velX = speed * GameCanvas.cosLookup(a) >> 8;
		// cos(90° - a) serves as the sine.
		velY = speed * GameCanvas.cosLookup(GameCanvas.ANGLE_90 - a) >> 8;
	}

	void setAngle(int a) {
		angle = a;
	}

	/** Shows frame f of the current animation (Tank, with maxFrameTime). */
	void setFrame(int f) {
		anim.frame = f;
	}

	void moveTo(int x, int y) {
		posX = x;
		posY = y;
		postUpdate();
	}

	/** Takes the other's position: only x, only y, or both. */
	void alignTo(Sprite other, boolean xOnly, boolean yOnly) {
		if (!yOnly) {
			posX = other.posX;
		}
		if (!xOnly) {
			posY = other.posY;
		}
		postUpdate();
	}

	void setFacing(boolean left) {
		faceLeft = left;
	}

	boolean facingLeft() {
		return faceLeft;
	}

	void faceTowards(Sprite other) {
		setFacing(other.posX < posX);
	}

	/** v pointing the way the object faces. */
	int directed(int v) {
		return faceLeft ? -v : v;
	}

	/** This frame's move from the velocity (Ship adds drift and the platform). */
	void computeMotion() {
		if (accelX != 0) {
			applyAccelX(accelX);
			offX = scaledStep(velX, accelX);
		} else {
			offX = scaleByTime(velX);
		}
		if (accelY != 0) {
			applyAccelY(accelY);
			offY = scaledStep(velY, accelY);
		} else {
			offY = scaleByTime(velY);
		}
	}

	/** Hook: clears what the zones set for one frame (Ship). */
	void resetZones() {
	}

	/**
	 * The move, at the end of preUpdate: computeMotion, then gravity (after the move, so a state that
	 * zeroes velY in its logic, such as a grab, does not sink), the collision pass, then the box.
	 */
	void applyMotion() {
		// Read before resetCollision clears the contacts, so landed compares this move with the
		// last.
		boolean grounded = onGround();
		resetZones();
		computeMotion();
		if ((flags & 4096) != 0) {
			// Added after offY is set, so gravity shows in next frame's move. 245760 is 960 px/s²
			// in fixed point.
			velY += scaleByTime(GRAVITY);
		}
		resetCollision();
		if ((flags & 1024) != 0) {
			collidePass();
		}
		posX += offX;
		posY += offY;
		landed = !grounded && onGround();
		pushX = offX;
		motion[0] = velX;
		motion[1] = velY;
		postUpdate();
	}

	/** Ground walker: falls and stops at the paths; the result is read with justLanded(). */
	void applyPhysics() {
		flags |= 1024;
		velY += scaleByTime(GRAVITY);
		// landed comes from the last applyMotion.
		landedLast = landed;
	}

	/** Drops the object onto the floor below it, up to 240 pixels down. */
	void settle() {
		offX = 0;
		// 61440, 240 px in fixed point.
		offY = 240 << 8;
		resetCollision();
		collidePass();
		// Without a floor in reach the position stays.
		if (onGround()) {
			posY += offY;
		}
		postUpdate();
	}

	// ---- boxes ----

	/** Box idx of the current frame, relative to the position (mirrored when facing left); empty if none. */
	void frameBox(int idx, int[] out) {
		out[0] = out[1] = out[2] = out[3] = 0;
		if (anim != null && anim.frames.getBox(out, anim.frames.frameOf(anim.current, anim.frame), idx)) {
			if (faceLeft) {
				int left = out[0];
				// Mirrors the box around the position: -4..10 becomes -10..4.
				out[0] = -out[2];
				out[2] = -left;
			}
			for (int i = 0; i < 4; i++) {
				// The sheet's boxes are pixels; they become 8.8 fixed point.
				out[i] <<= 8;
			}
		}
	}

	/** Box refresh: the body is box 0 of the frame, or the record box ([8..11], pixels) of a path. */
	void updateHitBox() {
		if (anim != null) {
			frameBox(0, hitBox);
		} else if (params != null && params.length > 11) {
			hitBox[0] = params[8] << 8;
			hitBox[1] = params[9] << 8;
			// The sum is shifted: x 10, width 20 gives a right edge of 30 << 8.
			hitBox[2] = params[8] + params[10] << 8;
			hitBox[3] = params[9] + params[11] << 8;
			shapeType = params[5];
			pathIndex = params[7];
		}
		postUpdate();
	}

	private void placeBox(int dx, int dy) {
		bounds[0] = posX + dx + hitBox[0];
		bounds[1] = posY + dy + hitBox[1];
		bounds[2] = posX + dx + hitBox[2];
		bounds[3] = posY + dy + hitBox[3];
		center[0] = bounds[0] + bounds[2] >> 1;
		center[1] = bounds[1] + bounds[3] >> 1;
	}

	/** World box at the position this frame's move leads to. */
	void updateBox() {
		placeBox(offX, offY);
	}

	/** World box at the position. */
	void postUpdate() {
		placeBox(0, 0);
	}

	/** Refreshes the world box of every object of list n. */
	static void updateBounds(int n) {
		for (Sprite s = groupHeads[n]; s != null; s = s.links[n]) {
			s.postUpdate();
		}
	}

	/** The world box (of the current frame). */
	int[] computeBounds(int frame) {
		postUpdate();
		return bounds;
	}

	/** A box relative to the position, as a new world box. */
	int[] worldBox(int[] r) {
		return new int[] {posX + r[0], posY + r[1], posX + r[2], posY + r[3]};
	}

	/** A world box, as a new box relative to the position. */
	int[] relativeBox(int[] r) {
		return new int[] {r[0] - posX, r[1] - posY, r[2] - posX, r[3] - posY};
	}

	/** Turns a box relative to the position into world coordinates cut to the view. */
	void clipBox(int[] b) {
		int[] view = GameCanvas.viewRect;
		b[0] = Math.max(posX + b[0], view[0]);
		b[1] = Math.max(posY + b[1], view[1]);
		b[2] = Math.min(posX + b[2], view[2]);
		b[3] = Math.min(posY + b[3], view[3]);
	}

	/** hitRect: the body box of the frame in the view. */
	void updateHitRect() {
		frameBox(0, hitRect);
		clipBox(hitRect);
	}

	/** reachRect: the reach box (box 1) of the frame in world coordinates; empty if none. */
	void updateReachRect() {
		frameBox(1, reachRect);
		// A frame without box 1 leaves left == right == 0; the empty box is not moved.
		if (reachRect[0] != reachRect[2]) {
			reachRect[0] += posX;
			reachRect[1] += posY;
			reachRect[2] += posX;
			reachRect[3] += posY;
		}
	}

	static boolean overlaps(int[] a, int[] b) {
		return GameCanvas.rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
	}

	static boolean intersects(int[] r, int x1, int y1, int x2, int y2) {
		return GameCanvas.rectsOverlap(r[0], r[1], r[2], r[3], x1, y1, x2, y2);
	}

	static boolean contains(int x, int y, int[] r) {
		return GameCanvas.isBetween(r[0], r[2], x) && GameCanvas.isBetween(r[1], r[3], y);
	}

	// ---- collision with the wall paths ----

	void resetCollision() {
		contactBottom = 0;
		contactTop = 0;
		contactLeft = 0;
		contactRight = 0;
		groundId = -1;
		slopeX = 0;
		slopeY = 0;
		collisionPasses = 0;
	}

	private void collidePass() {
		updateBox();
		boolean more;
		do {
			collideStep();
			more = resolveCollisions();
			collisionPasses++;
		} while (more);
	}

	/** One pass over the segments of the paths that the move sweeps. */
	void collideStep() {
		collided = false;
		int reach = Math.abs(offX);
		// The area covers the box before and after the move, extended down by |offX| so a slope
		// under a sideways move is found.
		int left = Math.min(posX + hitBox[0], bounds[0]);
		int top = Math.min(posY + hitBox[1], bounds[1]);
		int right = Math.max(posX + hitBox[2], bounds[2]);
		int bottom = Math.max(posY + hitBox[3], bounds[3]) + reach;
		for (Sprite path = groupHeads[1]; path != null; path = path.links[1]) {
			if (path != this && path.hasGroup(2) && intersects(path.bounds, left, top, right, bottom)) {
				// Points are x, y pairs: 4 points (8 ints) give segments 2, 1, 0.
				for (int i = GameCanvas.pathPoints[path.pathIndex].length / 2 - 2; i >= 0; i--) {
					collided |= collide(this, path, i);
				}
			}
		}
	}

	/** Another pass is due when the last one moved the box, up to three passes. */
	boolean resolveCollisions() {
		// collisionPasses is counted after this check, so passes 0, 1 and 2 run at most.
		return collided && collisionPasses < 2;
	}

	/** Stops this frame's move at segment seg of path; true when the move changed. */
	boolean collide(Sprite mover, Sprite path, int seg) {
		int[] points = GameCanvas.pathPoints[path.pathIndex];
		int pathFlags = GameCanvas.pathFlags[path.pathIndex];
		int ax = points[seg << 1] + path.posX;
		int ay = points[(seg << 1) + 1] + path.posY;
		int dx = points[(seg << 1) + 2] + path.posX - ax;
		int dy = points[(seg << 1) + 3] + path.posY - ay;
		if (dx == 0 && dy == 0) {
			return false;
		}
		if (Math.abs(dy) <= Math.abs(dx)) {
			// Floors are tested under the box's horizontal centre.
			int x = bounds[0] + bounds[2] >> 1;
			if (!GameCanvas.isBetween(ax, ax + dx, x)) {
				return false;
			}
			// Done in long: dy * (x - ax) in fixed point can overflow an int.
			int y = ay + (int) ((long) dy * (x - ax) / dx);
			// The foot may sit up to |offX| + 1 px above the floor and still follow it, so moving
			// downhill does not leave the slope.
			int tolerance = Math.abs(offX) + 256;
			int foot = posY + hitBox[3];
			// a floor under one already found this pass is not taken
			if (dx > 0 && foot <= y + tolerance && bounds[3] >= y - (offY >= 0 ? tolerance : 0)
					&& (contactBottom == 0 || y <= bounds[3])) {
				boolean moved = offY != y - foot;
				offY = y - foot;
				updateBox();
				// collideWith returns 5 when a floor was already touched, so only the first floor
				// of a pass marks its path.
				if (mover.collideWith(path, 5, pathFlags | 8, dx, dy, true) != 5) {
					mover.markPath(path.pathIndex, pathFlags | 8, seg);
				}
				return moved;
			}
			int head = posY + hitBox[1];
			// A ceiling stops only an upward move whose head crosses it.
			if (dx < 0 && offY < 0 && head >= y && bounds[1] < y) {
				offY = y - head;
				updateBox();
				mover.collideWith(path, 4, pathFlags | 4, dx, dy, true);
				return true;
			}
			return false;
		}
		// Walls: the body's span, not counting this frame's fall, meets the segment; the box stops with
		// its leading edge on the wall when its centre was on the near side.
		if (Math.min(ay, ay + dy) >= Math.min(bounds[3], posY + hitBox[3]) || Math.max(ay, ay + dy) <= bounds[1]) {
			return false;
		}
		// The box's vertical centre, clamped to the segment's height range.
		int y = Math.max(Math.min(ay, ay + dy), Math.min(Math.max(ay, ay + dy), bounds[1] + bounds[3] >> 1));
		int x = ax + (int) ((long) dx * (y - ay) / dy);
		int middle = posX + (hitBox[0] + hitBox[2] >> 1);
		if (offX > 0 && middle <= x && bounds[2] > x) {
			offX = x - posX - hitBox[2];
			updateBox();
			mover.collideWith(path, 2, pathFlags | 2, dx, dy, true);
			return true;
		}
		if (offX < 0 && middle >= x && bounds[0] < x) {
			offX = x - posX - hitBox[0];
			updateBox();
			mover.collideWith(path, 1, pathFlags | 1, dx, dy, true);
			return true;
		}
		return false;
	}

	/**
	 * Records a contact with other: kind 5 floor (segment dx, dy: ground slope; edges gets the path's
	 * extent, the span a walker patrols), 4 ceiling, 1 wall on the left, 2 wall on the right. stop
	 * takes the speed into it away. Returns kind when that side was touched already in this pass.
	 */
	int collideWith(Sprite other, int kind, int contact, int dx, int dy, boolean stop) {
		int old;
		if (kind == 5) {
			old = contactBottom;
			contactBottom = contact;
			groundId = other.id;
			slopeX = dx;
			slopeY = dy;
			angle = GameCanvas.computeAngle(dx, dy);
			// the points' extent: loadPaths widens the path's box by a pixel on each side
			for (int i = 0; i < 4; i++) {
				edges[i] = other.bounds[i] + (i < 2 ? 256 : -256);
			}
			if (stop && velY > 0) {
				velY = 0;
			}
		} else if (kind == 4) {
			old = contactTop;
			contactTop = contact;
			if (stop && velY < 0) {
				velY = 0;
			}
		} else if (kind == 1) {
			old = contactLeft;
			contactLeft = contact;
			if (stop && velX < 0) {
				velX = 0;
			}
		} else {
			old = contactRight;
			contactRight = contact;
			if (stop && velX > 0) {
				velX = 0;
			}
		}
		// A non-zero result tells the caller this side was hit twice.
		return old != 0 ? kind : 0;
	}

	/** Remembers the path and segment touched, and marks the path as touched (flag 0x8000). */
	void markPath(int path, int contact, int seg) {
		pathIndex = path;
		segment = seg;
		// Only the 0x8000 bit of the contact goes into the path's flags.
		GameCanvas.pathFlags[path] |= contact & 0x8000;
	}

	int segmentIndex() {
		return segment;
	}

	/** Group 2 holds the wall paths (record [5]). */
	boolean hasGroup(int g) {
		return shapeType == g;
	}

	boolean onGround() {
		return contactBottom != 0;
	}

	boolean isAirborne() {
		return !onGround();
	}

	/** Touched any path on the last move. */
	boolean touchedPath() {
		return (contactBottom | contactTop | contactLeft | contactRight) != 0;
	}

	/** Stood still on the floor this frame. */
	boolean isRestingNow() {
		return onGround() && offX == 0 && offY == 0;
	}

	/** The frame has a reach box (box 1). */
	boolean isAttacking() {
		int[] r = new int[4];
		frameBox(1, r);
		return r[0] != r[2];
	}

	/** The state stays on in the air: its table row has column 3. */
	boolean keepsState() {
		return nextState(3) != -1;
	}

	/** A script drives the visibility (flag 0x40000000). */
	boolean isBlinking() {
		return (flags & 0x40000000) != 0;
	}

	/** Out of the view by more than margin. */
	boolean isOutOfView(int margin) {
		int[] view = GameCanvas.viewRect;
		return !GameCanvas.rectsOverlap(bounds[0] - margin, bounds[1] - margin, bounds[2] + margin,
				bounds[3] + margin, view[0], view[1], view[2], view[3]);
	}

	// ---- targeting ----

	/** An awake object of a queried type whose box meets this one, or null. */
	Sprite findNearby() {
		for (Sprite s = groupHeads[3]; s != null; s = s.links[3]) {
			// Types of 64 and up are skipped: a long shift by n uses only n's low 6 bits.
			if (s != this && s.type < 64 && (queryMask & 1L << s.type) != 0 && overlaps(bounds, s.bounds)) {
				return s;
			}
		}
		return null;
	}

	/** The first queried object met, hit with damage (event 0). */
	Sprite findTarget(int damage) {
		Sprite s = findNearby();
		if (s != null) {
			s.onEvent(this, 0, posX, posY, damage);
		}
		return s;
	}

	/**
	 * Hook: the search area, in boxBuffer: the object's box (Ship: the frame's body box in the view in
	 * 106, 108 and 111, the half-view ahead in the power states).
	 */
	void computeRange() {
		System.arraycopy(bounds, 0, boxBuffer, 0, 4);
	}

	/** The hero's damage: row 0 (type 1) of the difficulty table. */
	static int heroDamage() {
		// Difficulty 1 reads the easy table, any other the hard one.
		return (GameCanvas.difficulty == 1 ? DifficultyTables.easy : DifficultyTables.hard)[0][2];
	}

	/**
	 * The nearest queried object in the area of computeRange; with damage, each one there is hit
	 * (event 0).
	 */
	private Sprite search(int damage) {
		computeRange();
		Sprite best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (Sprite s = groupHeads[3]; s != null; s = s.links[3]) {
			// Distance in x plus y, not straight-line.
			int distance = Math.abs(s.posX - posX) + Math.abs(s.posY - posY);
			if (s != this && s.state != -2 && s.type < 64 && (queryMask & 1L << s.type) != 0
					&& overlaps(boxBuffer, s.bounds)) {
				if (damage > 0) {
					s.onEvent(this, 0, posX, posY, damage);
				}
				if (distance < bestDistance) {
					best = s;
					bestDistance = distance;
				}
			}
		}
		return best;
	}

	Sprite findTarget() {
		return search(0);
	}

	Sprite findNearest() {
		return search(0);
	}

	/** The player within range on both axes. */
	boolean isNear(int range) {
		Sprite p = GameCanvas.player;
		return p != null && Math.abs(p.posX - posX) <= range && Math.abs(p.posY - posY) <= range;
	}

	/** A search range in pixels, in fixed point. */
	int range(int pixels) {
		return pixels << 8;
	}
}
