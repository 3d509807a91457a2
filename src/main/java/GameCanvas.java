/*
 * Runs a full-screen game on one canvas. startLoop starts a thread that repaints about every 50
 * ms. Each paint takes a snapshot of the key states, measures the frame time and calls update,
 * which drives a screen state machine through handleState: 0 enter, 1 update, 2 draw, 3 leave,
 * plus 4 and 5 from showNotify and hideNotify. Screens hand over through queueState, and the
 * loading screen runs loadStage once per frame, building strings, fonts, sounds, layers, objects,
 * paths and scripts from packed resources read with openResource, seekEntry and readEntry, which
 * unpack LZMA entries. In play, updateLevel steps scripts, objects and the camera and renderFrame
 * draws the scene and HUD. Nearly all state is static and shared, so screens talk through fields
 * such as targetScreen, loadMode, fadeOutAction and the dialog fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so startLoop can run it on its own thread. Camera, Updatable and
 * GameConstants supply constants used below, such as Camera.FIXED_SHIFT, Camera.MAP_WIDTH,
 * Updatable.TUNNEL_TOP_Y and GameConstants.CAMERA_SPEED. The constructor stores the newest
 * instance in instance, and other code calls the static methods directly.
 */
public final class GameCanvas extends FullCanvas implements Camera,Runnable,Updatable, GameConstants{
	/**
	 * Screen that was current before the most recent switch; update copies currentScreen here just
	 * before replacing it. updateMenuPage reads it so key 19 goes back to the main menu (6) or the
	 * pause menu (11), whichever one opened the page. It is -1 until the first switch.
	 */
	public static int lastScreen = 0;
	/**
	 * Screen id that handleState switches on. It starts at 1 in the constructor and only update
	 * changes it, at the end of a frame in which queueState was called, after the old screen has
	 * run its leave action 3.
	 */
	private static int currentScreen;
	/**
	 * Screen that was current when queueState was last called. Screen 6 compares it with 4 to
	 * start menu music after a load, screen 11 keeps its selection when coming back from 12 or 29,
	 * and resume uses it to decide whether to restart music.
	 */
	private static int previousState;

	/**
	 * Queued screen id, -1 when nothing is queued. A second queueState in the same frame replaces
	 * the first, so the last request wins.
	 */
	private static int nextScreen;
	private static boolean screenChangePending;
	/**
	 * When true, the next update runs handleState(0), the enter action, before anything else, and
	 * resets screenFrames and screenTime. It is set in the constructor and after every screen
	 * switch.
	 */
	private static boolean firstFrame;
	
	/**
	 * Frames and milliseconds spent on the current screen, both reset on entry. screenTime grows
	 * by frameMillis each update, which is 50 on non-race screens, so the splash thresholds of
	 * 3000 and 6000 are 60 and 120 frames.
	 */
	private static int screenFrames;
	private static int screenTime;
    /**
     * Current level index, written through setLevel. It indexes the per-level tables: ten entries
     * in levelResources, levelNameIds, levelMusic and levelExtraSheets, eleven in levelPathChunks,
     * and five consecutive entries per level in layerIds. The code also tests for level 10 and
     * skips the level title and par time for it.
     */
    public static int level;
	
	/**
	 * Filled in start-up load step 4 from EntityTables.allTables.
	 */
	public static short[][][] tileMap;
	/**
	 * True when the HAS-SOUND-QUESTION property is "0". It decides whether the music and sound
	 * choices are written to save bytes 2 and 3, whether readSaveFlags reads them back, and
	 * whether the title screen starts music at once instead of asking question 25.
	 */
	private static boolean savesSoundSettings;
    /**
     * Read by renderFrame: while true, Tank.timer is shown as a countdown at the top right.
     * resetLevel clears it.
     */
    public static boolean paused;

    /**
     * Recomputed by setLevel. It switches the loader, camera, HUD, view width and frame timing in
     * update between the race layout and the normal one.
     */
    public static boolean raceLevel;
    
    /**
     * Layout and work of the loading screen (4): 0 is the start-up load of strings, fonts, sounds
     * and menus, 1 loads a level, and 2 unloads a level before a menu. Other values only do the
     * shared cleanup of step 0. Leaving the loading screen sets it back to 3.
     */
    public static int loadMode;
    /**
     * Screen to show next. The loading screen queues it once loading has finished and then sets it
     * to -1, and updateFade queues it when a fade-out with fadeOutAction 4 completes.
     */
    public static int targetScreen;
    
    /**
     * Number of loadStage calls made on the current loading screen, which drives the progress bar.
     * Screens 18, 20 and 28 reuse it as the y position of their scrolling text, starting at 208.
     */
    public static int loadStep;
    
    /**
     * Number of steps after which loadFinished is set, chosen per loadMode when the loading screen
     * is entered; mode 3 keeps the previous value.
     */
    private static int loadStepCount;
    
	
	/**
	 * targetScreenPending makes sure the target is queued only once. loadFinished latches when
	 * loadStep reaches loadStepCount, and after that loadStep stops growing.
	 */
	private static boolean targetScreenPending;
	private static boolean loadFinished;
	/**
	 * Resource paths, ten in all. They match the length of levelNameIds and levelMusic, which
	 * suggests one entry per level.
	 */
	private static String[] levelResources = 
	    {
		"/11",
		"/12", 
		"/13", 
		"/14",
		"/15",
		"/16", 
		"/17", 
		"/18", 
		"/21",
		"/22"
	};
	/**
	 * Map size in pixels. Level loading takes it from layer 3 (Actor.layerInfo[3][4] and [5]), or
	 * from Camera constants on race levels. The camera limits are this size minus the 320x240
	 * screen.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * fonts[0] draws menu rows, titles and the large score digits, and fonts[1] draws labels,
	 * dialogs and wrapped text. Both are loaded in start-up step 2 and share one character map.
	 */
	public static Font2[] fonts = new Font2[2];
	
	/**
	 * Menu background sheet. initMenu loads it on demand and step 0 of every level load disposes
	 * of it, so menus reload it the next time they are drawn.
	 */
	private static Font2 menuSprite;
	/**
	 * Cursor sheet, loaded once in start-up step 8 into menuCursor, which serves both the menu
	 * rows and the dialog answers.
	 */
	private static Font2 menuCursorSprite;
	/**
	 * Sheet drawn full screen on the level loading layout and behind the scrolling text of screen
	 * 28; loadingMarker also animates with it.
	 */
	private static Font2 boardLabel;
	/**
	 * Loaded from "/6" entry 3 only for level 0, unbuffered and with its images built.
	 */
	public static Font2 clipLevel;
	/**
	 * Created eagerly during class initialization. menuCursor and menuBackground start as null until
	 * assigned.
	 */
	private static Actor loadingMarker = new Actor();
	private static Actor menuCursor;
	private static Actor menuBackground;
	/**
	 * Level backgrounds that do not scroll (hasStaticBackground) are drawn once into this 320x240
	 * image at the end of a level load. renderFrame then copies it instead of drawing layer 0.
	 */
	private static Image backgroundImage = null;
	private static Graphics backGraphics = null;
	/**
	 * For each path, the points as x,y pairs relative to the first point and shifted by
	 * Camera.FIXED_SHIFT. pathAngles holds one angle per segment and pathFlags the last flag value
	 * read. The arrays have 500 spare slots beyond the paths in the file.
	 */
	static int[][] pathPoints;
	static int[] pathFlags;
	static int[][] pathAngles;
	
	/**
	 * Entry of "/3" that holds each level's paths, or -1 when the level has none, indexed by
	 * level.
	 */
	private static int[] levelPathChunks = 
	{
	        0, -1, 1, 2, -1, 3, 4, -1, 5, 6, -1
	};
	
	
	/**
	 * Five entries per level at level * 5 + slot. Slot 0 is the background sheet, and slots 2, 3
	 * and 4 are sheets of the tile layers with the same numbers in "/10"; -1 leaves that layer
	 * out, and slot 1 holds -1 for every level. Level 2, for example, uses sheet 4 for its
	 * background and sheet 3 for layers 2 and 3, which is loaded once and shared. Levels 1, 4 and
	 * 7 only have a background.
	 */
	private static int[] layerIds = 
	{
            1, -1, 0, 0, -1, 2, -1, -1, -1, -1, 4, -1, 3, 3, -1, 4, -1, 3, 3, -1,
            2, -1, -1, -1, -1, 6, -1, 5, 5, 5, 6, -1, 5, 5, 5, 2, -1, -1, -1, -1,
            -1, -1, 7, 7, 7, -1, -1, 7, 7, 7
	};
	
	/**
	 * One flag per sound slot, filled by loadResources. playSound returns at once while this is
	 * null or for an id whose entry was empty.
	 */
	private static boolean[] soundLoaded = null;
	
	/**
	 * String ids of the corner labels: -1 hides a label, -2 draws a triangle (drawCornerLabels).
	 */
	private static int leftCornerLabel = -1;
	private static int rightCornerLabel = -1;
	/**
	 * Third argument of setCornerLabels. update saves and restores it together with the two labels
	 * around each dialog.
	 */
	static boolean cursorVisible = false;
	
	
	/**
	 * Remembered selection per menu, indexed by the menuIndex given to setItems: 0 main menu, 1
	 * options, 2 in-game options, 3 pause menu, 6 level select, 7 difficulty. Screens 6, 8, 11 and
	 * 12 write their slot back when they are left.
	 */
	private static int[] savedSelections = new int[8];
	
	/**
	 * The array passed to setItems. When it is set, drawMenuItems takes each row's string id from
	 * itemIds; otherwise the row index is used as the string id.
	 */
	private static int[] indexTable;
	
	/**
	 * Working copy of the current menu's string ids, at most 20. Bit 31 marks an item that is
	 * skipped and drawn plain, bit 30 one drawn with palette 1 and an icon, and the low 28 bits
	 * give the string id.
	 */
	private static int[] itemIds = new int[20];
	
	/**
	 * selectedItem is the highlighted row in itemIds, firstItemInPage the first row shown,
	 * slotCount the number of items and maxGridSlots the number of rows shown at once.
	 */
	private static int selectedItem;
	private static int firstItemInPage;
	private static int slotCount;
	private static int maxGridSlots;
    /**
     * Action to run when the pending fade-out ends (see updateFade); 0 means none. While it is
     * nonzero, moveSelection ignores keys, so the selection cannot change during the fade.
     */
    private static int fadeOutAction;
    
    /**
     * String ids of the main-menu rows. Rows 74 and 58 may be removed or replaced when the menu is
     * entered.
     */
    private static int[] mainMenuItems =
    {
        57, 74, 58, 62, 63, 65, 67
    }; 
    
    private static int[] pauseMenuItems =
    {
        76, 77, 62, 63, 55, 67
    };
    
    /**
     * String id of each level's name, indexed by level. Level select lists the first entries, so a
     * row's position is its level number.
     */
    private static int[] levelNameIds =
    {
        83, 84, 85, 86, 87,
        88, 89, 90, 94, 95
    };
    
    // Unused tables, built and discarded during class initialization.
    static
    {
        int[] arrA =
        {
	        31, 32
        };
        
        int[] arrB =
        {
            6, 7
        };
    }
    
    private static int[] optionsMenuItems =
    {
        27, 29, 68
    };
    
    
    private static int[] difficultyMenuItems =
    {
        43, 44
    };
    
    static
    {
        int[] arrC =
        {
            0, 2, 1, 3, 4, 5, 6, 11,
            10, 12, 13, 7, 8, 9
        };
    }
    
    /**
     * True while a message or question box covers the screen. update then handles the box keys
     * instead of calling the screen's update action.
     */
    private static boolean messageBoxOpen;
    /**
     * Set by update when a key closes the box. The screen's update action reads dialogId and
     * dialogChoice and then clears it.
     */
    private static boolean dialogAnswered;
    /**
     * 0 for a plain message (setMessage) and 1 for a yes/no question (showMessage); it selects the
     * box layout and whether answers can be toggled.
     */
    private static int messageType;
    
    /**
     * String id of the question, or -1 for a plain message, so no screen's answer handler matches
     * a message.
     */
    private static int dialogId;
    private static String currentMessage;
    /**
     * 0 or 1 while answering; 1 puts the cursor on string 6, the upper row, and 0 on string 7. It
     * becomes 2 when key 19 cancels the question.
     */
    private static int dialogChoice;
    /**
     * messageCancellable lets key 19 cancel. messageHeight is the measured height of the wrapped
     * text and sizes the box.
     */
    private static boolean messageCancellable;
    private static int messageHeight;
    /**
     * Settings and progress, 20493 bytes in memory. writeSave stores bytes 0 to 10 in the record
     * store; the checkpoint from byte 11 on is kept only in this array.
     */
    private static byte[] saveData = null;
    
    
    /**
     * Pixels, and [key colour, width, height], of each frame of sprite sheets 14 and 16, captured
     * by loadPixelData. createSpriteImages turns them into scaled images and then sets them to
     * null.
     */
    private static int[][] sheet14Pixels;
    private static int[][] sheet14Sizes;
    
    
    private static int[][][] sheet16Pixels;
    
    private static int[][][] sheet16Sizes;
    /**
     * Scale factors in 8.8 fixed point, where 256 would be full size. buildSpriteFrame multiplies
     * a size by the factor and rounds with roundFixed, so a 64 px frame becomes (6400 + 128) >> 8
     * = 25 px at 100 and 50 px at 200.
     */
    private static int[] frameScales = 
    {
        10, 50, 100, 150, 200
    };
    
    
    
    /**
     * Scaled images built once per race level: [frame][scale] for sheet 14 and
     * [animation][frame][scale] for sheet 16, with one image per frameScales entry.
     */
    static Image[][] sheet14Images;
    static Image[][][] sheet16Images;
    
    /**
     * Music (ids below 5) and sound effect (ids 5 and above) switches, both checked by playSound.
     */
    private static boolean musicOn;
    private static boolean soundOn;
    
    /**
     * Ten entries, one per level index. Several levels share the same music, for example indices 2
     * and 3 both map to 2, so a music id does not identify a single level.
     */
    private static int[] levelMusic = 
    {
       0, 1, 2, 2, 1, 3, 3, 1, 4, 4
    };
    
    /**
     * Music that resume restarts. pause sets it to the playing id when that id is 0 to 4, and to
     * -1 otherwise; lastMusicFlag is stored with it.
     */
    private static int lastMusicId;
    private static boolean lastMusicFlag;
    
    /**
     * While true, renderFrame paints a black background instead of the level background. Level
     * starts and unloads clear it.
     */
    public static boolean cameraLocked;
    /**
     * Added to each glow pixel's alpha when loadStage step 50 builds the glow images. renderFrame
     * also advances it by glowSpeed on each play frame.
     */
    private static int glowPhase = 0;
    /**
     * ARGB pixels of sprite 21's first image, glowWidth by glowHeight, copied in loadSpriteAt.
     * Step 50 uses only their alpha bytes.
     */
    private static int[] glowPixels; 
    private static int glowWidth; 
    private static int glowHeight; 
    
    private static int spriteDoubleWidth; 
    private static int spriteDoubleHeight; 

    /**
     * Phase step of the race glow per frame, from which renderFrame also picks the glow animation
     * speed. It is recomputed from Updatable.TUNNEL_CLIMB_SPEED once the rocket reaches
     * Updatable.TUNNEL_TOP_Y.
     */
    public static int glowSpeed = 24;
    
	/**
	 * 306 alpha values that rise and fall quadratically: index * index / 153 up to 153, then (306
	 * - index) squared / 153. Index 100 gives 65, 153 gives 153, and 250 gives 56 * 56 / 153 = 20.
	 */
	private static int[] alphaCurve;

	/**
	 * Ten precomputed glow images, one per glowPhases entry; renderFrame draws the one at
	 * frameIndex.
	 */
	private static Image[] glowFrames;

	/**
	 * frameTick counts play frames within one glow cycle, and frameIndex = frameTick / step picks
	 * the glow image.
	 */
	private static int frameTick = 0;
	private static int frameIndex = 0;
	
    /**
     * Ten phase offsets, one per glow frame, added to each glow pixel's alpha (mod 306) in
     * renderFrame.
     */
    private static int[] glowPhases = 
    {
        829, 883, 919, 937, 955,
        667, 685, 703, 721, 739
    };
    /**
     * Play frames per glow image: frameDelaySlow below glowSpeed 10, frameDelayMedium below 19,
     * frameDelayFast from 19 on. Below glowSpeed 4 the glow animation does not move.
     */
    private static int frameDelayMedium = 3;
    private static int frameDelayFast = 2;
    private static int frameDelaySlow = 4;
    
    /**
     * The level's scripts as [script][track]. Each track holds the bytes copied from the file plus
     * two bytes at the end that store the read position of the next key.
     */
    private static byte[][][] cinematicTracks;
    
    /**
     * cinematicIds holds each script's id, cinematicMaxFrames its highest key frame,
     * cinematicFrames the frame reached (negative when not running), and cinematicFlags the state
     * bits: 1 running, 2 restart when finished, 4 has finished at least once.
     */
    private static short[] cinematicIds;
    private static short[] cinematicMaxFrames;
    private static short[] cinematicFrames;
    
    private static byte[] cinematicFlags;
    
    /**
     * Set by sortSprites to the highest id minus spriteCount plus one. findSprite uses it for its
     * lower bound, and new objects take spriteBase + spriteCount as their id.
     */
    private static int spriteBase;
    
    /**
     * Number of scripts running this frame without the restart bit 2; updateLevel recomputes it
     * every frame.
     */
    public static int runningScripts;
    public static int killCount = 0;

    static boolean dialogOpen = false;

    /**
     * Current screen shake offsets. They change sign on every camera update and shrink by one on
     * every second update.
     */
    private static int shakeX;
    private static int shakeY;
    /**
     * Camera limits in pixels; the camera position and target are clamped to minX..maxCameraX and
     * minY..maxCameraY. Level loading sets the maxima to the map size minus the screen, and a
     * checkpoint can restore other limits.
     */
    private static int minX;
    private static int maxCameraX;
    private static int minY;
    private static int maxCameraY;
    /**
     * When true, the next updateCamera jumps straight to the target with zero speed and then
     * clears the flag.
     */
    public static boolean snapCamera;
    /**
     * cameraX and cameraY are the top-left corner of the view in world pixels. targetX and targetY
     * are where the camera is heading, already moved back by half the screen and clamped.
     */
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    
    /**
     * Current camera speed in pixels per frame and the caps it is clamped to. updateCamera resets
     * the caps to 10 before each update.
     */
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    /**
     * 0 follows the target, 1 hands the camera to a script's camera track so updateCamera does not
     * move it, and 2 is set when such a track ends and then follows like 0.
     */
    public static int cameraMode;
    
    private static int maxSpeedX;
    private static int maxSpeedY;
    /**
     * When set and its state is nonzero, this sprite's controlCamera sets the target instead of
     * updateCameraTarget. A checkpoint stores its id.
     */
    public static Sprite cameraController;
    /**
     * Sprite the camera follows; setCameraTarget changes it and forces a snap.
     */
    public static Sprite cameraTarget;
    /**
     * The view rectangle in 8.8 world units: left, top, right, bottom (set by updateCamera).
     */
    public static int[] viewRect = new int[4];

    /**
     * Nonzero while a shake runs; its sign flips on each camera update.
     */
    private static int shakeSign;
    /**
     * Direction, +1 or -1, of the background drift on levels 5 and 6.
     */
    private static int backgroundDir = 1;
    /**
     * Reduced by frameMillis on each camera update; startShake refuses to start while it is
     * positive.
     */
    private static int shakeCooldown;

    private static int flashTimer;
    private static int flashCount;
    private static int swayDir = -1;
    /**
     * Vertical offset between -10 and 10 added to tile layers 2 to 4 on levels 5 and 6. It is held
     * at 0 within 10 px of the top or bottom of the map.
     */
    public static int swayOffset;

    static
    {
        int[] arrD =
        {
            6, 7, 13, 7
        };
    }
    /**
     * Game key indices that checkCheatCode expects as released keys, in order.
     */
    private static int[] cheatCode =
    {
            6, 13, 7, 13
    };
    /**
     * Position reached so far in cheatCode.
     */
    private static int cheatIndex;
    /**
     * Toggled by the cheat on the main menu. When set, level select lists all ten levels.
     */
    public static boolean isDemo;
    /**
     * Set when the story text of screen 28 has scrolled out, which starts the first level.
     */
    private static boolean scrollFinished;
    static boolean inputLocked2;
    private static Font2 splashLogo;
    /**
     * Cleared whenever a new game or a chosen level starts.
     */
    public static boolean hasCheckpoint = false;
    /**
     * Asks the next main-menu or credits screen to start menu music; it is set after the last
     * level and when the extra menu closes.
     */
    private static boolean restartMusic = false;

    /**
     * Set by the pause menu when it hands control elsewhere, so its remembered selection is reset
     * to row 0.
     */
    private static boolean leavingPauseMenu;

    /**
     * Level results: [0] play time in milliseconds during play and in seconds after computeScore,
     * [1] time bonus, [2] and [3] added into the total, [4] total, [5] par time in seconds from
     * "/9".
     */
    static int[] summaryScores = new int[6];
    // Read by Player; nothing sets it.
    static int floorLevel;

    /**
     * Set once the summary screen has been confirmed, which stops it from drawing again.
     */
    private static boolean summaryDone;
    /**
     * Tells level load step 0 to release the finished level's data first; it is true when coming
     * from the summary screen.
     */
    private static boolean freePreviousLevel;
    /**
     * Height of the scrolling text in pixels. The text has scrolled out once loadStep falls to
     * -scrollLimit.
     */
    public static int scrollLimit;

    /**
     * Set after the last level so the credits screen leads to the extra screen when
     * ExtraMenu.isAvailable().
     */
    private static boolean gameFinished = false;
    
    /**
     * Highest level index listed on level select.
     */
    private static int maxSelection;
    /**
     * bobOffset moves from 0 to 4 and back by one per frame, shifting the level-select arrows;
     * bobUp gives the direction.
     */
    private static int bobOffset;
    private static boolean bobUp;
    public static boolean hideCursor;

    /**
     * Set when the player pauses with key 18, so entering play again does not restart the level
     * music once.
     */
    private static boolean skipMusicRestart;
    /**
     * String id of the help title; the body is the next string, textIndex + 1.
     */
    public static int textIndex;
    /**
     * Height of the help box: 17 px per body line plus 20 px per title line.
     */
    private static int helpBoxHeight;

    /**
     * Set when the help screen is left for the pause menu, so resuming from pause returns to help.
     */
    private static boolean helpInterrupted;
    /**
     * Copy of the title's measure result from fonts[0], taken before messageMetrics is reused for
     * the body. Element 0 is used as the line count.
     */
    private static short[] glyphWidths;
    /**
     * 1 or 2, stored in save byte 10. It multiplies the summary scores and sets the starting
     * energy (1500 for 1, 1000 for 2).
     */
    public static int difficulty;
    public static int languageId;

    /**
     * Set when the play screen opens the pause menu and cleared when play starts again, so
     * regaining focus opens the pause menu only once.
     */
    public static boolean inputLocked;
    
    /**
     * [0] is the icon image drawn beside flagged menu rows ("/7" entry 0); [1] is the second
     * splash image ("/7" entry 1), freed on the title screen.
     */
    private static Image[] backgroundImages;

    /**
     * Sprite sheets by slot, read from entries of "/6". Slots 7, 16, 18, 25 and 33 are kept across
     * levels; the rest are released when a level is unloaded.
     */
    public static Font2[] sprites = new Font2[40];

    /**
     * Tile sheets indexed by layer number (0, 2, 3 and 4); layers that use the same sheet share
     * one object.
     */
    private static Font2[] layerSprites = new Font2[5];

    /**
     * Text shown on the current text screen or in the message box, already wrapped or formatted.
     */
    public static String statusText;
    
    /**
     * fadeDirection is +1 while fading in, -1 while fading out and 0 when idle; fadeTimer holds
     * the progress from 0 to 300.
     */
    private static int fadeDirection;
    private static long fadeTimer;
    /**
     * Line measurements from Font2.measure for the current text; element 0 is used as the line
     * count.
     */
    public static short[] messageMetrics;

    /**
     * Asks screens that redraw only on demand to draw this frame. redrawPending carries the result
     * of the icon drawing over to the next main-menu frame.
     */
    private static boolean needsRedraw;
    private static boolean redrawPending;
    /**
     * Frame time as (frameMillis << 8) / 1000, which is 12 at 50 ms.
     */
    public static int scaledFrameTime;

    /**
     * All level objects, spriteCount of them in use, sorted by ascending id so findSprite can
     * search by id.
     */
    static Sprite actors[];

    /**
     * Raw object records of the level (entry 0 of the level file), kept so startLevel can build
     * the objects again.
     */
    private static byte[] levelObjectData;

    static int spriteCount;
    /**
     * Bit n asks level loading steps 8 to 47 to load sprites[n]. loadLevel sets it from a base
     * mask and levelExtraSheets.
     */
    static long neededSheets;

    /**
     * Sprite slots added per level to neededSheets: 128 is bit 7, 256 is bit 8, 4194304 is bit 22
     * and 549755813888 is bit 39.
     */
    private static long[] levelExtraSheets = 
    {
        256L, 128L, 4194304L, 4194304L, 128L,
        0L, 0L, 128L, 0L, 549755813888L
    };
    public static Ship player;
    public static Player raceRocket;
    public static Player raceRival;
    public static Tank boardedTank;
    
    /**
     * Copy of animTick made only on the play screen, so HUD blinking and animations hold still
     * behind the pause menu and the summary.
     */
    private static int blinkTick;
    public static int progressA;
    public static int progressB;
    /**
     * 4864-int output of buildSpriteFrame, allocated in race load step 50.
     */
    static int[] pixelBuffer;
    /**
     * Width and height written by buildSpriteFrame, which also returns this array.
     */
    static int[] bufferSize = new int[2];
    /**
     * Frame description [key colour, width, height] that buildSpriteFrame scales from.
     */
    private static int[] currentSprite = new int[3];
    /**
     * True between pause and resume, so each runs only once per pair.
     */
    private static boolean suspended;
    
	/**
	 * Graphics of the current paint call; every drawing helper uses it. clipGraphics is the same
	 * object and marks the target that drawPixelsRGB clips against the screen size.
	 */
	public static Graphics screenGraphics = null;
    private static Graphics clipGraphics = null;
    /**
     * DirectGraphics wrapper for screenGraphics, recreated in paint whenever the Graphics object
     * changes.
     */
    private static DirectGraphics directGraphics = null;
    
    private static Graphics lastGraphics = null; 

