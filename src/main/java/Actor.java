import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;

/**
 * Plays one animation of a Font2 sheet. The statics hold the tile layers of a level and the sound
 * channel over the entries of "/4".
 */
public class Actor {
	/** The sheet the animation comes from. */
	public Font2 frames;
	/** Screen position paint() draws at. */
	public int x;
	public int y;
	/** Position given at creation; Sprite.render keeps the screen point it last drew at here. */
	public int anchorX;
	public int anchorY;
	/** Animation id, frame within it, and loops played so far. */
	public int current;
	public int frame;
	public int loopCount;
	// Loops to play; 0 or less repeats forever.
	private int loops;
	// Ms spent in the current frame.
	private int time;

	public Actor() {
	}

	public Actor(Font2 sheet, int x, int y) {
		frames = sheet;
		this.x = anchorX = x;
		this.y = anchorY = y;
	}

	public void setSheet(Font2 sheet) {
		frames = sheet;
	}

	public void setAnimation(int anim, int loops) {
		startAnimation(anim, loops, false);
	}

	// The same animation with the same loop count keeps running unless restart is set or it has
	// finished.
	public void startAnimation(int anim, int loops, boolean restart) {
		// A finished animation asked for again restarts, so a one-shot can be replayed with the
		// same arguments.
		if (restart || anim != current || loops != this.loops || isFinished()) {
			current = anim;
			this.loops = loops;
			frame = time = loopCount = 0;
		}
	}

	public boolean isFinished() {
		return loops > 0 && loopCount >= loops;
	}

	public int getFrameCount() {
		return frames.frameCount(current);
	}

	// Frame durations are in ticks of 62 ms; a finished animation holds its last frame. An actor
	// with no sheet yet has nothing to play.
	public void update(int ms) {
		if (frames == null) {
			return;
		}
		time += ms;
		int duration;
		// A frame of 0 ticks holds until the animation is changed, and it also keeps this loop
		// from running forever. Ticks 2 last 124 ms, so update(200) advances one frame and leaves
		// 76 ms.
		while (!isFinished() && (duration = frames.ticksFor(current, frame) * 62) > 0 && time >= duration) {
			time -= duration;
			if (++frame >= frames.frameCount(current)) {
				loopCount++;
				// On the last loop the frame steps back to the last one (frameCount - 1) and stays
				// there; otherwise it wraps to 0.
				frame = isFinished() ? frame - 1 : 0;
			}
		}
	}

	public void paint() {
		frames.drawSprite(GameCanvas.screenGraphics, current, frame, x, y, 0, 0, 0);
	}

	// ---- tile layers ----

	/**
	 * Per layer: [0],[1] wrap in x/y, [2],[3] columns and rows, [4],[5] size in pixels, [11],[12]
	 * position y and x.
	 */
	public static int[][] layerInfo = new int[5][13];
	private static byte[][] layerTiles = new byte[5][];
	private static byte[][] layerFlags = new byte[5][];
	private static Font2[] layerSheets = new Font2[5];
	private static int viewWidth, viewHeight, tileWidth, tileHeight;

