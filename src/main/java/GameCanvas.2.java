import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The whole game runs as one screen state machine: handleState is called with the current screen
 * and an action code, where 0 is enter, 1 is per-frame logic, 2 is paint, 3 is leave, 4 is suspend
 * and 5 is resume, as the screen handlers use them.
 */
public final class GameCanvas extends FullCanvas implements Camera, Runnable, Updatable, GameConstants {

   public static int frameCount;
   private static int currentScreen;
   private static int previousState;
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
   private static String[] labels;
   public static int offsetY;
   public static Sprite[] fonts;
   private static Sprite menuSprite;
   private static Sprite boardLabel;
   public static Sprite clipLevel;
   private static Animation menuSelector;
   private static Animation menuCursor;
   private static Animation camera;
   private static Image backgroundImage;
   static int[][] levelTiles;
   static int[] levelTimes;
   private static boolean[] collisionFlags;
   private static int cursorX;
   private static int cursorY;
   private static int[] indexMap;
   private static int[] indexTable;
   private static int[] itemIds;
   private static int selectedItem;
   private static int nextScreen;
   private static int[] attackFrames;
   private static int[] idleFrames;
   private static int[] levelOrder;
   private static int[] jumpFrames;
   private static int[] deathFrames;
   private static boolean introSkipped;
   private static boolean dirty;
   private static int dialogId;
   private static String currentText;
   private static int keyPressed;
   private static byte[] saveData;
   private static int[][][] tileData;
   private static boolean musicOn;
   private static boolean soundOn;
   private static int[] levelCodes;
   private static Image[] frames;
   public static boolean isDemo;
   private static boolean soundEnabled;
   private static Sprite soundPlayer;
   public static boolean hasCheckpoint;
   private static boolean restartMusic;
   private static boolean advanceFlag;
   static int[] bestTimes;
   private static boolean summaryDone;
   private static boolean nextLevelStarted;
   public static int scrollLimit;
   private static boolean debugMode;
   public static boolean hideCursor;
   private static boolean frozen;
   private static boolean hasBonus;
   public static int difficulty;
   public static int languageId;
   public static boolean inputLocked;
   private static Image[] backgroundImages;
   public static Sprite[] sprites;
   public static String statusText;
   private static int animFrame;
   private static long fadeTimer;
   public static short[] messageMetrics;
   private static boolean needsRedraw;
   private static boolean redrawPending;
   static long elapsedMillis;
   public static Ship player;
   public static AltShip altMenu;
   private static int blinkTick;
   private static boolean lockedKeys;
   public static Graphics screenGraphics = null;
   static int exitCode;
   private static boolean hasCursorFocus;
   private static boolean debugEnabled;
   static MIDlet midlet;
   static int cursorAnimIndex;
   static int animTick;
   private static String encoding;