    /**
     * Set by pause. While true, the run loop idles and paint returns at once.
     */
    static boolean stopRequested;
    /**
     * Negative before startLoop and when the game should end. startLoop sets it to 0, and the run
     * loop continues while it is 0 or more.
     */
    static int exitCode;

	private static long tickTime;
	/**
	 * True from resume until the end of the next loop pass. Screens treat it as a reason to
	 * redraw, and the play and help screens open the pause menu because of it.
	 */
	private static boolean hasCursorFocus;


    /**
     * Screen size, updated by sizeChanged; drawPixelsRGB clips against it.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    
    
	private static Display display;
	/**
	 * Reentrancy guard for paint. The constructor sets it, run clears it once the loop starts, and
	 * paint holds it for the length of a frame.
	 */
	private static boolean frameInProgress;
	static MIDlet midlet;
	
	/**
	 * Target frame period of the run loop in milliseconds.
	 */
	private static int frameIntervalMs = 50;
	private long lastFrameTime;

    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean running = true;
    
    /**
     * Milliseconds since the previous paint, clamped to 0..1000. update replaces it with 50 except
     * on race levels.
     */
    static int frameMillis;
	private static long lastTickTime = 0;
	private static int accumulatedMs = 0;
    
    /**
     * Frame counter that every paint increments; blinking text and menu animations use it.
     */
    static int animTick;

    private static GameCanvas instance;

    /**
     * keyStatesPrev is written by the key callbacks, and paint copies it to keyStates once per
     * frame; the game reads only keyStates. 0 means up, a positive value the number of frames held
     * (1 on the first frame, capped at 126), and a negative value released this frame.
     */
    private static byte[] keyStates;
    private static byte[] keyStatesPrev;

    private static int invalidStamp = -9999;

    /**
     * While positive, paint clears all keys every frame and counts it down by frameMillis;
     * Integer.MAX_VALUE is never counted down.
     */
    private static int shakeTimer;

    /**
     * Device key codes mapped to game key indices. getKeyIndex looks in keyMap first, then in
     * keyMapSecondary.
     */
    private static Hashtable keyMap;
    
    private static Hashtable keyMapSecondary;

    /**
     * Number of steps in arcTable. Half of it, 128, is also the rounding term of roundFixed and
     * fixedMultiply.
     */
    private static int angleResolution = 256;

    static Random random;
    
    static int intersectX;
    static int intersectY;

    /**
     * Cosine values for angles 0 to ANGLE_90 (so at least 65 entries), read from "/1" entry 0.
     * cosLookup mirrors them into all four quadrants.
     */
    private static int[] cosineTable;

    /**
     * 257 entries that map a ratio times 256 to an angle from 0 to ANGLE_90, built on the first
     * call to computeAngle.
     */
    private static int[] arcTable;

    /**
     * Angles use 256 units per turn, so ANGLE_90, ANGLE_180, ANGLE_270 and ANGLE_360 are 64, 128,
     * 192 and 256.
     */
    static final int ANGLE_UNIT = 256;
    static final int ANGLE_90 = 90 * ANGLE_UNIT / 360;
    static final int ANGLE_180 = 180 * ANGLE_UNIT / 360;
    static final int ANGLE_270 = 270 * ANGLE_UNIT / 360;
    static final int ANGLE_360 = 360 * ANGLE_UNIT / 360;

    private static int baseFrame = 804;
    /**
     * Name of the open resource; openResource returns early when asked for the same name again.
     */
    private static String currentName;
    
    /**
     * bytesRead counts the bytes read since the stream was opened, header included, so it matches
     * the absolute offsets stored in the chunk header.
     */
    private static InputStream resourceStream;
    private static int bytesRead;

    /**
     * Total number of entries in the open resource, read first from its header; it ends the entry
     * range of the last chunk.
     */
    private static short lastKey;
    

    /**
     * Start offsets of the entries in the current chunk plus one end offset, so entry k spans
     * offsets[k] to offsets[k + 1].
     */
    private static int[] offsets;

    /**
     * A resource is split into chunk files name, name.1, name.2 and so on; chunkStarts holds the
     * first entry number of each chunk.
     */
    private static short chunkCount;
    
    private static short[] chunkStarts;
    
    
    private static int chunkIndex;
    /**
     * First byte of the entry last sought, minus 127 when it marked compression; loadResources
     * passes it to Actor.loadSound.
     */
    private static int flagByte;
    
    private static boolean compressed;
    
    /**
     * 256-byte scratch array that skipBytes reads into and discards.
     */
    private static byte[] skipBuffer;
    
    /**
     * Entries of "/0", each at most 255 bytes, loaded once; getRecordString decodes one as UTF-8.
     */
    private static byte[][] records;
    
    /**
     * LZMA range decoder state: inputBuffer, inputLength and inputPos hold the packed body, range
     * and code are the decoder registers, probabilities the adaptive bit models, and outputBuffer
     * the unpacked result.
     */
    private static byte[] inputBuffer;
    
    private static int inputLength;
    
    private static long range;
    private static long code;
    
    private static byte[] outputBuffer;
    
    private static int inputPos;
    
    private static short[] probabilities;

    private static int bytesRead2 = 0;
    
    
    
    private static int stringCount;
    
    private static String encoding = "UTF-8";
    
    private static byte[] stringData;

    private static int[] stringOffsets;

    private static String[] strings;
    
    private static String languageCodeEn = "EN";
    private static String languageCodeDe = "DE";
    private static String languageCodeFr = "FR";
    private static String languageCodeIt = "IT";
    private static String languageCodeEs = "ES";
    private static String languageCodeBr = "BR";
    private static String languageCodePt = "PT";

    private static String languageCodeJp = "JP";
    private static String languageCodeCn = "CN";
    private static String languageCodeKr = "KR";
    
    private static String languageCodeRu = "RU";
    private static String languageCodeTr = "TR";
    
    private static String languageCodePl = "PL";
    private static String languageCodeCz = "CZ";
    private static String languageCodeNl = "NL";

    private static RecordStore recordStore;
    private static int fillValue;
    private static int[] fillTile;

    private static boolean lowMemory = true;
    
    static final boolean alwaysTrue = true;
    
    private static boolean unusedFlag = false;
    
    static int effectFlags = 0; 

    // The parameters of each effect, by flag number: set them before setFlag turns the effect on.
    static int[][] effectParams = new int[32][];

    static boolean pixelsChanged;

	static int scaledWidth;
    static int scaledHeight;

    private static Image menuImage = null;

    private static Graphics menuGraphics = null;
    
    private static int dirtyFlags = 0;
    
    private static int scrollOffset = 0;
    
	/**
	 * Stores the given level and recomputes raceLevel from it. Only levels 1, 4 and 7, the races,
	 * turn raceLevel on, and every other value turns it off. Because of this, the flag never
	 * carries over from the previous level. The value is stored without any range check.
	 */
	private static void setLevel(int newLevel){
		level = newLevel;
		if (newLevel == 1 || newLevel == 4 || newLevel == 7) 
		{			
		    raceLevel=true;
		}
		else{
		    raceLevel=false;
		}
	}
	

	public static boolean isGameOver(){
	    if (level==8){
	        return true;
	    }
	    else{
	        return false;
	    }
	}
	
	public static boolean isEndingState(){
	    if (level==8 || level==9){
            return true;
        }
        else{
            return false;
        }
    }
	
	/**
	 * Menu levels are 5 and 6. None of these checks overlaps with the race levels 1, 4 and
	 * 7 in setLevel.
	 */
	public static boolean isMenuState(){
        if (level==5 || level==6){
            return true;
        }
        else{
            return false;
        }
    }
	
	public static void queueState(int state){
		    if (nextScreen!=-1){
	    	  // Debug messages; the built strings are discarded.
	    	  new StringBuffer().append("Trying to change state to:").append(state);
	    	  new StringBuffer().append("Next state queued already is:").append(nextScreen);
	    	 }
	    	previousState=currentScreen;
	    	nextScreen=state;
	    	screenChangePending=true;
	}


	private void handleState(int action) {
      switch(currentScreen) {
      case 1:
         if(action == 0) {
            loadResources("/1", 0, 1);
            encoding = "UTF-8";
            backgroundImages = new Image[2];
            sprites = new Font2[40];
            inputLocked = false;
            // The language is fixed to "EN", so this is always 0
            languageId = "EN" == "EN"?0:("EN" == "DE"?1:("EN" == "FR"?2:("EN" == "IT"?3:("EN" == "SP"?4:("EN" == "BR"?5:("EN" == "PT"?6:("EN" == "JP"?7:("EN" == "CN"?8:("EN" == "KR"?9:("EN" == "RU"?10:("EN" == "PL"?12:("EN" == "TR"?11:("EN" == "CZ"?13:("EN" == "NL"?14:0))))))))))))));
            // The JAD property is read twice. If it is missing or not "0", sound starts off and
            // savesSoundSettings stays false, so screen 3 asks the sound question (message 25)
            // before music starts.
            if(midlet.getAppProperty("HAS-SOUND-QUESTION") != null && midlet.getAppProperty("HAS-SOUND-QUESTION").equals("0")) {
               savesSoundSettings = true;
               musicOn = true;
               soundOn = true;
            } else {
               savesSoundSettings = false;
               musicOn = false;
               soundOn = false;
            }
         } 

         if(action == 1) {
            this.queueState(2);
         }

         return;
      case 2:
         if(action == 0) {
            openResource("/5");
            splashLogo = this.loadSprite(0, 1, true, true);
            closeStream();
            openResource("/7");
            byte[] imageBytes = readEntry(1);
            backgroundImages[1] = Image.createImage(imageBytes, 0, imageBytes.length);
            closeStream();

            needsRedraw = true;
            loadResources("/1", 0, 1);
            loadSave();

            if(difficulty == 0) {
               difficulty = 1;
            }
         }

         // The splash advances only after screenTime passes 6000, whatever the player presses.
         // Screen 4 is the loading screen, and targetScreen names the screen it hands over to, here 3.
         if(action == 1 && screenTime > 6000) {
            targetScreen = 3;
            loadMode = 0;
            this.queueState(4);
         }

         if(action == 2 && (needsRedraw || hasCursorFocus)) {
            // For the first 3000 of screenTime the splashLogo frame is centred on white. For
            // example, a frame 100 wide is drawn at x = (320 - 100) >> 1 = 110. After that the
            // second background image is drawn on black.
            if(screenTime < 3000) {
               screenGraphics.setColor(-1);
               fillRect(screenGraphics, 0, 0, 320, 240);
               splashLogo.drawFrame(screenGraphics, 0, 320 - splashLogo.frameWidth(0) >> 1, 240 - splashLogo.frameHeight(0) >> 1, 0, 0, 0);
            } else {
               screenGraphics.setColor(0);
               fillRect(screenGraphics, 0, 0, 320, 240);
               Image image = backgroundImages[1];
               drawImage(screenGraphics, image, 160, 120, 3);
            }

            needsRedraw = true;
         }

         if(action == 3) {
            splashLogo = null;
         }

         return;
      case 3:
         if(action == 0) {
            setCornerLabels(-1, -1, false);
            if(!savesSoundSettings) {
               showMessage(25, 0, false);
               messageBoxOpen = true;
            } else {
               playMusic(0, false);
            }

            fadeDirection = 1;
            fadeTimer = 0L;
            backgroundImages[1] = null;
         }

         if(action == 1) {
            int key;
            if(dialogAnswered) {
               dialogAnswered = false;
               // Dialog 25 is the sound question. dialogChoice 1 means yes, which turns music and
               // sound on and starts screen 0 music. Any other answer leaves both off.
               if(dialogId == 25) {
                  if(dialogChoice == 1) {
                     musicOn = true;
                     soundOn = true;
                     playMusic(0, false);
                  } else {
                     musicOn = false;
                     soundOn = false;
                  }
               }
            }

            if((key = this.findFirstReleasedKey()) == 5 || key == 11) {
               queueState(6);
            }
         }

         if(action == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 240);
            if(!messageBoxOpen) {
               menuSprite.setPalette(0);
               this.menuBackground.update(frameMillis);
               this.menuBackground.x = 160;
               this.menuBackground.y = 120;
               this.menuBackground.paint();
            }

            // Blinking text
            if(!messageBoxOpen && (System.currentTimeMillis() & 512L) != 0L) {
               fonts[0].setPalette(0);
               fonts[0].drawString(screenGraphics, getString(35), 160, 210, 3, true);
            }
         }

         return;
      case 4:
         if(action == 0) {
            setCornerLabels(-1, -1, false);
            // loadMode chooses the loading-screen layout. Only layout 1 shows the board image, the
            // level title and a sliding marker.
            if(loadMode == 1) {
               boardLabel.load(true);
            }

            if(loadMode == 1) {
               if(loadingMarker.frames != boardLabel) {
                  loadingMarker.setSheet(boardLabel);
               }

               loadingMarker.setAnimation(0, -1);
               loadingMarker.x = 20;
               loadingMarker.y = 220;
            }

            loadFinished = false;
            targetScreenPending = true;
            loadStep = 0;
            // loadStepCount is the number of loadStage calls that fill the bar. Layout 3, used
            // while playing, keeps the value from the previous load.
            switch(loadMode) {
            case 0:
               loadStepCount = 10;
               break;
            case 1:
               loadStepCount = 52;
               break;
            case 2:
               loadStepCount = 4;
               break;
            case 4:
               loadStepCount = 11;
               break;
            case 5:
               loadStepCount = 1;
               break;
            default:
               break;
            }

            stopSound(0);
         }

         if(action == 3) {
            // Leaving the loading screen resets the layout to 3, so the next load uses the in-game
            // layout unless a caller sets loadMode again.
            loadMode = 3;
         }

         if(action == 1) {
            loadStage();
            // The target screen is queued once, when targetScreenPending is set and the load has
            // finished. Clearing targetScreenPending and setting targetScreen to -1 stops it from
            // being queued again on later frames.
            if(targetScreenPending && loadFinished) {
               queueState(targetScreen);
               targetScreenPending = false;
               targetScreen = -1;
            }

            this.loadingMarker.update(frameMillis);
         }

         if(action == 2) {
            setClip(0, 0, 320, 240);
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 240);
            if(loadMode == 1) {
               boardLabel.drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
               if(level != 10) {
                  drawWaveText(getString(levelNameIds[level]), 0, 160, 20, 7);
               }
            }

            screenGraphics.setColor(16777215);
            drawRect(20, 215, 280, 10);
            int width;
            // Bar width is 280 * loadStep / loadStepCount, capped at 280. For example, step 26 of 52
            // gives 140 px. The fill is inset by 2 px and is 3 px narrower than that width.
            if((width = 280 * loadStep / loadStepCount) > 280) {
               width = 280;
            }

            screenGraphics.setColor(16283648);
            fillRect(screenGraphics, 22, 217, width - 3, 7);
            if(loadMode == 1) {
               this.loadingMarker.x = width + 20;
               this.loadingMarker.y = 220;
               this.loadingMarker.paint();
            }
         }

         return;
      case 6:
         if(action == 0) {
            setItems(0, mainMenuItems, 7);
            // Byte 7 of the save holds the highest level reached. -1 means no level has been
            // finished, so menu item 74 is left out.
            if(saveData[7] == -1) {
               removeItem(74, false);
            }

            setCornerLabels(-1, 0, false);
            fadeDirection = 1;
            fadeTimer = 0L;
            needsRedraw = true;
            gameFinished = false;

            try {
               if(restartMusic || !Actor.isPlaying(0) && previousState == 4) {
                  playMusic(0, false);
               }
            } catch (Exception e) {
            }

            restartMusic = false;
            switch(ExtraMenu.getState()) {
            case -1:
               removeItem(58, false);
               break;
            case 0:
               replaceItem(58, 1073741882);
               break;
            case 1:
               replaceItem(58, 1073741884);
               break;
            case 2:
               replaceItem(58, 1073741883);
               break;
            default:
               break;
            }
         }

         if(action == 3) {
            savedSelections[0] = selectedItem;
         }

         if(action == 1) {
            if(dialogAnswered) {
               dialogAnswered = false;
               fadeTimer = 0L;
               fadeDirection = 1;
               if(dialogId == 37 && dialogChoice == 1) {
                  exitCode = -1;
                  break;
               }

               if(dialogId == 69 && dialogChoice == 1) {
                  createDefaultSave();
                  queueState(27);
               }
            } else {
               if(checkCheatCode()) {
                  isDemo = !isDemo;
               }

               moveSelection();
               int key;
               if((key = this.findFirstReleasedKey()) == 18 || key == 5 || key == 11) {
                  playSound(0, 5);
                  // 268435455 = 0xfffffff: identificador del elemento sin los bits altos
                  if((itemIds[selectedItem] & 268435455) == 57) {
                     if(saveData[7] <= -1 && saveData[8] <= 0) {
                        fadeOutAction = 4;
                        targetScreen = 27;
                     } else {
                        fadeOutAction = 2;
                        showMessage(69, 0, true);
                     }
                  } else if((itemIds[selectedItem] & 268435455) != 58 && (itemIds[selectedItem] & 268435455) != 59 && (itemIds[selectedItem] & 268435455) != 60) {
                     if((itemIds[selectedItem] & 268435455) == 62) {
                        fadeOutAction = 4;
                        targetScreen = 8;
                        savedSelections[1] = 0;
                     } else if((itemIds[selectedItem] & 268435455) == 63) {
                        fadeOutAction = 4;
                        targetScreen = 29;
                     } else if((itemIds[selectedItem] & 268435455) == 65) {
                        fadeOutAction = 4;
                        targetScreen = 18;
                     } else if((itemIds[selectedItem] & 268435455) == 74) {
                        fadeOutAction = 4;
                        targetScreen = 21;
                     } else if((itemIds[selectedItem] & 268435455) == 67) {
                        fadeOutAction = 2;
                        showMessage(37, 0, true);
                     }
                  } else {
                     fadeOutAction = 4;
                     targetScreen = 31;
                  }
               }
            }

            // updateFade(true) runs every logic frame on the menu screens, after input is handled.
            updateFade(true);
         }

         if(action == 2) {
            if(redrawPending) {
               needsRedraw = true;
               redrawPending = false;
            }

            initMenu(true);
            this.menuSprite.setPalette(1);
            this.menuBackground.update(frameMillis);
            this.menuBackground.x = 160;
            this.menuBackground.y = 120;
            this.menuBackground.paint();
            if(!messageBoxOpen) {
               drawMenuItems(130);
               setClip(0, 0, 320, 240);
            }
         }

         if(action == 4) {
            dialogChoice = 0;
            silenceAllSounds();
         }

         return;
      case 8:
         if(action == 0) {
            setItems(1, optionsMenuItems, 7);
            setCornerLabels(2, 0, false);
            fadeDirection = 1;
            fadeTimer = 0L;
            needsRedraw = true;
            if(saveData[7] == -1) {
               removeItem(68, true);
            }

            replaceItem(musicOn?28:27, musicOn?27:28);
            replaceItem(soundOn?30:29, soundOn?29:30);
         }

         if(action == 3) {
            savedSelections[1] = selectedItem;
         }

         if(action == 1) {
            if(dialogAnswered) {
               dialogAnswered = false;
               fadeTimer = 0L;
               fadeDirection = 1;
               if(dialogId == 69 && dialogChoice == 1) {
                  createDefaultSave();
                  setMessage(getString(70));
                  messageBoxOpen = true;
                  setItems(1, optionsMenuItems, 7);
                  setCornerLabels(2, 0, false);
                  fadeDirection = 1;
                  fadeTimer = 0L;
                  needsRedraw = true;
                  // Wiping the save rebuilds this menu in place. savedSelections[0] is decremented,
                  // changing the main-menu slot that selection is restored from.
                  --savedSelections[0];
                  if(saveData[7] == -1) {
                     removeItem(68, true);
                  }

                  replaceItem(musicOn?28:27, musicOn?27:28);
                  replaceItem(soundOn?30:29, soundOn?29:30);
               }
            } else {
               moveSelection();
               int key;
               if((key = this.findFirstReleasedKey()) != 18 && key != 5 && key != 11) {
                  if(key == 19) {
                     fadeOutAction = 4;
                     targetScreen = 6;
                  }
               } else {
                  if((itemIds[selectedItem] & 268435455) == 68) {
                     fadeOutAction = 2;
                     showMessage(69, 0, true);
                  } else if((itemIds[selectedItem] & 268435455) == (musicOn?27:28)) {
                     fadeOutAction = 5;
                     musicOn = !musicOn;
                     if(savesSoundSettings) {
                        // Save bytes 2 and 3 store music and sound inverted, with 0 meaning on.
                        // They are written only when savesSoundSettings is set.
                        writeByte(saveData, 2, (byte)(musicOn?0:1));
                        writeSave();
                     }

                     replaceItem(musicOn?28:27, musicOn?27:28);
                     if(musicOn) {
                        playMusic(0, false);
                     } else {
                        musicOn = true;
                        stopSound(0);
                        musicOn = false;
                     }
                  } else if((itemIds[selectedItem] & 268435455) == (soundOn?29:30)) {
                     fadeOutAction = 5;
                     soundOn = !soundOn;
                     if(savesSoundSettings) {
                        writeByte(saveData, 3, (byte)(soundOn?0:1));
                        writeSave();
                     }

                     replaceItem(soundOn?30:29, soundOn?29:30);
                  }

                  if(selectedItem != 0) {
                     playSound(0, 5);
                  }
               }
            }

            updateFade(true);
         }

         if(action == 2) {
            screenGraphics.setColor(-1);
            fillRect(screenGraphics, 0, 0, 320, 240);
            initMenu(true);
            this.menuBackground.update(frameMillis);
            this.menuBackground.x = 160;
            this.menuBackground.y = 120;
            this.menuBackground.paint();
            if(!messageBoxOpen) {
               drawMenuItems(130);
               setClip(0, 0, 320, 240);
            }

            needsRedraw = true;
         }

         if(action == 4) {
            dialogChoice = 0;
         }

         return;
      case 11:
         if(action == 0) {
            setItems(3, pauseMenuItems, 6);
            setCornerLabels(2, 0, false);
            fadeDirection = 1;
            fadeTimer = 0L;
            if(previousState != 12 && previousState != 29) {
               selectedItem = 0;
            }

            needsRedraw = true;
            blinkTick = animTick;
            leavingPauseMenu = false;
         }

         if(action == 3) {
            savedSelections[3] = selectedItem;
            if(leavingPauseMenu) {
               savedSelections[3] = 0;
            }
         }

         if(action == 1) {
            if(dialogAnswered) {
               dialogAnswered = false;
               fadeTimer = 0L;
               fadeDirection = 1;
               if(dialogId == 79 && dialogChoice == 1) {
                  loadMode = 2;
                  targetScreen = 6;
                  savedSelections[0] = 1;
                  this.queueState(4);
                  leavingPauseMenu = true;
                  break;
               }

               if(dialogId == 37 && dialogChoice == 1) {
                  exitCode = -1;
                  break;
               }

               if(dialogId == 78 && dialogChoice == 1) {
                  Ship.checkpoint = 0;
                  startLevel(false);
                  this.queueState(14);
                  hideCursor = false;
                  leavingPauseMenu = true;
                  break;
               }
            } else {
               moveSelection();
               int key;
               if((key = this.findFirstReleasedKey()) != 18 && key != 5 && key != 11) {
                  if(key == 19) {
                     leavingPauseMenu = true;
                     if(helpInterrupted) {
                        fadeOutAction = 4;
                        targetScreen = 26;
                        silenceAllSounds();
                     } else {
                        fadeOutAction = 4;
                        targetScreen = 14;
                     }
                  }
               } else {
                  playSound(0, 5);
                  if((itemIds[selectedItem] & 268435455) == 76) {
                     if(helpInterrupted) {
                        fadeOutAction = 4;
                        targetScreen = 26;
                        silenceAllSounds();
                     } else {
                        fadeOutAction = 4;
                        targetScreen = 14;
                     }
                  } else if((itemIds[selectedItem] & 268435455) == 77) {
                     fadeOutAction = 2;
                     showMessage(78, 0, true);
                  } else if((itemIds[selectedItem] & 268435455) == 62) {
                     fadeOutAction = 4;
                     targetScreen = 12;
                  } else if((itemIds[selectedItem] & 268435455) == 63) {
                     fadeOutAction = 4;
                     targetScreen = 29;
                  } else if((itemIds[selectedItem] & 268435455) == 55) {
                     fadeOutAction = 2;
                     showMessage(79, 0, true);
                  } else if((itemIds[selectedItem] & 268435455) == 67) {
                     fadeOutAction = 2;
                     showMessage(37, 0, true);
                  }
               }

               updateFade(true);
            }
         }

         if(action == 2) {
            if(needsRedraw || hasCursorFocus) {
               renderFrame();
               needsRedraw = false;
            }

            if(!messageBoxOpen) {
               drawFrame(-1, -16777216, 20, 30, 280, 180);
               drawMenuItems(120);
               setClip(0, 0, 320, 240);
            }
         }

         if(action == 4) {
            dialogChoice = 0;
         }

         return;
      case 12:
         if(action == 0) {
            setItems(2, optionsMenuItems, 7);
            removeItem(68, true);
            setCornerLabels(2, 0, false);
            replaceItem(musicOn?28:27, musicOn?27:28);
            replaceItem(soundOn?30:29, soundOn?29:30);
            fadeDirection = 1;
            fadeTimer = 0L;
            needsRedraw = true;
            selectedItem = 0;
         }

         if(action == 3) {
            savedSelections[2] = selectedItem;
         }

         if(action == 1) {
            moveSelection();
            int key;
            if((key = this.findFirstReleasedKey()) != 18 && key != 5 && key != 11) {
               if(key == 19) {
                  fadeOutAction = 4;
                  targetScreen = 11;
               }
            } else {
               if((itemIds[selectedItem] & 268435455) == (musicOn?27:28)) {
                  musicOn = !musicOn;
                  if(savesSoundSettings) {
                     writeByte(saveData, 2, (byte)(musicOn?0:1));
                     writeSave();
                  }

                  replaceItem(musicOn?28:27, musicOn?27:28);
                  if(musicOn) {
                     if(!soundOn) {
                        soundOn = true;
                        playSound(0, 5);
                        soundOn = false;
                     } else {
                        playSound(0, 5);
                     }
                  } else {
                     stopSound(0);
                  }
               } else if((itemIds[selectedItem] & 268435455) == (soundOn?29:30)) {
                  soundOn = !soundOn;
                  if(savesSoundSettings) {
                     writeByte(saveData, 3, (byte)(soundOn?0:1));
                     writeSave();
                  }

                  replaceItem(soundOn?30:29, soundOn?29:30);
               }

               if(selectedItem != 0) {
                  playSound(0, 5);
               }
            }

            updateFade(true);
         }

