import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Camera, Runnable, Updatable, GameConstants {
    public static int frameCount;
    private static int currentScreen;
    public static int level;
    public static short[][][] tileMap;
    public static boolean stateFlag;
    public static boolean highQuality;
    public static int cameraX;
    public static int loadStep;
    private static int timeLimit;
    private static boolean paused;
    private static boolean bonusReady;
    private static String[] labels;
    public static int cameraX2;
    public static int cameraY2;
    public static Font2[] fonts;
    private static Font2 menuSprite;
    private static Font2 menuLabel;
    private static Font2 boardLabel;
    public static Font2 clipLevel;
    private static Actor menuCursor;
    private static Actor camera;
    private static Image backgroundImage;
    private static Graphics backGraphics;
    static int[][] levelTiles;
    static int[] levelTimes;
    static int[][] pathAngles;
    private static int[] redChannelBuffer;
    private static int[] layerIds;
    private static boolean[] collisionFlags;
    private static int cursorX;
    private static int cursorY;
    private static boolean cursorVisible;
    private static int indexTable[];
    private static boolean loaded;
    private static byte[] saveData;
    private static int[][] gridA;
    private static int[][] gridB;
    private static int[][][] frameImagePixels;
    private static int[][][] tileData;
    static Image[][] imageSheet;
    static Image[][][] animFrames;
    private static boolean dirty2;
    private static boolean hasSave2;
    public static boolean cameraLocked;
    private static int rotation;
    private static int[] rotationSource;
    private static int offsetX;
    private static int offsetY;
    private static int spriteDoubleWidth;
    private static int spriteDoubleHeight;
    public static int fontSize;
    private static int[] sineTable;
    private static Image[] frames;
    private static int[] frameTable;
    private static byte[][][] levelData;
    private static short[] cinematicIds;
    private static short[] cinematicMaxIds;
    private static short[] angleTable;
    private static byte[] bytesA;
    private static int spriteBase;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    public static boolean cameraSnap;
    static int[] bestTimes;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean debugMode;
    public static int languageId;
    private static Image[] backgroundImages;
    public static Font2[] sprites;
    private static Font2[] layerSprites;
    static Sprite[] actors;
    private static byte[] levelData2;
    static int actorCount;
    static long elapsedMillis;
    public static Ship player;
    public static Player altMenu;
    static int[] pixelBuffer;
    public static Graphics screenGraphics = null;
    private static GameCanvas instance;
    private static InputStream resourceStream;
    private static int flagByte;
    private static boolean compressed;
    private static byte[][] records;
    private static String stageNameA;
    private static String stageNameB;
    private static String stageNameC;
    private static String stageNameD;
    private static String stageNameE;
    private static String stageNameF;
    private static String stageNameG;
    private static String stageNameH;
    private static String stageNameI;
    private static String stageNameJ;
    private static String stageNameK;
    private static String stageNameL;
    private static String stageNameM;
    private static String stageNameN;
    private static String stageNameO;

    private static boolean isStageLoaded() {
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
            // Step 0 always drops the caches and resets the pools, whatever the loading mode.
            if(loadStep == 0)
            {
                Font2.sharedCache = null;
                clearSprites();
                Sprite.spriteCache = null;
                Sprite.frameCache = null;
                Sprite.resetAll();
                frames = null;
                backgroundImage = null;
                backGraphics = null;
                Font2.resetPool(2);
                Font2.setPoolSize(2, 50);
                Font2.resetPool(3);
                Font2.setPoolSize(3, 700);
                Font2.resetPool(1);
                Font2.setPoolSize(1, 150);
                imageSheet = null;
                animFrames = null;
            }
            if(cameraX == 0)
            {
                switch(loadStep)
                {
                case 0:
                    {
                        StringBuffer stringbuffer = new StringBuffer();
                        stringbuffer.append("/");
                        String stageName = null;
                        switch(languageId)
                        {
                        case 0:
                            stageName = stageNameA;
                            break;

                        case 1:
                            stageName = stageNameB;
                            break;

                        case 2:
                            stageName = stageNameC;
                            break;

                        case 3:
                            stageName = stageNameD;
                            break;

                        case 4:
                            stageName = stageNameE;
                            break;

                        case 5:
                            stageName = stageNameF;
                            break;

                        case 6:
                            stageName = stageNameG;
                            break;

                        case 7:
                            stageName = stageNameH;
                            break;

                        case 8:
                            stageName = stageNameI;
                            break;

                        case 9:
                            stageName = stageNameJ;
                            break;

                        case 10:
                            stageName = stageNameK;
                            break;

                        case 11:
                            stageName = stageNameL;
                            break;

                        case 12:
                            stageName = stageNameM;
                            break;

                        case 13:
                            stageName = stageNameN;
                            break;

                        case 14:
                            stageName = stageNameO;
                            break;
                        }
                        String s = stringbuffer.append(stageName).toString();
                        String s1 = s;
                        int k1 = 0;
                        String s2 = s1;
                        clearStrings();
                        openResource(s2);
                        seekChunk(0);
                        // When the resource is compressed, chunk 0 is decompressed into memory
                        // first; otherwise the string table streams directly from the open
                        // resource.
                        if(compressed)
                        {
                            byte abyte0[] = decompressChunk(0);
                            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                            readStringTable(bytearrayinputstream);
                        } else
                        {
                            readStringTable(resourceStream);
                        }
                        closeStream();
                        unpackStrings();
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
                        short aword4[] = (short[])readObject(0);
                        fonts[1].setCharMap(aword4);
                        fonts[0].setCharMap(aword4);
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
                    // Each shared slot loads only if it is empty, because the level teardown keeps
                    // these slots.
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
                        if(menuLabel == null)
                        {
                            menuLabel = loadSprite(2, 1, true, true);
                            menuCursor = new Actor();
                            menuCursor.setSprite(menuLabel);
                            menuCursor.setAnim(0, -1);
                        }
                        int l1 = 0;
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
                        byte abyte1[] = decompressChunk(0);
                        backgroundImages[0] = Image.createImage(abyte1, 0, abyte1.length);
                        closeStream();
                        // Device setup runs last, after the fonts and menu assets exist.
                        DeviceSetup.init(GloftEWJI.instance, instance, 320, 240);
                        break;
                    }
                }
            } else
            if(cameraX == 1)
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
                        if(flagC)
                        {
                            frameImagePixels = null;
                            gridA = null;
                            tileData = null;
                            gridB = null;
                            pixelBuffer = null;
                            rotationSource = null;
                            sineTable = null;
                            resetLevelState(true);
                            levelData = null;
                            cinematicIds = null;
                            angleTable = null;
                            cinematicMaxIds = null;
                            bytesA = null;
                            cameraLocked = false;
                            levelData2 = null;
                            for(int i2 = 0; i2 < actorCount; i2++)
                            {
                                if(actors[i2] != null)
                                {
                                    actors[i2] = null;
                                }
                            }

                            Sprite.resetAll();
                            actorCount = 0;
                            player = null;
                            altMenu = null;
                            for(int j2 = 0; j2 < 40; j2++)
                            {
                                // Sprite slots 7, 16, 18, 25 and 33 stay loaded across levels;
                                // they match the slots step 7 of the first load fills once.
                                if(j2 != 7 && j2 != 16 && j2 != 18 && j2 != 33 && j2 != 25)
                                {
                                    sprites[j2] = null;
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
                        if(levelTiles != null)
                        {
                            for(int k2 = 0; k2 < levelTiles.length; k2++)
                            {
                                levelTiles[k2] = null;
                            }

                            levelTiles = null;
                        }
                        if(pathAngles != null)
                        {
                            for(int l2 = 0; l2 < pathAngles.length; l2++)
                            {
                                pathAngles[l2] = null;
                            }

                            pathAngles = null;
                        }
                        pixelBuffer = null;
                        openResource("/9");
                        int ai1[] = (int[])readObject(0);
                        // Level 10 has no entry in the time table and keeps bestTimes[5]
                        // unchanged.
                        if(level != 10)
                        {
                            bestTimes[5] = ai1[level];
                        }
                        closeStream();
                        break;
                    }

                case 1:
                    openResource("/10");
                    // Each level has 5 entries in layerIds, one for each layer slot 0 to 4; -1
                    // means the layer is absent. Slot 1 is never loaded here.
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
                        // Layers that share a sprite id reuse the sprite that is already loaded
                        // instead of decompressing it a second time.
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
                    // Level 10 reloads layer 2 with mode 3, caches all frames and uses palette 1;
                    // layers 2 and 3 end up as the same object.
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
                    openResource(labels[level]);
                    break;

                case 3:
                    {
                        Actor.initLayers(320, 240, 20, 20);
                        // Chunks 0 and 1 hold level data, and each present layer takes the next
                        // three chunks. The second argument is read before the first, e.g. layer 0
                        // uses chunks 3, 2 and 4.
                        int i3 = 2;
                        if(layerIds[level * 5] != -1)
                        {
                            Actor.loadLayer(0, decompressChunk(3), decompressChunk(2), decompressChunk(4), layerSprites[0], !isStageLoaded(), 16, 1, 1);
                            i3 += 3;
                        }
                        if(layerIds[level * 5 + 2] != -1)
                        {
                            Actor.loadLayer(2, decompressChunk(i3 + 1), decompressChunk(i3), decompressChunk(i3 + 2), layerSprites[2], false, 16, 0, 0);
                            i3 += 3;
                        }
                        if(layerIds[level * 5 + 3] != -1)
                        {
                            Actor.loadLayer(3, decompressChunk(i3 + 1), decompressChunk(i3), decompressChunk(i3 + 2), layerSprites[3], false, 16, 0, 0);
                            i3 += 3;
                        }
                        if(layerIds[level * 5 + 4] != -1)
                        {
                            Actor.loadLayer(4, decompressChunk(i3 + 1), decompressChunk(i3), decompressChunk(i3 + 2), layerSprites[4], false, 16, 0, 0);
                        }
                        if(highQuality)
                        {
                            cameraX2 = Camera.MAP_WIDTH;
                            cameraY2 = Camera.MAP_HEIGHT;
                        } else
                        {
                            cameraX2 = Actor.layerInfo[3][4];
                            cameraY2 = Actor.layerInfo[3][5];
                        }
                        openResource(labels[level]);
                        byte abyte2[] = decompressChunk(0);
                        byte abyte3[] = decompressChunk(1);
                        closeStream();
                        levelData2 = abyte2;
                        loadLevelLayout(abyte3);
                        break;
                    }

                case 4:
                    closeStream();
                    break;

                case 5:
                    loadLevel();
                    break;

                case 6:
                    if(redChannelBuffer[level] != -1)
                    {
                        loadSpriteData();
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

                // Only in high quality: builds the rotated glow frames from sprite 21's pixels, so
                // rotationSource and frameTable must already be filled by loadSpriteAt(21) and the
                // level data.
                case 50:
                    if(highQuality)
                    {
                        pixelBuffer = new int[4864];
                        loadPixelData();
                        createSpriteImages();
                        // 306-entry lookup forming two parabolic halves that meet at 153 with the
                        // value 153; e.g. index 76 gives 76*76/153 = 37, and index 230 gives
                        // 76*76/153 = 37 again.
                        sineTable = new int[306];
                        for(int j3 = 0; j3 < sineTable.length; j3++)
                        {
                            if(j3 > 153)
                            {
                                sineTable[j3] = (306 - j3) * (306 - j3) / 153;
                            } else
                            {
                                sineTable[j3] = j3 * j3 / 153;
                            }
                        }

                        frames = new Image[frameTable.length];
                        for(int k3 = 0; k3 < frameTable.length; k3++)
                        {
                            rotation = frameTable[k3];
                            for(int l3 = 0; l3 < rotationSource.length; l3++)
                            {
                                int j4;
                                // Only the top 8 bits of each source pixel are used; a zero value
                                // stays zero, and any other value is shifted by the frame's
                                // rotation, wrapped mod 306, then replaced from sineTable.
                                if((j4 = rotationSource[l3] >>> 24) != 0)
                                {
                                    int k4 = (j4 + rotation) % 306;
                                    j4 = sineTable[k4];
                                }
                                // The looked-up value becomes the top byte and the low byte is
                                // fixed at 0xc0.
                                Font2.rgbBuffer[l3] = 0xc0 | j4 << 24;
                            }

                            frames[k3] = createImage(Font2.rgbBuffer, offsetX, offsetY, true);
                        }

                    }
                    break;

                case 51:
                    {
                        for(Sprite sprite = Sprite.lists[1]; sprite != null;)
                        {
                            Sprite sprite1 = sprite.links[1];
                            sprite.unlink();
                            sprite.release();
                            sprite = sprite1;
                        }

                        // Scroll bounds are the map size minus the 320x240 screen, e.g. a 960x480
                        // map gives maxX 640 and maxY 240.
                        minX = 0;
                        maxX = cameraX2 - 320;
                        minY = 0;
                        maxY = cameraY2 - 240;
                        saveGame(0);
                        writeSave();
                        updateCamera();
                        runScripts();
                        cameraSnap = true;
                        // For the stage levels, layer 0 is drawn once into a 320x240 off-screen
                        // image, and its sprite and layer data are then released; later frames
                        // have to use backgroundImage rather than layer 0.
                        if(isStageLoaded())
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
                        // Pool sizes are reset to the same values as at step 0, releasing whatever
                        // the load steps filled in.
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
                    // bit (loadStep - 8) of elapsedMillis is set, e.g. step 15 loads slot 7 if bit
                    // 7 is set. The l3 < 40 check drops step 48.
                    if(loadStep >= 8 && loadStep < 49)
                    {
                        int l3 = loadStep - 8;
                        if(l3 < 40 && (elapsedMillis & 1L << l3) != 0L)
                        {
                            // The StringBuffer is built and discarded; removing it changes
                            // nothing.
                            new StringBuffer().append("SPRITES --").append(loadStep - 8);
                            loadSpriteAt(loadStep - 8);
                        }
                    }
                    break;
                }
            } else
            if(cameraX != 5)
            if(cameraX == 2)
            {
                switch(loadStep)
                {
                case 0:
                    frameImagePixels = null;
                    gridA = null;
                    tileData = null;
                    gridB = null;
                    pixelBuffer = null;
                    rotationSource = null;
                    frames = null;
                    clipLevel = null;
                    sineTable = null;
                    resetLevelState(true);
                    levelData = null;
                    cinematicIds = null;
                    angleTable = null;
                    cinematicMaxIds = null;
                    bytesA = null;
                    cameraLocked = false;
                    break;

                case 1:
                    levelData2 = null;
                    for(int i3 = 0; i3 < actorCount; i3++)
                    {
                        if(actors[i3] != null)
                        {
                            actors[i3] = null;
                        }
                    }

                    Sprite.resetAll();
                    actorCount = 0;
                    player = null;
                    altMenu = null;
                    break;

                case 2:
                    for(int j3 = 0; j3 < 40; j3++)
                    {
                        if(j3 != 7 && j3 != 16 && j3 != 18 && j3 != 33 && j3 != 25)
                        {
                            sprites[j3] = null;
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
        // is skipped rather than retried; bonusReady latches once loadStep reaches timeLimit and
        // then stops further increments.
        if(!bonusReady && ++loadStep >= timeLimit)
        {
            bonusReady = true;
        }
    }

    private static void loadSpriteData()
    {
        openResource("/3");
        byte abyte0[] = decompressChunk(redChannelBuffer[level]);
        int i3 = 0;
        short word0 = readShort(abyte0, 0);
        i3 += 2;
        short word1 = readShort(abyte0, 2);
        i3 += 2;
        // The arrays get 500 spare entries beyond the paths read here.
        levelTiles = new int[word0 + 500][];
        levelTimes = new int[word0 + 500];
        pathAngles = new int[word0 + 500][];
        for(int j4 = 0; j4 < word0; j4++)
        {
            // Each pass overwrites levelTimes[j4], so only the last of the word1 values is kept.
            for(int k4 = 0; k4 < word1; k4++)
            {
                levelTimes[j4] = readShort(abyte0, i3);
                i3 += 2;
            }

            short word2 = readShort(abyte0, i3);
            i3 += 2;
            // A path read with fewer than one point makes the array size negative and throws.
            pathAngles[j4] = new int[word2 - 1];
            levelTiles[j4] = new int[word2 << 1];
            int i5 = 0;
            int j5 = 0;
            int k5 = 0x7fffffff;
            int l5 = 0x80000000;
            int i6 = 0x7fffffff;
            int j6 = 0x80000000;
            for(int k6 = 0; k6 < levelTiles[j4].length; k6 += 2)
            {
                short word3 = readShort(abyte0, i3);
                i3 += 2;
                short word4 = readShort(abyte0, i3);
                i3 += 2;
                if(k6 == 0)
                {
                    i5 = word3;
                    j5 = word4;
                }
                k5 = Math.min(word3, k5);
                l5 = Math.max(word3, l5);
                // Points are stored relative to the first point of the path and shifted into fixed
                // point by Camera.FIXED_SHIFT.
                levelTiles[j4][k6] = word3 - i5 << Camera.FIXED_SHIFT;
                i6 = Math.min(word4, i6);
                j6 = Math.max(word4, j6);
                levelTiles[j4][k6 + 1] = word4 - j5 << Camera.FIXED_SHIFT;
                // Segment index for point pair k6: (2k6 - 2) >> 2, so k6 = 2 gives 0 and k6 = 4
                // gives 1; k6 = 0 gives -1 and is skipped because the first point has no previous
                // point. A path of n points therefore gets n - 1 angles.
                int l6 = k6 - 2 + k6 >> 2;
                if(l6 >= 0)
                {
                    int i7 = levelTiles[j4][k6] - levelTiles[j4][k6 - 2];
                    int j7 = levelTiles[j4][k6 + 1] - levelTiles[j4][k6 - 1];
                    int k7 = computeAngle(i7, j7);
                    pathAngles[j4][l6] = k7;
                }
            }

            short aword5[] = new short[12];
            aword5[0] = 2;
            aword5[1] = (short)(spriteBase + actorCount);
            aword5[2] = (short)i5;
            aword5[3] = (short)j5;
            aword5[4] = 2048;
            aword5[5] = 2;
            aword5[7] = (short)j4;
            // The bounding box is widened by one unit on each side relative to the path origin;
            // e.g. x from 10 to 30 with origin 10 gives offset -1 and width 22. The width and
            // height are then clamped to at least 1.
            aword5[8] = (short)(k5 - i5 - 1);
            aword5[9] = (short)(i6 - j5 - 1);
            aword5[10] = (short)(l5 - k5 + 2);
            aword5[11] = (short)(j6 - i6 + 2);
            aword5[10] = (short)Math.max(aword5[10], 1);
            aword5[11] = (short)Math.max(aword5[11], 1);
            Sprite sprite = Sprite.create(2, 1, aword5);
            actors[actorCount++] = sprite;
        }

        closeStream();
    }

    private static Font2 loadSprite(int i, int j, boolean flag, boolean flag1)
    {
        Font2 font = new Font2();
        font.load(decompressChunk(i), 0);
        font.setBuffered(false);
        int k = 0;
        boolean flag2 = flag1;
        boolean flag3 = flag;
        int l = 0;
        int i1 = 0;
        int j1 = j;
        font.setMode(3);
        // Each set bit of j selects a frame set whose images are built, e.g. j = 3 builds sets 0
        // and 1. Images are built only when flag is true, and the raw data is freed only when both
        // flags are true.
        for(int k1 = 0; j1 >> k1 != 0; k1++)
        {
            if((j1 >> k1 & 1) != 0 && flag3)
            {
                font.buildImages(k1, 0, -1, -1);
            }
        }

        if(flag3 && flag2)
        {
            font.releaseData();
        }
        return font;
    }

    private static void loadResources()
    {
        try
        {
            String s = "/0";
            // The record table from "/0" is read once and kept; the current resourceStream is
            // saved and put back afterwards so that any open resource survives.
            if(records == null)
            {
                InputStream inputstream = resourceStream;
                resourceStream = getResource(s);
                int i2;
                records = new byte[i2 = readUnsignedByte()][];
                for(int k2 = 0; k2 < i2; k2++)
                {
                    int k3;
                    records[k2] = new byte[k3 = readUnsignedByte()];
                    readFully(records[k2], 0, k3);
                }

                try
                {
                    resourceStream.close();
                }
                catch(Exception _ex) { }
                resourceStream = inputstream;
            }
            Actor.allocTilesets(15);
            Actor.setCacheSize(100);
            openResource("/4");
            collisionFlags = new boolean[15];
            byte abyte0[] = null;
            for(int i2 = 0; i2 < 15; i2++)
            {
                if(!Actor.isTilesetLoaded(i2))
                {
                    abyte0 = decompressChunk(i2);
                }
                // If an already-loaded tileset skips decompression, abyte0 is still null from the
                // previous pass and this throws, which the outer catch turns into an early return.
                if(abyte0.length > 0)
                {
                    collisionFlags[i2] = true;
                    boolean flag = false;
                    // Tilesets 5 and above are loaded with the flag set.
                    if(i2 >= 5)
                    {
                        flag = true;
                    }
                    Actor.loadTileset(abyte0, flagByte, i2, flag);
                    abyte0 = null;
                } else
                {
                    collisionFlags[i2] = false;
                    abyte0 = null;
                }
            }

            closeStream();
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    private static void loadSpriteAt(int i)
    {
        sprites[i] = new Font2();
        sprites[i].load(decompressChunk(i), 0);
        sprites[i].setMode(3);
        long j = 1L << i;
        if(0L != 0L)
        {
            sprites[i].buildImages(0, 0, -1, -1);
        }
        // Sprite 21 is built at alpha 192, and its first image's pixels become rotationSource,
        // with its size held in offsetX and offsetY and the doubled size.
        if(i == 21)
        {
            sprites[i].setAlpha(0, 192);
            sprites[i].buildImages(0, 0, -1, -1);
            Image image = sprites[21].images[0][0];
            offsetX = image.getWidth();
            offsetY = image.getHeight();
            spriteDoubleWidth = offsetX << 1;
            spriteDoubleHeight = offsetY << 1;
            rotationSource = new int[offsetX * offsetY];
            image.getRGB(rotationSource, 0, offsetX, 0, 0, offsetX, offsetY);
        } else
        {
            sprites[i].setMode(3);
        }
    }

    /**
     * Loads the menu sprite only once; if flag is true, this method opens and closes "/5" itself,
     * otherwise the caller must already have it open.
     */
    private static void initMenu(boolean flag)
    {
        if(menuSprite == null)
        {
            if(flag)
            {
                openResource("/5");
            }
            menuSprite = loadSprite(1, 3, true, true);
            menuSprite.setPalette(1);
            camera = new Actor();
            camera.setSprite(menuSprite);
            camera.setAnim(0, -1);
            if(flag)
            {
                closeStream();
            }
        }
    }

    /**
     * The first argument goes to cursorY (drawn at the right) and the second to cursorX (drawn at
     * the left).
     */
    private static void setPendingMessages(int top, int bottom, boolean leftGear)
    {
        cursorX = bottom;
        cursorY = top;
        cursorVisible = leftGear;
    }

    private static void drawPendingMessages()
    {
        if(fonts[1] != null)
        {
            // Screens 16 and 17, and screen 14 on level 10, use palette 1.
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
            // -1 hides a corner label, -2 draws a small white triangle, and any other value is a
            // string id.
            if(cursorX != -1)
            {
                if(cursorX == -2)
                {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillTriangle(2, 230, 12, 230, 7, 238);
                } else
                {
                    fonts[1].drawString(screenGraphics, getString2(cursorX), 0, 240, 36, true);
                }
            }
            if(cursorY != -1)
            {
                if(cursorY == -2)
                {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillTriangle(310, 230, 318, 230, 315, 238);
                } else
                {
                    fonts[1].drawString(screenGraphics, getString2(cursorY), 320, 240, 40, true);
                }
            }
        }
    }

}
