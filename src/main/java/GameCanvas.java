import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Camera,Runnable,Updatable, GameConstants{
	public static int frameCount = 0;
	private static int currentScreen;
	private static int previousState;

	private static int nextScreen;
	private static boolean screenChangePending;
	private static boolean pendingFlag;
	
	private static int frameCount2;
	private static int introTimer;
    public static int level;
	
	public static short[][][] tileMap;
	private static boolean hasSave;
    public static boolean paused;

    public static boolean highQuality;
    
    public static int cameraX;
    public static int cameraY;
    
    public static int loadStep;
    
    private static int timeLimit;
    
	
	private static boolean enabled;
	private static boolean bonusReady;
	/**
	 * Resource paths, ten in all. They match the length of levelOrder and levelCodes, which
	 * suggests one entry per level.
	 */
	private static String[] labels = 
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
	public static int cameraX2;
	public static int cameraY2;
	public static Font2[] fonts = new Font2[2];
	
	private static Font2 menuSprite;
	private static Font2 menuLabel;
	private static Font2 boardLabel;
	public static Font2 clipLevel;
	/**
	 * Created eagerly during class initialization. menuCursor and camera start as null until
	 * assigned.
	 */
	private static Actor menuSelector = new Actor();
	private static Actor menuCursor;
	private static Actor camera;
	private static Image backgroundImage = null;
	private static Graphics backGraphics = null;
	static int[][] levelTiles;
	static int[] levelTimes;
	static int[][] pathAngles;
	
	/**
	 * Eleven entries where -1 marks a slot with no mapping. The non-negative values run 0 to 6 in
	 * order, so they can serve as compact indices into a seven-element array.
	 */
	private static int[] redChannelBuffer = 
	{
	        0, -1, 1, 2, -1, 3, 4, -1, 5, 6, -1
	};
	
	
	/**
	 * Fifty entries where -1 marks a slot with no layer. Any lookup into this table must check for
	 * -1 before using the result as an index.
	 */
	private static int[] layerIds = 
	{
            1, -1, 0, 0, -1, 2, -1, -1, -1, -1, 4, -1, 3, 3, -1, 4, -1, 3, 3, -1,
            2, -1, -1, -1, -1, 6, -1, 5, 5, 5, 6, -1, 5, 5, 5, 2, -1, -1, -1, -1,
            -1, -1, 7, 7, 7, -1, -1, 7, 7, 7
	};
	
	private static boolean[] collisionFlags = null;
	
	/**
	 * -1 on both axes means no cursor position has been set yet.
	 */
	private static int cursorX = -1;
	private static int cursorY = -1;
	private static boolean cursorVisible = false;
	
	
	private static int[] indexMap = new int[8];
	
	private static int[] itemSlots;
	
	/**
	 * Fixed capacity of 20 item ids. Code that fills this array must stay within that bound.
	 */
	private static int[] itemIds = new int[20];
	
	private static int selectedItem;
	private static int scrollTop;
	private static int currentScroll;
	private static int maxScroll;
    private static int nextScreen2;
    
    private static int[] attackFrames =
    {
        57, 74, 58, 62, 63, 65, 67
    }; 
    
    private static int[] idleFrames =
    {
        76, 77, 62, 63, 55, 67
    };
    
    private static int[] levelOrder =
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
    
    private static int[] jumpFrames =
    {
        27, 29, 68
    };
    
    
    private static int[] deathFrames =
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
    
    private static boolean introSkipped;
    private static boolean dirty;
    private static int messageType;
    
    private static int lastKey2;
    private static String currentText;
    private static int keyPressed;
    private static boolean loaded;
    private static int barHeight;
    private static byte[] saveData = null;
    
    
    private static int[][] gridA;
    private static int[][] gridB;
    
    
    private static int[][][] frameImagePixels;
    
    private static int[][][] tileData;
    private static int[] paletteIndices = 
    {
        10, 50, 100, 150, 200
    };
    
    
    
    static Image[][] animFrames;
    static Image[][][] animFrameSets;
    
    private static boolean dirty2;
    private static boolean hasSave2;
    
    /**
     * Ten entries, one per level index. Several levels share the same code, for example indices 2
     * and 3 both map to 2, so a code does not identify a single level.
     */
    private static int[] levelCodes = 
    {
       0, 1, 2, 2, 1, 3, 3, 1, 4, 4
    };
    
    private static int pendingLevel;
    private static boolean levelLoaded;
    
    public static boolean cameraLocked;
    private static int rotation = 0;
    private static int[] rotationSource; 
    private static int offsetX; 
    private static int offsetY; 
    
    private static int spriteDoubleWidth; 
    private static int spriteDoubleHeight; 

    public static int fontSize = 24;
    
	private static int[] sineTable;

	private static Image[] frames;

	private static int frameTick = 0;
	private static int frameIndex = 0;
	
    /**
     * Ten frame identifiers in two groups of five. The two halves appear to be alternate frame
     * sets indexed together.
     */
    private static int[] frameTable = 
    {
        829, 883, 919, 937, 955,
        667, 685, 703, 721, 739
    };
    /**
     * Delays are counted in ticks per animation frame. A larger value gives a slower animation, so
     * slow is 4, medium is 3 and fast is 2.
     */
    private static int frameDelayMedium = 3;
    private static int frameDelayFast = 2;
    private static int frameDelaySlow = 4;
    
    private static byte[][][] levelData;
    
    private static short[] cinematicIds;
    private static short[] cinematicMaxIds;
    private static short[] angleTable;
    
    private static byte[] bytesA;
    
    private static int spriteBase;
    
    public static int cameraX3;
    public static int scrollStep = 0;

    static boolean dialogOpen = false;

    private static int shakeX;
    private static int shakeY;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    public static boolean cameraSnap;
    public static int cameraX4;
    public static int cameraY3;
    public static int targetX;
    public static int targetY;
    
    private static int speedX;
    private static int speedY;
    public static int cinematicPhase;
    
    private static int maxSpeedX;
    private static int maxSpeedY;
    public static Sprite activeSprite;
    public static Sprite cameraTarget;
    /**
     * One cooldown counter per slot, four slots in total.
     */
    public static int[] cooldowns = new int[4];

    private static int shaking;
    /**
     * Sway and bob directions are kept as +1 or -1, so flipping one is a sign change. Bob starts
     * moving in the negative direction.
     */
    private static int swayDir = 1;
    private static int shakeTimer2;

    private static int bobStep;
    private static int bobPhase;
    private static int bobDir = -1;
    public static int bobOffset2;

    static
    {
        int[] arrD =
        {
            6, 7, 13, 7
        };
    }
    /**
     * Key sequence compared step by step, with cheatIndex tracking progress. The values are key
     * codes, so the order of entries matters.
     */
    private static int[] cheatKeys =
    {
            6, 13, 7, 13
    };
    private static int cheatIndex;
    public static boolean isDemo;
    private static boolean inputLocked2;
    private static Font2 soundPlayer;
    public static boolean hasCheckpoint = false;
    private static boolean optionFlag = false;

    private static boolean advanceFlag;

    static int[] bestTimes = new int[6];

    private static boolean flagB;
    private static boolean flagC;
    public static int scrollLimit;

    private static boolean debugMode = false;
    
    private static int maxSelection;
    private static int bobOffset;
    private static boolean bobUp;
    public static boolean hideCursor;

    private static boolean frozen;
    public static int textIndex;
    private static int barHeight2;

    private static boolean hasBonus;
    private static short[] glyphWidths;
    public static int difficulty;
    public static int languageId;

    public static boolean inputLocked;
    
    private static Image[] backgroundImages;

    public static Font2[] sprites = new Font2[40];

    private static Font2[] layerSprites = new Font2[5];

    public static String statusText;
    
    private static int animFrame;
    private static long fadeTimer;
    public static short[] messageMetrics;

    private static boolean needsRedraw;
    private static boolean redrawPending;
    public static int scaledFrameTime;

    static Sprite actors[];

    private static byte[] levelData2;

    static int actorCount;
    static long elapsedMillis;

    /**
     * The values are powers of two or zero, for example 128 is 2^7 and 4194304 is 2^22. They are
     * stored as long because 549755813888 is 2^39, which does not fit in an int.
     */
    private static long[] difficultyValues = 
    {
        256L, 128L, 4194304L, 4194304L, 128L,
        0L, 0L, 128L, 0L, 549755813888L
    };
    public static Ship player;
    public static Player altMenu;
    public static Player ally;
    public static Tank helper;
    
    private static int progressValue;
    public static int progressA;
    public static int progressB;
    static int[] pixelBuffer;
    static int[] bufferSize = new int[2];
    private static int[] currentSprite = new int[3];
    private static boolean lockedKeys;
    
	public static Graphics screenGraphics = null;
    private static Graphics clipGraphics = null;
    private static DirectGraphics directGraphics = null;
    
    private static Graphics lastGraphics = null; 

    static boolean stopRequested;
    static int exitCode;

	private static long pauseStartTime;
	private static boolean hasCursorFocus;


    /**
     * Default display size in pixels, with the landscape width larger than the height.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    
    
	private static Display display;
	private static boolean debugMode2;
	static MIDlet midlet;
	
	/**
	 * At 50 ms per frame the target rate is 20 frames per second.
	 */
	private static int frameIntervalMs = 50;
	private long lastFrameTime;

    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean running = true;
    
    static int tickCounter;
	private static long lastTickTime = 0;
	private static int accumulatedMs = 0;
    
    static int animTick;

    private static GameCanvas instance;

    private static byte[] keyStates;
    private static byte[] keyStatesPrev;

    /**
     * An out-of-range stamp value that no real tick count can equal, so comparing against it
     * always reports a mismatch.
     */
    private static int invalidStamp = -9999;

    private static int shakeTimer;

    private static Hashtable imageCache;
    
    private static Hashtable keyMapSecondary;

    /**
     * Matches ANGLE_UNIT, so the lookup tables hold one entry per angle step.
     */
    private static int angleResolution = 256;

    static Random random;
    
    static int intersectX;
    static int intersectY;

    private static int[] sinTable;

    private static int[] cosTable;

    static final int ANGLE_UNIT = 256;
    /**
     * Angles are in units of 256 per full turn, with integer division rounding down. For example,
     * 90 * 256 / 360 gives 64, 180 gives 128 and 270 gives 192. A full turn is exactly 256, so
     * code that masks an angle with 255 wraps it back into range.
     */
    static final int ANGLE_90 = 90 * ANGLE_UNIT / 360;
    static final int ANGLE_180 = 180 * ANGLE_UNIT / 360;
    static final int ANGLE_270 = 270 * ANGLE_UNIT / 360;
    static final int ANGLE_360 = 360 * ANGLE_UNIT / 360;

    private static int baseFrame = 804;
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
    
    private static byte[][] chunkData;
    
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
    
    private static byte[] stringBytes;

    private static int[] stringOffsets;

    private static String[] strings;
    
    private static String langEN = "EN";
    private static String langDE = "DE";
    private static String langFR = "FR";
    private static String langIT = "IT";
    private static String langES = "ES";
    private static String langBR = "BR";
    private static String langPT = "PT";

    private static String langJP = "JP";
    private static String langCN = "CN";
    private static String langKR = "KR";
    
    private static String langRU = "RU";
    private static String langTR = "TR";
    
    private static String langPL = "PL";
    private static String langCZ = "CZ";
    private static String langNL = "NL";

    private static RecordStore recordStore;
    private static int fillValue;
    private static int[] paletteBuffer;

    private static boolean lowMemory = true;
    
    static final boolean alwaysTrue = true;
    
    private static boolean unusedFlag = false;
    
    static int effectFlags = 0; 

    static int[][] pixelRows = null;

    static boolean pixelsChanged;

	static int scaledWidth;
    static int scaledHeight;

    private static Image menuImage = null;

    private static Graphics menuGraphics = null;
    
    private static int dirtyFlags = 0;
    
    private static int scrollOffset = 0;
    
	/**
	 * Stores the given state in level and recomputes highQuality from it. Only states 1, 4 and 7
	 * turn highQuality on, and every other value turns it off. Because of this, the flag never
	 * carries over from the previous state. The value is stored without any range check.
	 */
	private static void setState(int state){
		level = state;
		if (state == 1 || state == 4 || state == 7) 
		{			
		    highQuality=true;
		}
		else{
		    highQuality=false;
		}
	}
	

	/**
	 * True only when level is 8. isEndingState also accepts 9, so a caller that must catch both
	 * ending states should use that method instead.
	 */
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
	 * Menu states are 5 and 6. None of these checks overlaps with the highQuality states 1, 4 and
	 * 7 in setState.
	 */
	public static boolean isMenuState(){
        if (level==5 || level==6){
            return true;
        }
        else{
            return false;
        }
    }
	
	/**
	 * Queues a screen change instead of switching at once. The request is only recorded here: the
	 * current screen is saved as the previous state, the target is stored, and the pending flag is
	 * set. If a request is already waiting (nextScreen is not -1), the new one replaces it and the
	 * earlier request is lost, since the debug strings built below are thrown away. The sentinel
	 * check only works if whatever applies the change resets nextScreen to -1.
	 */
	public static void queueState(int state){
		    if (nextScreen!=-1){
	    	  // Debug messages; the built strings are discarded.
	    	  new StringBuffer().append("Trying to change state to:").append(state);
	    	  new StringBuffer().append("Next state queued already is:").append(nextScreen);
	    	 }
	    	// The previous state is taken before the target is overwritten, so it always records
	    	// the screen that was showing when the request was made. It is not the target of an
	    	// earlier queued request.
	    	previousState=currentScreen;
	    	nextScreen=state;
	    	screenChangePending=true;
	}

}