	/**
	 * Dispatches one action to the handler for currentScreen. Each case checks the action codes it
	 * cares about and returns, so an action a screen does not handle does nothing. A break out of
	 * the switch (the exit dialogs) skips the rest of that handler.
	 */
	private void handleState(int action) {
      switch(currentScreen) {
      case 1:
         if(action == 0) {
            loadResources("/1", 0, 1);
            encoding = "UTF-8";
            backgroundImages = new Image[2];
            sprites = new Sprite[40];
            inputLocked = false;
            // El idioma esta fijado a "EN", por lo que siempre resulta 0
            languageId = "EN" == "EN"?0:("EN" == "DE"?1:("EN" == "FR"?2:("EN" == "IT"?3:("EN" == "SP"?4:("EN" == "BR"?5:("EN" == "PT"?6:("EN" == "JP"?7:("EN" == "CN"?8:("EN" == "KR"?9:("EN" == "RU"?10:("EN" == "PL"?12:("EN" == "TR"?11:("EN" == "CZ"?13:("EN" == "NL"?14:0))))))))))))));
            // The JAD property is read twice. If it is missing or not "0", sound starts off and
            // hasSave stays false, so screen 3 asks the sound question (message 25) before music
            // starts.
            if(midlet.getAppProperty("HAS-SOUND-QUESTION") != null && midlet.getAppProperty("HAS-SOUND-QUESTION").equals("0")) {
               hasSave = true;
               musicOn = true;
               soundOn = true;
            } else {
               hasSave = false;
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
            soundPlayer = this.loadSprite(0, 1, true, true);
            closeStream();
            openResource("/7");
            byte[] imageBytes = decompressChunk(1);
            backgroundImages[1] = Image.createImage(imageBytes, 0, imageBytes.length);
            closeStream();

            needsRedraw = true;
            loadResources("/1", 0, 1);
            loadSave();

            if(difficulty == 0) {
               difficulty = 1;
            }
         }

         // The splash advances only after introTimer passes 6000, whatever the player presses.
         // Screen 4 is the loading screen, and cameraY names the screen it hands over to, here 3.
         if(action == 1 && introTimer > 6000) {
            cameraY = 3;
            cameraX = 0;
            this.queueState(4);
         }

         if(action == 2 && (needsRedraw || hasCursorFocus)) {
            // For the first 3000 of introTimer the soundPlayer frame is centred on white. For
            // example, a frame 100 wide is drawn at x = (320 - 100) >> 1 = 110. After that the
            // second background image is drawn on black.
            if(introTimer < 3000) {
               screenGraphics.setColor(-1);
               fillRect(screenGraphics, 0, 0, 320, 240);
               soundPlayer.paintFrame(screenGraphics, 0, 320 - soundPlayer.getFrameWidth(0) >> 1, 240 - soundPlayer.getFrameHeight(0) >> 1, 0, 0, 0);
            } else {
               screenGraphics.setColor(0);
               fillRect(screenGraphics, 0, 0, 320, 240);
               Image image = backgroundImages[1];
               drawImage(screenGraphics, image, 160, 120, 3);
            }

            // needsRedraw is set again after painting so the splash is painted every frame while
            // it runs.
            needsRedraw = true;
         }

         if(action == 3) {
            soundPlayer = null;
         }

         return;
      case 3:
         if(action == 0) {
            setPendingMessages(-1, -1, false);
            if(!hasSave) {
               showMessage(25, 0, false);
               introSkipped = true;
            } else {
               setPendingScreen(0, false);
            }

            animFrame = 1;
            fadeTimer = 0L;
            backgroundImages[1] = null;
         }

         if(action == 1) {
            int key;
            if(dirty) {
               dirty = false;
               // Dialog 25 is the sound question. keyPressed 1 means yes, which turns music and
               // sound on and starts screen 0 music. Any other answer leaves both off.
               if(dialogId == 25) {
                  if(keyPressed == 1) {
                     musicOn = true;
                     soundOn = true;
                     setPendingScreen(0, false);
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
            if(!introSkipped) {
               menuSprite.setPalette(0);
               this.camera.update(cursorAnimIndex);
               this.camera.x = 160;
               this.camera.y = 120;
               this.camera.paint();
            }

            // Texto intermitente
            if(!introSkipped && (System.currentTimeMillis() & 512L) != 0L) {
               String font = getText(35);
               int align = 3;
               int y = 210;
               int x = 160;
               String text_s = font;
               fonts[0].setPalette(0);
               fonts[0].drawString(screenGraphics, text_s, x, y, align, true);
            }
         }

         return;
      case 4:
         if(action == 0) {
            setPendingMessages(-1, -1, false);
            // cameraX chooses the loading-screen layout. Only layout 1 shows the board image, the
            // level title and a sliding marker.
            if(cameraX == 1) {
               boardLabel.load(true);
            }

            if(cameraX == 1) {
               if(menuSelector.sprite != boardLabel) {
                  menuSelector.setSprite(boardLabel);
               }

               menuSelector.setAnimation(0, -1);
               menuSelector.x = 20;
               menuSelector.y = 220;
            }

            bonusReady = false;
            enabled = true;
            loadStep = 0;
            // timeLimit is the number of loadNextStep calls that fill the bar. Layout 3, used
            // while playing, keeps the value from the previous load.
            switch(cameraX) {
            case 0:
               timeLimit = 10;
               break;
            case 1:
               timeLimit = 52;
               break;
            case 2:
               timeLimit = 4;
               break;
            case 4:
               timeLimit = 11;
               break;
            case 5:
               timeLimit = 1;
               break;
            default:
               break;
            }

            stopSound(0);
         }

         if(action == 3) {
            // Leaving the loading screen resets the layout to 3, so the next load uses the in-game
            // layout unless a caller sets cameraX again.
            cameraX = 3;
         }

         if(action == 1) {
            loadNextStep();
            // The target screen is queued once, when loading both is enabled and has a ready
            // bonus. Clearing enabled and setting cameraY to -1 stops it from being queued again
            // on later frames.
            if(enabled && bonusReady) {
               queueState(cameraY);
               enabled = false;
               cameraY = -1;
            }

            this.menuSelector.update(cursorAnimIndex);
         }

         if(action == 2) {
            setClip(0, 0, 320, 240);
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 240);
            if(cameraX == 1) {
               boardLabel.paintFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
               if(level != 10) {
                  drawText(getText(levelOrder[level]), 0, 160, 20, 7);
               }
            }

            screenGraphics.setColor(16777215);
            drawRect(20, 215, 280, 10);
            int width;
            // Bar width is 280 * loadStep / timeLimit, capped at 280. For example, step 26 of 52
            // gives 140 px. The fill is inset by 2 px and is 3 px narrower than that width.
            if((width = 280 * loadStep / timeLimit) > 280) {
               width = 280;
            }

            screenGraphics.setColor(16283648);
            fillRect(screenGraphics, 22, 217, width - 3, 7);
            if(cameraX == 1) {
               this.menuSelector.x = width + 20;
               this.menuSelector.y = 220;
               this.menuSelector.paint();
            }
         }

         return;
      case 6:
         if(action == 0) {
            setItems(0, attackFrames, 7);
            // Byte 7 of the save holds the highest level reached. -1 means no level has been
            // finished, so menu item 74 is disabled.
            if(saveData[7] == -1) {
               disableItem(74, true);
            }

            setPendingMessages(-1, 0, false);
            animFrame = 1;
            fadeTimer = 0L;
            needsRedraw = true;
            debugMode = false;

            try {
               // Menu music restarts when a screen asked for it, or when coming from the loader
               // with nothing playing. A sound error is swallowed so the menu still opens.
               if(restartMusic || !Animation.isPlaying(0) && previousState == 4) {
                  setPendingScreen(0, false);
               }
            } catch (Exception e1) {
            }

            restartMusic = false;
            // Item 58 follows the extra menu's state: it is hidden at -1, and otherwise uses one
            // of three label ids with bit 30 set.
            switch(ExtraMenu.getState()) {
            case -1:
               disableItem(58, true);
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
            indexMap[0] = selectedItem;
         }

         if(action == 1) {
            if(dirty) {
               dirty = false;
               fadeTimer = 0L;
               animFrame = 1;
               if(dialogId == 37 && keyPressed == 1) {
                  exitCode = -1;
                  // Confirming the exit dialog sets exitCode to -1 and breaks out of the switch,
                  // so this frame skips the key handling below.
                  break;
               }

               if(dialogId == 69 && keyPressed == 1) {
                  createDefaultSave();
                  queueState(27);
               }
            } else {
               if(isKeyJustPressed()) {
                  isDemo = !isDemo;
               }

               moveSelection();
               int key;
               if((key = this.findFirstReleasedKey()) == 18 || key == 5 || key == 11) {
                  playSound(0, 5);
                  // 268435455 = 0xfffffff: identificador del elemento sin los bits altos
                  if((itemIds[selectedItem] & 268435455) == 57) {
                     // New game goes straight to the difficulty screen (27) only when there is no
                     // progress in save bytes 7 and 8. Otherwise dialog 69 asks before the save is
                     // wiped.
                     if(saveData[7] <= -1 && saveData[8] <= 0) {
                        nextScreen = 4;
                        cameraY = 27;
                     } else {
                        nextScreen = 2;
                        showMessage(69, 0, true);
                     }
                  } else if((itemIds[selectedItem] & 268435455) != 58 && (itemIds[selectedItem] & 268435455) != 59 && (itemIds[selectedItem] & 268435455) != 60) {
                     if((itemIds[selectedItem] & 268435455) == 62) {
                        nextScreen = 4;
                        cameraY = 8;
                        indexMap[1] = 0;
                     } else if((itemIds[selectedItem] & 268435455) == 63) {
                        nextScreen = 4;
                        cameraY = 29;
                     } else if((itemIds[selectedItem] & 268435455) == 65) {
                        nextScreen = 4;
                        cameraY = 18;
                     } else if((itemIds[selectedItem] & 268435455) == 74) {
                        nextScreen = 4;
                        cameraY = 21;
                     } else if((itemIds[selectedItem] & 268435455) == 67) {
                        nextScreen = 2;
                        showMessage(37, 0, true);
                     }
                  } else {
                     nextScreen = 4;
                     cameraY = 31;
                  }
               }
            }

            // startShake(true) runs every logic frame on the menu screens, after input is handled.
            startShake(true);
         }

         if(action == 2) {
            if(redrawPending) {
               needsRedraw = true;
               redrawPending = false;
            }

            initMenu(true);
            this.menuSprite.setPalette(1);
            this.camera.update(cursorAnimIndex);
            this.camera.x = 160;
            this.camera.y = 120;
            this.camera.paint();
            if(!introSkipped) {
               drawMenuItems(130);
               setClip(0, 0, 320, 240);
            }
         }

         if(action == 4) {
            keyPressed = 0;
            stopAllSounds();
         }

         return;
      case 8:
         if(action == 0) {
            setItems(1, jumpFrames, 7);
            setPendingMessages(2, 0, false);
            animFrame = 1;
            fadeTimer = 0L;
            needsRedraw = true;
            if(saveData[7] == -1) {
               disableItem(68, true);
            }

            // Each toggle pair swaps the item shown: 27 and 28 for music, 29 and 30 for sound.
            // Which id appears depends on the current setting.
            replaceItem(musicOn?28:27, musicOn?27:28);
            replaceItem(soundOn?30:29, soundOn?29:30);
         }

         if(action == 3) {
            indexMap[1] = selectedItem;
         }

         if(action == 1) {
            if(dirty) {
               dirty = false;
               fadeTimer = 0L;
               animFrame = 1;
               if(dialogId == 69 && keyPressed == 1) {
                  createDefaultSave();
                  showNotice(getText(70));
                  introSkipped = true;
                  setItems(1, jumpFrames, 7);
                  setPendingMessages(2, 0, false);
                  animFrame = 1;
                  fadeTimer = 0L;
                  needsRedraw = true;
                  // Wiping the save rebuilds this menu in place. indexMap[0] is decremented,
                  // changing the main-menu slot that selection is restored from.
                  --indexMap[0];
                  if(saveData[7] == -1) {
                     disableItem(68, true);
                  }

                  replaceItem(musicOn?28:27, musicOn?27:28);
                  replaceItem(soundOn?30:29, soundOn?29:30);
               }
            } else {
               moveSelection();
               int key;
               if((key = this.findFirstReleasedKey()) != 18 && key != 5 && key != 11) {
                  if(key == 19) {
                     nextScreen = 4;
                     cameraY = 6;
                  }
               } else {
                  if((itemIds[selectedItem] & 268435455) == 68) {
                     nextScreen = 2;
                     showMessage(69, 0, true);
                  } else if((itemIds[selectedItem] & 268435455) == (musicOn?27:28)) {
                     nextScreen = 5;
                     musicOn = !musicOn;
                     if(hasSave) {
                        // Save bytes 2 and 3 store music and sound inverted, with 0 meaning on.
                        // They are written only when hasSave is set.
                        writeByte(saveData, 2, (byte)(musicOn?0:1));
                        writeSave();
                     }

                     replaceItem(musicOn?28:27, musicOn?27:28);
                     if(musicOn) {
                        setPendingScreen(0, false);
                     } else {
                        // musicOn is briefly set to true, presumably because stopSound acts only
                        // while music is enabled, then turned off again.
                        musicOn = true;
                        stopSound(0);
                        musicOn = false;
                     }
                  } else if((itemIds[selectedItem] & 268435455) == (soundOn?29:30)) {
                     nextScreen = 5;
                     soundOn = !soundOn;
                     if(hasSave) {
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

            startShake(true);
         }

         if(action == 2) {
            screenGraphics.setColor(-1);
            fillRect(screenGraphics, 0, 0, 320, 240);
            initMenu(true);
            this.camera.update(cursorAnimIndex);
            this.camera.x = 160;
            this.camera.y = 120;
            this.camera.paint();
            if(!introSkipped) {
               drawMenuItems(130);
               setClip(0, 0, 320, 240);
            }

            needsRedraw = true;
         }

         if(action == 4) {
            keyPressed = 0;
         }

         return;
      case 11:
         if(action == 0) {
            setItems(3, idleFrames, 6);
            setPendingMessages(2, 0, false);
            animFrame = 1;
            fadeTimer = 0L;
            // The selection is kept only when coming back from the options (12) or help (29)
            // screens, which return here.
            if(previousState != 12 && previousState != 29) {
               selectedItem = 0;
            }

            needsRedraw = true;
            blinkTick = animTick;
            advanceFlag = false;
         }

         if(action == 3) {
            indexMap[3] = selectedItem;
            // After an action that leaves the pause menu, the next visit opens on the first item.
            if(advanceFlag) {
               indexMap[3] = 0;
            }
         }

         if(action == 1) {
            if(dirty) {
               dirty = false;
               fadeTimer = 0L;
               animFrame = 1;
               if(dialogId == 79 && keyPressed == 1) {
                  cameraX = 2;
                  cameraY = 6;
                  indexMap[0] = 1;
                  this.queueState(4);
                  advanceFlag = true;
                  break;
               }

               if(dialogId == 37 && keyPressed == 1) {
                  exitCode = -1;
                  break;
               }

               // Dialog 78 restarts the level from the start: the checkpoint is cleared and the
               // level reloaded, not resumed.
               if(dialogId == 78 && keyPressed == 1) {
                  Ship.checkpoint = 0;
                  loadLevel(false);
                  this.queueState(14);
                  hideCursor = false;
                  advanceFlag = true;
                  break;
               }
            } else {
               moveSelection();
               int key;
               if((key = this.findFirstReleasedKey()) != 18 && key != 5 && key != 11) {
                  if(key == 19) {
                     advanceFlag = true;
                     if(hasBonus) {
                        nextScreen = 4;
                        cameraY = 26;
                        stopAllSounds();
                     } else {
                        nextScreen = 4;
                        cameraY = 14;
                     }
                  }
               } else {
                  playSound(0, 5);
                  if((itemIds[selectedItem] & 268435455) == 76) {
                     if(hasBonus) {
                        nextScreen = 4;
                        cameraY = 26;
                        stopAllSounds();
                     } else {
                        nextScreen = 4;
                        cameraY = 14;
                     }
                  } else if((itemIds[selectedItem] & 268435455) == 77) {
                     nextScreen = 2;
                     showMessage(78, 0, true);
                  } else if((itemIds[selectedItem] & 268435455) == 62) {
                     nextScreen = 4;
                     cameraY = 12;
                  } else if((itemIds[selectedItem] & 268435455) == 63) {
                     nextScreen = 4;
                     cameraY = 29;
                  } else if((itemIds[selectedItem] & 268435455) == 55) {
                     nextScreen = 2;
                     showMessage(79, 0, true);
                  } else if((itemIds[selectedItem] & 268435455) == 67) {
                     nextScreen = 2;
                     showMessage(37, 0, true);
                  }
               }

               startShake(true);
            }
         }

         if(action == 2) {
            if(needsRedraw || hasCursorFocus) {
               renderFrame();
               needsRedraw = false;
            }

            if(!introSkipped) {
               drawFrame(-1, -16777216, 20, 30, 280, 180);
               drawMenuItems(120);
               setClip(0, 0, 320, 240);
            }
         }

         if(action == 4) {
            keyPressed = 0;
         }

         return;
      case 12:
         if(action == 0) {
            setItems(2, jumpFrames, 7);
            disableItem(68, true);
            setPendingMessages(2, 0, false);
            replaceItem(musicOn?28:27, musicOn?27:28);
            replaceItem(soundOn?30:29, soundOn?29:30);
            animFrame = 1;
            fadeTimer = 0L;
            needsRedraw = true;
            selectedItem = 0;
         }

         if(action == 3) {
            indexMap[2] = selectedItem;
         }

         if(action == 1) {
            moveSelection();
            int key;
            if((key = this.findFirstReleasedKey()) != 18 && key != 5 && key != 11) {
               if(key == 19) {
                  nextScreen = 4;
                  cameraY = 11;
               }
            } else {
               if((itemIds[selectedItem] & 268435455) == (musicOn?27:28)) {
                  musicOn = !musicOn;
                  if(hasSave) {
                     writeByte(saveData, 2, (byte)(musicOn?0:1));
                     writeSave();
                  }

                  replaceItem(musicOn?28:27, musicOn?27:28);
                  if(musicOn) {
                     // soundOn is forced on for a moment so the confirm sound plays even when
                     // effects are off.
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
                  if(hasSave) {
                     writeByte(saveData, 3, (byte)(soundOn?0:1));
                     writeSave();
                  }

                  replaceItem(soundOn?30:29, soundOn?29:30);
               }

               if(selectedItem != 0) {
                  playSound(0, 5);
               }
            }

            startShake(true);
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
            setPendingMessages(-1, -2, false);
            if(level == 10) {
               setPendingMessages(5, -1, false);
            }

            cameraX = 3;

            try {
               int lives = Animation.getPlayerState(0);
               boolean isDead;
               // The level music (re)starts when nothing is playing, or when the player state read
               // is 5 or more. When the game is resumed from pause, frozen skips the restart once.
               if(!(isDead = Animation.isPlaying(0)) || isDead && lives >= 5) {
                  stopSound(0);
                  if(!frozen) {
                     setPendingScreen(levelCodes[level], true);
                  }

                  frozen = false;
               }
            } catch (Exception e1) {
            }

            hasBonus = false;
            inputLocked = false;
         }

         if(action == 1) {
            clearKeyStatesInner();
            int key;
            // Key 18, or lost focus while input is unlocked, pauses the game. The inputLocked flag
            // stops a second pause while screen 11 is queued. Level 10 never pauses this way.
            if(((key = this.findFirstReleasedKey()) == 18 || hasCursorFocus && !inputLocked) && level != 10) {
               inputLocked = true;
               if(key == 18) {
                  frozen = true;
               }

               this.queueState(11);
               Animation.stopAll();
               clearKeyStates();
            }

            if(level == 10 && key == 19) {
               cameraX = 2;
               if(ExtraMenu.isAvailable()) {
                  cameraY = 30;
               } else {
                  cameraY = 6;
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
            if(highQuality) {
               altMenu.animation.startAnimation(0, 1, true);
               altMenu.animation.x = 160;
               altMenu.animation.y = 120;
            } else {
               player.animation.startAnimation(63, 1, true);
               player.animation.x = 160;
               player.animation.y = 120;
            }

            setPendingMessages(-1, -1, false);
         }

         if(action == 1) {
            if(highQuality) {
               if(altMenu.animation.isFinished()) {
                  this.queueState(16);
               }
            } else if(player.animation.isFinished()) {
               this.queueState(16);
            }

            // The death sound plays on the single frame at the middle of the low-quality
            // animation.
            if(!highQuality && player.animation.frame == player.animation.getFrameCount() >> 1) {
               playSound(0, 7);
            }
         }

         if(action == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 240);
            if(highQuality) {
               altMenu.paint();
               altMenu.animation.paint();
            } else {
               player.paint();
               player.animation.paint();
            }
         }

         return;
      case 16:
         if(action == 0) {
            stopSound(0);
            if(highQuality) {
               altMenu.animation.setAnimation(0, -1);
               altMenu.animation.x = 160;
               altMenu.animation.y = 120;
               altMenu.reset(false);
            } else {
               player.animation.setAnimation(0, -1);
               player.animation.x = 160;
               player.animation.y = 120;
               player.reset(false);
            }

            if(Ship.lives <= 0) {
               setPendingMessages(2, -1, false);
            } else {
               setPendingMessages(7, 6, false);
            }
         }

         if(action == 1) {
            if(highQuality) {
               if(altMenu.animation.isFinished()) {
                  loadLevel(true);
                  // A life is spent only when the retry animation finishes. Ship.lives may reach 0
                  // here, which is the value screen 16 tests for game over.
                  --Ship.lives;
                  this.queueState(14);
               }
            } else if(player.animation.isFinished()) {
               loadLevel(true);
               --Ship.lives;
               this.queueState(14);
            }

            int key;
            if((key = this.findFirstPressedKey()) == 19 && cursorY != -1) {
               cameraX = 2;
               cameraY = 6;
               this.queueState(4);
            } else if((key == 18 || key == 5 || key == 11) && cursorX != -1) {
               setPendingMessages(-1, -1, false);
               if(highQuality) {
                  altMenu.animation.setAnimation(1, 1);
                  altMenu.animation.x = 160;
                  altMenu.animation.y = 120;
               } else {
                  player.animation.setAnimation(55, 1);
                  player.animation.x = 160;
                  player.animation.y = 120;
               }
            }

            clearKeyStates();
         }

         if(action == 2) {
            screenGraphics.setColor(16777215);
            fillRect(screenGraphics, 0, 0, 320, 240);
            if(highQuality) {
               altMenu.paint();
               altMenu.animation.paint();
            } else {
               player.paint();
               player.animation.paint();
            }

            if(Ship.lives <= 0) {
               fonts[0].drawString(screenGraphics, getText(38), 160, 180, 3, true);
            } else {
               fonts[0].drawString(screenGraphics, getText(80), 160, 180, 3, true);
            }
         }

         return;
      case 18:
         if(action == 0) {
            setPendingMessages(2, -1, false);
            statusText = formatString(statusText = getText(81), midlet.getAppProperty("MIDlet-Version"));
            fonts[1].setPalette(0);
            messageMetrics = fonts[1].wrapText(statusText, 300);
            loadStep = 208;
            // Scroll height is the line count times the line height plus 1. For example, 20 lines
            // of 9 px give 200, so text moves from y 208 up to -200, then wraps back.
            scrollLimit = messageMetrics[0] * (fonts[1].getLineHeight() + 1);

            try {
               if(restartMusic) {
                  setPendingScreen(0, false);
                  restartMusic = false;
               }
            } catch (Exception e1) {
            }
         }

         if(action == 1) {
            int key = this.findFirstPressedKey();
            int step = 2;
            if(key == 19) {
               if(debugMode) {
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
            // The black bands at the top and bottom hide the text as it scrolls in and out.
            fillRect(screenGraphics, 0, 0, 320, 20);
            fillRect(screenGraphics, 0, 220, 320, 20);
         }

         return;
      case 19:
         if(action == 0) {
            updateTimers();
            needsRedraw = true;
            summaryDone = false;
            setPendingMessages(-1, -1, false);
            stopSound(0);
         }

         if(action == 1) {
            int key;
            if((key = this.findFirstReleasedKey()) == 5 || key == 11) {
               updateTimers();
               if(level >= 9) {
                  debugMode = true;
                  cameraX = 2;
                  cameraY = 18;
                  this.queueState(4);
                  restartMusic = true;
               } else {
                  setState(level + 1);
                  nextScreen = 1;
                  cameraY = 14;
                  cameraX = 1;
                  nextLevelStarted = true;
                  hideCursor = false;
                  // Starting the next level resets energy according to difficulty: 1500 on
                  // difficulty 1 and 1000 otherwise. Save byte 7 is raised only when the new level
                  // is higher.
                  Ship.energy = difficulty == 1?1500:1000;
                  Ship.progress = 0;
                  Ship.health = 100;
                  if(level > saveData[7]) {
                     writeByte(saveData, 7, (byte)level);
                     writeSave();
                  }
               }

               summaryDone = true;
            }

            startShake(true);
         }

         if(action == 2 && !summaryDone) {
            renderFrame();
            needsRedraw = false;
            drawFrame(-1, -16777216, 20, 58, 280, 123);
            fonts[1].setPalette(1);
            if(animTick % 10 < 5) {
               fonts[1].drawString(screenGraphics, getText(36).toUpperCase(), 160, 165, 3, true);
            }

            fonts[0].drawString(screenGraphics, getText(101), 160, 73, 3, true);

            for(int i = 0; i <= 4; ++i) {
               fonts[1].setPalette(1);
               fonts[1].drawString(screenGraphics, getText(i + 96), 25, 88 + i * 15, 6, true);
               fonts[1].setPalette(2);
               if(i == 0) {
                  // Primera fila en formato m:ss
                  fonts[1].drawString(screenGraphics, "" + (bestTimes[i] / 60 == 0?"0:":bestTimes[i] / 60 + ":") + (bestTimes[i] % 60 < 10?"0" + bestTimes[i] % 60:bestTimes[i] % 60 + "") + "", 295, 88 + i * 15, 10, true);
               } else {
                  String s = elapsedMillisText(bestTimes[i], languageId);
                  fonts[1].drawString(screenGraphics, "" + s, 295, 88 + i * 15, 10, true);
               }
            }
         }

         return;
      case 20:
         if(action == 0) {
            setPendingMessages(2, -1, false);
            statusText = formatString(statusText = getText(81), midlet.getAppProperty("MIDlet-Version"));
            messageMetrics = fonts[1].wrapText(statusText, 300);
            loadStep = 208;
         }

         if(action == 1) {
            int key = this.findFirstPressedKey();
            int step = 2;
            if(key == 18 || key == 5 || key == 11) {
               step = 4;
            }

            // The scroll stops at y 50 and does not wrap.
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
         updateStage(action);
         return;
      case 26:
         updateHelpScreen(action);
         return;
      case 27:
         if(action == 0) {
            setItems(7, deathFrames, 7);
            setPendingMessages(2, 0, false);
            animFrame = 1;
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

            startShake(true);
         }

         if(action == 2) {
            screenGraphics.setColor(-1);
            fillRect(screenGraphics, 0, 0, 320, 240);
            initMenu(true);
            this.camera.update(cursorAnimIndex);
            this.camera.x = 160;
            this.camera.y = 120;
            this.camera.paint();
            fonts[0].drawString(screenGraphics, getText(46), 160, 80, 3, true);
            if(!introSkipped) {
               drawMenuItems(147);
               setClip(0, 0, 320, 240);
            }

            needsRedraw = false;
         }

         return;
      case 28:
         if(action == 0) {
            setPendingMessages(5, -1, false);
            statusText = getText(147);
            messageMetrics = fonts[1].wrapText(statusText, 300);
            loadStep = 208;
            scrollLimit = messageMetrics[0] * fonts[1].getLineHeight();
            soundEnabled = false;
            stopSound(0);
         }

         if(action == 1) {
            int key = this.findFirstPressedKey();
            // Screen 28 leaves on key 19, or automatically once the text has fully scrolled, since
            // soundEnabled is set then.
            if(key == 19 || soundEnabled) {
               setState(0);
               hasCheckpoint = false;
               nextScreen = 1;
               cameraY = 14;
               cameraX = 1;
               nextLevelStarted = false;
            }

            if(loadStep > -scrollLimit) {
               --loadStep;
            } else {
               soundEnabled = true;
            }

            // Holding one key pair nets +1 per frame, scrolling back. The other pair doubles the
            // upward speed.
            if(isKeyHeld(1) || isKeyHeld(8)) {
               loadStep += 2;
            }

            if(isKeyHeld(2) || isKeyHeld(14)) {
               --loadStep;
            }

            startShake(true);
         }

         if(action == 2) {
            boardLabel.paintFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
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
            setPendingMessages(7, 6, false);
            statusText = getText(145);
            fonts[1].setPalette(0);
            messageMetrics = fonts[1].wrapText(statusText, 300);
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
            setPendingMessages(-1, -1, false);
            ExtraMenu.open(getText(33), 0);
            stopSound(0);
         }

         if(action == 1) {
            int key = this.findFirstReleasedKey();
            int direction = 0;
            // Raw key codes are turned into the direction ids that ExtraMenu.handleKey expects.
            // Any other key sends 0.
            switch(key) {
            case 1:
            case 8:
               direction = 21;
               break;
            case 2:
            case 14:
               direction = 32;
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
            boolean backToCheckpoint;
            // handleKey returns true when the extra menu closes. Music is then asked to restart on
            // the main menu.
            if(backToCheckpoint = ExtraMenu.handleKey(direction)) {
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
         // An unknown state builds a message that is never shown, and the call does nothing else.
         new StringBuffer().append("State [").append(currentScreen).append("] is undefined.");
         break;
      }
   }
}