         if(action == 2) {
            if(needsRedraw || hasCursorFocus) {
               renderFrame();
               needsRedraw = false;
            }

            drawFrame(-1, -16777216, 20, 70, 280, 100);
            drawMenuItems(120);
            setClip(0, 0, 320, 240);
         }

         return;
      case 14:
         if(action == 0) {
            setCornerLabels(-1, -2, false);
            if(level == 10) {
               setCornerLabels(5, -1, false);
            }

            loadMode = 3;

            try {
               int musicId = Actor.getMusicId(0);
               boolean musicPlaying;
               // The level music (re)starts when nothing is playing, or when the music id read is 5 or
               // more. When the game is resumed from pause, skipMusicRestart skips the restart once.
               if(!(musicPlaying = Actor.isPlaying(0)) || musicPlaying && musicId >= 5) {
                  stopSound(0);
                  if(!skipMusicRestart) {
                     playMusic(levelMusic[level], true);
                  }

                  skipMusicRestart = false;
               }
            } catch (Exception e) {
            }

            helpInterrupted = false;
            inputLocked = false;
         }

         if(action == 1) {
            updatePlayScreen();
            int key;
            if(((key = this.findFirstReleasedKey()) == 18 || hasCursorFocus && !inputLocked) && level != 10) {
               inputLocked = true;
               if(key == 18) {
                  skipMusicRestart = true;
               }

               this.queueState(11);
               Actor.stopAll();
               clearKeyStates();
            }

            if(level == 10 && key == 19) {
               loadMode = 2;
               if(ExtraMenu.isAvailable()) {
                  targetScreen = 30;
               } else {
                  targetScreen = 6;
               }

               this.queueState(4);
            }
         }

         if(action == 2) {
            this.renderFrame();
         }

         return;
      case 15:
         if(action == 0) {
            stopSound(0);
            if(raceLevel) {
               raceRocket.anim.startAnimation(0, 1, true);
               raceRocket.anim.x = 160;
               raceRocket.anim.y = 120;
            } else {
               player.anim.startAnimation(63, 1, true);
               player.anim.x = 160;
               player.anim.y = 120;
            }

            setCornerLabels(-1, -1, false);
         }

         if(action == 1) {
            if(raceLevel) {
               if(raceRocket.anim.isFinished()) {
                  this.queueState(16);
               }
            } else if(player.anim.isFinished()) {
               this.queueState(16);
            }

            // The death sound plays on the single frame at the middle of the ship's (non-race)
            // animation.
            if(!raceLevel && player.anim.frame == player.anim.getFrameCount() >> 1) {
               playSound(0, 7);
            }
         }