	public static void initLayers(int width, int height, int tileW, int tileH) {
		viewWidth = width;
		viewHeight = height;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	// header: u16 columns, u16 rows; tiles: u16 per cell, row-major; flags: u8 per cell. wrapX and
	// wrapY make the layer repeat (the background passes 1, 1).
	public static void loadLayer(int layer, byte[] tiles, byte[] header, byte[] flags, Font2 sheet, boolean live, int tileBits, int wrapX, int wrapY) {
		int[] info = layerInfo[layer];
		info[0] = wrapX;
		info[1] = wrapY;
		// The header is little-endian: bytes 0x14, 0x01 give 276 columns.
		info[2] = header[0] & 0xff | (header[1] & 0xff) << 8;
		info[3] = header[2] & 0xff | (header[3] & 0xff) << 8;
		info[4] = info[2] * tileWidth;
		info[5] = info[3] * tileHeight;
		info[11] = info[12] = 0;
		layerTiles[layer] = tiles;
		layerFlags[layer] = flags;
		layerSheets[layer] = sheet;
	}

	public static void setLayerPosition(int layer, int x, int y) {
		layerInfo[layer][12] = x;
		layerInfo[layer][11] = y;
	}

	public static void clearLayer(int layer, boolean free) {
		layerTiles[layer] = null;
		layerFlags[layer] = null;
		layerSheets[layer] = null;
	}

	public static int getTile(int layer, int col, int row) {
		// Two bytes per cell, low byte first, so the byte index is twice the cell index.
		int i = (row * layerInfo[layer][2] + col) << 1;
		return layerTiles[layer][i] & 0xff | (layerTiles[layer][i + 1] & 0xff) << 8;
	}

	public static int getTileFlags(int layer, int col, int row) {
		return layerFlags[layer][row * layerInfo[layer][2] + col];
	}

	// Draws the tiles under the screen; a wrapping layer repeats. Flipped tiles are anchored at the
	// opposite edge, as in GameCanvas.drawTile.
	public static void drawLayer(Graphics g, int dx, int dy, int layer) {
		int[] info = layerInfo[layer];
		Font2 sheet = layerSheets[layer];
		int px = info[12];
		int py = info[11];
		// Brings a wrapping layer's position into 0..width-1 even when negative: -10 on a 320 px
		// layer gives 310.
		if (info[0] != 0) px = (px % info[4] + info[4]) % info[4];
		if (info[1] != 0) py = (py % info[5] + info[5]) % info[5];
		// Starts at the row under the screen's top edge and stops at the first row whose top is
		// below the view.
		for (int r = py / tileHeight; r * tileHeight - py < viewHeight; r++) {
			int row = info[1] != 0 ? r % info[3] : r;
			// A layer that does not wrap stops at its last row or column instead of reading past
			// its cells.
			if (row >= info[3]) break;
			for (int c = px / tileWidth; c * tileWidth - px < viewWidth; c++) {
				int col = info[0] != 0 ? c % info[2] : c;
				if (col >= info[2]) break;
				int tile = getTile(layer, col, row);
				// 65535 marks an empty cell.
				if (tile == 65535) continue;
				int flags = getTileFlags(layer, col, row) & 0xff;
				int sx = dx + c * tileWidth - px;
				int sy = dy + r * tileHeight - py;
				if (sheet.getMode() == 0) {
					sheet.drawTransformed(g, tile, sx, sy, flags);
				} else {
					// Mode 1 sheets draw through the frame offsets, so a flipped tile is anchored
					// one tile further right or down.
					sheet.drawFrame(g, tile, (flags & 1) != 0 ? sx + tileWidth : sx, (flags & 2) != 0 ? sy + tileHeight : sy, flags, 0, 0);
				}
			}
		}
	}

	// ---- sound: one channel with track 0 for music and track 1 for effects ----

	private static byte[][] sounds;
	private static int[] soundTypes;
	private static boolean[] soundEffects;
	private static javax.microedition.media.Player[] players = new javax.microedition.media.Player[2];
	private static int[] playerIds = {-1, -1};

	// A player that reached its end frees its track.
	private static PlayerListener listener = new PlayerListener() {
		public void playerUpdate(javax.microedition.media.Player p, String event, Object data) {
			if (PlayerListener.END_OF_MEDIA.equals(event)) {
				for (int t = 0; t < 2; t++) {
					// Compared by identity: a player already replaced on its track leaves the new
					// one alone.
					if (players[t] == p) players[t] = null;
				}
			}
		}
	};

	public static void allocSounds(int count) {
		sounds = new byte[count][];
		soundTypes = new int[count];
		soundEffects = new boolean[count];
	}

	// Players are made when a sound starts, so there is no cache to size.
	public static void setCacheSize(int size) {
	}

	public static boolean isSoundLoaded(int id) {
		return sounds[id] != null;
	}

	// type is the entry's type byte: 0 WAV, 1 MIDI.
	public static void loadSound(byte[] data, int type, int id, boolean effect) {
		sounds[id] = data;
		soundTypes[id] = type;
		soundEffects[id] = effect;
	}

	// Music repeats while loop is set, effects play once. Media failures (no sound device) are
	// ignored.
	public static void startSound(int ch, int id, int loop, int volume, int track) {
		// Each track has one player; the old one is closed first.
		stopTrack(track);
		try {
			javax.microedition.media.Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), soundTypes[id] == 1 ? "audio/midi" : "audio/x-wav");
			p.addPlayerListener(listener);
			// A loop count of -1 repeats until the player is stopped. Effects ignore loop and play
			// once.
			if (loop != 0 && !soundEffects[id]) p.setLoopCount(-1);
			players[track] = p;
			playerIds[track] = id;
			p.start();
		} catch (Throwable e) {
		}
	}

	// True while an effect plays.
	public static boolean soundBusy(int ch) {
		// The channel argument is not used; only the effect track counts.
		return players[1] != null;
	}

	// True while music plays.
	public static boolean isPlaying(int ch) {
		return players[0] != null;
	}

	// Id of the music last started.
	public static int getMusicId(int ch) {
		return playerIds[0];
	}

	public static void haltSound(int ch) {
		stopTrack(0);
		stopTrack(1);
	}

	public static void muteSound(int ch) {
		haltSound(ch);
	}

	public static void stopAll() {
		haltSound(0);
	}

	public static void shutdownAll() {
		haltSound(0);
	}

	// Players report their end through the listener; nothing to advance per frame.
	public static void updateAll() {
	}

	public static void release() {
		haltSound(0);
		sounds = null;
	}

	private static void stopTrack(int t) {
		javax.microedition.media.Player p = players[t];
		// The slot is emptied before close, so the track reads as free even if close throws.
		players[t] = null;
		try {
			if (p != null) p.close();
		} catch (Throwable e) {
		}
	}
}