         if(action == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 240);
            if(raceLevel) {
               raceRocket.paint();
               raceRocket.anim.paint();
            } else {
               player.paint();
               player.anim.paint();
            }
         }

         return;
      case 16:
         if(action == 0) {
            stopSound(0);
            if(raceLevel) {
               raceRocket.anim.setAnimation(0, -1);
               raceRocket.anim.x = 160;
               raceRocket.anim.y = 120;
               raceRocket.resetMotion();
            } else {
               player.anim.setAnimation(0, -1);
               player.anim.x = 160;
               player.anim.y = 120;
               player.resetMotion();
            }

            if(Ship.lives <= 0) {
               setCornerLabels(2, -1, false);
            } else {
               setCornerLabels(7, 6, false);
            }
         }

         if(action == 1) {
            if(raceLevel) {
               if(raceRocket.anim.isFinished()) {
                  startLevel(true);
                  --Ship.lives;
                  this.queueState(14);
               }
            } else if(player.anim.isFinished()) {
               startLevel(true);
               --Ship.lives;
               this.queueState(14);
            }

            int key;
            if((key = this.findFirstPressedKey()) == 19 && rightCornerLabel != -1) {
               loadMode = 2;
               targetScreen = 6;
               this.queueState(4);
            } else if((key == 18 || key == 5 || key == 11) && leftCornerLabel != -1) {
               setCornerLabels(-1, -1, false);
               if(raceLevel) {
                  raceRocket.anim.setAnimation(1, 1);
                  raceRocket.anim.x = 160;
                  raceRocket.anim.y = 120;
               } else {
                  player.anim.setAnimation(55, 1);
                  player.anim.x = 160;
                  player.anim.y = 120;
               }
            }

            clearKeyStates();
         }

         if(action == 2) {
            screenGraphics.setColor(16777215);
            fillRect(screenGraphics, 0, 0, 320, 240);
            if(raceLevel) {
               raceRocket.paint();
               raceRocket.anim.paint();
            } else {
               player.paint();
               player.anim.paint();
            }

            if(Ship.lives <= 0) {
               fonts[0].drawString(screenGraphics, getString(38), 160, 180, 3, true);
            } else {
               fonts[0].drawString(screenGraphics, getString(80), 160, 180, 3, true);
            }
         }

         return;
      case 18:
         if(action == 0) {
            setCornerLabels(2, -1, false);
            statusText = formatString(statusText = getString(81), midlet.getAppProperty("MIDlet-Version"));
            fonts[1].setPalette(0);
            messageMetrics = fonts[1].measure(statusText, 300);
            loadStep = 208;
            scrollLimit = messageMetrics[0] * (fonts[1].getLineHeight() + 1);

            try {
               if(restartMusic) {
                  playMusic(0, false);
                  restartMusic = false;
               }
            } catch (Exception e) {
            }
         }

         if(action == 1) {
            int key = this.findFirstPressedKey();
            int step = 2;
            if(key == 19) {
               if(gameFinished) {
                  if(ExtraMenu.isAvailable()) {
                     this.queueState(30);
                  } else {
                     this.queueState(6);
                  }
               } else {
                  this.queueState(6);
               }

               restartMusic = false;
            }

            if(isKeyHeld(2) || isKeyHeld(14)) {
               step = 4;
            }

            if(loadStep > -scrollLimit) {
               loadStep -= step;
            } else {
               loadStep = 208;
            }
         }

         if(action == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 240);
            fonts[1].setPalette(0);
            fonts[1].drawWrappedText(screenGraphics, statusText, messageMetrics, 160, loadStep, 0, 999, 17, -1);
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 20);
            fillRect(screenGraphics, 0, 220, 320, 20);
         }

         return;
      case 19:
         if(action == 0) {
            computeScore();
            needsRedraw = true;
            summaryDone = false;
            setCornerLabels(-1, -1, false);
            stopSound(0);
         }

         if(action == 1) {
            int key;
            if((key = this.findFirstReleasedKey()) == 5 || key == 11) {
               computeScore();
               if(level >= 9) {
                  gameFinished = true;
                  loadMode = 2;
                  targetScreen = 18;
                  this.queueState(4);
                  restartMusic = true;
               } else {
                  setLevel(level + 1);
                  fadeOutAction = 1;
                  targetScreen = 14;
                  loadMode = 1;
                  freePreviousLevel = true;
                  hideCursor = false;
                  Ship.energy = difficulty == 1?1500:1000;
                  Ship.progress = 0;
                  Ship.savedHp = 100;
                  if(level > saveData[7]) {
                     writeByte(saveData, 7, (byte)level);
                     writeSave();
                  }
               }

               summaryDone = true;
            }

            updateFade(true);
         }

         if(action == 2 && !summaryDone) {
            renderFrame();
            needsRedraw = false;
            drawFrame(-1, -16777216, 20, 58, 280, 123);
            fonts[1].setPalette(1);
            if(animTick % 10 < 5) {
               fonts[1].drawString(screenGraphics, getString(36).toUpperCase(), 160, 165, 3, true);
            }

            fonts[0].drawString(screenGraphics, getString(101), 160, 73, 3, true);

            for(int i = 0; i <= 4; ++i) {
               fonts[1].setPalette(1);
               fonts[1].drawString(screenGraphics, getString(i + 96), 25, 88 + i * 15, 6, true);
               fonts[1].setPalette(2);
               if(i == 0) {
                  // First row: the time as m:ss
                  fonts[1].drawString(screenGraphics, "" + (summaryScores[i] / 60 == 0?"0:":summaryScores[i] / 60 + ":") + (summaryScores[i] % 60 < 10?"0" + summaryScores[i] % 60:summaryScores[i] % 60 + "") + "", 295, 88 + i * 15, 10, true);
               } else {
                  String scoreText = formatNumber(summaryScores[i], languageId);
                  fonts[1].drawString(screenGraphics, "" + scoreText, 295, 88 + i * 15, 10, true);
               }
            }
         }

         return;
      case 20:
         if(action == 0) {
            setCornerLabels(2, -1, false);
            statusText = formatString(statusText = getString(81), midlet.getAppProperty("MIDlet-Version"));
            messageMetrics = fonts[1].measure(statusText, 300);
            loadStep = 208;
         }

         if(action == 1) {
            int key = this.findFirstPressedKey();
            int step = 2;
            if(key == 18 || key == 5 || key == 11) {
               step = 4;
            }

            if(loadStep > 50) {
               loadStep -= step;
            }
         }

         if(action == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 240);
            fonts[1].setPalette(0);
            fonts[1].drawWrappedText(screenGraphics, statusText, messageMetrics, 160, loadStep, 0, 999, 17, -1);
         }

         return;
      case 21:
         updateLevelSelect(action);
         return;
      case 26:
         updateHelpScreen(action);
         return;
      case 27:
         if(action == 0) {
            setItems(7, difficultyMenuItems, 7);
            setCornerLabels(2, 0, false);
            fadeDirection = 1;
            fadeTimer = 0L;
            needsRedraw = true;
         }

         if(action == 1) {
            moveSelection();
            int key;
            if((key = this.findFirstReleasedKey()) == 18 || key == 5 || key == 11) {
               hideCursor = false;
               playSound(0, 5);
               if((itemIds[selectedItem] & 268435455) == 43) {
                  difficulty = 1;
                  writeByte(saveData, 10, (byte)difficulty);
                  writeSave();
               } else {
                  difficulty = 2;
                  writeByte(saveData, 10, (byte)difficulty);
                  writeSave();
               }

               this.queueState(28);
            } else if(key == 19) {
               this.queueState(6);
            }

            updateFade(true);
         }

         if(action == 2) {
            screenGraphics.setColor(-1);
            fillRect(screenGraphics, 0, 0, 320, 240);
            initMenu(true);
            this.menuBackground.update(frameMillis);
            this.menuBackground.x = 160;
            this.menuBackground.y = 120;
            this.menuBackground.paint();
            fonts[0].drawString(screenGraphics, getString(46), 160, 80, 3, true);
            if(!messageBoxOpen) {
               drawMenuItems(147);
               setClip(0, 0, 320, 240);
            }

            needsRedraw = false;
         }

         return;
      case 28:
         if(action == 0) {
            setCornerLabels(5, -1, false);
            statusText = getString(147);
            messageMetrics = fonts[1].measure(statusText, 300);
            loadStep = 208;
            scrollLimit = messageMetrics[0] * fonts[1].getLineHeight();
            scrollFinished = false;
            stopSound(0);
         }

         if(action == 1) {
            int key = this.findFirstPressedKey();
            // Screen 28 leaves on key 19, or automatically once the text has fully scrolled, since
            // scrollFinished is set then.
            if(key == 19 || scrollFinished) {
               setLevel(0);
               hasCheckpoint = false;
               // A new game starts with full lives and health.
               Ship.lives = 3;
               Ship.savedHp = 100;
               fadeOutAction = 1;
               targetScreen = 14;
               loadMode = 1;
               freePreviousLevel = false;
            }

            if(loadStep > -scrollLimit) {
               --loadStep;
            } else {
               scrollFinished = true;
            }

            if(isKeyHeld(1) || isKeyHeld(8)) {
               loadStep += 2;
            }

            if(isKeyHeld(2) || isKeyHeld(14)) {
               --loadStep;
            }

            updateFade(true);
         }

         if(action == 2) {
            boardLabel.drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
            fonts[1].setPalette(0);
            setClip(0, 40, 320, 160);
            fonts[1].drawWrappedText(screenGraphics, statusText, messageMetrics, 160, loadStep, 0, 999, 17, -1);
            setClip(0, 0, 320, 240);
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 40);
            fillRect(screenGraphics, 0, 200, 320, 40);
         }

         return;
      case 29:
         updateMenuPage(action);
         return;
      case 30:
         if(action == 0) {
            setCornerLabels(7, 6, false);
            statusText = getString(145);
            fonts[1].setPalette(0);
            messageMetrics = fonts[1].measure(statusText, 300);
            stopSound(0);
         }

         if(action == 1) {
            int key = this.findFirstPressedKey();
            if(key != -1) {
               System.out.println(key);
            }

            if(key == 19) {
               this.queueState(6);
            } else if(key == 18 || key == 5 || key == 11) {
               this.queueState(31);
            }
         }

         if(action == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 240);
            fonts[1].setPalette(0);
            fonts[1].drawWrappedText(screenGraphics, statusText, messageMetrics, 160, 120, 0, 999, 17, -1);
         }

         return;
      case 31:
         if(action == 0) {
            setCornerLabels(-1, -1, false);
            ExtraMenu.open(getString(33), 0);
            stopSound(0);
         }

         if(action == 1) {
            int key = this.findFirstReleasedKey();
            int direction = 0;
            switch(key) {
            case 1:
            case 8:
               direction = 21;
               break;
            case 2:
            case 14:
               direction = 22;
               break;
            case 3:
            case 10:
               direction = 23;
               break;
            case 4:
            case 12:
               direction = 24;
               break;
            case 5:
            case 18:
               direction = 25;
               break;
            case 19:
               direction = 26;
               break;
            default:
               break;
            }

            ExtraMenu.paint(screenGraphics);
            boolean menuClosed;
            if(menuClosed = ExtraMenu.handleKey(direction)) {
               restartMusic = true;
               this.queueState(6);
            }
         }

         if(action == 4) {
            ExtraMenu.setActive(false);
         }

         if(action == 5) {
            ExtraMenu.setActive(true);
         }

         return;
      default:
         new StringBuffer().append("State [").append(currentScreen).append("] is undefined.");
         break;
      }
   }

    private static boolean hasStaticBackground() {
        if (level != 0 && level != 2 && level != 3 && level != 5 && level != 6) {
            return false;
        }
        return true;
    }

    // Runs one step of the incremental loader; loadStep advances on every call.
    private static void loadStage()
    {
        try
        {
            if(loadStep == 0)
            {
                Font2.sharedCache = null;
                clearSprites();
                Sprite.spriteCache = null;
                Sprite.frameCache = null;
                Sprite.resetAll();
                glowFrames = null;
                backgroundImage = null;
                backGraphics = null;
                Font2.resetPool(2);
                Font2.setPoolSize(2, 50);
                Font2.resetPool(3);
                Font2.setPoolSize(3, 700);
                Font2.resetPool(1);
                Font2.setPoolSize(1, 150);
                sheet14Images = null;
                sheet16Images = null;
            }
            if(loadMode == 0)
            {
                switch(loadStep)
                {
                case 0:
                    {
                        StringBuffer path = new StringBuffer();
                        path.append("/");
                        String languageCode = null;
                        switch(languageId)
                        {
                        case 0:
                            languageCode = languageCodeEn;
                            break;

                        case 1:
                            languageCode = languageCodeDe;
                            break;

                        case 2:
                            languageCode = languageCodeFr;
                            break;

                        case 3:
                            languageCode = languageCodeIt;
                            break;

                        case 4:
                            languageCode = languageCodeEs;
                            break;

                        case 5:
                            languageCode = languageCodeBr;
                            break;

                        case 6:
                            languageCode = languageCodePt;
                            break;

                        case 7:
                            languageCode = languageCodeJp;
                            break;

                        case 8:
                            languageCode = languageCodeCn;
                            break;

                        case 9:
                            languageCode = languageCodeKr;
                            break;

                        case 10:
                            languageCode = languageCodeRu;
                            break;

                        case 11:
                            languageCode = languageCodeTr;
                            break;

                        case 12:
                            languageCode = languageCodePl;
                            break;

                        case 13:
                            languageCode = languageCodeCz;
                            break;

                        case 14:
                            languageCode = languageCodeNl;
                            break;
                        }
                        String resourcePath = path.append(languageCode).toString();
                        unloadStrings();
                        openResource(resourcePath);
                        seekEntry(0);
                        if(compressed)
                        {
                            byte stringChunk[] = readEntry(0);
                            ByteArrayInputStream stringStream = new ByteArrayInputStream(stringChunk);
                            loadStrings(stringStream);
                        } else
                        {
                            loadStrings(resourceStream);
                        }
                        closeStream();
                        cacheStrings();
                        break;
                    }

                case 1:
                    openResource("/2");
                    break;

                case 2:
                    fonts[1] = loadSprite(2, 0, false, false);
                    fonts[0] = loadSprite(1, 0, false, false);
                    fonts[1].setMode(2);
                    fonts[0].setMode(2);
                    break;

                case 3:
                    {
                        short charMap[] = (short[])readObject(0);
                        fonts[1].setCharMap(charMap);
                        fonts[0].setCharMap(charMap);
                        break;
                    }

                case 4:
                    openResource("/9");
                    tileMap = EntityTables.allTables;
                    closeStream();
                    break;

                case 5:
                    closeStream();
                    break;

                case 6:
                    loadResources();
                    break;

                case 7:
                    openResource("/6");
                    if(sprites[7] == null)
                    {
                        loadSpriteAt(7);
                    }
                    if(sprites[16] == null)
                    {
                        loadSpriteAt(16);
                    }
                    if(sprites[18] == null)
                    {
                        loadSpriteAt(18);
                    }
                    if(sprites[25] == null)
                    {
                        loadSpriteAt(25);
                    }
                    if(sprites[33] == null)
                    {
                        loadSpriteAt(33);
                    }
                    closeStream();
                    break;

                case 8:
                    {
                        openResource("/5");
                        initMenu(false);
                        if(menuCursorSprite == null)
                        {
                            menuCursorSprite = loadSprite(2, 1, true, true);
                            menuCursor = new Actor();
                            menuCursor.setSheet(menuCursorSprite);
                            menuCursor.setAnimation(0, -1);
                        }
                        if(boardLabel == null)
                        {
                            boardLabel = loadSprite(3, 1, false, false);
                        }
                        closeStream();
                        break;
                    }

                case 9:
                    {
                        openResource("/7");
                        byte imageData[] = readEntry(0);
                        backgroundImages[0] = Image.createImage(imageData, 0, imageData.length);
                        closeStream();
                        DeviceSetup.init(GloftEWJI.instance, instance, 320, 240);
                        break;
                    }
                }
            } else
            if(loadMode == 1)
            {
                switch(loadStep)
                {
                case 0:
                    {
                        if(menuSprite != null)
                        {
                            menuSprite.dispose();
                            menuSprite = null;
                        }
                        if(freePreviousLevel)
                        {
                            sheet16Pixels = null;
                            sheet14Pixels = null;
                            sheet16Sizes = null;
                            sheet14Sizes = null;
                            pixelBuffer = null;
                            glowPixels = null;
                            alphaCurve = null;
                            resetLevel(true);
                            cinematicTracks = null;
                            cinematicIds = null;
                            cinematicFrames = null;
                            cinematicMaxFrames = null;
                            cinematicFlags = null;
                            cameraLocked = false;
                            levelObjectData = null;
                            for(int i = 0; i < spriteCount; i++)
                            {
                                if(actors[i] != null)
                                {
                                    actors[i] = null;
                                }
                            }

                            Sprite.resetAll();
                            spriteCount = 0;
                            player = null;
                            raceRocket = null;
                            for(int slot = 0; slot < 40; slot++)
                            {
                                if(slot != 7 && slot != 16 && slot != 18 && slot != 33 && slot != 25)
                                {
                                    sprites[slot] = null;
                                }
                            }

                            layerSprites[0] = null;
                            layerSprites[2] = null;
                            layerSprites[3] = null;
                            layerSprites[4] = null;
                            Actor.clearLayer(2, true);
                            Actor.clearLayer(3, true);
                            Actor.clearLayer(1, true);
                            Actor.clearLayer(0, true);
                        }
                        if(pathPoints != null)
                        {
                            for(int i = 0; i < pathPoints.length; i++)
                            {
                                pathPoints[i] = null;
                            }

                            pathPoints = null;
                        }
                        if(pathAngles != null)
                        {
                            for(int i = 0; i < pathAngles.length; i++)
                            {
                                pathAngles[i] = null;
                            }

                            pathAngles = null;
                        }
                        pixelBuffer = null;
                        openResource("/9");
                        int parTimes[] = (int[])readObject(0);
                        // Level 10 has no entry in the time table and keeps summaryScores[5]
                        // unchanged.
                        if(level != 10)
                        {
                            summaryScores[5] = parTimes[level];
                        }
                        closeStream();
                        break;
                    }

                case 1:
                    openResource("/10");
                    if(layerIds[level * 5] != -1)
                    {
                        layerSprites[0] = loadSprite(layerIds[level * 5], 1, false, true);
                    }
                    if(layerIds[level * 5 + 2] != -1)
                    {
                        layerSprites[2] = loadSprite(layerIds[level * 5 + 2], 1, false, true);
                    }
                    if(layerIds[level * 5 + 3] != -1)
                    {
                        if(layerIds[level * 5 + 3] == layerIds[level * 5 + 2] && layerSprites[2] != null)
                        {
                            layerSprites[3] = layerSprites[2];
                        } else
                        {
                            layerSprites[3] = loadSprite(layerIds[level * 5 + 3], 1, false, true);
                        }
                    }
                    if(layerIds[level * 5 + 4] != -1)
                    {
                        if(layerIds[level * 5 + 4] == layerIds[level * 5 + 2] && layerSprites[2] != null)
                        {
                            layerSprites[4] = layerSprites[2];
                        } else
                        if(layerIds[level * 5 + 3] == layerIds[level * 5 + 4] && layerSprites[3] != null)
                        {
                            layerSprites[4] = layerSprites[3];
                        } else
                        {
                            layerSprites[4] = loadSprite(layerIds[level * 5 + 4], 1, false, true);
                        }
                    }
                    System.gc();
                    if(level == 10)
                    {
                        layerSprites[2] = loadSprite(layerIds[level * 5 + 2], 3, false, true);
                        layerSprites[3] = layerSprites[2];
                        layerSprites[2].cacheFrames(0, -1);
                        layerSprites[3].cacheFrames(0, -1);
                        layerSprites[2].setPalette(1);
                        layerSprites[3].setPalette(1);
                    }
                    closeStream();
                    break;

                case 2:
                    openResource(levelResources[level]);
                    break;

                case 3:
                    {
                        Actor.initLayers(320, 240, 20, 20);
                        int chunk = 2;
                        if(layerIds[level * 5] != -1)
                        {
                            Actor.loadLayer(0, readEntry(3), readEntry(2), readEntry(4), layerSprites[0], !hasStaticBackground(), 16, 1, 1);
                            chunk += 3;
                        }
                        if(layerIds[level * 5 + 2] != -1)
                        {
                            Actor.loadLayer(2, readEntry(chunk + 1), readEntry(chunk), readEntry(chunk + 2), layerSprites[2], false, 16, 0, 0);
                            chunk += 3;
                        }
                        if(layerIds[level * 5 + 3] != -1)
                        {
                            Actor.loadLayer(3, readEntry(chunk + 1), readEntry(chunk), readEntry(chunk + 2), layerSprites[3], false, 16, 0, 0);
                            chunk += 3;
                        }
                        if(layerIds[level * 5 + 4] != -1)
                        {
                            Actor.loadLayer(4, readEntry(chunk + 1), readEntry(chunk), readEntry(chunk + 2), layerSprites[4], false, 16, 0, 0);
                        }
                        if(raceLevel)
                        {
                            mapWidth = Camera.MAP_WIDTH;
                            mapHeight = Camera.MAP_HEIGHT;
                        } else
                        {
                            mapWidth = Actor.layerInfo[3][4];
                            mapHeight = Actor.layerInfo[3][5];
                        }
                        openResource(levelResources[level]);
                        byte objectChunk[] = readEntry(0);
                        byte cinematicChunk[] = readEntry(1);
                        closeStream();
                        levelObjectData = objectChunk;
                        loadCinematics(cinematicChunk);
                        break;
                    }

                case 4:
                    closeStream();
                    break;

                case 5:
                    loadLevel();
                    break;

                case 6:
                    if(levelPathChunks[level] != -1)
                    {
                        loadPaths();
                    }
                    break;

                case 7:
                    openResource("/6");
                    if(level == 0)
                    {
                        clipLevel = loadSprite(3, 1, false, false);
                        clipLevel.setBuffered(false);
                        clipLevel.buildImages(0, 0, -1, -1);
                    }
                    break;

                case 49:
                    closeStream();
                    break;

                // Only on race levels: builds the rotated glow frames from sprite 21's pixels, so
                // glowPixels and glowPhases must already be filled by loadSpriteAt(21) and the
                // level data.
                case 50:
                    if(raceLevel)
                    {
                        pixelBuffer = new int[4864];
                        loadPixelData();
                        createSpriteImages();
                        alphaCurve = new int[306];
                        for(int index = 0; index < alphaCurve.length; index++)
                        {
                            if(index > 153)
                            {
                                alphaCurve[index] = (306 - index) * (306 - index) / 153;
                            } else
                            {
                                alphaCurve[index] = index * index / 153;
                            }
                        }

                        glowFrames = new Image[glowPhases.length];
                        for(int glowFrame = 0; glowFrame < glowPhases.length; glowFrame++)
                        {
                            glowPhase = glowPhases[glowFrame];
                            for(int pixelIndex = 0; pixelIndex < glowPixels.length; pixelIndex++)
                            {
                                int alpha;
                                // Only the top 8 bits of each source pixel are used; a zero value
                                // stays zero, and any other value is shifted by the frame's
                                // glowPhase, wrapped mod 306, then replaced from alphaCurve.
                                if((alpha = glowPixels[pixelIndex] >>> 24) != 0)
                                {
                                    int phase = (alpha + glowPhase) % 306;
                                    alpha = alphaCurve[phase];
                                }
                                Font2.rgbBuffer[pixelIndex] = 0xc0 | alpha << 24;
                            }

                            glowFrames[glowFrame] = createImage(Font2.rgbBuffer, glowWidth, glowHeight, true);
                        }

                    }
                    break;

                case 51:
                    {
                        for(Sprite sprite = Sprite.groupHeads[1]; sprite != null;)
                        {
                            Sprite next = sprite.links[1];
                            sprite.unlink();
                            sprite.release();
                            sprite = next;
                        }

                        // Scroll bounds are the map size minus the 320x240 screen, e.g. a 960x480
                        // map gives maxCameraX 640 and maxCameraY 240.
                        minX = 0;
                        maxCameraX = mapWidth - 320;
                        minY = 0;
                        maxCameraY = mapHeight - 240;
                        saveGame(0);
                        writeSave();
                        updateCamera();
                        updateLevel();
                        snapCamera = true;
                        if(hasStaticBackground())
                        {
                            System.gc();
                            backgroundImage = Image.createImage(320, 240);
                            backGraphics = backgroundImage.getGraphics();
                            backGraphics.setColor(5292096);
                            backGraphics.fillRect(0, 0, 320, 240);
                            Actor.drawLayer(backGraphics, 0, 0, 0);
                            layerSprites[0].releaseData();
                            layerSprites[0] = null;
                            Actor.clearLayer(0, true);
                        }
                        Font2.resetPool(2);
                        Font2.setPoolSize(2, 50);
                        Font2.resetPool(3);
                        Font2.setPoolSize(3, 700);
                        Font2.resetPool(1);
                        Font2.setPoolSize(1, 150);
                        break;
                    }

                default:
                    // Steps 8 through 48 map to sprite slots 0 through 40; a slot loads only when
                    // bit (loadStep - 8) of neededSheets is set, e.g. step 15 loads slot 7 if bit
                    // 7 is set. The slot < 40 check drops step 48.
                    if(loadStep >= 8 && loadStep < 49)
                    {
                        int slot = loadStep - 8;
                        if(slot < 40 && (neededSheets & 1L << slot) != 0L)
                        {
                            new StringBuffer().append("SPRITES --").append(loadStep - 8);
                            loadSpriteAt(loadStep - 8);
                        }
                    }
                    break;
                }
            } else
            if(loadMode != 5)
            if(loadMode == 2)
            {
                switch(loadStep)
                {
                case 0:
                    sheet16Pixels = null;
                    sheet14Pixels = null;
                    sheet16Sizes = null;
                    sheet14Sizes = null;
                    pixelBuffer = null;
                    glowPixels = null;
                    glowFrames = null;
                    clipLevel = null;
                    alphaCurve = null;
                    resetLevel(true);
                    cinematicTracks = null;
                    cinematicIds = null;
                    cinematicFrames = null;
                    cinematicMaxFrames = null;
                    cinematicFlags = null;
                    cameraLocked = false;
                    break;

                case 1:
                    levelObjectData = null;
                    for(int i = 0; i < spriteCount; i++)
                    {
                        if(actors[i] != null)
                        {
                            actors[i] = null;
                        }
                    }

                    Sprite.resetAll();
                    spriteCount = 0;
                    player = null;
                    raceRocket = null;
                    break;

                case 2:
                    for(int slot = 0; slot < 40; slot++)
                    {
                        if(slot != 7 && slot != 16 && slot != 18 && slot != 33 && slot != 25)
                        {
                            sprites[slot] = null;
                        }
                    }

                    break;

                case 3:
                    layerSprites[0] = null;
                    layerSprites[2] = null;
                    layerSprites[3] = null;
                    layerSprites[4] = null;
                    Actor.clearLayer(2, true);
                    Actor.clearLayer(3, true);
                    Actor.clearLayer(1, true);
                    Actor.clearLayer(0, true);
                    Actor.clearLayer(4, true);
                    break;
                }
            }
        }
        catch(Exception exception)
        {
            new StringBuffer().append("Exception during loading at step ").append(loadStep);
            exception.printStackTrace();
        }
        // Increments loadStep on every call, including after a caught exception, so a failing step
        // is skipped rather than retried; loadFinished latches once loadStep reaches loadStepCount and
        // then stops further increments.
        if(!loadFinished && ++loadStep >= loadStepCount)
        {
            loadFinished = true;
        }
    }

    private static void loadPaths()
    {
        openResource("/3");
        byte data[] = readEntry(levelPathChunks[level]);
        int pos = 0;
        short pathCount = readShort(data, 0);
        pos += 2;
        short flagCount = readShort(data, 2);
        pos += 2;
        pathPoints = new int[pathCount + 500][];
        pathFlags = new int[pathCount + 500];
        pathAngles = new int[pathCount + 500][];
        for(int pathIndex = 0; pathIndex < pathCount; pathIndex++)
        {
            // Each pass overwrites pathFlags[pathIndex], so only the last of the flagCount values is kept.
            for(int k = 0; k < flagCount; k++)
            {
                pathFlags[pathIndex] = readShort(data, pos);
                pos += 2;
            }

            short pointCount = readShort(data, pos);
            pos += 2;
            pathAngles[pathIndex] = new int[pointCount - 1];
            pathPoints[pathIndex] = new int[pointCount << 1];
            int originX = 0;
            int originY = 0;
            int left = 0x7fffffff;
            int right = 0x80000000;
            int top = 0x7fffffff;
            int bottom = 0x80000000;
            for(int coord = 0; coord < pathPoints[pathIndex].length; coord += 2)
            {
                short pointX = readShort(data, pos);
                pos += 2;
                short pointY = readShort(data, pos);
                pos += 2;
                if(coord == 0)
                {
                    originX = pointX;
                    originY = pointY;
                }
                left = Math.min(pointX, left);
                right = Math.max(pointX, right);
                pathPoints[pathIndex][coord] = pointX - originX << Camera.FIXED_SHIFT;
                top = Math.min(pointY, top);
                bottom = Math.max(pointY, bottom);
                pathPoints[pathIndex][coord + 1] = pointY - originY << Camera.FIXED_SHIFT;
                // Segment index for point pair coord: (2 * coord - 2) >> 2, so coord = 2 gives 0 and coord = 4
                // gives 1; coord = 0 gives -1 and is skipped because the first point has no previous
                // point. A path of n points therefore gets n - 1 angles.
                int segment = coord - 2 + coord >> 2;
                if(segment >= 0)
                {
                    int dx = pathPoints[pathIndex][coord] - pathPoints[pathIndex][coord - 2];
                    int dy = pathPoints[pathIndex][coord + 1] - pathPoints[pathIndex][coord - 1];
                    int angle = computeAngle(dx, dy);
                    pathAngles[pathIndex][segment] = angle;
                }
            }

            short params[] = new short[12];
            params[0] = 2;
            params[1] = (short)(spriteBase + spriteCount);
            params[2] = (short)originX;
            params[3] = (short)originY;
            params[4] = 2048;
            params[5] = 2;
            params[7] = (short)pathIndex;
            params[8] = (short)(left - originX - 1);
            params[9] = (short)(top - originY - 1);
            params[10] = (short)(right - left + 2);
            params[11] = (short)(bottom - top + 2);
            params[10] = (short)Math.max(params[10], 1);
            params[11] = (short)Math.max(params[11], 1);
            Sprite sprite = Sprite.create(2, 1, params);
            actors[spriteCount++] = sprite;
        }

        closeStream();
    }

    private static Font2 loadSprite(int chunk, int paletteMask, boolean makeImages, boolean freeData)
    {
        Font2 font = new Font2();
        font.load(readEntry(chunk), 0);
        font.setBuffered(false);
        font.setMode(3);
        // Each set bit of paletteMask selects a palette whose images are built, e.g. paletteMask = 3 builds palettes 0
        // and 1. Images are built only when makeImages is true, and the raw data is freed only when both
        // flags are true.
        for(int palette = 0; paletteMask >> palette != 0; palette++)
        {
            if((paletteMask >> palette & 1) != 0 && makeImages)
            {
                font.buildImages(palette, 0, -1, -1);
            }
        }

        if(makeImages && freeData)
        {
            font.releaseData();
        }
        return font;
    }

    private static void loadResources()
    {
        try
        {
            String name = "/0";
            if(records == null)
            {
                InputStream savedStream = resourceStream;
                resourceStream = getResource(name);
                int recordCount;
                records = new byte[recordCount = readUnsignedByte()][];
                for(int index = 0; index < recordCount; index++)
                {
                    int recordLength;
                    records[index] = new byte[recordLength = readUnsignedByte()];
                    readFully(records[index], 0, recordLength);
                }

                try
                {
                    resourceStream.close();
                }
                catch(Exception e) { }
                resourceStream = savedStream;
            }
            Actor.allocSounds(15);
            Actor.setCacheSize(100);
            openResource("/4");
            soundLoaded = new boolean[15];
            byte soundData[] = null;
            for(int sound = 0; sound < 15; sound++)
            {
                // An already-loaded sound keeps its data and stays playable.
                if(Actor.isSoundLoaded(sound))
                {
                    soundLoaded[sound] = true;
                    continue;
                }
                soundData = readEntry(sound);
                if(soundData.length > 0)
                {
                    soundLoaded[sound] = true;
                    boolean effect = false;
                    // Sounds 5 and above are loaded as effects.
                    if(sound >= 5)
                    {
                        effect = true;
                    }
                    Actor.loadSound(soundData, flagByte, sound, effect);
                    soundData = null;
                } else
                {
                    soundLoaded[sound] = false;
                    soundData = null;
                }
            }

            closeStream();
        }
        catch(Exception e)
        {
            closeStream();
            return;
        }
    }

    private static void loadSpriteAt(int index)
    {
        sprites[index] = new Font2();
        sprites[index].load(readEntry(index), 0);
        sprites[index].setMode(3);
        // Sprite 21 is built at alpha 192, and its first image's pixels become glowPixels,
        // with its size held in glowWidth and glowHeight and the doubled size.
        if(index == 21)
        {
            sprites[index].setAlpha(0, 192);
            sprites[index].buildImages(0, 0, -1, -1);
            Image image = sprites[21].images[0][0];
            glowWidth = image.getWidth();
            glowHeight = image.getHeight();
            spriteDoubleWidth = glowWidth << 1;
            spriteDoubleHeight = glowHeight << 1;
            glowPixels = new int[glowWidth * glowHeight];
            image.getRGB(glowPixels, 0, glowWidth, 0, 0, glowWidth, glowHeight);
        } else
        {
            sprites[index].setMode(3);
        }
    }

    /**
     * Loads the menu sprite only once; if openFile is true, this method opens and closes "/5" itself,
     * otherwise the caller must already have it open.
     */
    private static void initMenu(boolean openFile)
    {
        if(menuSprite == null)
        {
            if(openFile)
            {
                openResource("/5");
            }
            menuSprite = loadSprite(1, 3, true, true);
            menuSprite.setPalette(1);
            menuBackground = new Actor();
            menuBackground.setSheet(menuSprite);
            menuBackground.setAnimation(0, -1);
            if(openFile)
            {
                closeStream();
            }
        }
    }

    /**
     * The first argument goes to rightCornerLabel (drawn at the right) and the second to leftCornerLabel (drawn at
     * the left).
     */
    private static void setCornerLabels(int rightLabel, int leftLabel, boolean leftGear)
    {
        leftCornerLabel = leftLabel;
        rightCornerLabel = rightLabel;
        cursorVisible = leftGear;
    }

    private static void drawCornerLabels()
    {
        if(fonts[1] != null)
        {
            if(currentScreen != 17 && currentScreen != 16)
            {
                fonts[1].setPalette(0);
            } else
            {
                fonts[1].setPalette(1);
            }
            if(currentScreen == 14 && level == 10)
            {
                fonts[1].setPalette(1);
            }
            if(leftCornerLabel != -1)
            {
                if(leftCornerLabel == -2)
                {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillTriangle(2, 230, 12, 230, 7, 238);
                } else
                {
                    fonts[1].drawString(screenGraphics, getString(leftCornerLabel), 0, 240, 36, true);
                }
            }
            if(rightCornerLabel != -1)
            {
                if(rightCornerLabel == -2)
                {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillTriangle(310, 230, 318, 230, 315, 238);
                } else
                {
                    fonts[1].drawString(screenGraphics, getString(rightCornerLabel), 320, 240, 40, true);
                }
            }
        }
    }

	private static void setItems(int menuIndex, int[] itemIndices, int itemsPerPage) {
		indexTable = itemIndices;
		slotCount = itemIndices.length;
		// itemIds has to be at least as long as itemIndices, because the indices are copied in
		// so flag bits can be set without changing the caller's array.
		for (int cnt = 0; cnt < slotCount; cnt++) itemIds[cnt] = itemIndices[cnt];
		firstItemInPage = 0;
		maxGridSlots = itemsPerPage;
		// Restores the selection remembered for this menu
		selectedItem = menuIndex < 0 ? 0 : savedSelections[menuIndex];
		if (selectedItem >= slotCount)
			selectedItem = 0;
		if (selectedItem > maxGridSlots - 1)
			firstItemInPage = (selectedItem - (maxGridSlots - 1));
	}

	private static void removeItem(int itemIndex, boolean makeInvalid) {
		boolean doNothing = true;
		for (int cnt = 0; cnt < slotCount; cnt++) {
			// Removes the item by shifting the following items down, or with makeInvalid keeps it
			if (itemIds[cnt] == itemIndex) {
				if (makeInvalid) {
					itemIds[cnt] |= 0x80000000;
					return;
				}
				doNothing = false;
			}
			if (!doNothing) itemIds[cnt] = itemIds[cnt + 1];
		}
		if (!doNothing) { // Keeps the selection in range
			slotCount--;
			if (selectedItem >= slotCount) selectedItem = 0;
			if (selectedItem > maxGridSlots - 1) firstItemInPage = (selectedItem - (maxGridSlots - 1));
		}
	}

	private static void replaceItem(int replaceWhat, int replaceWithWhat) {
		for (int i = 0; i < slotCount; i++)
			if (itemIds[i] == replaceWhat) {
				itemIds[i] = replaceWithWhat;
				return;
			}
	}

	private static void moveSelection() {
		int key = findFirstReleasedKey();
		if (fadeOutAction != 0) key = 0;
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
			} while ((itemIds[selectedItem] & 0x80000000) == Integer.MIN_VALUE);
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
			} while ((itemIds[selectedItem] & 0x80000000) == Integer.MIN_VALUE);
			needsRedraw = true;
		}
	}

	/**
	 * Fade progress always stays between 0 and 300. A positive fadeDirection fades in, a
	 * negative one fades out, and the method returns true only on the frame when a fade finishes.
	 */
	private static boolean updateFade(boolean isCutsceneDisabled) {
		int transitionDuration = 300; // Total time to transition from 0 to the full fade
		int step = frameMillis; // Increment value based on delta time
		// A pending fadeOutAction starts a fade-out once, and only when no fade is already running.
		if (fadeOutAction != 0 && fadeDirection == 0) {
			fadeDirection = -1;
			if (isKeyJustReleased(18) || isKeyJustReleased(5)) {
				menuCursor.setAnimation(1, -1);
			}
		}
		if (fadeDirection > 0) {
			fadeTimer += step;
			needsRedraw = true;

			if (fadeTimer > transitionDuration) {
				fadeTimer = transitionDuration; // Cap at max transition duration
				fadeDirection = 0;
				return true;
			}
		} else if (fadeDirection < 0) {
			fadeTimer -= step;
			needsRedraw = true;
			if (fadeTimer <= 0) {
				fadeTimer = 0; // Ensure it doesn't go below 0
				fadeDirection = 0;
				// Once the fade-out finishes, fadeOutAction selects what comes next. 4 queues
				// targetScreen, 1 queues state 4, and 2, 3 and 5 start a fade back in, with 2 and 3
				// also opening or closing the message box.
				if (fadeOutAction == 4) queueState(targetScreen);
				else if (fadeOutAction == 1) queueState(4);
				else if (fadeOutAction == 2) {
					messageBoxOpen = true;
					fadeDirection = 1;
				} else if (fadeOutAction == 3) {
					messageBoxOpen = false;
					fadeDirection = 1;
				} else if (fadeOutAction == 5) {
					fadeDirection = 1;
				}
				menuCursor.setAnimation(0, -1);
				fadeOutAction = 0;
				return true;
			}
		}
		return false;
	}

	private static void drawFrame(int fillColor, int color, int left, int top, int width, int height) {
		setClip(0, 0, 320, 240);
		screenGraphics.setColor(0xffffff);
		fillRoundRect(20, top, 280, height, 20, 20);
		screenGraphics.setColor(color);
		drawRoundRect(20, top, 280, height, 20, 20);
		drawRoundRect(20 + 1, top + 1, 280 - 2, height - 2, 20 - 1, 20 - 1);
		drawRoundRect(20 + 2, top + 2, 280 - 4, height - 4, 20 - 2, 20 - 2);
	}

	private static void drawMenuItems(int topy) {
		topy -= (Math.min(slotCount, maxGridSlots) - 1) * 12;
		screenGraphics.setColor(0);
		if (slotCount > maxGridSlots && currentScreen != 21) {
			drawArrow(160, topy - 16, 0, 5);
		}
		for (int cnt = 0; cnt < Math.min(slotCount, maxGridSlots); cnt++) {
			int i = (firstItemInPage + cnt) % slotCount;
			if (i >= 0) {
				String currentItemString = indexTable != null ? getString(itemIds[i] & 0x0fffffff) : getString(i);
				fonts[0].measureString(currentItemString.toUpperCase(), null);
				if ((itemIds[i] & 0x80000000) == Integer.MIN_VALUE) {
					fonts[0].setPalette(0);
				} else if (i == selectedItem) {
					fonts[0].setPalette(0);
					if ((itemIds[i] & 0x40000000) == 0x40000000) fonts[0].setPalette(1);
					menuCursor.update(frameMillis);
					fonts[0].measureString(currentItemString, null);
					menuCursor.x = 280 - Font2.measuredWidth >> 1;
					menuCursor.y = topy;
					menuCursor.paint();
				} else {
					fonts[0].setPalette(0);
					if ((itemIds[i] & 0x40000000) == 0x40000000) fonts[0].setPalette(1);
				}
				if ((itemIds[i] & 0x40000000) == 0x40000000) redrawPending = Platform.drawIcon(screenGraphics, backgroundImages[0], 300, topy - 5, 24);
				drawWaveText(currentItemString.toUpperCase(), 0, 160, topy, (cnt + firstItemInPage == selectedItem) ? 3 : 0);
			}
			topy += 25;
			if (currentScreen == 27) topy += 25; // Extra spacing between entries on this screen
		}
		topy -= 25;
		if (currentScreen == 27) topy -= 25;
		screenGraphics.setColor(0);
		if (slotCount > maxGridSlots && currentScreen != 21) {
			drawArrow(160, topy + 16, 1, 5);
		}
	}

	private static void setMessage(String message)  {
		messageType = 0;
		dialogId = -1;
		currentMessage = message;
		statusText = fonts[1].wrapText(currentMessage, 240);
		fonts[1].measureString(statusText, null);
		messageHeight = Font2.measuredHeight;
		needsRedraw = true;
	}

	private static void showMessage( int textId,  int key, boolean cancellable ) {
		messageType = 1;
		messageCancellable = cancellable;
		dialogId = textId;
		currentMessage = getString( textId );
		dialogChoice = 0;
		statusText = fonts[1].wrapText( currentMessage, 240 );
		fonts[1].measureString(statusText, null);
		messageHeight = Font2.measuredHeight;
		needsRedraw = true;
	}

	private static void computeScore() {
		// summaryScores[0] is converted from milliseconds to seconds here. The bonus is 10000 minus 10
		// for every second past summaryScores[5], and it never goes below 0. For example, 100 s over
		// gives 9000.
		summaryScores[0] /= 1000;
		summaryScores[1] = 10000 - (summaryScores[0] - summaryScores[5]) * 10;
		if (summaryScores[1] < 0) summaryScores[1] = 0;
		summaryScores[4] += summaryScores[2] + summaryScores[3] + summaryScores[1];
		summaryScores[4] *= difficulty;
		for (int i = 1; i < 4; i++) summaryScores[i] *= difficulty;
	}

	private static void drawWaveText(String str, int color, int x, int y, int distortion) {
		int charX, dy = 0;
		charX = 0;
		fonts[0].measureString(str, null);
		int textWidth = Font2.measuredWidth;
		for (int i = 0; i < str.length(); i++) {
			if(distortion != 0){
				dy = (animTick << (distortion/7)) + (i << 1);
				dy %= (distortion << 1);
				if(dy > distortion) dy = (distortion << 1) - dy;
				dy -= (distortion >> 1);
			}
			fonts[0].drawString(screenGraphics, str.substring(i, i + 1), 160 - (textWidth >> 1) + charX, y + dy, Graphics.LEFT | Graphics.VCENTER, true);
			charX += fonts[0].charWidth(str.charAt(i)) + fonts[0].getSpacing();
		}
	}

	static void drawSpacedText(String str, int color, int x, int y, int distortion) {
		int charX = 0;
		fonts[0].measureString(str, null);
		int textWidth = Font2.measuredWidth;
		for (int i = 0; i < str.length(); i++) {
			if(distortion == 1) fonts[0].drawString(screenGraphics, str.substring(i, i + 1), 160 - (textWidth >> 1) + charX, 120, Graphics.LEFT | Graphics.VCENTER, true);
			else if(distortion == 3) fonts[0].drawString(screenGraphics, str.substring(i, i + 1), 160 - (textWidth >> 1) + charX, 120 + Sprite.waveScale * Sprite.waveOffsets[i], Graphics.LEFT | Graphics.VCENTER, true);
			charX += fonts[0].charWidth(str.charAt(i)) + fonts[0].getSpacing();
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
		saveData = new byte[20493];
		saveData[0] = 1;
		saveData[7] = -1;
		if (savesSoundSettings) {
			// Sound flags are kept only when savesSoundSettings is set; otherwise they stay 0,
			// which means on.
			writeByte(saveData, 2, (byte)(musicOn ? 0 : 1));
			writeByte(saveData, 3, (byte)(soundOn ? 0 : 1));
		}
		writeSave();
	}

	private static void writeSave() {
		try {
			byte[] recordData = new byte[11];
			System.arraycopy(saveData, 0, recordData, 0, recordData.length);
			writeRecord("earthworm", recordData, 0, recordData.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadSave() {
		try {
			byte recordData[] = readRecord("earthworm");
			if (recordData == null || recordData.length < 11 || recordData[0] != 1) {
				createDefaultSave();
				return;
			}
			saveData = new byte[20493];
			System.arraycopy(recordData, 0, saveData, 0, recordData.length);
			readSaveFlags();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				createDefaultSave();
			} catch (Exception e) {
			}
		}
	}

	private static void readSaveFlags() {
		difficulty = saveData[10];
		if (savesSoundSettings) {
			musicOn = saveData[2] == 0;
			soundOn = saveData[3] == 0;
		}
	}

	public static void saveGame(int savedState) {
		writeShort(saveData, 11, (short) savedState);
		writeByte(saveData, 10, (byte) difficulty);
		if (savedState > 0) {
			int offset = 13;
			if (cinematicFlags != null) {
				for (int idx = 0; idx < cinematicFlags.length; idx++) {
					saveData[offset++] = cinematicFlags[idx];
				}
			}
			writeShort(saveData, offset, (short) (Ship.flipped ? 1 : 0));
			offset++;
			writeShort(saveData, offset, (short) Ship.energy);
			offset+= 2;
			writeByte(saveData, offset, (byte) player.hp);
			offset++;
			writeShort(saveData, offset, cameraController == null ? (short) 0 : (short) cameraController.id);
			offset+= 2;
			writeShort(saveData, offset, (short) minX);
			offset+= 2;
			writeShort(saveData, offset, (short) maxCameraX);
			offset+= 2;
			writeShort(saveData, offset, (short) minY);
			offset+= 2;
			writeShort(saveData, offset, (short) maxCameraY);
			offset+= 2;
			for (int idx = 0; idx < spriteCount; idx++) offset = actors[idx].saveState(saveData, offset);
		} else {
			if (level > saveData[7])
				writeByte(saveData, 7, (byte) level);
		}
	}

	// Draws a small triangle; direction 0 and 1 point up and down, 2 and 3 left and right
	private static void drawArrow(int arrowX, int arrowY, int direction,  int radius) {
		// The arrow is always centred horizontally at x 160, whatever arrowX is. A radius of 5
		// draws 6 lines that shrink to a point.
		int middlex = 320 / 2, middley = arrowY;
		if(direction == 0 || direction == 1) for (int lineStart = middlex - radius, lineEnd = middlex + radius, linePos = middley; lineStart <= lineEnd; lineStart++, lineEnd--, linePos += ((direction == 0) ? -1 : +1))
			drawLine(lineStart, linePos, lineEnd, linePos);
		else
			for (int lineStart = middley - radius, lineEnd = middley + radius, linePos = middlex; lineStart <= lineEnd; lineStart++, lineEnd--, linePos += ((direction == 2) ? -1 : +1))
				drawLine(linePos, lineStart, linePos, lineEnd);
	}

	static int[] rotateImage(int[] rgbData, int sourceWidth, int sourceHeight, int anchorX, int anchorY, int angle, int[] clipData) {
		int width, height, half, x, y, sx, sy, dx, affinex, affiney, saffinex, saffiney;
		// Size of new image
		width = sourceWidth + sourceHeight;
		height = width;
		half = width / 2;
		// Initialize array
		int[] newArray = new int[width * height];
		// Get sine, cosine
		int sine = cosLookup(ANGLE_90 - angle);
		int cosine = cosLookup(angle);
		// Get correct offsets (16.16 fixed point)
		int halfy = sourceHeight / 2;
		x = ((-(anchorX + halfy) * cosine + (anchorY + half) * sine) << 8) + (anchorX << 16);
		y = ((-(anchorX + halfy) * sine - (anchorY + half) * cosine) << 8) + (anchorY << 16);
		cosine <<= 8;
		sine <<= 8;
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
				if ((saffinex >= 0) && (saffinex < sourceWidth) && (saffiney >= 0) && (saffiney < sourceHeight)) newArray[dx] = rgbData[(saffiney * sourceWidth) + saffinex];
				dx++;
				affinex += cosine;
				affiney += sine;
			}
			sx -= sine;
			sy += cosine;
		}
		clipData[0] = anchorX - half;
		clipData[1] = anchorY - half;
		clipData[2] = width;
		clipData[3] = height;
		return newArray;
	}

	private static int[] captureSprite(Font2 font, int anim, int frameNumber) {
		int[] result = new int[3];
		int imageWidth, imageHeight, keyColor;
		// Get sprite size
		font.getOffsets(Sprite.frameBounds, anim, frameNumber, 0, 0, 0);
		imageWidth = Sprite.frameBounds[2] - Sprite.frameBounds[0];
		imageHeight = Sprite.frameBounds[3] - Sprite.frameBounds[1];
		if (imageWidth <= 0) imageWidth = 1;
		if (imageHeight <= 1) imageHeight = 1;

		// Create a temporary image with mutable pixel data
		Image tempImg = Image.createImage(imageWidth, imageHeight);
		// Get the graphics for setting the pixel data
		Graphics g = tempImg.getGraphics();
		// Transparent key colour (MicroEmulator's Graphics lacks getDisplayColor; its images keep 24-bit colour)
		keyColor = 0xff00ff;
		// Paint transparent color as background
		g.setColor(0xff00ff);
		g.fillRect(0, 0, imageWidth, imageHeight);

		// Draw frame
		font.drawSprite(g, anim, frameNumber, -Sprite.frameBounds[0], -Sprite.frameBounds[1], 0, 0, 0);

		// Copy from image to array
		tempImg.getRGB(Font2.rgbBuffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		// Spread the rows apart when the buffer stride is wider than the image
		int stride = imageWidth;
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
		if (sheet14Images == null && sprites[14] != null) {
			int totalFrames = sprites[14].frameCount(0);
			int scaleCount = frameScales.length;
			sheet14Images = new Image[totalFrames][scaleCount];
			for (int frame = 0; frame < totalFrames; frame++) for (int scaleIndex = 0; scaleIndex < scaleCount; scaleIndex++) {
				buildSpriteFrame(19, sprites[14], 0, frame, 0, 0, 0, frameScales[scaleIndex]);
				sheet14Images[frame][scaleIndex] = Image.createRGBImage(pixelBuffer, bufferSize[0], bufferSize[1], true);
			}
			sheet14Pixels = null;
			sheet14Sizes = null;
		}
		if (sheet16Images == null && sprites[16] != null) {
			sheet16Images = new Image[3][][];
			for (int i = 0; i < 3; i++) {
				int totalFrames = sprites[16].frameCount(i);
				int scaleCount = frameScales.length;
				sheet16Images [i] = new Image[totalFrames][scaleCount];
				for (int frame = 0; frame < totalFrames; frame++) for (int scaleIndex = 0; scaleIndex < scaleCount; scaleIndex++) {
					buildSpriteFrame(20, sprites[16], i, frame, 0, 0, 0, frameScales[scaleIndex]);
					sheet16Images[i][frame][scaleIndex] = Image.createRGBImage(pixelBuffer, bufferSize[0], bufferSize[1], true);
				}
			}
			sheet16Pixels = null;
			sheet16Sizes = null;
		}
	}

	private static void loadPixelData() {
		if (sprites[14] != null) {
			int totalFrames = sprites[14].frameCount(0);
			sheet14Pixels = new int[totalFrames][];
			sheet14Sizes = new int[totalFrames][];
			for (int frame = 0; frame < totalFrames; frame++) {
				sheet14Sizes[frame] = captureSprite(sprites[14], 0, frame);
				sheet14Pixels[frame] = new int[sheet14Sizes[frame][1] * sheet14Sizes[frame][2]];
				System.arraycopy(Font2.rgbBuffer, 0, sheet14Pixels[frame], 0, sheet14Pixels[frame].length);
			}
		}
		if (sprites[16] != null) {
			sheet16Pixels = new int[3][][];
			sheet16Sizes = new int[3][][];
			for (int i = 0; i < 3; i++) {
				int totalFrames = sprites[16].frameCount(i);
				sheet16Pixels[i] = new int[totalFrames][];
				sheet16Sizes[i] = new int[totalFrames][];
				for (int j = 0; j < totalFrames; j++) {
					sheet16Sizes[i][j] = captureSprite(sprites[16], i, j);
					sheet16Pixels[i][j] = new int[sheet16Sizes[i][j][1] * sheet16Sizes[i][j][2]];
					System.arraycopy(Font2.rgbBuffer, 0, sheet16Pixels[i][j], 0, sheet16Pixels[i][j].length);
				}
			}
		}
		System.gc();
	}

	public static void play(int soundId) {
		playSound(0, soundId);
	}

	private static void playMusic(int musicId, boolean flag) {
		playSound(0, musicId);
		lastMusicId = musicId;
		lastMusicFlag = flag;
	}

	public static void playSound(int channel, int soundId) {
		try {
			// Ids below 5 are music and are gated by musicOn. Ids 5 and above are effects, are
			// gated by soundOn, and play on track 1.
			if (soundLoaded == null || soundId >= soundLoaded.length || !soundLoaded[soundId]) return;
			if (soundId < 0) return;
			if (!musicOn && soundId < 5) return;
			if (!soundOn && soundId >= 5) return;
			boolean isPlaying = false;
			try {
				isPlaying = Actor.soundBusy(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(soundId >= 5 && isPlaying) return;
			if(!musicOn && !soundOn) return;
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

	private static void stopSound(int channel) {
		try {
			if (musicOn || soundOn) {
				Actor.haltSound(0);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Mutes sound channel 0 while any sound is enabled
	private static void silenceSound(int channel) {
		if(musicOn || soundOn) {
			Actor.muteSound(0);
		}
	}

	// Silences active sounds
	private static void silenceAllSounds() {
		silenceSound(0);
		silenceSound(0);
		silenceSound(0);
	}

	private static void renderFrame() {
		setClip(0, 0, 320, 240);
		if (isEndingState()) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, 320, 240);
		}
		if (cameraLocked) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, 320, 240);
		} else if (hasStaticBackground()) {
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
		if (raceLevel) {
			if (sprites[21] != null && (raceRocket.state < 196 || raceRocket.state > 201)) {
				if (raceRocket.posY <= Updatable.TUNNEL_TOP_Y) {
					glowSpeed = roundFixed(-Updatable.TUNNEL_CLIMB_SPEED) >> 3;
				}
				if (currentScreen == 14) {
					int step = 0;
					glowPhase += glowSpeed;
					if (glowSpeed >= 4) {
						if (glowSpeed < 10) {
							step = frameDelaySlow;
						} else if (glowSpeed < 19) {
							step = frameDelayMedium;
						} else {
							step = frameDelayFast;
						}
					}
					if (glowSpeed >= 4) {
						// frameTick cycles through glowPhases.length*step ticks, so frameIndex
						// moves forward one frame every step ticks. Below glowSpeed 4 the animation
						// is frozen, which also avoids dividing by a step of 0.
						if (++frameTick >= glowPhases.length * step) {
							frameTick = 0;
						}
						frameIndex = frameTick / step;
					}
				}
				Image image = glowFrames[frameIndex];
				int x = 160 - glowWidth;
				int y = 100 - glowHeight + 20;
				drawImage(screenGraphics, image, x, y, 20);
				drawRegion(glowFrames[frameIndex], 0, 0, glowWidth, glowHeight, 2, 160, 120, 36);
				drawRegion(glowFrames[frameIndex], 0, 0, glowWidth, glowHeight, 3, 160, 120, 20);
				drawRegion(glowFrames[frameIndex], 0, 0, glowWidth, glowHeight, 1, 160, 120, 24);
			}
			if (raceRocket.state != 200 && raceRocket.state != 197) {
				if (raceRocket.state == 199 || raceRocket.state == 198) {
					Font2 font = fonts[0];
					String string = getString(134);
					font.drawString(screenGraphics, string, 160, 120, 3, true);
				}
			} else {
				Font2 font = fonts[0];
				String string = getString(133);
				font.drawString(screenGraphics, string, 160, 120, 3, true);
			}
		}
		Sprite.clearGroup(4);
		Sprite sprite = Sprite.groupHeads[3];
		while (sprite != null) {
			Sprite next = sprite.links[3];
			if ((sprite.flags & 0xc000008) != 0) {
				sprite = next;
				continue;
			}
			int[] box;
			if (sprite.anim != null && (raceLevel
				? ((box = sprite.toWorld(sprite.getBounds(Sprite.tempBounds)))[3] > viewRect[1] && box[1] < viewRect[3] + (240 << 8) ? 1 : 0) != 0
				: isInView(sprite.toWorld(sprite.getBounds(Sprite.tempBounds))))
				|| sprite.type == 5 && (sprite.params[8] == 12 || sprite.params[8] == 14)) {
				Sprite.register(sprite, 4);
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
		fonts[1].setPalette(0);
		if (raceLevel) {
			sprites[2].drawFrame(screenGraphics, 0, 0, 15, 0, 0, 0);
			String string = (new StringBuffer()).append("x").append(Ship.lives).toString();
			fonts[1].drawString(screenGraphics, string, 40, 19, 0, true);
			if (raceRocket.hp >= 15 || blinkTick % 6 < 3) {
				int frame = blinkTick % sprites[7].frameCount(1);
				sprites[7].drawSprite(screenGraphics, 1, frame, 80, 22, 0, 0, 0);
				String percent = (new StringBuffer()).append(raceRocket.hp).append("%").toString();
				fonts[1].drawString(screenGraphics, percent, 90, 19, 0, true);
			}
			sprites[2].drawFrame(screenGraphics, 8, 210, 15, 0, 0, 0);
			String ammoA = (new StringBuffer()).append("x").append(raceRocket.counters[0]).toString();
			fonts[1].drawString(screenGraphics, ammoA, 230, 19, 0, true);
			sprites[2].drawFrame(screenGraphics, 9, 260, 15, 0, 0, 0);
			String ammoB = (new StringBuffer()).append("x").append(raceRocket.counters[1]).toString();
			fonts[1].drawString(screenGraphics, ammoB, 280, 19, 0, true);
			screenGraphics.setColor(0xffffff);
			sprites[2].drawFrame(screenGraphics, 12, 72, 213, 0, 0, 0);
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
			int frame = blinkTick % sprites[7].frameCount(1);
			sprites[7].drawSprite(screenGraphics, 1, frame, 80, 22, 0, 0, 0);
			String percent = (new StringBuffer()).append(player.hp).append("%").toString();
			fonts[1].drawString(screenGraphics, percent, 90, 19, 0, true);
		}
		if (Ship.bonus > 0) {
			int frame = blinkTick % sprites[2].frameCount(2);
			sprites[2].drawSprite(screenGraphics, 2, frame, 20, 210, 0, 0, 0);
			String bonusText = (new StringBuffer()).append("x").append(Ship.bonus).toString();
			fonts[1].drawString(screenGraphics, bonusText, 40, 214, 0, true);
		} else if (Ship.energy >= 100 || blinkTick % 6 < 3) {
			sprites[2].drawFrame(screenGraphics, 1, 20, 210, 0, 0, 0);
			String number = formatNumber(Ship.energy, languageId);
			String energyText = (new StringBuffer()).append("x").append(number).toString();
			fonts[1].drawString(screenGraphics, energyText, 40, 214, 0, true);
		}
		if (paused && (Tank.timer >= 20000 || Tank.timer % 300 >= 150)) {
			drawScore((Tank.timer + 999) / 1000, 310, 30);
		}
	}


	public static void drawTile(Graphics graphics, int layer, int x, int y) {
		int tile = Actor.getTile(layer, x / 20, y / 20);
		boolean empty = tile == 65535;
		if (!empty) {
			int flags = Actor.getTileFlags(layer, x / 20, y / 20) & 0xff;
			if (layerSprites[layer].getMode() == 0) {
				layerSprites[layer].drawTransformed(graphics, tile, x - cameraX, y - cameraY, flags);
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
			layerSprites[layer].drawFrame(graphics, tile, drawX - cameraX, drawY - cameraY, flags, 0, 0);
		}
	}

	static void startCinematic(int id) {
		if (player != null && player.hp <= 0) {
			return;
		}
		byte[][] tracks = cinematicTracks[id];
		cinematicFrames[id] = 0;
		cinematicFlags[id] = (byte) (cinematicFlags[id] | 0x1);
		for (int i = 0; i < tracks.length; i++) {
			byte[] track = tracks[i];
			int size = 4;
			switch (track[0]) {
				case 1:
				cameraMode = 1;
				break;
				case 2: {
				Sprite sprite = findSprite(readShort(track, 2));
				sprite.flags |= 0x40000000;
				sprite.onEvent((Sprite) null, 28, 0, 0, 0);
				size = 6;
				break;
				}
				case 3: {
				short spriteId = readShort(track, 2);
				if ((cinematicFlags[id] & 0x2) == 0) {
					if (spriteId >= sprites.length || sprites[spriteId] == null) {
						new StringBuffer().append("Error, can not find sprite id: ").append(spriteId);
					}
					// The track names a sheet until it runs: the object drawn with that sheet plays
					// it, and stopCinematic writes the sheet back.
					Sprite sprite = null;
					for (int k = 0; k < spriteCount && sprite == null; k++) {
						if (actors[k].anim != null && actors[k].anim.frames == sprites[spriteId]) {
							sprite = actors[k];
						}
					}
					writeShort(track, 2, (short) sprite.id);
				}
				size = 6;
				break;
				}
				default:
				break;
			}
			writeShort(track, track.length - 2, (short) size);
		}
	}

	static void stopCinematic(int id) {
		if (cinematicFrames[id] < 0) {
			return;
		}
		if (player != null && player.hp <= 0) {
			cinematicFlags[id] = (byte) (cinematicFlags[id] & 0xfffffffd);
		}
		byte[][] tracks = cinematicTracks[id];
		cinematicFrames[id] = -2;
		cinematicFlags[id] = (byte) (cinematicFlags[id] | 0x4);
		cinematicFlags[id] = (byte) (cinematicFlags[id] & 0xfffffffe);
		for (int i = 0; i < tracks.length; i++) {
			byte[] track;
			switch ((track = tracks[i])[0]) {
				case 1:
				if (cameraMode == 1) {
					cameraMode = 2;
				}
				break;
				case 2: {
				Sprite sprite = findSprite(readShort(track, 2));
				sprite.flags &= 0xbfffffff;
				sprite.onEvent(sprite, 25, 0, 0, 0);
				break;
				}
				case 3: {
				short spriteId = readShort(track, 2);
				Sprite sprite;
				if ((cinematicFlags[id] & 0x2) == 0 && (sprite = findSprite(spriteId)) != null) {
					if (sprite.anim != null) {
						writeShort(track, 2, (short) getTableValue(sprite.type, 0));
					}
					sprite.setEnabled(true);
				}
				break;
				}
				default:
				break;
			}
		}
	}

	private static int findCinematicSlot(int id) {
		for (int i = 0; i < cinematicIds.length; i++) {
			if (cinematicIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public static Sprite activateObject(int id, boolean enable) {
		if (id > 0) {
			Sprite findSprite;
			if ((findSprite = findSprite(id)) != null && (findSprite.flags & 0x80000000) == 0) {
				findSprite.setEnabled(enable);
				return findSprite;
			}
			int idx;
			if ((idx = findCinematicSlot(id)) >= 0) {
				cinematicFlags[idx] = (byte) (cinematicFlags[idx] & 0xfffffffd);
			}
		}
		return null;
	}

	public static Sprite acquireObject(int id) {
		if (id > 0) {
			Sprite findSprite;
			if ((findSprite = findSprite(id)) != null && (findSprite.flags & 0x80000000) == 0 && 
				findSprite.type != 2) {
				findSprite.setEnabled(true);
				return findSprite;
			}
			int idx;
			if ((idx = findCinematicSlot(id)) >= 0 && cinematicFrames[idx] < 0) {
				startCinematic(idx);
			}
		}
		return null;
	}

	private static void loadCinematics(byte[] data) {
		int pos = 0;
		new StringBuffer().append("data.length = ").append(data.length);
		cinematicTracks = new byte[data[pos++]][][];
		cinematicIds = new short[cinematicTracks.length];
		cinematicMaxFrames = new short[cinematicTracks.length];
		new StringBuffer().append("number_of_cinematics = ").append(cinematicTracks.length);
		for (int i = 0; i < cinematicTracks.length; i++) {
			int maxFrame = 0;
			
			short cinematicId = readShort(data, pos);
			pos += 2;
			cinematicIds[i] = cinematicId;
			cinematicTracks[i] = new byte[data[pos++]][];
			pos += 2;
			new StringBuffer().append("number_of_tracks = ").append(cinematicTracks[i].length);
			for (int track = 0; track < cinematicTracks[i].length; track++) {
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
					// Each sprite-type track sets bit "bit" of neededSheets. A bit of 64 or more
					// wraps around modulo 64, because the shift count of a long only uses its low
					// six bits.
					neededSheets |= 1L << bit;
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
				cinematicTracks[i][track] = new byte[length + 2];
				System.arraycopy(data, start, cinematicTracks[i][track], 0, length);
			}
			cinematicMaxFrames[i] = (short) maxFrame;
		}
		// A cinematicFrames value of -1 means the cinematic has never run; acquireObject starts a
		// cinematic only while this value is negative. startCinematic sets it to 0 and
		// stopCinematic sets it to -2.
		cinematicFrames = new short[cinematicTracks.length];
		for (int i = 0; i < cinematicFrames.length; i++) {
			cinematicFrames[i] = -1;
		}
		cinematicFlags = new byte[cinematicTracks.length];
	}

	private static void loadLevel() {
		if (raceLevel) {
			neededSheets = 2105348L;
		} else {
			neededSheets = 40965L;
		}
		// The per-level value is ORed onto a base mask that depends on whether the level is a race.
		neededSheets |= levelExtraSheets[level];
		actors = new Sprite[650];
		spriteCount = 0;
		Sprite.resetAll();
		for (int i = 0; i < levelObjectData.length;) {
			short[] params = new short[levelObjectData[i++]];
			for (int n = 0; n < params.length; n++) {
				params[n] = (short)((levelObjectData[i++] & 0xff) + (levelObjectData[i++] << 8));
			}
			short type;
			if ((type = params[0]) != 16 && type != 60 && type != 17 && 
				type != 59 && type != 27 && type != 50 && 
				type != 26) {
				Sprite sprite;
				switch (type) {
					case 1:
					sprite = player = (Ship) Ship.create(type, 1, params);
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
					sprite = (Player) Player.create(type, 1, params);
					break;
					case 14:
					sprite = raceRocket = (Player) Player.create(type, 1, params);
					break;
					case 21:
					sprite = raceRival = (Player) Player.create(type, 1, params);
					break;
					case 36:
					sprite = (Tank) Tank.create(type, 1, params);
					break;
					default:
					sprite = Sprite.create(type, 1, params);
					break;
				}
				(actors)[spriteCount++] = sprite;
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
		sprite.id = spriteBase + spriteCount;
		(actors)[spriteCount++] = sprite;
		sprite.type = type;
		if (spriteIndex != -1) {
			sprite.anim = new Actor(sprites[spriteIndex], roundFixed(x), roundFixed(y));
		}
		sprite.flags |= 0x80000020;
		sprite.posX = x;
		sprite.posY = y;
		sprite.setup();
		sprite.updateHitBox();
		sprite.setEnabled(true);
		sprite.setState(0);
		Sprite.register(sprite, 1);
		sprite.addFlags(128);
		return sprite;
	}

	public static Sprite createEffect(int x, int y, int variant) {
		Sprite sprite;
		(sprite = createObject(12, 7, x, y)).anim.setAnimation(3, -1);
		sprite.updateHitBox();
		sprite.addFlags(1024);
		sprite.addFlags(4096);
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
		sprite.anim.setAnimation(0, -1);
		sprite.updateHitBox();
		sprite.addFlags(1024);
		sprite.addFlags(4096);
		return sprite;
	}

	// Advances every running script by one frame, then updates the camera and the ship's energy.
	private static void updateLevel()
	{
		summaryScores[0] += frameMillis;
		updateActiveSprites();
		Sprite.updateBounds(3);
		Sprite.processGroup(3);
		int running = 0;
		for(int script = 0; script < cinematicIds.length; script++)
		{
			if(cinematicFrames[script] < 0)
			continue;
			if((cinematicFlags[script] & 2) == 0)
			running++;
			boolean finished = true;
			byte[][] tracks = cinematicTracks[script];
			int frame = cinematicFrames[script]++;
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
						sprite.updateHitBox();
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
						if(eventFrame < frame)
						break;
						destX = x;
						destY = y;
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
						if(eventFrame == frame && animation != sprite.anim.current)
						sprite.anim.setAnimation(animation, -1);
						break;

					case 34:
						int targetId = readShort(track, pos);
						pos += 2;
						int command = readShort(track, pos);
						pos += 2;
						Sprite target;
						if(eventFrame == frame)
						{
							switch(command)
							{
							case 0:
								if((target = findSprite(targetId)) != null)
								target.setEnabled(true);
								break;

							case 1:
								if((target = findSprite(targetId)) != null)
								{
									target.setEnabled(false);
									target.addFlags(32);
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
						int stepX = (destX - cameraX) / ((keyFrame - frame) + 1);
						int stepY = (destY - cameraY) / ((keyFrame - frame) + 1);
						cameraX += stepX;
						cameraY += stepY;
					}
					continue;
				}
				if(sprite != null && keyFrame >= 0)
				{
					int fixedX = destX << Camera.FIXED_SHIFT;
					int fixedY = destY << Camera.FIXED_SHIFT;
					sprite.posX += (fixedX - sprite.posX) / ((keyFrame - frame) + 1);
					sprite.posY += (fixedY - sprite.posY) / ((keyFrame - frame) + 1);
				}
			}

			if(finished)
			{
				stopCinematic(script);
				if((cinematicFlags[script] & 2) != 0)
				startCinematic(script);
			}
		}

		runningScripts = running;
		updateCamera();
		if(Ship.energy > 0 && Ship.energy < 100 && animTick % 6 == 0)
		Ship.energy++;
		if(Ship.energy == 0 && animTick % 12 == 0)
		Ship.energy++;
		if(Ship.timer > 0)
		{
			Ship.timer -= 2;
			Ship.energy += 2;
		}
	}

	private static void resetLevel(boolean clearBounds)
	{
		lastMusicFlag = false;
		dialogOpen = false;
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
		minX = 0;
		minY = 0;
		cameraMode = 0;
		Ship.showDebug = false;
		Sprite.frozen = false;
		Ship.flipped = false;
		paused = false;
		boardedTank = null;
		summaryScores = new int[6];
		if(clearBounds)
		{
			maxCameraX = 0;
			maxCameraY = 0;
		} else
		{
			if(raceLevel)
			{
				mapWidth = Camera.WIDE_WORLD_WIDTH;
				mapHeight = Camera.WIDE_WORLD_HEIGHT;
			} else
			{
				mapWidth = Actor.layerInfo[3][4];
				mapHeight = Actor.layerInfo[3][5];
			}
			maxCameraX = mapWidth - 320;
			maxCameraY = mapHeight - 240;
		}
		runningScripts = 0;
	}

	private static void startLevel(boolean restore)
	{
		cameraLocked = false;
		resetLevel(false);
		cinematicFrames = new short[cinematicTracks.length];
		for(int i = 0; i < cinematicFrames.length; i++)
		cinematicFrames[i] = -1;

		cinematicFlags = new byte[cinematicTracks.length];
		clearSprites();
		// The level objects are made again from the level data.
		loadLevel();
		clearKeyStates();
		if(levelPathChunks[level] != -1)
		loadPaths();
		// A restarted level starts at full health.
		Ship.savedHp = 100;
		for(int j = 0; j < spriteCount; j++)
		if(actors[j] != null)
		actors[j].initialize();

		if(restore && readShort(saveData, 11) > 0)
		{
			if(readShort(saveData, 11) > 0)
			{
				int pos = 13;
				if(cinematicFlags != null)
				{
					for(int i = 0; i < cinematicFrames.length; i++)
					{
						cinematicFlags[i] &= -3;
						stopCinematic(i);
					}

				}
				resetLevel(false);
				Sprite.clearGroup(3);
				Sprite.clearGroup(2);
				if(cinematicFlags != null)
				{
					for(int i = 0; i < cinematicFlags.length; i++)
					{
						cinematicFlags[i] = saveData[pos++];
						cinematicFlags[i] &= -3;
					}

				}
				for(int i = 0; i < spriteCount; i++)
				if((actors[i].flags & 0x80000000) != 0)
				{
					removeSprite(actors[i]);
					i--;
				}

				Ship.flipped = saveData[pos] == 1;
				pos++;
				player.setFlipped(Ship.flipped);
				player.updateHitBox();
				Ship.energy = readShort(saveData, pos);
				pos += 2;
				player.hp = saveData[pos];
				pos++;
				cameraController = null;
				Sprite controller = findSprite(readShort(saveData, pos));
				pos += 2;
				minX = readShort(saveData, pos);
				pos += 2;
				maxCameraX = readShort(saveData, pos);
				pos += 2;
				minY = readShort(saveData, pos);
				pos += 2;
				maxCameraY = readShort(saveData, pos);
				pos += 2;
				for(int i = 0; i < spriteCount; i++)
				pos = actors[i].loadState(saveData, pos);

				setCameraTarget(player, true);
				cameraTarget.updateHitBox();
				updateCamera();
				cameraController = controller;
				if(cameraController != null)
				cameraController.state = 194;
				snapCamera = true;
				cameraMode = 0;
				updateCamera();
			}
			restartFrameClock();
			player.hp = 100;
		} else
		{
			restartFrameClock();
			saveGame(0);
		}
		updateLevel();
		snapCamera = true;
	}

	private static void clearSprites()
	{
		for(int i = 0; i < spriteCount; i++)
		if(actors[i] != null)
		actors[i] = null;

		Sprite.resetAll();
		spriteCount = 0;
		player = null;
		raceRocket = null;
		raceRival = null;
	}

	// Sprites near the view are moved to the active group, the others are disabled.
	static void updateActiveSprites()
	{
		Sprite sprite = Sprite.groupHeads[1];
		Sprite.clearGroup(2);
		while(sprite != null)
		{
			Sprite next = sprite.links[1];
			if((sprite.flags & 0x80) != 0)
			{
				sprite.setEnabled(true);
				sprite = next;
				continue;
			}
			boolean visible = true;
			if(sprite.shapeType == 2)
			{
				int bounds[] = sprite.computeBounds(sprite.frame);
				int margin = 600 << 8;
				visible = rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], viewRect[0] - margin, viewRect[1] - margin, viewRect[2] + margin, viewRect[3] + margin);
			} else
			{
				int dx = cameraX + 160 - roundFixed(sprite.posX);
				int dy = cameraY + 120 - roundFixed(sprite.posY);
				if(Math.abs(dx) + Math.abs(dy) >= 600)
				visible = false;
			}
			if(visible)
			{
				if((sprite.flags & 0xc000020) == 0)
				Sprite.register(sprite, 2);
				else
				if((sprite.flags & 0x8000000) != 0)
				sprite.setEnabled(false);
			} else
			{
				sprite.setEnabled(false);
			}
			sprite = next;
		}

		// Active sprites that do not have flag 0x2000000 yet are woken.
		for(Sprite active = Sprite.groupHeads[2]; active != null;)
		{
			Sprite nextActive = active.links[2];
			if((active.flags & 0x2000000) == 0)
			active.setEnabled(true);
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
			cameraTarget = player;
		} else
		if(sprite != cameraTarget)
		{
			cameraTarget = sprite;
			snapCamera = true;
		}
	}

	public static void removeSprite(Sprite sprite)
	{
		// Swapping the last sprite into the gap breaks the id order, so the array is sorted again
		// from the slot before it.
		for(int i = spriteCount; --i >= 0;)
		{
			if(actors[i] != sprite)
			continue;
			spriteCount--;
			actors[i] = actors[spriteCount];
			actors[spriteCount] = null;
			sortSprites(Math.max(i - 1, 0));
			break;
		}

		sprite.unlink();
	}

	private static void sortSprites(int start)
	{
		for(int j = start; j < spriteCount - 1; j++)
		{
			for(int k = j; k < spriteCount; k++)
			if(actors[j].id > actors[k].id)
			{
				Sprite sprite = actors[j];
				actors[j] = actors[k];
				actors[k] = sprite;
			}

		}

		// spriteBase is the number of unused ids below the highest one. findSprite uses it to narrow
		// its lower search bound.
		spriteBase = actors[spriteCount - 1].id - spriteCount + 1;
	}

	// Binary search over the sprites, which are kept sorted by id.
	public static Sprite findSprite(int id)
	{
		if(id <= 0)
		return null;
		int high = Math.min(spriteCount - 1, id);
		int low = Math.max(0, id - spriteBase - 1);
		for(int mid = high; low <= high;)
		{
			int current = actors[mid].id;
			if(current > id)
			high = mid;
			else
			if(current < id)
			low = mid;
			else
			return actors[mid];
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
				cameraSpeedY = 0;
				cameraX = targetX;
				cameraY = targetY;
				snapCamera = false;
				break;
			}
			int dx = targetX - cameraX;
			int dy = targetY - cameraY;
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
			if(cameraTarget == player && dy < 0 && roundFixed(player.posY - GameConstants.SHIP_TOP_OFFSET) - 40 < cameraY)
			cameraSpeedY = -maxSpeedY;
			cameraSpeedY = clamp(cameraSpeedY, -maxSpeedY, maxSpeedY);
			cameraX += cameraSpeedX;
			cameraY += cameraSpeedY;
			break;
		}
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
		shakeCooldown -= frameMillis;
		cameraX += shakeX;
		cameraY += shakeY;
		cameraX = clamp(cameraX, minX, maxCameraX);
		cameraY = clamp(cameraY, minY, maxCameraY);
		viewRect[0] = cameraX << 8;
		viewRect[1] = cameraY << 8;
		if(raceLevel)
		viewRect[2] = (cameraX + 500) - 1 << 8;
		else
		viewRect[2] = (cameraX + 320) - 1 << 8;
		viewRect[3] = (cameraY + 240) - 1 << 8;
		if(isSwayEnabled())
		{
			if(cameraY < 10 || cameraY >= (mapHeight - 240) - 10)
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
		if(layerIds[(level * 5) + 2] != -1)
		Actor.setLayerPosition(2, cameraX, cameraY + swayOffset);
		if(layerIds[(level * 5) + 3] != -1)
		Actor.setLayerPosition(3, cameraX, cameraY + swayOffset);
		if(layerIds[(level * 5) + 4] != -1)
		Actor.setLayerPosition(4, cameraX, cameraY + swayOffset);
		int range = (mapHeight - 240) << 8;
		if(!hasStaticBackground() && layerIds[level * 5] != -1)
		{
			int bgX = 0;
			int bgY = 0;
			if(raceLevel)
			{
				bgX = Actor.layerInfo[0][12];
				bgX += roundFixed(Sprite.scaleByTime(raceRocket.velX) >> 1);
				bgY = 0;
			} else
			if(level == 5 || level == 6)
			{
				if((animTick % 2) == 0)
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
		if(cameraTarget == player)
		{
			maxSpeedX = roundFixed(Sprite.scaleByTime(GameConstants.CAMERA_SPEED)) << 1;
			maxSpeedY = roundFixed(Sprite.scaleByTime(GameConstants.CAMERA_SPEED)) << 1;
			int centerX;
			if(player.state == 106)
			{
				player.updateHitRect();
				centerX = Sprite.hitRect[0] + Sprite.hitRect[2] >> 1;
			} else
			{
				centerX = player.posX;
			}
			int bottom = player.computeBounds(player.frame)[3];
			if(player.state != 137)
			{
				int lead = player.facingLeft() ? -20 : 20;
				targetX = roundFixed(centerX + (lead << 8));
				targetY = roundFixed(bottom - 15360) + 10;
			} else
			{
				targetX = roundFixed(cameraTarget.posX);
				targetY = roundFixed(cameraTarget.posY) - 50;
			}
		} else
		if(cameraTarget == raceRocket)
		{
			snapCamera = true;
			if(raceRocket.state >= 196 && raceRocket.state <= 201)
			targetY = 0;
			else
			targetY = roundFixed(cameraTarget.posY) - 150;
			targetX = 0;
			maxSpeedY = 20;
		} else
		{
			targetX = roundFixed(cameraTarget.posX);
			targetY = roundFixed(cameraTarget.posY) + 10;
			maxSpeedX = 20;
			maxSpeedY = 20;
		}
		targetX -= 160;
		targetY -= 120;
		targetX = clamp(targetX, minX, maxCameraX);
		targetY = clamp(targetY, minY, maxCameraY);
	}

	public static boolean checkCheatCode()
	{
		int key;
		if((key = findFirstReleasedKey()) == cheatCode[cheatIndex])
		{
			cheatIndex++;
			if(cheatIndex == cheatCode.length)
			{
				cheatIndex = 0;
				fadeOutAction = 2;
				setMessage(getString(71));
				return true;
			}
		} else
		if(key != -1)
		cheatIndex = 0;
		return false;
	}

	// Replaces each "%s" followed by an index digit with the matching argument.
	public static String formatString(String template, String arg)
	{
		String args[] = { arg };
		int segmentStart = 0;
		String result = "";
		if(template.indexOf('%') < 0)
		return template;
		int pos = 0;
		do
		{
			if((pos = template.indexOf('%', pos)) < 0 || pos == template.length() - 1)
			{
				result = result + template.substring(segmentStart);
				pos = -1;
			} else
			if(template.charAt(pos + 1) == 's' || template.charAt(pos + 1) == 'S')
			{
				int index = -1;
				if(pos + 2 < template.length())
				index = template.charAt(pos + 2) - 48;
				if(index >= 0 && index <= 9)
				{
					result = result + template.substring(segmentStart, pos);
					result = result + args[index];
					pos += 3;
					segmentStart = pos;
				} else
				{
					pos++;
				}
			} else
			{
				pos++;
			}
		} while(pos >= 0);
		return result;
	}

	private void updateLevelSelect(int mode) {
		if (mode == 0) {// initialise
			selectedItem = 0;
			if ( ( maxSelection = saveData[7]) >= 10) {
				--maxSelection;
			}
			if(isDemo){
				maxSelection = 9;
			}
			final int[] items;
			items = new int[maxSelection + 1];

			// Copies the first maxSelection + 1 entries of levelNameIds, so levelNameIds must hold at
			// least that many entries or this throws.
			for (int i = 0; i < maxSelection + 1; ++i) {
				items[i] = levelNameIds[i];
			}
			setItems(6, items, 4);
			setCornerLabels(2, 0, false);
			bobOffset = 0;
			bobUp = true;
			fadeDirection = 1;
			fadeTimer = 0L;
			needsRedraw = true;
			hideCursor = false;
		}
		if (mode == 1) {// update
			moveSelection();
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
			if ((key = findFirstReleasedKey()) == 19) {
				queueState(6);
			} else if (key == 18 || key == 5 || key == 11) {
				playSound(0, 5);
				fadeOutAction = 1;
				targetScreen = 14;
				loadMode = 1;
				freePreviousLevel = false;
				hasCheckpoint = false;
				Ship.lives = 3;
				Ship.savedHp = 100;
				setLevel(selectedItem);
			}

			updateFade(true);
		}

		if (mode == 2 && (needsRedraw || hasCursorFocus)) {
			screenGraphics.setColor(16777215);
			fillRect(screenGraphics, 0, 0, 320, 240);

			initMenu(true);
			menuBackground.update(frameMillis);
			// Centers the menuBackground actor on the 320 by 240 screen before applying it.
			menuBackground.x = 320 >> 1;
			menuBackground.y = 240 >> 1;
			menuBackground.paint();
			fonts[0].drawString(screenGraphics, getString(75)
					, 160, 50, 3, true);

			drawMenuItems(150);

			// Scroll arrows are drawn only when the list is longer than what fits; each is drawn
			// twice, a larger dark arrow under a smaller colored one, to give an outline.
			if (slotCount > maxGridSlots) {
				screenGraphics.setColor(0);
				drawArrow(160, 100 + bobOffset, 0, 8);
				drawArrow(160, 210 - bobOffset, 1, 8);
				screenGraphics.setColor(16115261);
				drawArrow(160, 99 + bobOffset, 0, 6);
				drawArrow(160, 211 - bobOffset, 1, 6);
			}

			setClip(0, 0, 320, 240);
		}

	}


	private void updateHelpScreen(int mode) {
		int index;
		if (mode == 0) {// initialise
			setCornerLabels(-1, -2, false);
			glyphWidths = new short[(messageMetrics = fonts[0].measure(getString(index = textIndex), 280)).length];

			for (int i = 0; i < messageMetrics.length; ++i) {
				glyphWidths[i] = messageMetrics[i];
			}

			statusText = getString(index + 1);

			fonts[1].setPalette(1);
			messageMetrics = fonts[1].measure(statusText, 280);
			helpBoxHeight = messageMetrics[0] * 17 + glyphWidths[0] * 20;
			needsRedraw = true;
			helpInterrupted = false;

			try {
				if (!Actor.isPlaying(0)) {
					GameCanvas.stopSound(0);
					playMusic(levelMusic[level], true);
				}
			} catch (Exception e) {
			}

		}

		if (mode == 1) {// update
			int key;
			if ((key = findFirstReleasedKey()) == 11 || key == 5) {
				fadeOutAction = 4;
				targetScreen = 14;
			}

			// Key 18, or having cursor focus, sets helpInterrupted and moves on to state 11.
			if (key == 18 || hasCursorFocus) {
				helpInterrupted = true;
				queueState(11);
				if (musicOn || soundOn) {
					Actor.muteSound(0);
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
				fonts[1].setPalette(1);
				fonts[0].drawWrappedText(screenGraphics, getString(index = textIndex), glyphWidths, 160, 16, 0, 999, 3, -1);
				sprites[18].drawSprite(screenGraphics, 16, (animTick >> 1) % sprites[18].frameCount(16), 30, 45, 0, 0, 0);
				sprites[18].drawSprite(screenGraphics, 17, (animTick >> 1) % sprites[18].frameCount(17), 70, 45, 0, 0, 0);
				fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(119), 230), 90, 45, 6, true);
				sprites[18].drawSprite(screenGraphics, 15, (animTick >> 1) % sprites[18].frameCount(15), 30, 75, 0, 0, 0);
				fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(120), 230), 60, 75, 6, true);
				sprites[18].drawSprite(screenGraphics, 22, (animTick >> 1) % sprites[18].frameCount(22), 30, 105, 0, 0, 0);
				sprites[18].drawSprite(screenGraphics, 23, (animTick >> 1) % sprites[18].frameCount(23), 70, 105, 0, 0, 0);
				fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(121), 200), 90, 105, 6, true);
				sprites[18].drawSprite(screenGraphics, 20, (animTick >> 1) % sprites[18].frameCount(20), 30, 135, 0, 0, 0);
				fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(122), 230), 60, 135, 6, true);
				sprites[18].drawSprite(screenGraphics, 21, (animTick >> 1) % sprites[18].frameCount(21), 30, 165, 0, 0, 0);
				fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(123), 230), 60, 165, 6, true);
				sprites[18].drawSprite(screenGraphics, 24, (animTick >> 1) % sprites[18].frameCount(24), 30, 195, 0, 0, 0);
				fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(128), 230), 60, 195, 6, true);
				fonts[1].setPalette(0);
				if (animTick % 10 < 5) {
					fonts[1].drawString(screenGraphics, getString(index = 36 )
							.toUpperCase(), 160, 228, 3, true);
				}
			} else {
				screenGraphics.setColor(16777215);
				// Centers the box vertically; subtraction binds tighter than shift, so this is
				// (240 - helpBoxHeight) / 2.
				fillRoundRect(20, 240 - helpBoxHeight >> 1, 280, helpBoxHeight, 20, 20);
				drawRoundRect(20, 240 - helpBoxHeight >> 1, 280, helpBoxHeight, 20, 20);
				fonts[0].drawWrappedText(screenGraphics, getString(index = textIndex), glyphWidths, 160, 240 - helpBoxHeight + glyphWidths[0] * 27 >> 1, 0, 999, 3, -1);
				fonts[1].drawWrappedText(screenGraphics, statusText, messageMetrics, 160, 240 + glyphWidths[0] * 27 >> 1, 0, 999, 3, -1);
				fonts[1].setPalette(0);
				if (animTick % 10 < 5) {
					fonts[1].drawString(screenGraphics, getString(index = 36)
							.toUpperCase(), 160, 240 + helpBoxHeight + 17 >> 1, 3, true);
				}
			}

		}
	}


	private static void updateMenuPage(int mode) {
		if (mode == 0) {// also initialises
			setCornerLabels(2, -1, false);
			needsRedraw = true;
			selectedItem = 0;
		}

		if (mode == 1) {// update
			int key;
			if ((key = findFirstReleasedKey()) == 19) {
				if (lastScreen == 6) {
					queueState(6);
				}

				if (lastScreen == 11) {
					fadeOutAction = 4;
					targetScreen = 11;
				}
			} else if (key == 10 || key == 3) {
				playSound(0, 8);
				selectedItem = (selectedItem += 5) % 6;
				needsRedraw = true;
			} else if (key == 12 || key == 4) {
				playSound(0, 8);
				selectedItem = ++selectedItem % 6;
				needsRedraw = true;
			}

			updateFade(true);
		}

		if (mode == 2 && (needsRedraw || hasCursorFocus)) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, 320, 240);
			fonts[0].drawString(screenGraphics, getString(63), 160, 10, 3, true);
			fonts[0]
					.drawString(
							screenGraphics,
							new StringBuffer().append("< ").append(selectedItem + 1).append("/").append(6).append(" >").toString(),
							160,
							237,
							33,
							true
					);
			fonts[1].setPalette(0);
			switch(selectedItem){
				case 0:
					sprites[18].drawSprite(screenGraphics, 16, (animTick >> 1) % sprites[18].frameCount(16), 30, 40, 0, 0, 0);
					sprites[18].drawSprite(screenGraphics, 17, (animTick >> 1) % sprites[18].frameCount(17), 70, 40, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(119), 190), 100, 40, 6, true);
					sprites[18].drawSprite(screenGraphics, 15, (animTick >> 1) % sprites[18].frameCount(15), 50, 70, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(120), 190), 100, 76, 6, true);
					sprites[18].drawSprite(screenGraphics, 22, (animTick >> 1) % sprites[18].frameCount(22), 30, 100, 0, 0, 0);
					sprites[18].drawSprite(screenGraphics, 23, (animTick >> 1) % sprites[18].frameCount(23), 70, 100, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(121), 190), 100, 100, 6, true);
					sprites[18].drawSprite(screenGraphics, 20, (animTick >> 1) % sprites[18].frameCount(20), 50, 130, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(122), 190), 100, 130, 6, true);
					sprites[18].drawSprite(screenGraphics, 21, (animTick >> 1) % sprites[18].frameCount(21), 50, 160, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(123), 190), 100, 160, 6, true);
					sprites[18].drawSprite(screenGraphics, 24, (animTick >> 1) % sprites[18].frameCount(24), 50, 190, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(128), 190), 100, 190, 6, true);

					break;
				case 1:
					sprites[7].drawSprite(screenGraphics, 3, (animTick >> 1) % sprites[7].frameCount(3), 30, 70, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(135), 230), 60, 70, 6, true);
					sprites[7].drawSprite(screenGraphics, 4, (animTick >> 1) % sprites[7].frameCount(4), 30, 150, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(136), 230), 60, 150, 6, true);

					break;
				case 2:
					sprites[7].drawSprite(screenGraphics, 1, (animTick >> 1) % sprites[7].frameCount(1), 30, 70, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(137), 230), 60, 70, 6, true);
					sprites[7].drawSprite(screenGraphics, 2, (animTick >> 1) % sprites[7].frameCount(2), 30, 120, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(138), 230), 60, 120, 6, true);
					sprites[7].drawSprite(screenGraphics, 0, (animTick >> 1) % sprites[7].frameCount(0), 30, 180, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(139), 230), 60, 180, 6, true);
					break;
				case 3:
					sprites[16].drawSprite(screenGraphics, 2, (animTick >> 1) % sprites[16].frameCount(2), 30, 70, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(140), 230), 60, 70, 6, true);
					sprites[16].drawSprite(screenGraphics, 1, (animTick >> 1) % sprites[16].frameCount(1), 30, 150, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(141), 230), 60, 156, 6, true);
					break;
				case 4:
					sprites[16].drawSprite(screenGraphics, 0, (animTick >> 1) % sprites[16].frameCount(0), 30, 70, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(142), 230), 60, 70, 6, true);
					sprites[25].drawSprite(screenGraphics, 0, (animTick >> 1) % sprites[25].frameCount(0), 30, 172, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(143), 230), 60, 150, 6, true);
					break;
				case 5:
					sprites[33].drawSprite(screenGraphics, 0, (animTick >> 1) % sprites[33].frameCount(0), 30, 80, 0, 0, 0);
					fonts[1].drawString(screenGraphics, fonts[1].wrapText(getString(144), 230), 60, 70, 6, true);

					break;

			}
		}

	}

	GameCanvas(Object midletArg, Object displayArg)
	{
		super();
		GameCanvas.instance = this;
		GameCanvas.exitCode = -1;
		GameCanvas.frameInProgress = true;
		GameCanvas.midlet = (MIDlet)midletArg;
		GameCanvas.display = (Display)displayArg;
		setCurrentDisplay();
		GameCanvas.keyMapSecondary = new Hashtable();
		(GameCanvas.keyMap = new Hashtable()).put(new Integer(48), new Integer(6));
		GameCanvas.keyMap.put(new Integer(49), new Integer(7));
		GameCanvas.keyMap.put(new Integer(50), new Integer(1));
		GameCanvas.keyMap.put(new Integer(51), new Integer(9));
		GameCanvas.keyMap.put(new Integer(52), new Integer(3));
		GameCanvas.keyMap.put(new Integer(53), new Integer(5));
		GameCanvas.keyMap.put(new Integer(54), new Integer(4));
		GameCanvas.keyMap.put(new Integer(55), new Integer(13));
		GameCanvas.keyMap.put(new Integer(56), new Integer(2));
		GameCanvas.keyMap.put(new Integer(57), new Integer(15));
		GameCanvas.keyMap.put(new Integer(35), new Integer(17));
		GameCanvas.keyMap.put(new Integer(42), new Integer(16));
		GameCanvas.keyMap.put(new Integer(-6), new Integer(18));
		GameCanvas.keyMap.put(new Integer(-7), new Integer(19));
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
		GameCanvas.lastScreen = -1;
		GameCanvas.nextScreen = -1;
		GameCanvas.screenChangePending = false;
		GameCanvas.firstFrame = true;
		GameCanvas.screenFrames = 0;
		GameCanvas.screenTime = 0;
		Font2.setCount(4);
		Font2.setPoolSize(0, 0);
		Font2.setPoolSize(1, 150);
		Font2.setPoolSize(2, 50);
		Font2.setPoolSize(3, 700);
	}

	private void update() {
		try {
			if (raceLevel) {
				// On race levels the frame time is scaled to 8.8 fixed point per second; for
				// example 50 ms gives (50 << 8) / 1000 = 12, the same value the fixed path uses.
				GameCanvas.scaledFrameTime = (GameCanvas.frameMillis << 8) / 1000;
			} else {
				GameCanvas.frameMillis = 50;
				GameCanvas.scaledFrameTime = 12;
			}
			if (GameCanvas.firstFrame) {
				GameCanvas.firstFrame = false;
				GameCanvas.screenFrames = 0;
				GameCanvas.screenTime = 0;
				handleState(0);
			}
			if (GameCanvas.messageBoxOpen) {
				int releasedKey = findFirstReleasedKey();
				if (GameCanvas.messageType == 1 && !GameCanvas.dialogAnswered
						&& (releasedKey == 2 || releasedKey == 14 || releasedKey == 1 || releasedKey == 8)) {
					playSound(0, 8);
					GameCanvas.dialogChoice = (GameCanvas.dialogChoice + 1) % 2;
					GameCanvas.needsRedraw = true;
				}
				if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) {
					playSound(0, 5);
					GameCanvas.fadeOutAction = 3;
					GameCanvas.dialogAnswered = true;
				}
				// dialogChoice 2 marks the choice made with this key; it is outside the 0/1 toggle
				// range.
				if (GameCanvas.messageType == 1 && GameCanvas.messageCancellable && releasedKey == 19) {
					GameCanvas.dialogAnswered = true;
					GameCanvas.fadeOutAction = 3;
					GameCanvas.dialogChoice = 2;
					GameCanvas.messageBoxOpen = false;
				}
				updateFade(true);
				if (GameCanvas.needsRedraw || GameCanvas.hasCursorFocus) {
					handleState(2);
					if (GameCanvas.messageBoxOpen) {
						setClip(0, 0, 320, 240);
						int boxHeight = GameCanvas.messageHeight + 32;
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
							GameCanvas.fonts[1].setPalette(1);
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
									+ (GameCanvas.messageHeight >> 1);
							GameCanvas.fonts[1].setPalette(1);
							GameCanvas.fonts[1].drawString(
									GameCanvas.screenGraphics,
									GameCanvas.statusText, 160, textY, 3);
							textY += (GameCanvas.messageHeight >> 1) + 16 + 21;
							String selectedText = getString(GameCanvas.dialogChoice == 1 ? 6
									: 7);
							GameCanvas.fonts[1].measureString(selectedText, null);
							int textWidth = Font2.measuredWidth;
							GameCanvas.menuCursor.update(GameCanvas.frameMillis);
							Actor cursor = GameCanvas.menuCursor;
							int cursorTop = textY
									+ (GameCanvas.dialogChoice == 1 ? 0 : 21);
							int cursorLeft = 280 - textWidth >> 1;
							cursor.x = cursorLeft;
							cursor.y = cursorTop;
							GameCanvas.menuCursor.paint();
							GameCanvas.fonts[1].setPalette(1);
							GameCanvas.fonts[1].drawString(GameCanvas.screenGraphics,
									getString(6), 160, textY, 3, true);
							textY += 21;
							GameCanvas.fonts[1].setPalette(1);
							GameCanvas.fonts[1].drawString(GameCanvas.screenGraphics,
									getString(7), 160, textY, 3, true);
						}
						// the previous corner labels are restored after the dialog is drawn
						int savedLeftLabel = GameCanvas.leftCornerLabel;
						int savedRightLabel = GameCanvas.rightCornerLabel;
						boolean savedVisible = GameCanvas.cursorVisible;
						if (GameCanvas.messageType == 1) {
							if (GameCanvas.messageCancellable) {
								setCornerLabels(2, 0, true);
							} else {
								setCornerLabels(-1, 0, true);
							}
						} else {
							setCornerLabels(-1, 1, true);
						}
						drawCornerLabels();
						setCornerLabels(savedRightLabel, savedLeftLabel, savedVisible);
					}
				}
				if (!GameCanvas.messageBoxOpen) {
					clearKeyStates();
					handleState(1);
				}
			} else {
				handleState(1);
				if (!GameCanvas.messageBoxOpen) {
					handleState(2);
				}
			}
			if (!GameCanvas.messageBoxOpen) {
				drawCornerLabels();
			}
			if (GameCanvas.screenChangePending) {
				handleState(3);
				GameCanvas.screenChangePending = false;
				GameCanvas.firstFrame = true;
				GameCanvas.lastScreen = GameCanvas.currentScreen;
				GameCanvas.currentScreen = GameCanvas.nextScreen;
				GameCanvas.nextScreen = -1;
			}
			GameCanvas.screenFrames++;
			GameCanvas.screenTime += GameCanvas.frameMillis;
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
		// Degrees are mapped to ANGLE_UNIT steps per full turn; angleToY takes the cosine of ANGLE_90
		// minus the angle, which is the sine.
		return cosLookup(degrees * GameCanvas.ANGLE_UNIT / 360);
	}

	public static int angleToY(int degrees) {
		int angle = degrees * GameCanvas.ANGLE_UNIT / 360;
		return cosLookup(GameCanvas.ANGLE_90 - angle);
	}

	private static void drawScore(int score, int x, int y) {
		String text;
		if (score < 1000) {
			text = new StringBuffer().append("").append(score).toString();
		} else {
			String digits = String.valueOf(score);
			text = new StringBuffer()
					.append(score / 1000).append(",").append(
							digits.substring(digits.length() - 3)).toString();
		}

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
				GameCanvas.fonts[0].drawFrame(GameCanvas.screenGraphics,
						2 + (text.charAt(index) - 48), drawX,
						30, 0, 0, 0);
				drawX += 12;
			}
		}
	}

	static int[] buildSpriteFrame(int source, Font2 font, int group,
			int frame, int startX, int startY, int flip, int scale) {
		if (source == 19) {
			GameCanvas.currentSprite = GameCanvas.sheet14Sizes[frame];
			System.arraycopy(GameCanvas.sheet14Pixels[frame], 0,
					Font2.glyphPixels, 0,
					GameCanvas.sheet14Pixels[frame].length);
		} else if (source == 20) {
			GameCanvas.currentSprite = GameCanvas.sheet16Sizes[group][frame];
			System.arraycopy(GameCanvas.sheet16Pixels[group][frame], 0,
					Font2.glyphPixels, 0,
					GameCanvas.sheet16Pixels[group][frame].length);
		} else {
			GameCanvas.currentSprite = captureSprite(font, group, frame);
		}

		int width = roundFixed(GameCanvas.currentSprite[1] * scale);
		int height = roundFixed(GameCanvas.currentSprite[2] * scale);
		GameCanvas.bufferSize[0] = width;
		GameCanvas.bufferSize[1] = height;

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

		if (width * height >= 19456) {
			return null;
		}

		int srcStepX = (GameCanvas.currentSprite[1] << 8)
				/ width;
		int srcStepY = (GameCanvas.currentSprite[2] << 8)
				/ height;
		int srcY = 0;

		int dst = startCol + startRow * width;
		int rowStep = rowDir * width;

		for (int row = 0; row < height; row++) {
			int srcRow = roundFixed(srcY);
			int srcX = 0;
			int rowOffset = srcRow * GameCanvas.currentSprite[1];
			int rowStart = dst;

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

			dst = rowStart + rowStep;
			srcY += srcStepY;
		}

		return GameCanvas.bufferSize;
	}

	public final void pause() {
		// suspended makes pause and resume run only as a pair, so repeated hideNotify or
		// showNotify calls do nothing.
		if (GameCanvas.suspended) {
			return;
		}
		GameCanvas.suspended = true;
		if (GameCanvas.currentScreen == 31) {
			Platform.setPaused(true);
		}
		try {
			handleState(5);
			int musicId = Actor.getMusicId(0);
			// A saved musicId is restored later only when it lies in 0..4; any other value sets
			// lastMusicId to -1, which resume ignores.
			if (Actor.isPlaying(0) && musicId >= 0 && musicId < 5) {
				GameCanvas.lastMusicId = musicId;
				GameCanvas.lastMusicFlag = false;
			} else {
				GameCanvas.lastMusicId = -1;
				GameCanvas.lastMusicFlag = false;
			}
			Actor.stopAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!GameCanvas.stopRequested) {
			GameCanvas.stopRequested = true;
			Actor.shutdownAll();
		}
	}

	public final void resume() {
		if (!GameCanvas.suspended) {
			return;
		}

		GameCanvas.suspended = false;
		if (GameCanvas.currentScreen == 31) {
			Platform.setPaused(false);
		}
		try {
			GameCanvas.needsRedraw = true;
			handleState(4);
			if ((GameCanvas.currentScreen == 11 || GameCanvas.currentScreen == 14
					|| GameCanvas.currentScreen == 26 || (GameCanvas.previousState == 11 && (GameCanvas.currentScreen == 29 || GameCanvas.currentScreen == 12)))
					&& GameCanvas.level != 10) {
				;
			} else {
				if (GameCanvas.lastMusicId != -1
						&& GameCanvas.currentScreen != 31) {
					playMusic(GameCanvas.lastMusicId,
							GameCanvas.lastMusicFlag);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (GameCanvas.stopRequested) {
			GameCanvas.tickTime = System.currentTimeMillis();
			GameCanvas.lastTickTime = GameCanvas.tickTime;
			this.lastFrameTime = GameCanvas.tickTime;
			// the focus flag is up before the loop paints again, so its first frame sees it
			GameCanvas.hasCursorFocus = true;
			GameCanvas.stopRequested = false;
			setCurrentDisplay();
			if (!GameCanvas.frameInProgress) {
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
		if (denominator == 0L) {
			return -1;
		}
		long deltaX;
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
		// MicroEmulator also sends hideNotify when the current canvas is set current again.
		if (GameCanvas.display.getCurrent() == this) {
			return;
		}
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
			GameCanvas.frameInProgress = false;
			while (GameCanvas.exitCode >= 0) {
				if (!GameCanvas.stopRequested) {
					repaint();
					serviceRepaints();
					GameCanvas.hasCursorFocus = false;
					long now = System.currentTimeMillis();
					this.lastFrameTime = Math.min(this.lastFrameTime, now);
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
			GameCanvas.exitCode = -1;
		}
		GameCanvas.keyStates = null;
		GameCanvas.keyStatesPrev = null;
		GameCanvas.records = null;
		System.gc();
		GameCanvas.midlet.notifyDestroyed();

	}

	public final void paint(Graphics graphics) {
		// frameInProgress is a reentrancy guard; the constructor sets it and run() clears it, so no
		// paint runs before the loop has started.
		if (GameCanvas.stopRequested || GameCanvas.frameInProgress) {
			return;
		}

		GameCanvas.frameInProgress = true;

		// snapshot key states; positive values count held frames, negative ones mark a release
		for (int index = 0; index < 24; index++) {
			GameCanvas.keyStates[index] = GameCanvas.keyStatesPrev[index];
			if (GameCanvas.keyStatesPrev[index] != 0) {
				if (GameCanvas.keyStatesPrev[index] < 0) {
					GameCanvas.keyStatesPrev[index] = 0;
				} else if (GameCanvas.keyStatesPrev[index] < 126) {
					GameCanvas.keyStatesPrev[index]++;
					if (index >= 18) {
						GameCanvas.keyStatesPrev[index] = (byte) -GameCanvas.keyStatesPrev[index];
					}
				}
			}
		}

		if (GameCanvas.shakeTimer > 0) {
			if (GameCanvas.shakeTimer != Integer.MAX_VALUE) {
				GameCanvas.shakeTimer -= GameCanvas.frameMillis;
			}

			clearKeyStates();
		}

		GameCanvas.frameMillis = (int) ((GameCanvas.tickTime = System
				.currentTimeMillis()) - GameCanvas.lastTickTime);
		if (GameCanvas.frameMillis < 0) {
			GameCanvas.frameMillis = 0;
		}

		if (GameCanvas.frameMillis > 1000) {
			GameCanvas.frameMillis = 1000;
		}

		GameCanvas.lastTickTime = GameCanvas.tickTime;
		GameCanvas.accumulatedMs += GameCanvas.frameMillis;
		GameCanvas.animTick++;
		try {
			if (GameCanvas.lowMemory) {
				if (GameCanvas.dirtyFlags != 0) {
					GameCanvas.clipGraphics = null;
					GameCanvas.screenGraphics = null;
				} else {
					GameCanvas.clipGraphics = (GameCanvas.screenGraphics = graphics);
				}
			} else {
				GameCanvas.clipGraphics = (GameCanvas.screenGraphics = graphics);
			}
			if (GameCanvas.directGraphics == null || GameCanvas.lastGraphics != GameCanvas.screenGraphics) {
				GameCanvas.directGraphics = DirectUtils
						.getDirectGraphics(GameCanvas.screenGraphics);
				GameCanvas.lastGraphics = GameCanvas.screenGraphics;
			}

			update();
		} catch (Exception e) {
			GameCanvas.exitCode = -1;
		}

		GameCanvas.frameInProgress = false;
	}

	protected final void keyPressed(int keyCode) {
		byte index = getKeyIndex(keyCode);
		if (GameCanvas.keyStatesPrev == null) {
			return;
		}

		if (GameCanvas.keyStatesPrev[index] > 0) {
			return;
		}

		if (GameCanvas.keyStatesPrev[index] < 0) {
			GameCanvas.keyStatesPrev[index] = 0;
		}

		if (GameCanvas.keyStatesPrev[index] < 126) {
			GameCanvas.keyStatesPrev[index]++;
		}

	}

	protected final void keyReleased(int keyCode) {
		byte index = getKeyIndex(keyCode);
		if (GameCanvas.keyStatesPrev == null) {
			return;
		}

		if (GameCanvas.keyStatesPrev[index] > 0) {
			GameCanvas.keyStatesPrev[index] = (byte) -GameCanvas.keyStatesPrev[index];
		}
	}

	private static void putKeyMapping(boolean secondary, int keyCode, int keyIndex) {
		Hashtable table;
		Integer key = new Integer(keyCode);

		if (secondary) {
			table = GameCanvas.keyMapSecondary;
		} else {
			table = GameCanvas.keyMap;
		}

		Integer existing = (Integer) table.get(key);
		if (existing != null) {
			table.remove(key);
		}

		table.put(key, new Integer(keyIndex));
	}

	private static byte getKeyIndex(int keyCode) {
		Integer key = new Integer(keyCode);
		if (GameCanvas.keyMap == null) {
			return 0;
		}

		Integer mapped;
		if ((mapped = (Integer) GameCanvas.keyMap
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
		GameCanvas.cosineTable = (int[]) readObject(0);
		readObject(1);
		closeStream();
	}

	// rounds an 8.8 fixed-point value to an integer
	static final int roundFixed(int value) {
		return value + (GameCanvas.angleResolution >> 1) >> 8;
	}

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

	static int cosLookup(int angle) {
		int index;
		if (angle < 0) {
			angle = -angle;
		}
		if ((index = (angle) & (ANGLE_360 - 1)) <= ANGLE_90) {
			return (cosineTable[index]);
		} else if (index < ANGLE_180) {
			index = ANGLE_180 - index;
			return -(cosineTable[index]);
		} else if (index <= ANGLE_270) {
			index = index - ANGLE_180;
			return -(cosineTable[index]);
		} else {
			index = ANGLE_360 - index;
			return cosineTable[index];
		}
	}

	/**
	 * This returns sin * 256 / cos, which rises with the angle (cosLookup reads a cosine table). A
	 * zero cosine gives Integer.MAX_VALUE.
	 */
	static int tanLookup(int angle) {
		int result = cosLookup(angle);
		if (result == 0) {
			return Integer.MAX_VALUE;
		}
		result = ((cosLookup((ANGLE_90) - (angle))) << 8) / (result);
		return result;
	}

	private static int findSegment(int from, int to, int value) {
		int i;
		for (i = from; i < to; i++) {
			if (tanLookup(i) <= value && value < tanLookup(i + 1)) {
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

	static int fixedMultiply(int a, int b) {
		return (int) (((long) a * b + (angleResolution >> 1)) >> 8);
	}

	private static int fixedDivide(int a, int b) {
		return (int) ((((long) a << 8 << 1) / (b)) + 1L) >> 1;
	}

	private static void openResource(String name) {
		if (currentName != null && name.compareTo(currentName) == 0) {
			return;
		}
		closeStream();
		currentName = name;
		resourceStream = getResource(name);
		lastKey = (short) readUnsignedShort();
		chunkStarts = new short[(chunkCount = (short) readUnsignedShort())];
		for (int i = 0; i < chunkCount; i++) {
			chunkStarts[i] = (short) readUnsignedShort();
		}
		chunkIndex = 0;
		readChunkHeader();
	}

	private static InputStream getResource(String path) {
		return "".getClass().getResourceAsStream(path);
	}

	private static void readChunkHeader() {
		int entryCount;
		if (chunkIndex == chunkCount - 1) {
			entryCount = lastKey - chunkStarts[chunkIndex];
		} else {
			entryCount = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
		}
		offsets = new int[entryCount + 1];
		for (int i = 0; i < entryCount + 1; i++) {
			offsets[i] = (readUnsignedByte() & 0xff)
					| (readUnsignedByte() & 0xff) << 8 | (readUnsignedByte() & 0xff) << 16 | (readUnsignedByte() & 0xff) << 24;
		}
	}

	private static void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
		bytesRead = 0;
		System.gc();
	}

	private static int seekEntry(int position) {
		int chunk;
		for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > position; chunk--) {
		}
		if (chunkIndex != chunk) {
			chunkIndex = chunk;
			closeStream();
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
		int entryIndex = position - chunkStarts[chunkIndex];
		int length = offsets[entryIndex + 1] - offsets[entryIndex];
		int target = offsets[entryIndex];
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
			if ((flagByte = readUnsignedByte() & 0xff) >= 127) {
				flagByte -= 127;
				compressed = true;
			}
			length--;
		}
		return length;
	}

	// Reads an entry, unpacking it with an LZMA range decoder when it is compressed
	private static byte[] readEntry(int position) {
		int size = seekEntry(position);
		byte[] result = null;
		if (compressed) {
			try {
				byte[] header = new byte[13];
				byte[] body = new byte[size - 13];
				readFully(resourceStream, header, 0, 13);
				readFully(resourceStream, body, 0, size - 13);
				int[] props = new int[5];
				for (int i = 0; i < 5; i++) {
					props[i] = header[i] & 0xff;
				}
				int outSize = 0;
				for (int i = 0; i < 4; i++) {
					outSize += (header[i + 5] & 0xff) << (i << 3);
				}
				int propByte;
				// With a property byte of 93, pb = 2, lp = (93 % 45) / 9 = 0 and lc = 3, so
				// probCount = 1846 + (768 << 3) = 7990.
				int pb = (propByte = props[0]) / 45;
				int remainder;
				int lp = (remainder = propByte % 45) / 9;
				int lc = remainder % 9;
				int probCount = 1846 + (768 << lc + lp);
				outputBuffer = new byte[outSize];
				probabilities = new short[probCount];
				int outLimit = outSize;

				byte[] bodyBuffer = body;

				int posStateBits = pb;
				int literalPosBits = lp;

				int literalContextBits = lc;

				int tableSize = probCount << 1;

				int bodyLength = bodyBuffer.length;
				int initProbCount = 1846 + (768 << literalContextBits + literalPosBits);
				short[] probs = probabilities;

				int state = 0;
				int afterMatch = 0;
				int prevByte = 0;

				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				int posStateMask = (1 << posStateBits) - 1;
				int literalPosMask = (1 << literalPosBits) - 1;
				if (tableSize >= initProbCount << 1) {
					for (int i = 0; i < initProbCount; i++) {
						probs[i] = 1024;
					}

					inputBuffer = bodyBuffer;
					inputLength = bodyLength;
					inputPos = 0;
					code = 0L;
					range = 4294967295L;
					for (int i = 0; i < 5; i++) {
						code = (code << 8) | readRangeByte();
					}
					while (outPos < outLimit) {
						int posState = outPos & posStateMask;
						if (decodeBit(0 + (state << 4) + posState) == 0) {
							int litBase = 1846 + 768 * (((outPos & literalPosMask)
									<< literalContextBits) + ((prevByte & 0xff) >> 8 - literalContextBits));
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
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
						int matchLength;
						if (decodeBit(state + 192) == 1) {
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									state = state < 7 ? 9 : 11;
									prevByte = outputBuffer[outPos - rep0]
											& 0xff;
									outputBuffer[outPos++] = (byte) prevByte;
									continue;
								}
							} else {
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
							matchLength = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							matchLength = decodeLength(818, posState);
							int distSlot;
							if ((distSlot = decodeBits(
									432 + ((matchLength < 4 ? matchLength : 3) << 6), 6)) >= 4) {
								int extraBits = (distSlot >> 1) - 1;
								int base = (2 | (distSlot & 1)) << extraBits;
								if (distSlot < 14) {
									rep0 = base
											+ decodeReverseBits(base + 688
													- distSlot - 1, extraBits);
								} else {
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
									rep0 = base + (bits << 4)
											+ decodeReverseBits(802, 4);
								}
							} else {
								rep0 = distSlot;
							}
							rep0++;
						}
						matchLength += 2;
						do {
							prevByte = outputBuffer[outPos - rep0] & 0xff;
							outputBuffer[outPos++] = (byte) prevByte;
						} while (--matchLength > 0 && outPos < outLimit);
					}
				}
				probabilities = null;
				inputBuffer = null;
				System.gc();
				bytesRead += size;
				result = outputBuffer;
				outputBuffer = null;
			} catch (Exception e) {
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
		} catch (Exception e) {
		}
		bytesRead++;
		return value;
	}

	private static int readUnsignedShort() {
		return (readUnsignedByte() & 0xff)
				| (readUnsignedByte() & 0xff) << 8;
	}

	private static int readFully(byte[] buffer, int offset, int count) {
		int pos = 0;
		int remaining = count;
		try {
			while (remaining > 0) {
				int read = resourceStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Exception e) {
		}
		bytesRead += count;
		return count;
	}

	private static Object readObject(int position) {
		seekEntry(position);
		// bytesRead2 counts bytes that readObject takes straight from the stream, so bytesRead
		// can stay in step afterward.
		bytesRead2 = 0;
		Object result;
		if (compressed) {
			byte[] data = readEntry(position);
			result = readObject(new ByteArrayInputStream(
					data));
		} else {
			result = readObject(resourceStream);
			bytesRead += bytesRead2;
		}
		return result;
	}

	static String getRecordString(int index) {
		if (index >= records.length) {
			return "";
		}
		try {
			return new String(records[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static int readRangeByte() {
		if (inputPos == inputLength) {
			return 255;
		}
		return inputBuffer[inputPos++] & 255;
	}

	private static int decodeBit(int index) {
		long bound = (range >> 11) * probabilities[index];
		if (code < bound) {
			range = bound;
			probabilities[index] += 2048 - probabilities[index] >> 5;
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
		return value - (1 << count);
	}

	private static int decodeLength(int base, int posState) {
		if (decodeBit(base) == 0) {
			return decodeBits(base + 2 + (posState << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBits(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBits(base + 258, 8);
	}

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
		screenGraphics.fillRoundRect(x, y, width, height, arcW, arcH);
	}

	static final void drawImage(Graphics graphics, Image image, int x, int y,
			int anchor) {
		try {
			graphics.drawImage(image, x, y, anchor);
		} catch (Exception e) {
		}
	}

	private static void drawRegion(Image image, int x, int y, int width,
			int height, int transform, int dstX, int dstY, int anchor) {
		if ((x + width) >= image.getWidth()) {
			width += image.getWidth() - (x + width);
		}
		if (((y + height)) >= image.getHeight()) {
			height += image.getHeight() - (y + height);
		}
		if ((height <= 0) || (width <= 0)) {
			return;
		}
		try {
			screenGraphics.drawRegion(image, x, y, width, height, transform,
					dstX, dstY, anchor);
		} catch (Exception e) {
		}
	}

	static final Image createImage(int[] pixels, int width, int height,
			boolean alpha) {
		return Image.createRGBImage(pixels, width, height, alpha);
	}

	static final void drawPixelsRGB(Graphics graphics, int[] pixels, int offset,
			int scanLength, int x, int y, int width, int height, boolean alpha,
			boolean flag, int transform) {
		if (transform != 0) {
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
		int srcRow = row;
		int srcColumn = column;
		int strideValue = scanLength;
		int[] srcPixels = pixels;
		int screenW = screenWidth;
		int screenH = screenHeight;
		boolean useAlpha = alpha;
		int drawHeight = h;
		int drawWidth = w;
		int dstY = y;
		int dstX = x;
		int[] pixelBuffer = srcPixels;
		int clipH = screenH;
		int clipW = screenW;
		Graphics gfx = graphics;
		int translateX = gfx.getTranslateX();
		int translateY = gfx.getTranslateY();
		gfx.translate(-translateX, -translateY);
		int drawX = dstX + translateX;
		int drawY = dstY + translateY;
		int srcStart = srcColumn + srcRow * strideValue;
		if (gfx == clipGraphics) {
			if (drawX >= clipW || drawX + drawWidth <= 0 || drawY >= clipH || drawY
					+ drawHeight <= 0) {
				return;
			}
			if (drawX <= 0) {
				srcStart -= drawX;
				drawWidth += drawX;
				drawX = 0;
			}
			if (drawX + drawWidth >= clipW) {
				drawWidth = clipW - drawX;
			}
			if (drawY + drawHeight >= clipH) {
				drawHeight = clipH - drawY;
			}
			if (drawY <= 0) {
				srcStart -= drawY * strideValue;
				drawHeight += drawY;
				drawY = 0;
			}
		}
		if (srcStart > 0) {
			int length = pixelBuffer.length;
			int dst = 0;
			for (int src = srcStart; src < length; src++) {
				pixelBuffer[dst++] = pixelBuffer[src];
			}
			srcStart = 0;
		}
		gfx.drawRGB(pixelBuffer, srcStart, strideValue, drawX, drawY, drawWidth, drawHeight,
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
		return (short) ((buffer[pos++] & 0xff) | (buffer[pos] & 0xff) << 8);
	}

	static int readInt(byte[] buffer, int pos) {
		return (buffer[pos++] & 0xff)
				| (buffer[pos++] & 0xff) << 8
				| (buffer[pos++] & 0xff) << 16
				| (buffer[pos] & 0xff) << 24;
	}

    // Reads a packed array: the high nibble of the header selects the element width
    // (or the nesting depth), bit 3 selects a 16-bit count and the low bits the element type
    private static Object readObject(InputStream stream)
    {
        Object result = null;

        try
        {
            int header = readByte( stream );
            int subtype = header >> 4;
            int type = header & 7;
            int count;

            if( (header & 8) != 0 )
                count = readShort( stream );
            else
                count = readByte( stream );

            switch( type )
            {
                case 0:
                {
                    byte[] bytes = new byte[count];
                    for( int k = 0; k < count; k++ )
                        bytes[k] = (byte) readByte( stream );
                    result = bytes;
                    break;
                }
                case 1:
                {
                    short[] shorts = new short[count];
                    if( subtype == 0 )
                    {
                        for( int k = 0; k < count; k++ )
                            shorts[k] = (byte) readByte( stream );
                    }
                    else
                    {
                        for( int k = 0; k < count; k++ )
                            shorts[k] = (short) readShort( stream );
                    }
                    result = shorts;
                    break;
                }
                case 2:
                {
                    int[] ints = new int[count];
                    if( subtype == 0 )
                    {
                        for( int k = 0; k < count; k++ )
                            ints[k] = (byte) readByte( stream );
                    }
                    else if( subtype == 1 )
                    {
                        for( int k = 0; k < count; k++ )
                            ints[k] = (short) readShort( stream );
                    }
                    else
                    {
                        for( int k = 0; k < count; k++ )
                            ints[k] = readInt( stream );
                    }
                    result = ints;
                    break;
                }
                default:
                {
                    Object[] elements;
                    switch( type & 3 )
                    {
                        case 0:
                            if( subtype == 2 )
                                elements = new byte[count][];
                            else
                                elements = new byte[count][][];
                            break;
                        case 1:
                            if( subtype == 2 )
                                elements = new short[count][];
                            else
                                elements = new short[count][][];
                            break;
                        default:
                            if( subtype == 2 )
                                elements = new int[count][];
                            else
                                elements = new int[count][][];
                            break;
                    }

                    for( int k = 0; k < count; k++ )
                        elements[k] = readObject( stream );

                    result = elements;
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }

        return result;
    }

    private static int readByte(InputStream stream) throws IOException
    {
        int read;
        if( (read = stream.read()) >= 0 )
            bytesRead++;

        return read;
    }

    // Little-endian 16-bit value
    private static int readShort(InputStream stream) throws IOException
    {
        return readByte( stream ) & 0xff | (readByte( stream ) & 0xff) << 8;
    }

    // Little-endian 32-bit value
    private static int readInt(InputStream stream) throws IOException
    {
        return readByte( stream ) & 0xff | (readByte( stream ) & 0xff) << 8
                | ((readByte( stream ) & 0xff) << 16 | (readByte( stream ) & 0xff) << 24);
    }

    private static int readFully(InputStream stream, byte[] buffer, int offset, int length)
    {
        int position = 0;
        int remaining = length;

        try
        {
            while( remaining > 0 )
            {
                int read = stream.read( buffer, position, remaining );
                remaining -= read;
                position += read;
            }
        }
        catch (Exception e)
        {
        }

        bytesRead += length;
        return length;
    }

    private static int loadStrings(InputStream stream)
    {
        try
        {
            stringOffsets = new int[(stringCount = readInt( stream )) + 1];
            for( int k = 1; k < stringCount + 1; k++ )
                stringOffsets[k] = readInt( stream );

            stringData = new byte[stringOffsets[stringCount]];
            readFully( stream, stringData, 0, stringData.length );
        }
        catch (Exception e)
        {
        }

        return stringData.length + (stringCount + 1 << 2);
    }

    static String getString(int index)
    {
        if( strings != null )
            return strings[index];

        try
        {
            int length;
            if( (length = stringOffsets[index + 1] - stringOffsets[index]) == 0 )
                return null;

            return new String( stringData, stringOffsets[index], length, encoding );
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Decodes all strings once and drops the raw data
    private static void cacheStrings()
    {
        String[] decoded = new String[stringCount];
        for( int k = 0; k < stringCount; k++ )
            decoded[k] = getString( k );

        strings = decoded;
        stringOffsets = null;
        stringData = null;
        System.gc();
    }

    private static void unloadStrings()
    {
        if( strings != null )
        {
            for( int k = 0; k < stringCount; k++ )
                strings[k] = null;
            strings = null;
        }

        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    // Groups the digits in thousands with the separator used by the given locale index
    private static String formatNumber(int value, int localeIndex)
    {
        if( value < 1000 )
            return new StringBuffer().append("").append(value).toString();

        String separator = "";
        switch( localeIndex )
        {
            case 0:
            case 7:
            case 8:
            case 9:
                separator = ",";
                break;
            case 1:
            case 5:
                separator = ".";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                if( value >= 10000 )
                    separator = " ";
                break;
            case 3:
            case 12:
            case 13:
                separator = " ";
                break;
            case 11:
            case 14:
                if( value >= 10000 )
                    separator = ".";
                break;
            default:
                return new StringBuffer().append("").append(value).toString();
        }

        String result = "";
        int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
        int rest = value / 1000;

        while( group != 0 || rest != 0 )
        {
            if( group < 10 )
                result = new StringBuffer().append("00").append(group < 0 ? -group : group).append(result).toString();
            else if( group < 100 )
                result = new StringBuffer().append("0").append(group < 0 ? -group : group).append(result).toString();
            else
                result = new StringBuffer().append(group < 0 ? -group : group).append(result).toString();

            group = rest % 1000;
            if( (rest /= 1000) != 0 )
            {
                result = new StringBuffer().append(separator).append(result).toString();
                continue;
            }

            if( group != 0 )
            {
                result = new StringBuffer().append(group).append(separator).append(result).toString();
                group = 0;
            }
        }

        return result;
    }

    private static void closeStore()
    {
        if( recordStore == null )
            return;
        
        try 
        {
            recordStore.closeRecordStore();
        }
        catch ( RecordStoreException rse ) 
        {
        }
        
        recordStore = null;
    }
    
    private static void openStore(String recordName) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(recordName, true);
    }
    
    private static byte[] readRecord(String recordName)
    {
        byte[] data = null;

        try 
        {
            openStore(recordName);
            if( recordStore.getNumRecords() > 0 )
                data = recordStore.getRecord( 1 );
        }
        catch (RecordStoreException rse)
        {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append( rse );
            data = null;
        }

        closeStore();
        
        return data;
    }
    
    private static void writeRecord(String recordName, byte[] data, int offset, int size)
    {
        try 
        {
            openStore(recordName);
            
            if( recordStore.getNumRecords() > 0 )
                recordStore.setRecord( 1, data, 0, size );
            else
                recordStore.addRecord( data, 0, size );
        }
        catch (RecordStoreException rse) 
        {
        }
        
        closeStore();
    }
    
    public static void setFillValue( int fill )
    {
        if (fill != fillValue || fillTile == null)
        {
            fillValue = fill;
            if( fillTile == null )
                fillTile = new int[256];
            
            for ( int i = 256; i > 0; )
                fillTile[--i] = fillValue;
        }
    }

    public static void drawTiled(  Graphics g, int x, int y, int width, int height )
    {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();

        int minX = x > clipX ? x : clipX;
        int minY = y > clipY ? y : clipY;

        int clippedWidth = ((x + width) < (clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - minX;
        int clippedHeight = ((y + height) < (clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - minY;

        if( clippedWidth <= 0 || clippedHeight <= 0 )
            return;

        setClip( minX, minY, clippedWidth, clippedHeight );

        if( clippedWidth * clippedHeight < 256 )
            drawPixelsRGB( g, fillTile, 0, clippedWidth, minX, minY, clippedWidth, clippedHeight, true, true, 0 );
        else
            for ( int tileX = minX, endX = minX + clippedWidth; tileX < endX; tileX += 16 )
                for( int tileY = minY, endY = minY + clippedHeight; tileY < endY; tileY += 16 )
                    drawPixelsRGB( g, fillTile, 0, 16, tileX, tileY, 16, 16, true, true, 0 );
        
        setClip( clipX, clipY, clipWidth, clipHeight );
    }

    static void drawBorder(Graphics g, int x, int y, int width, int height, int color)
    {
        final int alpha = color >>> 24;
        color &= 0xffffff;

        drawGradientLine(g, x + 1, y, x + width, y, color, alpha, alpha);
        drawGradientLine( g, x, y, x, y + height, color, alpha, alpha);

        drawGradientLine( g, x + width, y + height, x + width, y, color, alpha, alpha);
        drawGradientLine( g, x + width + 1, y + height, x, y + height, color, alpha, alpha);
    }
    
    // Additive blend of src into dst, saturating each channel
    private static final void blendAdd(int[] src, int srcOff, int srcRowOffset, int srcScanLength,
            int[] dst, int currentRow, int rowStep, int endRow, int lastColumn, int srcPixelStep)
    {
        int temp;
        int srcIndex;
        int dstIndex = 0;
        int srcC;
        int srcR;
        int srcG;
        int srcB;
        int dstC;
        int dstR;
        int dstG;
        int dstB;

        // Rows advance by rowStep until currentRow reaches endRow, so endRow - currentRow must be a
        // multiple of rowStep or the loop will not stop. Each row writes lastColumn + 1 pixels. The
        // source steps srcPixelStep per pixel, while dst is written contiguously from index 0.
        while ( currentRow != endRow )
        {
            srcIndex = srcOff + srcRowOffset;
            for( int column = lastColumn; column >= 0; --column )
            {
                srcC = src[srcIndex];
                dstC = dst[dstIndex];

                srcR = srcC & 0xff0000;
                srcG = srcC & 0xff00;
                srcB = srcC & 0xff;

                dstR = dstC & 0xff0000;
                dstG = dstC & 0xff00;
                dstB = dstC & 0xff;

                temp = ( srcR + dstR );
                if( temp > 16711680 )
                    temp = 16711680;
                srcR = temp;

                temp = ( srcG + dstG );
                if( temp > 65280 )
                    temp = 65280;
                srcG = temp;

                temp = ( srcB + dstB );
                if( temp > 255 )
                    temp = 255;
                srcB = temp;

                dst[dstIndex] = srcR | srcG | srcB;

                srcIndex += srcPixelStep;
                ++dstIndex;
            }
            currentRow += rowStep;
            srcRowOffset += srcScanLength;
        }
    }

    // Brightens dst by src: each channel becomes dst + src * dst / 64, saturated
    private static final void blendMultiply( int[] src, int srcOff, int srcRowOffset, int srcScanLength,
            int[] dst, int currentRow, int rowStep, int endRow, int lastColumn, int srcPixelStep)
    {
        int temp;
        int srcRgb;
        int dstRgb;
        int srcR;
        int srcG;
        int srcB;
        int dstR;
        int dstG;
        int dstB;
        int srcIndex;
        int dstIndex = 0;

        while ( currentRow != endRow )
        {
            srcIndex = srcOff + srcRowOffset;
            for( int column = lastColumn; column >= 0; --column )
            {
                srcRgb = src[srcIndex];
                dstRgb = dst[dstIndex];

                srcR = srcRgb >> 16 & 0xff;
                srcG = srcRgb >> 8 & 0xff;
                srcB = srcRgb & 0xff;

                dstR = dstRgb >> 16 & 0xff;
                dstG = dstRgb >> 8 & 0xff;
                dstB = dstRgb & 0xff;

                temp = (srcR * dstR >> 6) + dstR;
                if( temp > 255 )
                    temp = 255;
                srcR = temp;

                temp = (srcG * dstG >> 6) + dstG;
                if( temp > 255 )
                    temp = 255;
                srcG = temp;

                temp = (srcB * dstB >> 6) + dstB;
                if( temp > 255 )
                    temp = 255;
                srcB = temp;

                dst[dstIndex] = srcR << 16 | srcG << 8 | srcB;

                srcIndex += srcPixelStep;
                ++dstIndex;
            }
            currentRow += rowStep;
            srcRowOffset += srcScanLength;
        }
    }

    // Copies the red channel into the green and blue channels
    static final int spreadRedChannel(int rgb)
    {
        int red = ( (rgb >> 16) & 0xff) & 0xFF;

        rgb = rgb & 0xFFFF0000;
        rgb = rgb | (red << 8) | red;

        return rgb;
    }

    private static final void drawPixelsDirect( Graphics g, int[] pixels, int offset,
            int scanlength, int x, int y, int width, int height, boolean processAlpha )
    {
        // In low-memory mode drawing goes through drawPixelsRGB. Otherwise Nokia DirectGraphics
        // takes the data as 8888 ARGB.
        if( lowMemory )
        {
            drawPixelsRGB( g, pixels, offset, scanlength, x, y, width, height, processAlpha, true, 0);
        }
        else
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics( g );
            dg.drawPixels(pixels, processAlpha, offset, scanlength, x, y, width, height,
                    0, DirectGraphics.TYPE_INT_8888_ARGB);
        }
    }

    static final void setFlag(int flag, boolean enable)
    {
        // flag must be 0..31. enable sets the bit and false clears it. Only flags 0..4 also set
        // the dirty mask.
        final int bit = 1 << flag;
        if (enable)
            effectFlags |= bit;
        else
            effectFlags &= ~bit;

        if((bit & 0x1F) != 0)
            dirtyFlags |= bit;
    }

    static final boolean isFlagSet( int flag )
    {
        return (effectFlags & 1 << flag) != 0;
    }

    // 1 forces false, 2 forces true, anything else keeps the default
    private static final boolean resolveTriState(boolean defaultVal, int flag)
    {
        if(flag == 1)
            defaultVal = false;
        else if(flag == 2)
            defaultVal = true;

        return defaultVal;
    }

    static final int[] grabImagePixels( Graphics g, Image img, int x, int y,
            int width, int height, int transform, boolean colorKey, boolean preserveAlpha )
    {
        int[] imagePixels = Font2.getBuffer( (int[])null );

        getPixels(img, imagePixels, 0, width, 0, 0, width, height);

        return applyEffects( g, imagePixels, x, y, width, height, transform, colorKey, preserveAlpha);
    }

    // Applies the effects selected in effectFlags. Returns the pixels to draw, or null when the
    // result was already drawn or no effect applies.
    static final int[] applyEffects(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean colorKey, boolean preserveAlpha) {
        pixelsChanged = colorKey;
        scaledWidth = width;
        scaledHeight = height;
        if ((effectFlags & 3456) != 0) {
            if ((transform & 4) != 0) {
                int temp = width;
                width = height;
                height = temp;
                scaledWidth = width;
                scaledHeight = height;
            }
            pixels = Font2.transformPixels(pixels, width, height, transform);
        }
        int[] tempBuffer = Font2.getWorkBuffer(pixels, width, height);
        int[] out;
        if ((effectFlags & 2048) != 0) {
            // Scaled drawing, flushed to the screen in horizontal strips
            boolean alpha = resolveTriState(preserveAlpha, effectParams[11][0]);
            int scale = effectParams[11][1];
            if (scale == 100 && effectParams[11][2] == -1) {
                return pixels;
            }
            int alphaScale = effectParams[11][2];
            boolean hasTransparency = colorKey;
            boolean alphaPreserved = alpha;
            int startX = x;
            int startY = y;
            int[] target = tempBuffer;
            int[] sourcePixels = pixels;
            int w = width;
            int h = height;
            Graphics gfx = graphics;
            int totalPixels = sourcePixels.length;
            int destIndex = 0;
            int dstW = w * scale / 100 + 1;
            int dstH = h * scale / 100 + 1;
            // Strip height is the number of whole output rows that fit in the work buffer. The
            // buffer must hold at least one output row (target.length >= dstW); otherwise chunkHeight
            // is 0 and the --rowsLeft counter never reaches zero.
            int rowsLeft = target.length / dstW;
            int chunkHeight = rowsLeft;
            int currentY = startY;
            if (alphaScale < 0) {
                for (int row = 0; row < dstH; row++) {
                    int srcRow = row * h / dstH * w;
                    for (int col = 0; col < dstW; col++) {
                        int srcPixelIdx = srcRow + col * w / dstW;
                        if (srcPixelIdx < totalPixels) {
                            target[destIndex++] = sourcePixels[srcPixelIdx];
                        } else {
                            target[destIndex++] = 0;
                        }
                    }
                    if (--rowsLeft == 0) {
                        drawPixelsDirect(gfx, target, 0, dstW, startX, currentY, dstW, chunkHeight, hasTransparency);
                        currentY += chunkHeight;
                        rowsLeft = chunkHeight;
                        destIndex = 0;
                    }
                }
            } else if (!alphaPreserved && !hasTransparency) {
                hasTransparency = true;
                int alphaBits = alphaScale << 24;
                for (int row = 0; row < dstH; row++) {
                    int srcRow = row * h / dstH * w;
                    for (int col = 0; col < dstW; col++) {
                        int srcPixelIdx = srcRow + col * w / dstW;
                        if (srcPixelIdx < totalPixels) {
                            target[destIndex++] = alphaBits | sourcePixels[srcPixelIdx] & 16777215;
                        } else {
                            target[destIndex++] = 0;
                        }
                    }
                    if (--rowsLeft == 0) {
                        drawPixelsDirect(gfx, target, 0, dstW, startX, currentY, dstW, chunkHeight, true);
                        currentY += chunkHeight;
                        rowsLeft = chunkHeight;
                        destIndex = 0;
                    }
                }
            } else if (!alphaPreserved && hasTransparency) {
                hasTransparency = true;
                int alphaBits = alphaScale << 24;
                for (int row = 0; row < dstH; row++) {
                    int srcRow = row * h / dstH * w;
                    for (int col = 0; col < dstW; col++) {
                        int srcPixelIdx = srcRow + col * w / dstW;
                        if (srcPixelIdx < totalPixels) {
                            int pixel;
                            if ((pixel = sourcePixels[srcPixelIdx] & 16777215) != 16711935) {
                                target[destIndex++] = alphaBits | pixel;
                            } else {
                                target[destIndex++] = 0;
                            }
                        } else {
                            target[destIndex++] = 0;
                        }
                    }
                    if (--rowsLeft == 0) {
                        drawPixelsDirect(gfx, target, 0, dstW, startX, currentY, dstW, chunkHeight, true);
                        currentY += chunkHeight;
                        rowsLeft = chunkHeight;
                        destIndex = 0;
                    }
                }
            } else {
                hasTransparency = true;
                for (int row = 0; row < dstH; row++) {
                    int srcRow = row * h / dstH * w;
                    for (int col = 0; col < dstW; col++) {
                        int srcPixelIdx = srcRow + col * w / dstW;
                        if (srcPixelIdx < totalPixels) {
                            int pixelAlpha = (sourcePixels[srcPixelIdx] >>> 24) * alphaScale >> 8 & 255;
                            target[destIndex++] = pixelAlpha << 24 | sourcePixels[srcPixelIdx] & 16777215;
                        } else {
                            target[destIndex++] = 0;
                        }
                    }
                    if (--rowsLeft == 0) {
                        drawPixelsDirect(gfx, target, 0, dstW, startX, currentY, dstW, chunkHeight, true);
                        currentY += chunkHeight;
                        rowsLeft = chunkHeight;
                        destIndex = 0;
                    }
                }
            }
            if (rowsLeft != chunkHeight) {
                drawPixelsDirect(gfx, target, 0, dstW, startX, currentY, dstW, chunkHeight - rowsLeft, hasTransparency);
            }
            out = null;
        } else if ((effectFlags & 1024) != 0) {
            boolean alpha = resolveTriState(preserveAlpha, effectParams[10][0]);
            int alphaParam = effectParams[10][1];
            boolean useColorKey = colorKey;
            boolean alphaPreserved = alpha;
            int alphaLevel = alphaParam;
            int totalPixels = width * height;
            out = tempBuffer;
            int[] sourcePixels = pixels;
            int a;
            if ((a = alphaLevel) < 0) {
                a = 0;
            } else if (a > 255) {
                a = 255;
            }
            a &= 255;
            if (alphaPreserved) {
                while (totalPixels > 0) {
                    int pixelAlpha = (pixels[--totalPixels] >>> 24) * a >> 8 & 255;
                    out[totalPixels] = pixels[totalPixels] & 16777215 | pixelAlpha << 24;
                }
            } else if (useColorKey) {
                int alphaBits = a << 24;
                while (totalPixels > 0) {
                    if ((sourcePixels[--totalPixels] & 16777215) != 16711935) {
                        out[totalPixels] = alphaBits | sourcePixels[totalPixels] & 16777215;
                    } else {
                        out[totalPixels] = 0;
                    }
                }
            } else {
                int alphaBits = a << 24;
                while (totalPixels > 0) {
                    out[--totalPixels] = alphaBits | pixels[totalPixels] & 16777215;
                }
            }
            pixelsChanged = true;
        } else if ((effectFlags & 128) != 0) {
            // Grey scale from the red channel
            boolean alpha = resolveTriState(preserveAlpha, effectParams[7][0]);
            int blend = effectParams[7][2];
            int alphaAdjust = effectParams[7][1];
            boolean useColorKey = colorKey;
            boolean outAlphaPreserved = alpha;
            int alphaLevel = alphaAdjust;
            int blendFactor = blend;
            int totalPixels = width * height;
            out = tempBuffer;
            if (alphaLevel < 0) {
                int remaining = totalPixels;
                if (blendFactor <= 0) {
                    while (remaining != 0) {
                        int pixel;
                        int intensity = (pixel = pixels[--remaining]) >> 16 & 255;
                        out[remaining] = pixel & -65536 | intensity << 8 | intensity;
                    }
                } else if (blendFactor < 255) {
                    while (remaining != 0) {
                        int pixel;
                        int intensity = (pixel = pixels[--remaining]) >> 16 & 255;
                        out[remaining] = pixel & -65536;
                        int green = pixel >> 8 & 255;
                        out[remaining] = (intensity + (((green & 255) - intensity) * blendFactor >> 8) & 255) << 8 | out[remaining];
                        int blue = pixel & 255;
                        out[remaining] = (intensity + (((blue & 255) - intensity) * blendFactor >> 8) & 255) | out[remaining];
                    }
                } else {
                    out = pixels;
                }
            } else {
                pixelsChanged = true;
                if (outAlphaPreserved) {
                    while (totalPixels != 0) {
                        int intensity = pixels[--totalPixels] >> 16 & 255;
                        int greenBlue = intensity << 8 | intensity;
                        int pixelAlpha = (pixels[totalPixels] >>> 24) * alphaLevel >> 8 & 255;
                        out[totalPixels] = pixelAlpha << 24 | intensity << 16 | greenBlue;
                    }
                } else if (useColorKey) {
                    int alphaPart = alphaLevel << 24;
                    while (totalPixels != 0) {
                        int pixel;
                        // 0xFF00FF (magenta) is the colour key, as in the other effects.
                        if (((pixel = pixels[--totalPixels]) & 16777215) != 16711935) {
                            int intensity = pixel >> 16 & 255;
                            out[totalPixels] = alphaPart | intensity << 16 | intensity << 8 | intensity;
                        } else {
                            out[totalPixels] = 0;
                        }
                    }
                } else {
                    int alphaBits = alphaLevel << 24;
                    while (totalPixels != 0) {
                        int intensity = pixels[--totalPixels] >> 16 & 255;
                        out[totalPixels] = alphaBits | intensity << 16 | intensity << 8 | intensity;
                    }
                }
            }
        } else if ((effectFlags & 256) != 0) {
            boolean alpha = resolveTriState(preserveAlpha, effectParams[8][0]);
            int dstWidth = width;
            int dstHeight = height;
            int srcX = x;
            int srcY = y;
            int[] target = tempBuffer;
            int[] sourcePixels = pixels;
            Graphics gfx = graphics;
            int glowPosition = effectParams[8][1];
            int glowWidth = effectParams[8][2];
            int glowColor = effectParams[8][3] & 16777215;
            int intensityShift = effectParams[8][5];
            int maxIntensity = (1 << intensityShift) - 1;
            int pixelIndex = 0;
            boolean vertical = effectParams[8][4] != 0;
            if (vertical) {
                glowPosition = glowPosition - srcX - (glowWidth >> 1);
            }
            drawPixelsDirect(gfx, sourcePixels, 0, dstWidth, srcX, srcY, dstWidth, dstHeight, true);
            if (!alpha) {
                for (int row = 0; row < dstHeight; row++) {
                    for (int col = 0; col < dstWidth; col++) {
                        int intensity = 0;
                        if (col > glowPosition && col < glowPosition + glowWidth) {
                            if ((pixels[pixelIndex] & -16777216) != 0) {
                                intensity = maxIntensity - (((col - (glowPosition + (glowWidth >> 1)) < 0 ? -(col - (glowPosition + (glowWidth >> 1))) : col - (glowPosition + (glowWidth >> 1))) << intensityShift) - 1) / (glowWidth >> 1);
                            }
                        }
                        target[pixelIndex] = (intensity & 255) << 24 | glowColor;
                        pixelIndex++;
                    }
                }
            } else {
                for (int row = 0; row < dstHeight; row++) {
                    for (int col = 0; col < dstWidth; col++) {
                        int intensity = 0;
                        if (col > glowPosition && col < glowPosition + glowWidth) {
                            if ((pixels[pixelIndex] & -16777216) != 0) {
                                intensity = maxIntensity - ((col - (glowPosition + (glowWidth >> 1)) < 0 ? -(col - (glowPosition + (glowWidth >> 1))) : col - (glowPosition + (glowWidth >> 1))) << intensityShift) / (glowWidth >> 1);
                            }
                        }
                        target[pixelIndex] = ((pixels[pixelIndex] >>> 24) * intensity >> 8 & 255) << 24 | glowColor;
                        pixelIndex++;
                    }
                }
            }
            out = tempBuffer;
            pixelsChanged = true;
        } else if ((effectFlags & 32) != 0) {
            out = drawFiltered(graphics, pixels, tempBuffer, x, y, width, height, transform, (effectFlags & 32) != 0, (effectFlags & 64) != 0, true);
        } else if ((effectFlags & 64) != 0) {
            out = drawFiltered(graphics, pixels, tempBuffer, x, y, width, height, transform, (effectFlags & 32) != 0, (effectFlags & 64) != 0, true);
        } else {
            out = null;
        }

        return out;
    }

    // Reads the screen area under the image (clipped) and blends the image into it.
    static final int[] drawFiltered(Graphics graphics, int[] input, int[] output, int x, int y, int width, int height, int transform, boolean addBlend, boolean multiplyBlend, boolean preserveAlpha) {
        int xOff = 0;
        int yOff = 0;
        int adjW = width;
        int adjH = height;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        if ((transform & 4) != 0) {
            int temp = adjW;
            adjW = adjH;
            adjH = temp;
        }
        int actW = adjW;
        int actH = adjH;
        if (y + actH > clipY + clipH) {
            actH = clipY + clipH - y;
        }
        if (x + actW > clipX + clipW) {
            actW = clipX + clipW - x;
        }
        if (x < clipX) {
            xOff = clipX - x;
            actW -= xOff;
            x = clipX;
        }
        if (y < clipY) {
            yOff = clipY - y;
            actH -= yOff;
            y = clipY;
        }
        if (adjW > 0 && actW > 0) {
            if (adjH > 0 && actH > 0) {
                int h = actH;
                int w = actW;
                int startY = y;
                int startX = x;
                int stride = actW;
                int[] target = output;
                if (lowMemory) {
                    readScreenPixels(null, target, 0, stride, startX, startY, w, h);
                } else {
                    // The pixels are read as 8888 ARGB through DirectGraphics. Low-memory mode
                    // uses readScreenPixels instead.
                    directGraphics.getPixels(target, 0, stride, startX, startY, w, h, DirectGraphics.TYPE_INT_8888_ARGB);
                }
                if (actW != adjW || actH != adjH) {
                    for (int i = actH - 1; i >= 0; i--) {
                        System.arraycopy(output, i * actW, output, xOff + (i + yOff) * adjW, actW);
                    }
                }
                if ((transform & 4) != 0) {
                    int start = 0;
                    int end = adjH;
                    int step = 1;
                    if ((transform & 1) != 0) {
                        start = adjH - 1;
                        end = -1;
                        step = -1;
                    }

                    int limit = adjW - 1;
                    int xStep = -adjH;
                    int xStart = (adjW - 1) * adjH;
                    if ((transform & 2) != 0) {
                        xStep = adjH;
                        xStart = 0;
                    }

                    int inputRowStep = step;
                    int inputOffset = start;
                    if (addBlend) {
                        blendAdd(input, inputOffset, xStart, inputRowStep, output, start, step, end, limit, xStep);
                    }

                    if (multiplyBlend) {
                        blendMultiply(input, inputOffset, xStart, inputRowStep, output, start, step, end, limit, xStep);
                    }
                } else {
                    int start = 0;
                    int end = adjH;
                    int step = 1;
                    if ((transform & 2) != 0) {
                        start = adjH - 1;
                        end = -1;
                        step = -1;
                    }

                    int limit = adjW - 1;
                    int xStep = 1;
                    int xStart = 0;
                    if ((transform & 1) != 0) {
                        xStep = -1;
                        xStart = adjW - 1;
                    }

                    int inputRowStep = step * width;
                    int inputOffset = start * width;
                    if (addBlend) {
                        blendAdd(input, inputOffset, xStart, inputRowStep, output, start, step, end, limit, xStep);
                    }

                    if (multiplyBlend) {
                        blendMultiply(input, inputOffset, xStart, inputRowStep, output, start, step, end, limit, xStep);
                    }
                }

                scaledWidth = adjW;
                scaledHeight = adjH;
                pixelsChanged = false;
                return output;
            } else {
                return input;
            }
        } else {
            return input;
        }
    }

    // Draws an anti-aliased line whose alpha goes from leftAlpha to rightAlpha.
    private static void drawGradientLine(Graphics gfx, int leftX, int leftY, int rightX, int rightY, int baseColor, int leftAlpha, int rightAlpha) {
        int dy;
        if ((rightX - leftX < 0 ? -(rightX - leftX) : rightX - leftX) > (rightY - leftY < 0 ? -(rightY - leftY) : rightY - leftY)) {
            if (rightX < leftX) {
                int tx = leftX;
                leftX = rightX;
                rightX = tx;
                int ty = leftY;
                leftY = rightY;
                rightY = ty;
                int ta = leftAlpha;
                leftAlpha = rightAlpha;
                rightAlpha = ta;
            }

            int dx = rightX - leftX;
            dy = rightY - leftY;
            int slope = 0;
            if (dx != 0) {
                slope = (dy << 16) / dx;
            }

            int start = leftX;
            int slopeVal = slope;
            int accY = (leftY << 16) + 0;
            int accYNext = accY + slope;
            int end = rightX;
            int alphaDelta = 0;
            if (dx != 0) {
                alphaDelta = (rightAlpha - leftAlpha << 16) / dx;
            }

            int[] line = Font2.getLineBuffer((int[]) null);
            int alpha = leftAlpha << 16;
            for (int sx = start; sx < end; sx++) {
                int accYInt = accYNext >> 16;
                int accYFrac = accYNext & 65535;
                int a;
                line[0] = ((a = 65535 - accYFrac) >> 8) * alpha & -16777216 | baseColor;
                a = accYFrac >> 8;
                line[1] = a * alpha & -16777216 | baseColor;
                drawPixelsRGB(gfx, line, 0, 1, sx, accYInt, 1, 2, true, true, 0);
                accYNext += slopeVal;
                alpha += alphaDelta;
            }
        } else {
            if (rightY < leftY) {
                int tx = leftX;
                leftX = rightX;
                rightX = tx;
                int ty = leftY;
                leftY = rightY;
                rightY = ty;
                int ta = leftAlpha;
                leftAlpha = rightAlpha;
                rightAlpha = ta;
            }

            int dx = rightX - leftX;
            dy = rightY - leftY;
            int slope = 0;
            if (dy != 0) {
                slope = (dx << 16) / dy;
            }

            int start = leftY;
            int slopeValX = slope;
            int accX = (leftX << 16) + 0;
            int accXNext = accX + slope;
            int end = rightY;
            int alphaDelta = 0;
            if (dy != 0) {
                alphaDelta = (rightAlpha - leftAlpha << 16) / dy;
            }

            int alpha = leftAlpha << 16;
            int[] column = Font2.pairBuffer;
            for (int sy = start; sy < end; sy++) {
                int accXInt = accXNext >> 16;
                int accXFrac = accXNext & 65535;
                int a;
                column[0] = ((a = 65535 - accXFrac) >> 8) * alpha & -16777216 | baseColor;
                a = accXFrac >> 8;
                column[1] = a * alpha & -16777216 | baseColor;
                drawPixelsRGB(gfx, column, 0, 2, accXInt, sy, 2, 1, true, true, 0);
                accXNext += slopeValX;
                alpha += alphaDelta;
            }
        }
    }

	// The play screen's step each frame: scripts, objects and the camera. Nothing else runs them
	// while playing.
	private static void updatePlayScreen() {
		updateLevel();
	}

	// Levels 5 and 6 are the ones whose background sways (see updateCamera).
	private static boolean isSwayEnabled() {
		return level == 5 || level == 6;
	}

	// No level is flagged as under water.
	static boolean isUnderwater() {
		return false;
	}

	// Ship passes sound effect ids here (10 and 14 on hits, 11 for a decoy).
	static void playSoundEffect(int soundId) {
		play(soundId);
	}

	// MIDP 2 cannot read the screen back, so the buffer keeps what it holds.
	private static void readScreenPixels(Image image, int[] pixels, int offset, int stride,
			int x, int y, int width, int height) {
	}

	// Restarts the frame clock, so the time spent starting a level is not one long frame.
	private static void restartFrameClock() {
		lastTickTime = System.currentTimeMillis();
	}

}
