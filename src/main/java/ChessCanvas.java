/*
 * Runs a 240×320 full-screen game on a single canvas. A game thread ticks input, update and
 * repaint about every 60 ms, and the int field screen chooses which update, paint and key handler
 * each tick uses. Most screen changes go through changeScreen: it paints the loading screen (2),
 * loads the target's resources on the calling thread, and updateLoading later switches to
 * nextScreen. A ScriptPlayer drives the story by calling executeCommand and by reading and writing
 * shared values through getState and setState; it waits while a text box, choice or fade is open.
 * Images and text tables are cached lazily by id in the static resources array, music lives in a
 * static Player array, and progress is kept in one record of a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the display and the Runnable that holds the game loop; ResourceConfig supplies
 * resourceNames and the panel color tables used below.
 */
public final class ChessCanvas extends Canvas implements Runnable, ResourceConfig {
   public Thread thread;
   /**
    * Incremented once per tick in run; updateTitle takes it modulo 4 to pick the logo jitter step.
    */
   public int frameCount;
   /**
    * Color list for drawPanel: every entry but the last is drawn as a nested rounded border, and
    * the last one fills the inside.
    */
   public static final int[] frameColors = new int[]{8995589, 12737280, 16742400, 8995589, 16700832};
   /**
    * Lines of /l_ch.txt, indexed by number throughout: for example 2 and 3 are the sound labels, 7
    * the pause text, 19 the next-stage text, 25 help, 26 about and 27 the character order of the
    * name glyph sheet.
    */
   public String[] texts;
   /**
    * Reassigned at the start of every paint; drawResourceRegion draws through it, so that method
    * only works inside paint.
    */
   public static DirectGraphics directGraphics;
   /**
    * Id of the current screen; paint, update and processInput all dispatch on it (2 loading, 3
    * battle, 4 menu, 18 title, 19 story, 20 logo and so on).
    */
   public int screen;
   /**
    * Story stage used by initStory and initBattle; the next-stage screen increments it and
    * saveGame stores it.
    */
   public int stage;
   /**
    * While true, the menu paints a quit prompt over itself and left/right no longer change the
    * selected item.
    */
   public static boolean exitConfirm;
   public static boolean quitConfirm;
   public static Image logoImage;
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   /**
    * Width of one CJK character; several screens center a string by multiplying its length by this
    * value.
    */
   public static int charWidth = stringWidth(font, "\u4e2d");
   public static int fontHeight = font.getHeight();
   private static String errorLog = "";
   public ScriptPlayer script = new ScriptPlayer(this);
   public int splashTimer;
   public int splashFrame;
   /**
    * Preloaded by the title screen; id 4 is drawn as the moving logo and id 5 is read as a text
    * table whose first line is the scrolling intro.
    */
   private static final int[] titleResources = new int[]{2, 3, 4, 5};
   private int logoX;
   private int logoY;
   private boolean logoMoving;
   private int fadeStep;
   private boolean introDone;
   private boolean fadeDone;
   /**
    * Read as (dy, dx) pairs, four pairs in eight bytes; updateTitle applies the first three pairs
    * and resets the logo on the fourth, so the logo shakes in a four-tick cycle.
    */
   public byte[] logoJitter = new byte[]{1, 0, -1, 1, -1, 1, 0, 1};
   /**
    * Pixels the scroll text is moved upward; a negative value pushes the first line below the top
    * of the view.
    */
   private int scrollOffset = 0;
   private String[] scrollLines;
   /**
    * Total text height in pixels including one extra blank line; it is never zero, which keeps the
    * divisions in paintScrollText defined.
    */
   private int scrollHeight;
   private int scrollWidth;
   private int scrollViewHeight;
   private int scrollStep;
   private boolean hideScrollBar;
   private boolean autoScroll;
   private int scrollColor;
   public static final int[] menuResources = new int[]{6, 2, 7, 8, 9, 10, 11};
   public ActorList menuActors = new ActorList(this);
   public Piece[] menuPieces;
   public int menuIndex;
   private int leftArrowOffset;
   private int rightArrowOffset;
   private boolean leftPressed;
   private boolean rightPressed;
   private int blinkTimer;
   private int blinkFrame;
   /**
    * Menu orbit state: the angle in degrees advances by orbitSpeed each paint, and orbitRadius is
    * the distance from the orbit center.
    */
   public int orbitAngle;
   public int orbitSpeed = 2;
   public int orbitRadius = 60;
   public static final int[] aboutResources = new int[]{2, 6};
   public static final int[] helpResources = new int[]{2, 6};
   /**
    * Screen to return to when help is left: 4 goes back to the menu, 3 to the battle after
    * releasing the help images, and -1 means nothing is pending.
    */
   public static int helpReturnScreen = -1;
   public static final int[] soundResources = new int[]{2, 6};
   /**
    * Image 22 serves as the glyph sheet for speaker names, and its height also sizes the story
    * bars.
    */
   private int[] storyResources = new int[]{22};
   public ActorList storyActors = new ActorList(this);
   public Image storyBackground;
   public int textX;
   public int textY;
   public boolean textAtTop;
   /**
    * Null outside a battle; getState keys 10 to 14 and setState keys 12 to 14 dereference it.
    */
   public BattleBoard board;
   public long lastTick;
   public long elapsed;
   /**
    * While set, processInput discards every key press.
    */
   public boolean inputLocked;
   private long lastKeyTime = 0L;
   private int tapCount = 0;
   private int lastKey;
   /**
    * Mask of a key pressed twice within 500 ms; keyReleased XORs released bits into it.
    */
   private int doubleTapKey;
   /**
    * Bit masks from mapKeyMask: heldKeys has a bit for each key that is down, pressedKeys collects
    * presses since the last poll, and releasedKeys collects releases. The key callbacks write them
    * on the event thread, and the game thread reads them under the same object lock.
    */
   private int heldKeys;
   private int pressedKeys;
   private int releasedKeys;
   private int lastKeyCode;
   private boolean paused;
   /**
    * transitionMode 0 means no fade, 1 fades stepping up from 0 and 2 fades stepping down from 5;
    * transitionStep holds the current step.
    */
   private int transitionStep = 5;
   private int transitionMode = 0;
   /**
    * When true, the loading screen draws nothing and switches as soon as loading is done, with no
    * progress delay.
    */
   public boolean instantLoad;
   /**
    * -1 when no screen change is pending; while it holds a screen id, update does not step the
    * script.
    */
   private int nextScreen = -1;
   private boolean loaded;
   /**
    * Loading delay counter: loadProgress grows by loadSpeed, which itself grows by one per tick.
    */
   private int loadProgress;
   private int loadSpeed;
   private Piece loadingPiece;
   public static Random random = new Random(System.currentTimeMillis());
   /**
    * Lazy cache that runs parallel to ResourceConfig.resourceNames; a null slot means the resource
    * is not loaded.
    */
   public static Object[] resources = new Object[ResourceConfig.resourceNames.length];
   /**
    * An open script choice: non-null choiceOptions takes over input, choiceMode picks how keys are
    * read and choiceVariable (-1 for none) receives the result.
    */
   public String[] choiceOptions;
   public int choiceIndex = 0;
   public int choiceMode;
   public int choiceVariable = -1;
   public static final String[] musicFiles = new String[]{"bgm.mid"};
   public static boolean soundOn = false;
   /**
    * One Player per musicFiles entry, created by initMusic; currentPlayer and currentTrack follow
    * the player last chosen by playTrack.
    */
   public static Player[] players = null;
   public static Player currentPlayer = null;
   public static int currentTrack = 0;
   /**
    * Dialogue box state: textLines is the wrapped text, shown linesPerPage lines at a time
    * starting at page textPage.
    */
   public int textPage;
   public int linesPerPage = 3;
   public String speakerName;
   public String[] textLines;
   public boolean textVisible;
   public int textWidth = 175;

   /**
    * Enters full-screen mode, loads the text table the screens index into, queues the title screen
    * (18) through the loading path and then prepares the music players; the game thread is not
    * started here.
    */
   public ChessCanvas(GameMidlet midlet) {
      this.setFullScreenMode(true);
      this.texts = readTextFile("/l_ch.txt");
      this.setScreen(18, false);
      this.initMusic();
   }

   private static int stringWidth(Font font, String text) {
      return font.stringWidth(text);
   }

   /**
    * Reports a caught exception with a short location tag such as "load" or "RUN" on standard
    * output.
    */
   public static void logError(Exception e, String where) {
      e.printStackTrace();
      System.out.println(new StringBuffer("Exception: ").append(where).toString());
      errorLog.concat(new StringBuffer(String.valueOf(e.getMessage())).append("^:").toString()).concat(where);
   }

   public final void setScreen(int next, boolean instant) {
      this.changeScreen(next, instant, (String)null, false);
   }

   /**
    * The order matters. showLoading switches to screen 2 and paints it before the possibly slow
    * loadScreen runs. Music and key state are reset so that nothing from the old screen carries
    * into the new one. scriptFlag is passed to ScriptPlayer.loadScript unchanged.
    */
   public final void changeScreen(int next, boolean instant, String scriptName, boolean scriptFlag) {
      this.nextScreen = next;
      this.instantLoad = instant;
      this.showLoading();
      this.loadProgress = 0;
      this.loaded = false;
      this.loadSpeed = 1;
      this.stopMusic();
      this.resetKeys();
      this.loadScreen(scriptName, scriptFlag);
   }

   /**
    * Sets up the screen held in nextScreen. An optional script is loaded before that screen's own
    * setup. loaded is set even when setup throws, so updateLoading still leaves the loading screen
    * after an error.
    */
   private void loadScreen(String scriptName, boolean scriptFlag) {
      try {
         if(scriptName != null && scriptName.length() > 0) {
            this.script.loadScript(scriptName, scriptFlag);
         }

         switch(this.nextScreen) {
         // Splash: restarts the frame timer, loads the splash strip (resource 0) and loads the
         // start script.
         case 0:
            this.splashTimer = 0;
            getResource(0);
            this.script.loadScript("/start.s", true);
            break;
         // Sound prompt: clears the cache and tries track 0, which plays only if soundOn is
         // already true.
         case 1:
            releaseAllResources();
            this.menuIndex = 0;
            playTrack(0);
            break;
         // Battle: the story actors and resources are dropped first, then a board is built for the
         // current stage.
         case 3:
            this.releaseStory();
            this.initBattle();
            break;
         case 4:
            System.out.println("ini cover");
            releaseAllResources();
            this.initMenu();
            break;
         case 6:
            initSoundSettings();
            break;
         case 7:
            this.initHelp();
            break;
         case 8:
            this.initAbout();
            break;
         case 12:
            this.initDefeat();
            break;
         case 13:
            this.initVictory();
            break;
         case 16:
            this.initNextStage();
            break;
         // Title: the logo starts at the bottom-right corner. The intro text starts three lines
         // below a three-line window and scrolls one pixel per tick, with no scroll bar.
         case 18:
            this.script.loadScript("/start.s", true);
            loadResources(titleResources);
            this.logoX = 240 - imageWidth(4);
            this.logoY = 320 - imageHeight(4);
            this.logoMoving = false;
            this.introDone = false;
            this.initScrollText(((String[])resources[5])[0], 0, -fontHeight * 3, 240 - charWidth, fontHeight * 3, 1, true, true);
            break;
         // Story: the menu is torn down before the stage's actors and background load.
         case 19:
            this.releaseMenu();
            this.initStory();
         }
      } catch (Exception e) {
         logError(e, "load");
         e.printStackTrace();
      }

      this.loaded = true;
   }

   /**
    * Commands 2, 3 and 13 call enterWait() themselves; the others leave that to the script.
    */
   public final void executeCommand(int command) {
      // Operands are read by position from the script's current command, starting at 1.
      switch(command) {
      case 0:
         System.out.println(new StringBuffer("scr-Paint ").append(this.script.getString(1)).toString());
         return;
      case 1:
         // Stores a boolean operand as 1 or 0 under the state key given by operand 1.
         this.setState(this.script.getValueAt(1), this.script.isTrue(2) ? 1 : 0);
         return;
      case 2:
         this.startTransition(this.script.getOperand(1));
         this.script.enterWait();
         return;
      case 3:
         // The options are the strings from operand 3 to the end of the command; operand 1 names
         // the variable to store into and operand 2 the choice mode that handleChoiceKey reads.
         String[] options = new String[this.script.commandLength() - 3];

         for(int i = 0; i < options.length; ++i) {
            options[i] = this.script.getString(i + 3);
         }

         this.showChoice(this.script.getOperand(1), this.script.getOperand(2), this.script.getString(3), options);
         this.script.enterWait();
         return;
      case 4:
         releaseAllResources();
         return;
      case 5:
         // The name must match the resource name in lower case, without a leading slash.
         releaseResourceByName(this.script.getString(1));
         return;
      case 6:
         // Preloads a resource by its slash-prefixed path, such as "/map.png", into the cache; the
         // result is discarded.
         findResource(this.script.getString(1));
         return;
      case 7:
         return;
      case 8:
         playTrack(this.script.getValueAt(1));
         return;
      case 9:
         this.stopMusic();
         return;
      case 10:
         this.storyActors.addActor(this.script.getValueAt(1), this.script.getString(2));
         return;
      case 11:
         // The actor is looked up by the name it was added with in command 10.
         this.setActorAction(this.storyActors.indexOfActor(this.script.getString(1)), this.script.getValueAt(2));
         return;
      case 12:
         // Operand 1 set to 0 hides the named actor. Any other value shows it: at the top when
         // operand 3 is 1, and near the bottom-right otherwise.
         if(this.script.getValueAt(1) == 0) {
            this.hideActor(this.storyActors.indexOfActor(this.script.getString(2)));
            return;
         }

         this.showActor(this.storyActors.indexOfActor(this.script.getString(2)), this.script.getValueAt(3) == 1);
         return;
      case 13:
         this.setText(this.script.getString(1), this.script.getString(2));
         // At the top, the box starts at x 60 beside the top bar; at the bottom, it sits three
         // text lines above y 316.
         this.textAtTop = this.script.getValueAt(3) == 1;
         if(this.textAtTop) {
            this.textX = 60;
            this.textY = 4;
         } else {
            this.textX = 2;
            this.textY = 316 - fontHeight * 3;
         }

         this.script.enterWait();
         return;
      case 14:
         // The path must equal "/" plus a resourceNames entry; any other path gives a null
         // background.
         this.storyBackground = (Image)findResource(this.script.getString(1));
         return;
      case 15:
         this.loadBattle(this.script.getString(1), this.script.getString(2), this.script.getString(3), this.script.getValueAt(4), this.script.getValueAt(5), this.script.getString(6), this.script.getString(7));
         return;
      case 16:
         this.board.setLabels(this.script.getString(1), this.script.getString(2));
         return;
      case 17:
         // restartLevel then falls into the empty default case.
         this.board.restartLevel();
      default:
      }
   }

   /**
    * Values the script can read by key. Keys 3 to 5 return the fixed bits 32, 64 and 16, which
    * mapKeyCode also returns for the same keys, so a script can compare key 2 against them. Keys
    * 10 to 14 need a board.
    */
   public final int getState(int key) {
      switch(key) {
      case 0:
         return this.screen;
      case 1:
         return this.splashFrame;
      case 2:
         return this.lastKeyCode;
      case 3:
         return 32;
      case 4:
         return 64;
      case 5:
         return 16;
      case 6:
         return soundOn?1:0;
      case 7:
         return this.introDone?1:0;
      case 8:
         return this.menuIndex;
      case 9:
         return this.stage;
      case 10:
         return this.board.gameState;
      case 11:
         return this.board.isLost()?1:0;
      case 12:
         return this.board.turnSide;
      case 13:
         return this.board.menuOpen?1:0;
      case 14:
         return this.board.menuLine;
      default:
         return 0;
      }
   }

   /**
    * Keys 2 to 5, 10 and 11 are read-only here: they fall to the default case and are only logged.
    */
   public final void setState(int key, int value) {
      switch(key) {
      case 0:
         this.screen = value;
         break;
      case 1:
         this.splashFrame = value;
         break;
      case 6:
         soundOn = value == 1;
         break;
      case 7:
         this.introDone = value == 1;
         break;
      case 8:
         this.menuIndex = value;
         break;
      case 9:
         this.stage = value;
         break;
      case 12:
         this.board.turnSide = value;
         break;
      case 13:
         this.board.menuOpen = value == 1;
         break;
      case 14:
         this.board.menuLine = value;
         break;
      default:
         break;
      }

      System.out.println(new StringBuffer("setCiden ").append(key).append(" = ").append(value).toString());
   }

   /**
    * Each of the three frames lasts 30 ticks. Since ticks are at least 61 ms apart, the splash
    * runs about 5.5 s or longer before the sound prompt (screen 1).
    */
   private void updateSplash() {
      ++this.splashTimer;
      if(this.splashTimer < 30) {
         this.splashFrame = 0;
      } else if(this.splashTimer < 60) {
         this.splashFrame = 1;
      } else if(this.splashTimer < 90) {
         this.splashFrame = 2;
      } else {
         this.setScreen(1, true);
      }
   }

   /**
    * Resource 0 is a vertical strip of three pictures: rows 0 to 89, rows 90 to 184, and
    * everything from row 185 down. Each is drawn centered (anchor 3) at the screen center.
    */
   private void paintSplash(Graphics g) {
      int width = imageWidth(0);
      int lastHeight = imageHeight(0) - 90 - 95;
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);
      if(this.splashFrame == 0) {
         drawResourceRegion(g, 0, 0, 0, width, 90, 0, 120, 160, 3);
      } else if(this.splashFrame == 1) {
         drawResourceRegion(g, 0, 0, 90, width, 95, 0, 120, 160, 3);
      } else {
         drawResourceRegion(g, 0, 0, 185, width, lastHeight, 0, 120, 160, 3);
      }
   }

   /**
    * Frame 5 of the six-frame icon sheet (resource 1) is drawn centered, with soft-key type 12,
    * which shows frames 3 and 4.
    */
   private void paintSoundPrompt(Graphics g) {
      fillScreen(g, 0);
      drawIconFrame(g, 5, 120, 160, 3);
      drawSoftKeys(g, 12, getImage(1), 240, 320);
   }

   /**
    * Bit 32 or 16 turns sound on, and bit 64 turns it off; both go to the title. setScreen runs
    * first because it stops music and clears the keys. playTrack(0) after it starts the looping
    * track, now that soundOn is true.
    */
   private void handleSoundPromptKey(int keys) {
      if((keys & 32) == 0 && (keys & 16) == 0) {
         if((keys & 64) != 0) {
            this.setScreen(18, false);
            soundOn = false;
         }
         return;
      }

      this.setScreen(18, false);
      soundOn = true;
      playTrack(0);
   }

   /**
    * Three phases run in order. While the fade that paintTitle reports is unfinished, fadeStep
    * advances. Then the logo jitters and the intro scrolls until isScrollAtEnd. Finally the logo
    * slides 6 px up and left per tick until it is entirely above the screen, and the title hands
    * over to the menu (screen 4).
    */
   private void updateTitle() {
      if(!this.fadeDone) {
         ++this.fadeStep;
      } else if(!this.isScrollAtEnd()) {
         // Step 3 of 4 snaps the logo back to its corner, so the drift from steps 0 to 2 never
         // builds up.
         int step = this.frameCount % (this.logoJitter.length >> 1);
         if(step == (this.logoJitter.length >> 1) - 1) {
            this.logoX = 240 - imageWidth(4);
            this.logoY = 320 - imageHeight(4);
         } else {
            this.logoY += this.logoJitter[step << 1];
            this.logoX -= this.logoJitter[(step << 1) + 1];
         }

         this.logoMoving = true;
         this.advanceAutoScroll();
      } else if(this.logoY > -imageHeight(4)) {
         // The logo leaves diagonally, and the phase ends once logoY reaches minus its own height.
         this.logoX -= 6;
         this.logoY -= 6;
      } else {
         this.introDone = true;
         releaseAllResources();
         this.setScreen(4, false);
      }
   }

   private void handleTitleKey(int keys, int held) {
      // Up and down keys scroll the intro by hand; bit 32 skips straight to the menu.
      this.scrollText(keys);
      if((keys & 32) != 0) {
         this.setScreen(4, false);
      }

   }

   private void paintTitle(Graphics g) {
      fillScreen(g, 0);
      // Resource 2 is drawn twice, the second copy mirrored (transform 2) just to its right,
      // giving a background twice its width.
      drawResource(g, 2, 0, 0, 0, 0);
      drawResource(g, 2, imageWidth(2), 0, 2, 0);
      drawResource(g, 3, 0, 320 - imageHeight(3) - 20, 0, 0);
      // The fade covers resource 3 only, and its return value is what lets updateTitle leave the
      // fade phase.
      this.fadeDone = drawFade(g, 0, 320 - imageHeight(3) - 20, imageWidth(3), imageHeight(3), true, this.fadeStep);
      if(this.logoMoving) {
         this.paintScrollText(g, 1, 6);
      }

      drawResource(g, 4, this.logoX, this.logoY, 0, 0);
   }

   /**
    * Wraps text at '^' and at width, then sets the view and scroll parameters; step is the pixel
    * change per key press or per automatic tick.
    */
   private void initScrollText(String text, int color, int offset, int width, int height, int step, boolean auto, boolean hideBar) {
      Vector lines = splitText(text, font, width, '^');
      this.scrollOffset = offset;
      this.scrollLines = new String[lines.size()];
      lines.copyInto(this.scrollLines);
      this.scrollWidth = width;
      this.scrollViewHeight = height;
      this.scrollHeight = (this.scrollLines.length + 1) * fontHeight;
      this.scrollStep = step;
      this.autoScroll = auto;
      this.scrollColor = color;
      this.hideScrollBar = hideBar;
   }

   /**
    * Up stops at offset 0. Down moves only when the text is taller than the view, and stops at
    * scrollHeight - scrollViewHeight, the offset that puts the trailing blank line at the bottom
    * of the view.
    */
   private void scrollText(int keys) {
      int step = this.scrollStep;
      if(isUpKey(keys) && this.scrollOffset > 0) {
         this.scrollOffset -= step;
         if(this.scrollOffset <= 0) {
            this.scrollOffset = 0;
         }
      } else if(isDownKey(keys) && this.scrollHeight > this.scrollViewHeight) {
         this.scrollOffset += step;
         if(this.isScrollAtEnd()) {
            this.scrollOffset = this.scrollHeight - this.scrollViewHeight;
         }
      }

   }

   /**
    * Used only by the title's automatic scroll; it stops at the same limit as a manual scroll.
    */
   private void advanceAutoScroll() {
      if(this.autoScroll) {
         this.scrollOffset += this.scrollStep;
         if(this.isScrollAtEnd()) {
            this.scrollOffset = this.scrollHeight - this.scrollViewHeight;
         }
      }

   }

   /**
    * For text no taller than the view, the limit is zero or negative, so any offset of 0 or more
    * already counts as the end.
    */
   private boolean isScrollAtEnd() {
      return this.scrollOffset >= this.scrollHeight - this.scrollViewHeight;
   }

   /**
    * The thumb height is view²/total and its top lies view·offset/total below y. For example, a
    * 312 px view over 624 px of text gives a 156 px thumb at y+156 when the offset is 312. Lines
    * are shifted up by scrollOffset, and the clip hides those outside the view.
    */
   private void paintScrollText(Graphics g, int x, int y) {
      int barHeight = this.scrollViewHeight * this.scrollViewHeight / this.scrollHeight;
      g.setClip(x, y, this.scrollWidth, this.scrollViewHeight);
      g.setColor(this.scrollColor);

      for(int i = 0; i < this.scrollLines.length; ++i) {
         g.drawString(this.scrollLines[i], x, y + -this.scrollOffset + i * fontHeight, 0);
      }

      if(this.scrollHeight > this.scrollViewHeight && !this.hideScrollBar) {
         g.setColor(16711680);
         g.fillRect(x + this.scrollWidth - 2, y, 1, this.scrollViewHeight + 1);
         g.setColor(16776960);
         g.fillRect(x + this.scrollWidth - 2, y + this.scrollViewHeight * this.scrollOffset / this.scrollHeight, 1, barHeight);
      }

      // Widens the clip again so that later drawing is no longer confined to the view.
      g.setClip(0, 0, 240, 340);
   }

   /**
    * Six orbiting actors (action 100) sit on an 80 px orbit, 60 degrees apart, whose angle falls 4
    * degrees per paint. Two pieces of random rank stand at (60, 290) and (180, 290). stage is
    * reset here, so Continue restores a stage only when a save exists.
    */
   private void initMenu() {
      loadResources(menuResources);
      this.menuIndex = 0;
      this.leftArrowOffset = 0;
      this.rightArrowOffset = 0;
      this.leftPressed = false;
      this.rightPressed = false;
      this.blinkFrame = 0;
      this.blinkTimer = 0;
      this.stage = 0;
      this.setAngles(0, 80, -4);

      for(int i = 0; i < 6; ++i) {
         this.menuActors.addActor(100, "");
         Sprite actor = this.menuActors.getLastActor();
         actor.x = 120;
         actor.posY = 140;
      }

      this.menuPieces = new Piece[2];

      for(int i = 0; i < this.menuPieces.length; ++i) {
         int type = Piece.rankOrder[randomInt(0, Piece.rankOrder.length - 1)];
         this.menuPieces[i] = new Piece(type);
         this.menuPieces[i].setState(3);
         this.menuPieces[i].x = 60 + i * 120;
         this.menuPieces[i].posY = 290;
      }

   }

   private void releaseMenu() {
      this.menuPieces = null;
      this.menuActors.clearActors();
      releaseAllResources();
      System.gc();
   }

   /**
    * An arrow press nudges that arrow 5 px outward for exactly one tick. The flag is cleared when
    * the offset is set, and the next tick finds both flags false and recenters the arrows.
    */
   private void updateMenu() {
      if(!this.leftPressed && !this.rightPressed) {
         this.rightArrowOffset = 0;
         this.leftArrowOffset = 0;
      } else if(this.leftPressed) {
         this.leftArrowOffset = -5;
         this.leftPressed = false;
      } else if(this.rightPressed) {
         this.rightArrowOffset = 5;
         this.rightPressed = false;
      }

   }

   private void paintMenu(Graphics g) {
      drawResource(g, 2, 0, 0, 0, 0);
      // The timer is compared before it increments, so old values 0 to 41 make a 42-paint cycle
      // with frame 1 shown once. Images 11 and 9 hold two frames side by side, which gives them a
      // brief blink.
      if(this.blinkTimer++ > 40) {
         this.blinkTimer = 0;
         this.blinkFrame = 1;
      } else {
         this.blinkFrame = 0;
      }

      this.orbitAngle += this.orbitSpeed % 360;

      for(int i = 0; i < 6; ++i) {
         Sprite actor = this.menuActors.getActor(i);
         // polarOffset packs the x and y parts into one int, and both parts are negated when the
         // actor is painted.
         int offset = polarOffset(this.orbitAngle + i * 60, this.orbitRadius);
         actor.paint(g, -((short)(offset >> 16)), -((short)(offset & 0xffff)), false);
      }

      drawFrame(g, this.blinkFrame, getImage(11), 120, 72, 0, 17, imageWidth(11) >> 1, imageHeight(11));
      drawFrame(g, this.blinkFrame, getImage(9), 120, 102, 0, 17, imageWidth(9) >> 1, imageHeight(9));
      drawResource(g, 10, 104, 102 + imageHeight(9), 0, 0);
      // Resource 8 holds the seven item labels stacked vertically, one row per menuIndex.
      int itemHeight = imageHeight(8) / 7;
      int boxWidth = imageWidth(8) + 20;
      int boxHeight = itemHeight + 8;
      // The box is anchored top-center (17) at y 280 - boxHeight/4, so it rises above the label
      // row drawn at y 280.
      drawPanel(g, 120, 280 - boxHeight / 4, boxWidth, boxHeight, (Image)null, ResourceConfig.colorsAlt, true, 0, 0, 17);
      drawFrame(g, this.menuIndex, getImage(8), 120, 280, 0, 17, imageWidth(8), itemHeight);
      int arrowWidth = imageWidth(7);
      // With boxWidth 100 and an arrow 10 wide, the left arrow starts at 120 - 50 - 10 - 1 = 59
      // and the mirrored right arrow at 59 + 100 + 10 + 1 = 170, the box's right edge.
      int arrowX = 120 - (anchorOffset(17, boxWidth, 1) >> 16 & 0xffff) - arrowWidth - 1;
      drawResource(g, 7, this.leftArrowOffset + arrowX, 279, 0, 0);
      drawResource(g, 7, this.rightArrowOffset + arrowX + boxWidth + arrowWidth + 1, 279, 2, 0);
      // A full-screen frame with the corner image flipped into each corner.
      drawPanel(g, 0, 0, 240, 320, getImage(6), ResourceConfig.colorsMain, false, imageWidth(6), imageHeight(6), 0);

      for(int i = 0; i < this.menuPieces.length; ++i) {
         this.menuPieces[i].paint(g, 0, 0, false);
      }

      drawSoftKeys(g, 4, getImage(1), 240, 320);
      // The quit prompt blacks out the whole menu and labels both bottom corners.
      if(exitConfirm) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 240 - font.stringWidth("\u786e\u8ba4\u9000\u51fa\uff1f") >> 1, 160, 36);
         g.drawString("\u786e\u8ba4", 0, 320, 36);
         g.drawString("\u8fd4\u56de", 240, 320, 40);
      }

   }

   private void setAngles(int angle, int radius, int speed) {
      this.orbitAngle = angle;
      this.orbitSpeed = speed;
      this.orbitRadius = radius;
   }

   // x offset in the high 16 bits, y offset in the low 16 bits
   private static int polarOffset(int angle, int radius) {
      // The angle is in degrees; FixedPoint converts it to radians before cos and sin are taken
      // and scaled by radius.
      long radians = FixedPoint.toRadians(FixedPoint.toFixed(angle));
      return (radius * FixedPoint.toInt(FixedPoint.cos(radians)) / FixedPoint.decimalScale << 16) + radius * FixedPoint.toInt(FixedPoint.sin(radians)) / FixedPoint.decimalScale;
   }

   private void handleMenuKey(int keys) {
      // Bits 1 and 2 step through the seven items with wraparound and flag the arrow nudge; both
      // are ignored while the quit prompt is up.
      if((keys & 1) != 0 && !exitConfirm) {
         this.menuIndex = wrapIndex(this.menuIndex, 7, -1);
         this.leftPressed = true;
      } else if((keys & 2) != 0 && !exitConfirm) {
         this.menuIndex = wrapIndex(this.menuIndex, 7, 1);
         this.rightPressed = true;
      }

      // When neither 32 nor 16 is pressed, only 64 matters, and only to dismiss the quit prompt.
      if((keys & 32) == 0 && (keys & 16) == 0) {
         if((keys & 64) != 0 && exitConfirm) {
            exitConfirm = false;
         }
         return;
      }

      // Confirming the quit prompt goes to the logo screen (20) instead of exiting at once; exit
      // happens from there.
      if(exitConfirm) {
         this.showLogo();
         exitConfirm = false;
         return;
      }

      // Item 0 starts the story, 1 restores a saved stage first, 2 opens the website and stays on
      // the menu, items 3 to 5 open screens 6, 7 and 8, and 6 raises the quit prompt.
      switch(this.menuIndex) {
      case 0:
         this.setScreen(19, false);
         return;
      case 1:
         try {
            // Record 1 holds the stage as element 0, a decimal string. If loadGame fails it
            // returns null, elementAt throws, and the catch still starts the story at the stage
            // initMenu reset to 0.
            if(hasSave(1)) {
               this.stage = Integer.parseInt(this.loadGame(1).elementAt(0).toString());
               this.setScreen(19, false);
               return;
            }

            this.setScreen(19, false);
            return;
         } catch (Exception e) {
            this.setScreen(19, false);
            return;
         }
      case 2:
         GameMidlet.openWebsite();
         break;
      case 3:
         this.setScreen(6, true);
         return;
      case 4:
         helpReturnScreen = 4;
         this.setScreen(7, true);
         return;
      case 5:
         this.setScreen(8, true);
         return;
      case 6:
         exitConfirm = true;
         return;
      default:
         break;
      }
   }

   private void initAbout() {
      System.out.println("initAbout");
      loadResources(aboutResources);
      // texts[26] is laid out 232 px wide in a 312 px view and scrolls one line height per key
      // press, with a scroll bar.
      this.initScrollText(this.texts[26], 0, 0, 232, 312, fontHeight, false, false);
   }

   private void paintAbout(Graphics g) {
      drawResource(g, 2, 0, 0, 0, 0);
      drawResource(g, 2, imageWidth(2), 0, 2, 0);
      drawPanel(g, 0, 0, 240, 320, getImage(6), frameColors, false, imageWidth(6), imageHeight(6), 0);
      this.paintScrollText(g, 4, 4);
      drawSoftKeys(g, 8, getImage(1), 240, 320);
   }

   private void handleAboutKey(int keys, int held) {
      this.scrollText(keys);
      // Back assigns screen directly instead of calling setScreen, so the menu returns without the
      // loading screen and without re-running initMenu.
      if(isBackKey(keys)) {
         this.screen = 4;
      }

   }

   private void initHelp() {
      System.out.println("initHELP");
      loadResources(helpResources);
      this.initScrollText(this.texts[25], 0, 0, 232, 312, fontHeight, false, false);
   }

   private static void releaseHelp() {
      for(int i = 0; i < helpResources.length; ++i) {
         releaseResource(helpResources[i]);
      }

   }

   private void paintHelp(Graphics g) {
      drawResource(g, 2, 0, 0, 0, 0);
      drawResource(g, 2, imageWidth(2), 0, 2, 0);
      drawPanel(g, 0, 0, 240, 320, getImage(6), frameColors, false, imageWidth(6), imageHeight(6), 0);
      this.paintScrollText(g, 4, 4);
      drawSoftKeys(g, 8, getImage(1), 240, 320);
   }

   private void handleHelpKey(int keys, int held) {
      this.scrollText(keys);
      // Leaving help, either way, clears helpReturnScreen; going back to the battle first releases
      // only the help images (2 and 6).
      if(isBackKey(keys)) {
         if(helpReturnScreen == 4) {
            this.screen = 4;
         } else if(helpReturnScreen == 3) {
            releaseHelp();
            this.screen = 3;
         }

         helpReturnScreen = -1;
      }

   }

   private static void initSoundSettings() {
      // Images 2 and 6 are shared with other screens, so they may already be cached.
      loadResources(soundResources);
   }

   private void paintSoundSettings(Graphics g) {
      drawResource(g, 2, 0, 0, 0, 0);
      drawResource(g, 2, imageWidth(2), 0, 2, 0);
      // The label is texts[2] in white when sound is on and texts[3] in grey when it is off,
      // centered in a full-width box.
      drawPanel(g, 120, 160, 240, fontHeight + 8, (Image)null, frameColors, true, 8, 8, 3);
      g.setColor(10066329);
      String label = this.texts[3];
      if(soundOn) {
         g.setColor(16777215);
         label = this.texts[2];
      }

      drawText(g, label, 120, 160, 3);
      drawSoftKeys(g, 9, getImage(1), 240, 320);
   }

   private void handleSoundSettingsKey(int keys) {
      if(isBackKey(keys)) {
         this.screen = 4;
      } else if(isConfirmKey(keys)) {
         // applySoundSetting then stops or restarts the current track to match the new flag.
         soundOn = !soundOn;
         this.applySoundSetting();
      }
   }

   private void initStory() {
      loadResources(this.storyResources);
      // Each stage adds its speakers by actor id and display name, and picks a background image by
      // path; actor ids 0 and 1, named by texts[29] and texts[30], appear in most stages.
      switch(this.stage) {
      case 0:
         this.storyActors.addActor(0, this.texts[29]);
         this.storyActors.addActor(1, this.texts[30]);
         this.storyActors.addActor(2, this.texts[34]);
         this.storyBackground = loadImage("/tkBg1.png");
         break;
      case 1:
         this.storyActors.addActor(0, this.texts[29]);
         this.storyActors.addActor(1, this.texts[30]);
         this.storyActors.addActor(3, this.texts[32]);
         this.storyBackground = loadImage("/tkBg2.png");
         break;
      case 2:
         this.storyBackground = loadImage("/tkBg2.png");
         this.storyActors.addActor(0, this.texts[29]);
         this.storyActors.addActor(1, this.texts[30]);
         this.storyActors.addActor(4, this.texts[31]);
         this.storyBackground = loadImage("/tkBg3.png");
         break;
      case 3:
         this.storyActors.addActor(0, this.texts[29]);
         this.storyActors.addActor(1, this.texts[30]);
         this.storyActors.addActor(2, this.texts[34]);
         this.storyBackground = loadImage("/tkBg1.png");
         break;
      case 4:
         this.storyActors.addActor(0, this.texts[29]);
         this.storyActors.addActor(1, this.texts[30]);
         this.storyBackground = loadImage("/tkBg2.png");
         break;
      case 5:
         this.storyBackground = loadImage("/tkBg4.png");
         this.storyActors.addActor(0, this.texts[29]);
         this.storyActors.addActor(1, this.texts[30]);
         this.storyActors.addActor(5, this.texts[35]);
         this.storyActors.addActor(6, this.texts[33]);
         break;
      case 6:
         this.storyActors.addActor(0, this.texts[29]);
         this.storyBackground = loadImage("/tkBg4.png");
         break;
      case 7:
         this.storyActors.addActor(0, this.texts[29]);
         this.storyActors.addActor(1, this.texts[30]);
         this.storyBackground = loadImage("/tkBg4.png");
      }

      // Text starts in the top bar; script command 13 moves it for each line of dialogue.
      this.textX = 4;
      this.textY = 0;
      this.textAtTop = false;
   }

   private void releaseStory() {
      // Drops the actors, the background and every cached resource before the battle builds its
      // own.
      this.storyActors.clearActors();
      this.storyBackground = null;
      releaseAllResources();
      System.gc();
   }

   private void setActorAction(int index, int action) {
      Sprite actor = this.storyActors.getActor(index);
      actor.selectAction(action);
   }

   private void hideActor(int index) {
      Sprite actor = this.storyActors.getActor(index);
      actor.hidden = true;
   }

   private void showActor(int index, boolean atTop) {
      Sprite actor = this.storyActors.getActor(index);
      actor.hidden = false;
      if(atTop) {
         actor.x = 65;
         // At the top, the actor's y lies 5 px above the bottom of the top bar; at the bottom it
         // is placed near the bottom-right corner, at (236, 316).
         actor.posY = fontHeight * 2 + getImage(22).getHeight() + 3;
      } else {
         actor.x = 236;
         actor.posY = 316;
      }

   }

   private void paintStory(Graphics g) {
      fillScreen(g, 0);
      // Both bars are two text lines plus the name-glyph height (image 22) plus 8 px tall.
      int barHeight = fontHeight * 2 + getImage(22).getHeight() + 8;
      drawPanel(g, 0, 0, 240, barHeight, getImage(6), ResourceConfig.colorsMain, true, imageWidth(6), imageHeight(6), 0);
      // 320 - h >> 1 means (320 - h) >> 1, because shifts bind more loosely than subtraction; this
      // centers the background vertically.
      drawImage(g, this.storyBackground, 0, 320 - this.storyBackground.getHeight() >> 1, 0, 0);
      drawPanel(g, 0, 320 - barHeight, 240, barHeight, getImage(6), ResourceConfig.colorsMain, true, imageWidth(6), imageHeight(6), 0);

      for(int i = 0; i < this.storyActors.getActorCount(); ++i) {
         Sprite actor;
         // Hidden actors stay in the list and are only skipped when painting.
         if(!(actor = this.storyActors.getActor(i)).hidden) {
            actor.paint(g, 0, 0, false);
         }
      }

      if(this.speakerName != null) {
         // The speaker name is cut from the glyph sheet in image 22, using texts[27] as the order
         // of characters.
         drawBitmapText(g, getImage(22), this.speakerName, this.texts[27], this.textX, this.textY, 0);
      }

      // Dialogue lines start just below the name glyphs.
      this.paintText(g, this.textX, this.textY + getImage(22).getHeight());
   }

   private void handleStoryKey(int keys) {
      // The script resumes only once the last page of the current text has been dismissed.
      if(this.nextTextPage(keys)) {
         this.script.resumeFromWait();
      }

   }

   private void initBattle() {
      // Each stage picks a map, a tile sheet, a background, the two actor ids and their names;
      // stages outside 0 to 6 build no new board.
      switch(this.stage) {
      case 0:
         this.loadBattle("/map1.bin", "/map.png", "/tkBg1.png", 10, 12, this.texts[29], this.texts[34]);
         return;
      case 1:
         this.loadBattle("/map2.bin", "/map.png", "/tkBg2.png", 10, 13, this.texts[29], this.texts[32]);
         return;
      case 2:
         this.loadBattle("/map3.bin", "/map.png", "/tkBg3.png", 10, 14, this.texts[29], this.texts[31]);
         return;
      case 3:
         this.loadBattle("/map4.bin", "/map.png", "/tkBg1.png", 10, 12, this.texts[29], this.texts[34]);
         return;
      case 4:
         this.loadBattle("/map5.bin", "/map.png", "/tkBg2.png", 10, 15, this.texts[29], this.texts[35]);
         return;
      case 5:
         this.loadBattle("/map6.bin", "/map.png", "/tkBg4.png", 10, 16, this.texts[29], this.texts[33]);
         return;
      case 6:
         this.loadBattle("/map7.bin", "/map.png", "/tkBg4.png", 10, 15, this.texts[29], this.texts[35]);
         return;
      default:
      }
   }

   private void loadBattle(String mapFile, String tileFile, String backgroundFile, int playerActor, int enemyActor, String playerName, String enemyName) {
      // The old board and all cached resources are dropped before the new board loads its level,
      // so the old images can be collected first.
      this.releaseBattle();
      this.board = new BattleBoard(this);
      this.board.loadLevel(tileFile, mapFile, backgroundFile, playerActor, enemyActor, playerName, enemyName);
   }

   private void releaseBattle() {
      releaseAllResources();
      this.board = null;
      System.gc();
   }

   private void updateBattle() {
      this.board.aiTurn();
   }

   private void paintBattle(Graphics g) {
      fillScreen(g, 0);
      this.board.paint(g);
   }

   private void handleBattleKey(int keys) {
      this.board.onKey(keys);
   }

   private void initVictory() {
      // Victory needs the result image 83 and the background 2.
      loadResource(83);
      loadResource(2);
   }

   private static void releaseVictory() {
      releaseResource(83);
      releaseResource(2);
      System.gc();
   }

   private void paintVictory(Graphics g) {
      fillScreen(g, 0);
      drawResource(g, 2, 0, 0, 0, 0);
      drawResource(g, 2, imageWidth(2), 0, 2, 0);
      drawImage(g, getImage(83), 120, 160, 0, 3);
      drawSoftKeys(g, 1, getImage(1), 240, 320);
   }

   private void handleVictoryKey(int keys) {
      // Bit 32 or 16 continues to the next-stage screen (16) without a loading delay.
      if((keys & 32) != 0 || (keys & 16) != 0) {
         releaseVictory();
         this.setScreen(16, true);
      }

   }

   private void initDefeat() {
      loadResource(84);
      loadResource(2);
   }

   private static void releaseDefeat() {
      releaseResource(84);
      releaseResource(2);
   }

   private void paintDefeat(Graphics g) {
      fillScreen(g, 0);
      drawResource(g, 2, 0, 0, 0, 0);
      drawResource(g, 2, imageWidth(2), 0, 2, 0);
      drawImage(g, getImage(84), 120, 160, 0, 3);
      drawSoftKeys(g, 1, getImage(1), 240, 320);
   }

   private void handleDefeatKey(int keys) {
      // Bit 32 or 16 releases the defeat images and returns to the menu through a normal loading
      // screen.
      if((keys & 32) != 0 || (keys & 16) != 0) {
         releaseDefeat();
         this.setScreen(4, false);
      }

   }

   private void initNextStage() {
      loadResource(2);
   }

   private static void releaseNextStage() {
      releaseResource(2);
   }

   private void paintNextStage(Graphics g) {
      fillScreen(g, 0);
      drawResource(g, 2, 0, 0, 0, 0);
      drawResource(g, 2, imageWidth(2), 0, 2, 0);
      // Centering by character count times charWidth assumes full-width characters.
      int left = 120 - (this.texts[19].length() * charWidth >> 1);
      int boxY = 160 - (fontHeight >> 1);
      drawPanel(g, 0, boxY, 240, fontHeight + 8, (Image)null, ResourceConfig.colorsMain, true, -1, -1, 0);
      g.setColor(0);
      g.drawString(this.texts[19], left, boxY + 4, 0);
      drawSoftKeys(g, 9, getImage(1), 240, 320);
   }

   private void handleNextStageKey(int keys) {
      // Both 32 and 64 advance the stage and start its story, but only 32 saves. Saving comes
      // after the increment, so the record holds the stage about to be played.
      if((keys & 32) != 0 || (keys & 64) != 0) {
         ++this.stage;
         if((keys & 32) != 0) {
            this.saveGame();
         }

         releaseNextStage();
         this.setScreen(19, false);
      }

   }

   public final void run() {
      // Spins without sleeping and runs a tick whenever more than 60 ms have passed; any exception
      // ends the loop after logging.
      try {
         while(true) {
            this.elapsed = System.currentTimeMillis() - this.lastTick;
            if(this.elapsed > 60L) {
               this.lastTick = System.currentTimeMillis();
               ++this.frameCount;
               this.processInput();
               this.update();
               this.repaint();
               // serviceRepaints waits for paint to finish, so lastKeyCode is cleared only after
               // the tick is drawn, and the script sees a key code for exactly one tick.
               this.serviceRepaints();
               Thread.yield();
               this.lastKeyCode = 0;
            }
         }
      } catch (Exception e) {
         logError(e, "RUN");
      }
   }

   private void update() {
      // When paused nothing runs. During a fade only the fade advances; otherwise the current
      // screen updates. The script is stepped last, and not on the loading screen, during a fade
      // or while a screen change is pending.
      if(!this.paused) {
         if(this.transitionMode != 0) {
            if(this.updateTransition()) {
               // When a transition finishes, the script is resumed only if it is waiting (state
               // 1), and any pending screen change starts now.
               if(this.script.state == 1) {
                  this.script.resumeFromWait();
                  // transitionMode is cleared only here, so the fade is considered over only when
                  // the script was waiting on it.
                  this.transitionMode = 0;
               }

               if(this.nextScreen != -1) {
                  // A screen change requested during the fade starts now, with the instant flag it
                  // was given.
                  this.setScreen(this.nextScreen, this.instantLoad);
               }
            }
         } else {
            switch(this.screen) {
            case 0:
               this.updateSplash();
               break;
            case 2:
               this.updateLoading();
               break;
            case 3:
               this.updateBattle();
               break;
            case 4:
               this.updateMenu();
               break;
            case 18:
               this.updateTitle();
            }
         }

         if(this.screen != 2 && this.transitionMode == 0 && this.nextScreen == -1) {
            this.script.update();
         }

      }
   }

   public final void paint(Graphics g) {
      // Fetched again for every Graphics passed in, because drawResourceRegion uses this static
      // field.
      directGraphics = DirectUtils.getDirectGraphics(g);
      g.setClip(0, 0, 240, 320);
      // The pause view replaces the current screen entirely, but an active fade is still drawn on
      // top.
      if(this.paused) {
         this.paintPause(g);
      } else {
         switch(this.screen) {
         case 0:
            this.paintSplash(g);
            break;
         case 1:
            this.paintSoundPrompt(g);
            break;
         case 2:
            this.paintLoading(g);
            break;
         case 3:
            this.paintBattle(g);
            break;
         case 4:
            this.paintMenu(g);
            break;
         case 6:
            this.paintSoundSettings(g);
            break;
         case 7:
            this.paintHelp(g);
            break;
         case 8:
            this.paintAbout(g);
            break;
         case 12:
            this.paintDefeat(g);
            break;
         case 13:
            this.paintVictory(g);
            break;
         case 16:
            this.paintNextStage(g);
            break;
         case 18:
            this.paintTitle(g);
            break;
         case 19:
            this.paintStory(g);
            break;
         case 20:
            paintLogo(g);
         }
      }

      if(this.transitionMode != 0) {
         this.paintTransition(g);
      }

   }

   /**
    * Returns the previous color so a caller can restore it.
    */
   private static int fillScreen(Graphics g, int color) {
      int previous = g.getColor();
      g.setColor(color);
      g.fillRect(0, 0, 240, 320);
      return previous;
   }

   private static void drawIconFrame(Graphics g, int frame, int x, int y, int anchor) {
      // Resource 1 is a single row of six equal-width frames.
      Image image = getImage(1);
      int frameWidth = image.getWidth() / 6;
      drawFrame(g, frame, image, x, y, 0, anchor, frameWidth, image.getHeight());
   }

   public static void drawSoftKeys(Graphics g, int type, Image image, int width, int height) {
      // Each frame is square, the image height on each side.
      int frameWidth = image.getHeight();
      int frameHeight = image.getHeight();
      int rightX = width - frameWidth - 1;
      int bottomY = height - frameHeight - 2;
      // left key frame in the high 16 bits, right key frame in the low 16 bits
      int frames = -1;
      // For example, 131071 is 0x1FFFF: the left key gets frame 1, and the right half, 0xFFFF,
      // casts to -1, which drawFrame skips. 196612 is 0x30004, giving frames 3 and 4. Types not
      // listed keep -1 in both halves and draw nothing.
      switch(type) {
      case 0:
      case 1:
         frames = 131071;
         break;
      case 2:
         frames = -65534;
         break;
      case 3:
         frames = 65538;
         break;
      case 4:
         frames = 262143;
         break;
      case 8:
         frames = -65532;
         break;
      case 9:
         frames = 65540;
         break;
      case 12:
         frames = 196612;
         break;
      default:
         break;
      }

      drawFrame(g, (short)(frames >> 16 & 0xffff), image, 1, bottomY, 0, 0, frameWidth, frameHeight);
      drawFrame(g, (short)(frames & 0xffff), image, rightX, bottomY, 0, 0, frameWidth, frameHeight);
   }

   public final synchronized void keyPressed(int keyCode) {
      // A press sets the key in both held and pressed and cancels any release recorded for it;
      // lastKeyCode keeps the code the script reads.
      int mask = this.mapKeyMask(keyCode);
      this.heldKeys |= mask;
      this.releasedKeys &= ~mask;
      this.pressedKeys |= mask;
      this.lastKeyCode = this.mapKeyCode(keyCode);
   }

   public final synchronized void keyReleased(int keyCode) {
      int mask = this.mapKeyMask(keyCode);
      this.releasedKeys |= mask;
      if(this.doubleTapKey != 0) {
         // A pending double-tap mask is XORed with all recorded releases.
         this.doubleTapKey ^= this.releasedKeys;
      }

   }

   private final synchronized int pollHeldKeys() {
      // Returns held keys, including keys released since the last poll so that a quick tap still
      // shows once, then removes the released bits by XOR.
      int keys = this.heldKeys;
      this.heldKeys ^= this.releasedKeys;
      return keys;
   }

   private final synchronized int pollPressedKeys() {
      // Edge-triggered: returns every key pressed since the last poll and clears them, so each
      // handler sees a press only once.
      int keys = this.pressedKeys;
      this.pressedKeys = 0;
      return keys;
   }

   private final void resetKeys() {
      this.lastKeyTime = 0L;
      this.tapCount = 0;
      this.lastKey = 0;
      this.doubleTapKey = 0;
      this.heldKeys = 0;
      this.pressedKeys = 0;
      this.releasedKeys = 0;
      this.lastKeyCode = 0;
   }

   private static boolean isConfirmKey(int keys) {
      return (keys & 16) != 0 || (keys & 128) != 0 || isLeftSoftKey(keys);
   }

   private static boolean isBackKey(int keys) {
      // Bit 1048576 is what mapKeyMask gives the '#' key, so '#' also acts as back.
      return (keys & 64) != 0 || (keys & 1048576) != 0;
   }

   private static boolean isLeftSoftKey(int keys) {
      return (keys & 32) != 0;
   }

   private static boolean isUpKey(int keys) {
      // Bits 4 and 8 also come from the 2 and 8 number keys in mapKeyMask, so those keys scroll as
      // well.
      return (keys & 4) != 0 || (keys & 256) != 0;
   }

   private static boolean isDownKey(int keys) {
      return (keys & 8) != 0 || (keys & 2048) != 0;
   }

   private final int mapKeyCode(int keyCode) {
      // Math.abs makes negative and positive forms of a code match the same numbers.
      int code = Math.abs(keyCode);
      // Game actions are tested first, so a key the device maps to a direction wins over its raw
      // code. The directions and the 2, 4, 6, 8 and 5 number keys share codes (1, 2, 5, 6 and 16).
      // The other number keys and '*' and '#' return their character codes, and unknown keys give
      // 0.
      if(this.getGameAction(keyCode) == LEFT) {
         return 2;
      }
      if(this.getGameAction(keyCode) == RIGHT) {
         return 5;
      }
      if(this.getGameAction(keyCode) == UP) {
         return 1;
      }
      if(this.getGameAction(keyCode) == DOWN) {
         return 6;
      }
      if(code == 20 || code == 5) {
         return 16;
      }
      if(code == 22 || code == 6) {
         return 32;
      }
      if(code == 21 || code == 7) {
         return 64;
      }
      if(code == 48) {
         return 48;
      }
      if(code == 49) {
         return 49;
      }
      if(code == 50) {
         return 1;
      }
      if(code == 51) {
         return 51;
      }
      if(code == 52) {
         return 2;
      }
      if(code == 53) {
         return 16;
      }
      if(code == 54) {
         return 5;
      }
      if(code == 55) {
         return 55;
      }
      if(code == 56) {
         return 6;
      }
      if(code == 57) {
         return 57;
      }
      if(code == 35) {
         return 35;
      }
      if(code == 42) {
         return 42;
      }
      return 0;
   }

   private final int mapKeyMask(int keyCode) {
      int code = Math.abs(keyCode);
      // Same test order as mapKeyCode, but one bit per logical key. The 2, 4, 6 and 8 keys reuse
      // the direction bits and 5 reuses bit 16, while 0, 1, 3, 7, 9, '*' and '#' each get a bit of
      // their own.
      if(this.getGameAction(keyCode) == LEFT) {
         return 1;
      }
      if(this.getGameAction(keyCode) == RIGHT) {
         return 2;
      }
      if(this.getGameAction(keyCode) == UP) {
         return 4;
      }
      if(this.getGameAction(keyCode) == DOWN) {
         return 8;
      }
      if(code == 20 || code == 5) {
         return 16;
      }
      if(code == 22 || code == 6) {
         return 32;
      }
      if(code == 21 || code == 7) {
         return 64;
      }
      if(code == 48) {
         return 65536;
      }
      if(code == 49) {
         return 4096;
      }
      if(code == 50) {
         return 4;
      }
      if(code == 51) {
         return 8192;
      }
      if(code == 52) {
         return 1;
      }
      if(code == 53) {
         return 16;
      }
      if(code == 54) {
         return 2;
      }
      if(code == 55) {
         return 16384;
      }
      if(code == 56) {
         return 8;
      }
      if(code == 57) {
         return 32768;
      }
      if(code == 35) {
         return 1048576;
      }
      if(code == 42) {
         return 524288;
      }
      return 0;
   }

   private void processInput() {
      int held = this.pollHeldKeys();
      int keys = this.pollPressedKeys();
      // Only new presses drive the handlers; ticks with no press do nothing further.
      if(keys == 0) {
         return;
      }

      // A second identical press within 500 ms of the first sets doubleTapKey and restarts the
      // count. A different key restarts the timing from itself.
      if(this.tapCount == 0) {
         this.lastKey = keys;
         this.lastKeyTime = System.currentTimeMillis();
         ++this.tapCount;
      } else if(this.tapCount == 1 && System.currentTimeMillis() - this.lastKeyTime < 500L) {
         if(this.lastKey == keys) {
            this.doubleTapKey = this.lastKey;
            this.tapCount = 0;
            this.lastKey = 0;
         } else {
            this.lastKey = keys;
            this.lastKeyTime = System.currentTimeMillis();
            this.doubleTapKey = 0;
         }
      }

      // The checks run in this order: back (64) while paused resumes, inputLocked swallows the
      // press, an open choice takes the keys, a running fade blocks them, and only then does the
      // current screen's handler run.
      if(this.paused && (keys & 64) != 0) {
         this.resume();
         this.resetKeys();
         return;
      }

      if(this.inputLocked) {
         this.resetKeys();
         return;
      }

      if(this.choiceOptions != null) {
         this.handleChoiceKey(keys);
         this.resetKeys();
         return;
      }

      if(this.transitionMode != 0) {
         return;
      }

      if(!this.paused) {
         switch(this.screen) {
         case 1:
            this.handleSoundPromptKey(keys);
            return;
         case 3:
            this.handleBattleKey(keys);
            return;
         case 4:
            this.handleMenuKey(keys);
            return;
         case 6:
            this.handleSoundSettingsKey(keys);
            return;
         case 7:
            this.handleHelpKey(keys, held);
            return;
         case 8:
            this.handleAboutKey(keys, held);
            return;
         case 12:
            this.handleDefeatKey(keys);
            return;
         case 13:
            this.handleVictoryKey(keys);
            return;
         case 16:
            this.handleNextStageKey(keys);
            return;
         case 18:
            this.handleTitleKey(keys, held);
            return;
         case 19:
            this.handleStoryKey(keys);
            return;
         case 20:
            handleLogoKey(keys);
         default:
            return;
         }
      }
   }

   public final void pause() {
      this.paused = true;
      this.stopMusic();
   }

   private void resume() {
      // Music restarts unless the story screen is showing with a board that is null or has its
      // menu open, and only when the players exist.
      if((this.board != null && !this.board.menuOpen || this.screen != 19) && players != null) {
         this.resumeMusic();
      }

      this.paused = false;
   }

   private void paintPause(Graphics g) {
      fillScreen(g, 0);
      int left = 120 - (this.texts[7].length() * charWidth >> 1);
      int boxY = 160 - (fontHeight >> 1);
      // Same centered box as the next-stage screen; soft-key type 8 shows only the right key,
      // frame 4.
      drawPanel(g, 0, boxY, 240, fontHeight + 8, (Image)null, ResourceConfig.colorsMain, true, -1, -1, 0);
      g.setColor(0);
      g.drawString(this.texts[7], left, boxY + 4, 0);
      drawSoftKeys(g, 8, getImage(1), 240, 320);
   }

   public final void hideNotify() {
      // Outside the story, hiding the canvas pauses the game; on the story screen it only stops
      // the music, which showNotify restarts there.
      if(!this.paused) {
         if(this.screen != 19) {
            this.pause();
            return;
         }

         this.stopMusic();
      }
   }

   public final void showNotify() {
      if(this.screen == 19) {
         this.resumeMusic();
      }

   }

   private void startTransition(int mode) {
      // Ignored while another fade runs. Mode 2 counts down from 5 and the other modes count up
      // from 0. Either way updateTransition reports done on its fifth call: mode 1 when the step
      // goes from 4 to 5, mode 2 when it goes from 1 to 0.
      if(this.transitionMode == 0) {
         this.transitionMode = mode;
         if(mode == 2) {
            this.transitionStep = 5;
         } else {
            this.transitionStep = 0;
         }
      }

   }

   private boolean updateTransition() {
      if(this.transitionMode == 1) {
         if(this.transitionStep++ >= 4) {
            return true;
         }
      } else if(this.transitionStep-- <= 1) {
         return true;
      }

      return false;
   }

   private void paintTransition(Graphics g) {
      // Mode 2 uses the fade-out branch of drawFade; Math.abs keeps a step that has gone negative
      // usable.
      drawFade(g, 0, 0, 240, 320, this.transitionMode == 2, Math.abs(this.transitionStep));
   }

   /**
    * With fadeOut true, steps above 3 cover the area; steps 1 to 3 draw a black grid with line
    * spacing 5 - step (4, 3 or 2 px); step 0 or below draws nothing and returns true. With fadeOut
    * false, step 5 or more covers the area and returns true; steps 1 to 4 draw the grid, with step
    * 4 giving spacing 1, which is solid; lower steps draw nothing.
    */
   private static boolean drawFade(Graphics g, int x, int y, int width, int height, boolean fadeOut, int step) {
      g.setColor(0);
      if(fadeOut) {
         if(step <= 3) {
            if(step <= 0) {
               return true;
            }

            for(int i = x; i - x < width; i += fadeOut ? 5 - step : step) {
               g.drawLine(i, y, i, y + height);
            }

            for(int i = y; i - y < height; i += fadeOut ? 5 - step : step) {
               g.drawLine(x, i, x + width, i);
            }
         } else {
            g.fillRect(x, y, width, height);
         }

         System.out.println(new StringBuffer("tt ").append(step).toString());
      } else {
         if(step >= 1) {
            if(step >= 5) {
               g.fillRect(x, y, width, height);
               return true;
            }

            for(int i = x; i - x < width; i += 5 - step) {
               g.drawLine(i, y, i, y + height);
            }

            for(int i = y; i - y < height; i += 5 - step) {
               g.drawLine(x, i, x + width, i);
            }
         }

         System.out.println(new StringBuffer("t ").append(step).toString());
      }

      return false;
   }

   /**
    * Sets screen 2 and paints it immediately with serviceRepaints, because the load that follows
    * runs on this same thread and no tick paints meanwhile.
    */
   private void showLoading() {
      this.screen = 2;
      int type = Piece.rankOrder[randomInt(0, Piece.rankOrder.length - 1)];
      this.loadingPiece = new Piece(type);
      this.loadingPiece.x = 120;
      this.loadingPiece.posY = 160;
      this.loadingPiece.setState(3);
      loadResource(85);
      this.repaint();
      this.serviceRepaints();
   }

   private void finishLoading(int target) {
      // Frees the loading image and piece. It switches to nextScreen unless the target is -1,
      // clears the request, restarts music and leaves instantLoad true.
      releaseResource(85);
      this.loadingPiece = null;
      if(target != -1) {
         this.screen = this.nextScreen;
      }

      this.nextScreen = -1;
      this.resumeMusic();
      this.instantLoad = true;
      System.gc();
   }

   private void updateLoading() {
      // Once loaded, a non-instant load still plays out its delay. Progress grows by 1, 2, 3 and
      // so on per tick and reaches 210 after 20 ticks, so the switch comes on the 21st tick. An
      // instant load switches on the first tick. Before loading ends, progress wraps back to 0 at
      // 200.
      if(this.loaded) {
         if(!this.instantLoad && this.loadProgress < 200) {
            this.loadProgress += this.loadSpeed;
            ++this.loadSpeed;
            return;
         }

         this.finishLoading(this.nextScreen);
         return;
      }

      this.loadProgress += this.loadSpeed;
      if(this.loadProgress >= 200) {
         this.loadProgress = 0;
      }

   }

   private void paintLoading(Graphics g) {
      // An instant load paints nothing, so the previous frame stays on screen.
      if(!this.instantLoad) {
         fillScreen(g, 0);
         this.loadingPiece.paint(g, 0, 0, false);
         drawImage(g, getImage(85), 120, 160, 0, 17);
      }
   }

   // x offset in the high 16 bits, y offset in the low 16 bits
   public static int anchorOffset(int anchor, int width, int height) {
      // Anchors are MIDP Graphics bit sums: 3 HCENTER|VCENTER, 6 VCENTER|LEFT, 10 VCENTER|RIGHT,
      // 17 TOP|HCENTER, 24 TOP|RIGHT, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT. Any
      // other value, including 20 (TOP|LEFT), gives no offset. For example, anchor 3 on a 40×20
      // region returns (20 << 16) + 10.
      int offsetX = 0;
      int offsetY = 0;
      switch(anchor) {
      case 3:
         offsetX = width >> 1;
         offsetY = height >> 1;
         break;
      case 6:
         offsetY = height >> 1;
         break;
      case 10:
         offsetX = width;
         offsetY = height >> 1;
         break;
      case 17:
         offsetX = width >> 1;
         break;
      case 24:
         offsetX = width;
         break;
      case 33:
         offsetX = width >> 1;
         offsetY = height;
         break;
      case 36:
         offsetY = height;
         break;
      case 40:
         offsetX = width;
         offsetY = height;
         break;
      default:
         break;
      }

      return (offsetX << 16) + offsetY;
   }

   private static void drawResource(Graphics g, int id, int x, int y, int transform, int anchor) {
      // Draws the whole cached image through the clip-based path, so it depends on directGraphics
      // being set.
      drawResourceRegion(g, id, 0, 0, imageWidth(id), imageHeight(id), transform, x, y, anchor);
   }

   public static final void drawImage(Graphics g, Image image, int x, int y, int transform, int anchor) {
      drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }

   private static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   public static void drawResourceRegion(Graphics g, int id, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      drawRegionDirect(directGraphics, g, getImage(id), srcX, srcY, width, height, transform, x, y, anchor);
   }

   /**
    * Draws a sub-rectangle by clipping to its destination and drawing the whole image shifted so
    * the wanted part falls inside the clip. Transforms 0 to 7 follow the MIDP Sprite numbering and
    * become DirectGraphics flip and rotation values: 8192 and 16384 are the horizontal and
    * vertical flips, 90, 180 and 270 are rotations, and 8462 and 8282 are 8192 plus 270 and 90.
    * For 4 to 7 the clip swaps width and height because the region is turned a quarter turn.
    */
   public static void drawRegionDirect(DirectGraphics dg, Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int offset = anchorOffset(anchor, width, height);
      // x is recovered with a mask and y with a short cast, which keeps y signed.
      int left = x - (offset >> 16 & 0xffff);
      int top = y - (short)(offset & 0xffff);
      switch(transform) {
      case 0:
         g.setClip(left, top, width, height);
         dg.drawImage(image, left - srcX, top - srcY, 0, 0);
         break;
      case 1:
         g.setClip(left, top, width, height);
         dg.drawImage(image, left - srcX, top - (image.getHeight() - srcY - height), 0, 16384);
         break;
      case 2:
         g.setClip(left, top, width, height);
         dg.drawImage(image, left - (image.getWidth() - srcX - width), top - srcY, 0, 8192);
         break;
      case 3:
         g.setClip(left, top, width, height);
         dg.drawImage(image, left - (image.getWidth() - srcX - width), top - (image.getHeight() - srcY - height), 0, 180);
         break;
      case 4:
         g.setClip(left, top, height, width);
         dg.drawImage(image, left - srcY, top - srcX, 0, 8462);
         break;
      case 5:
         g.setClip(left, top, height, width);
         dg.drawImage(image, left - (image.getHeight() - srcY - height), top - srcX, 0, 270);
         break;
      case 6:
         g.setClip(left, top, height, width);
         dg.drawImage(image, left - srcY, top - (image.getWidth() - srcX - width), 0, 90);
         break;
      case 7:
         g.setClip(left, top, height, width);
         dg.drawImage(image, left - (image.getHeight() - srcY - height), top - (image.getWidth() - srcX - width), 0, 8282);
         break;
      default:
         g.setClip(left, top, width, height);
         dg.drawImage(image, left - srcX, top - srcY, 0, 0);
      }

      // Restores a clip starting at (0, 0) with the earlier width and height, not the earlier
      // origin.
      g.setClip(0, 0, clipWidth, clipHeight);
   }

   public static void drawFrame(Graphics g, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
      // Frame -1 means "no frame"; drawSoftKeys relies on this to leave a key blank.
      if(frame == -1) {
         return;
      }

      // Frames are numbered row by row. For example, an image 60 px wide with 20 px frames has 3
      // columns, so frame 4 comes from (20, frameHeight).
      int columns = image.getWidth() / frameWidth;
      drawRegion(g, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
   }

   private static void drawText(Graphics g, String text, int x, int y, int anchor) {
      int offset = anchorOffset(anchor, stringWidth(font, text), fontHeight);
      g.drawString(text, x - (offset >> 16 & 0xffff), y - (short)(offset & 0xffff), 0);
   }

   public static void drawBitmapText(Graphics g, Image image, String text, String charset, int x, int y, int anchor) {
      int length = text.length();
      // The sheet is one row of equal glyphs in charset order. A character missing from charset
      // leaves a blank gap of one glyph width.
      int glyphWidth = image.getWidth() / charset.length();
      int glyphHeight = image.getHeight();
      int offset = anchorOffset(anchor, length * glyphWidth, glyphHeight);
      int drawX = x - (short)(offset >> 16);
      int drawY = y - (short)(offset & 0xffff);

      for(int i = 0; i < length; ++i) {
         int index;
         if((index = charset.indexOf(text.charAt(i))) != -1) {
            drawRegion(g, image, index * glyphWidth, 0, glyphWidth, glyphHeight, 0, drawX, drawY, 0);
         }

         drawX += glyphWidth;
      }

   }

   /**
    * With a five-color list, the inside is filled with colors[4] inset by 2 px, and colors[0] to
    * colors[3] are drawn as rounded borders inset 0 to 3 px. Corner images are drawn with
    * transforms 0, 2, 1 and 3, so each is flipped to face its own corner.
    */
   public static void drawPanel(Graphics g, int x, int y, int width, int height, Image corner, int[] colors, boolean fill, int cornerWidth, int cornerHeight, int anchor) {
      int offset = anchorOffset(anchor, width, height);
      int left = x - (offset >> 16 & 0xffff);
      int top = y - (short)(offset & 0xffff);
      if(fill) {
         g.setColor(colors[colors.length - 1]);
         g.fillRect(left + 2, top + 2, width - 2 - 1, height - 2 - 1);
      }

      for(int i = 0; i < colors.length - 1; ++i) {
         g.setColor(colors[i]);
         g.drawRoundRect(left + i, top + i, width - (i * 2 + 1), height - (i * 2 + 1), 5, 5);
      }

      if(corner != null) {
         drawRegion(g, corner, 0, 0, cornerWidth, cornerHeight, 0, left, top, 0);
         drawRegion(g, corner, 0, 0, cornerWidth, cornerHeight, 2, left + width - cornerWidth, top, 0);
         drawRegion(g, corner, 0, 0, cornerWidth, cornerHeight, 1, left, top + height - cornerHeight, 0);
         drawRegion(g, corner, 0, 0, cornerWidth, cornerHeight, 3, left + width - cornerWidth, top + height - cornerHeight, 0);
      }

   }

   public static int randomInt(int min, int max) {
      // The unsigned shift makes the value non-negative, so the result lies in min..max inclusive;
      // randomInt(0, n - 1) therefore picks any index of an n-element array.
      return (random.nextInt() >>> 1) % (max + 1 - min) + min;
   }

   public static Object getResource(int id) {
      String name = ResourceConfig.resourceNames[id];
      // Loads only on first use, choosing the loader by file extension; a name with any other
      // extension leaves the slot null, and null is returned.
      if(resources[id] == null) {
         System.out.println(new StringBuffer("opening ").append(name).toString());
         if(name.toLowerCase().endsWith("png")) {
            resources[id] = loadImage(new StringBuffer("/").append(name).toString());
         } else if(name.toLowerCase().endsWith("anim")) {
            resources[id] = LevelData.loadData(new StringBuffer("/").append(name).toString());
         } else if(name.toLowerCase().endsWith("txt")) {
            resources[id] = readTextFile(new StringBuffer("/").append(name).toString());
         }
      }

      return resources[id];
   }

   public static Image getImage(int id) {
      return (Image)getResource(id);
   }

   private static int imageWidth(int id) {
      return getImage(id).getWidth();
   }

   private static int imageHeight(int id) {
      return getImage(id).getHeight();
   }

   public static Object findResource(String path) {
      for(int i = 0; i < ResourceConfig.resourceNames.length; ++i) {
         // The path must equal "/" plus a resource name exactly, including case.
         if("/".concat(ResourceConfig.resourceNames[i]).compareTo(path) == 0) {
            return getResource(i);
         }
      }

      return null;
   }

   public static void loadResources(int[] ids) {
      for(int i = 0; i < ids.length; ++i) {
         getResource(ids[i]);
      }

   }

   public static Object loadResource(int id) {
      return getResource(id);
   }

   public static void releaseAllResources() {
      for(int i = 0; i < resources.length; ++i) {
         resources[i] = null;
      }

      System.gc();
   }

   private static void releaseResource(int id) {
      resources[id] = null;
      System.gc();
   }

   private static void releaseResourceByName(String name) {
      for(int i = 0; i < ResourceConfig.resourceNames.length; ++i) {
         // Compares the lower-cased resource name with name as given, so callers must pass a
         // lower-case name without the slash.
         if(ResourceConfig.resourceNames[i].toLowerCase().compareTo(name) == 0) {
            releaseResource(i);
            return;
         }
      }

   }

   public static Image loadImage(String path) {
      try {
         // Returns null when the image cannot be read, instead of throwing.
         return Image.createImage(path);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Appending one separator makes sure the last line is flushed. When the text up to and
    * including character i grows wider than width, the line ends before i and i starts the next
    * line. At a separator the line ends there and the separator itself is dropped. For example,
    * "ab^cd" yields "ab" and "cd", and two separators in a row yield an empty line. On an
    * exception, the lines found so far are returned.
    */
   private static Vector splitText(String text, Font font, int width, char separator) {
      Vector lines = new Vector();

      try {
         String source = new StringBuffer(String.valueOf(text)).append(separator).toString();
         int breakAt = 0;
         int start = 0;

         for(int i = 0; i < source.length(); ++i) {
            char ch = source.charAt(i);
            boolean isSeparator = ch == separator;
            if((ch == ' ' || ch == ',') && isSingleByte(ch) || isSeparator || !isSingleByte(ch)) {
               breakAt = i;
            }

            boolean tooWide = font.stringWidth(source.substring(start, i + 1)) > width;
            if(tooWide || isSeparator) {
               if(tooWide) {
                  breakAt = i;
               }

               lines.addElement(source.substring(start, breakAt));
               if(isSeparator) {
                  start = breakAt + 1;
               } else {
                  start = breakAt;
               }
            }
         }

         return lines;
      } catch (Exception e) {
         logError(e, "subS");
      }

      return lines;
   }

   private static boolean isSingleByte(char ch) {
      // Characters this accepts count as break points only when they are a space or a comma; every
      // other character counts as a break point.
      return (short)ch < 255;
   }

   /**
    * Opening a choice takes over input in processInput until handleChoiceKey closes it.
    */
   private void showChoice(int variable, int mode, String title, String[] options) {
      this.choiceIndex = 0;
      this.choiceOptions = options;
      this.choiceVariable = variable;
      this.choiceMode = mode;
   }

   private void handleChoiceKey(int keys) {
      if(this.choiceOptions != null) {
         // Mode 0 waits for any of bits 16, 128, 32 or 64 and stores the raw key mask, truncated
         // to a short. Mode 1 is a list: up and down move the index with wraparound, and 16 or 128
         // stores the index when a variable is set. Any other mode leaves the choice open.
         if(this.choiceMode == 0) {
            if((keys & 16) == 0 && (keys & 128) == 0 && (keys & 32) == 0 && (keys & 64) == 0) {
               return;
            }

            this.script.setVariable(this.choiceVariable, (short)keys);
         } else {
            if(this.choiceMode != 1) {
               return;
            }

            if((keys & 4) != 0 || (keys & 256) != 0) {
               this.choiceIndex = wrapIndex(this.choiceIndex, this.choiceOptions.length, -1);
               return;
            }

            if((keys & 8) != 0 || (keys & 2048) != 0) {
               this.choiceIndex = wrapIndex(this.choiceIndex, this.choiceOptions.length, 1);
               return;
            }

            if((keys & 16) == 0 && (keys & 128) == 0) {
               return;
            }

            if(this.choiceVariable >= 0) {
               this.script.setVariable(this.choiceVariable, (short)this.choiceIndex);
            }
         }

         // Closing the choice clears keys so the confirming press does not reach the screen, then
         // lets the script continue.
         this.choiceOptions = null;
         this.resetKeys();
         this.script.resumeFromWait();
      }
   }

   private static int wrapIndex(int index, int count, int delta) {
      // For example, moving back from 0 among 7 items gives 6, and moving forward from 6 gives 0.
      int result = index + delta;
      if(delta < 0) {
         if(result < 0) {
            result = count - 1;
         }
      } else if(result >= count) {
         result = 0;
      }

      return result;
   }

   private void initMusic() {
      // Creates one player per music file up front so that playback later does not have to open or
      // realize a stream.
      players = new Player[musicFiles.length];

      for(int i = 0; i < players.length; ++i) {
         loadMusic(i);
      }

   }

   private static void loadMusic(int index) {
      // Creates the array and each player only once; a realized player is set to full volume
      // (level 100). Failures are logged and leave the slot null, which playTrack and stopTrack
      // check for.
      if(players == null) {
         players = new Player[musicFiles.length];
      }

      if(players[index] == null) {
         try {
            DataInputStream stream = openStream(new StringBuffer("/").append(musicFiles[index]).toString());
            System.out.println(new StringBuffer("/").append(musicFiles[index]).append(" ").append(getMimeType(musicFiles[index])).toString());
            players[index] = Manager.createPlayer(stream, getMimeType(musicFiles[index]));
            players[index].realize();
            VolumeControl control = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl");
            control.setLevel(100);
         } catch (Exception e) {
            logError(e, "load");
         }

      }
   }

   public final void resumeMusic() {
      playTrack(currentTrack);
   }

   private static void playTrack(int track) {
      // A track index past the list is ignored.
      if(track > musicFiles.length - 1) {
         return;
      }

      // currentPlayer is updated even with sound off, so a later resumeMusic uses the right
      // player.
      if(players != null && players[track] != null) {
         currentPlayer = players[track];
      }

      if(soundOn && players != null && currentPlayer != null) {
         // A player that is already started is left running rather than restarted.
         if(currentPlayer.getState() == Player.STARTED) {
            return;
         }

         try {
            currentPlayer = players[track];
            int loops = 1;
            // Track 0 loops forever (loop count -1); any other track plays once.
            if(track == 0) {
               loops = -1;
            }

            currentPlayer.setLoopCount(loops);
            currentPlayer.start();
            currentTrack = track;
         } catch (Exception e) {
            logError(e, "pl");
         }
      }

   }

   private void stopMusic() {
      if(currentPlayer != null) {
         stopTrack(currentTrack);
      }

   }

   private static void stopTrack(int track) {
      try {
         if(players == null || players[track] == null) {
            return;
         }

         // Only a started player is stopped; rewinding to time 0 makes the next start play from
         // the beginning.
         if(players[track].getState() != Player.STARTED) {
            return;
         }

         players[track].stop();
         players[track].setMediaTime(0L);
         players[track].getState();
      } catch (Exception e) {
         logError(e, "stop");
      }

   }

   public final void applySoundSetting() {
      if(currentPlayer != null) {
         // Turning sound off stops the current track; turning it on restarts only track 0.
         if(!soundOn) {
            stopTrack(currentTrack);
         } else if(currentPlayer != null && currentTrack == 0) {
            playTrack(currentTrack);
         }

      }
   }

   private static final String getMimeType(String fileName) {
      // The type is chosen by file extension, with MIDI as the default.
      String type = "audio/midi";
      if(fileName.toLowerCase().endsWith("wav")) {
         type = "audio/x-wav";
      } else if(fileName.toLowerCase().endsWith("mp3")) {
         type = "audio/mpeg";
      }

      return type;
   }

   private void saveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("Chess3", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Record layout: an int stage, a short count, then that many shorts of script variables.
         out.writeInt(this.stage);
         System.out.println(new StringBuffer("stage ").append(this.stage).toString());
         out.writeShort(this.script.variables.length);

         for(int i = 0; i < this.script.variables.length; ++i) {
            out.writeShort(this.script.variables[i]);
         }

         byte[] data = bytes.toByteArray();
         // Record 1 is the only slot: it is overwritten when the store has any record and created
         // otherwise. Errors are silently ignored.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
         out.close();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the layout written by saveGame and replaces the script's variables with an array of the
    * saved length. It returns the stage as a decimal string in element 0, or null on any failure.
    */
   private Vector loadGame(int recordId) {
      try {
         Vector result = new Vector();
         RecordStore store = RecordStore.openRecordStore("Chess3", false);
         byte[] record = store.getRecord(recordId);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         result.addElement(new StringBuffer(String.valueOf(in.readInt())).toString());
         this.script.variables = new short[in.readShort()];

         for(int i = 0; i < this.script.variables.length; ++i) {
            this.script.variables[i] = in.readShort();
         }

         store.closeRecordStore();
         in.close();
         return result;
      } catch (Exception e) {
         logError(e, "lod");
         return null;
      }
   }

   /**
    * True when the store holds at least recordId records; a missing store throws on open and gives
    * false.
    */
   private static boolean hasSave(int recordId) {
      try {
         RecordStore store = RecordStore.openRecordStore("Chess3", false);
         int records = store.getNumRecords();
         store.closeRecordStore();
         if(records <= recordId - 1) {
            return false;
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static String[] readTextFile(String path) {
      StringBuffer line = new StringBuffer();
      Vector lines = new Vector();

      try {
         // Data is read as 16-bit big-endian characters through readChar.
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         // skip the byte-order mark
         stream.skip(2L);
         char ch;
         // the loop ends when readChar reaches the end of the stream
         while((ch = stream.readChar()) != -1) {
            if(ch == '\n') {
               // Drops the character just before each newline, the carriage return of a CRLF pair,
               // before storing the line.
               line.deleteCharAt(line.length() - 1);
               lines.addElement(line.toString());
               line.delete(0, line.length());
               continue;
            }

            line.append(ch);
         }

         stream.close();
      } catch (IOException e) {
         System.out.println(e.getMessage());
      } finally {
         System.gc();
      }

      // Text after the last newline becomes a final line.
      if(line.length() > 0) {
         lines.addElement(line.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static DataInputStream openStream(String path) {
      System.out.println(new StringBuffer("openStream ").append(path).toString());
      // Any class can load an absolute resource path; the class of a string literal is used here.
      return new DataInputStream("QN".getClass().getResourceAsStream(path));
   }

   public static void closeStream(DataInputStream stream) {
      try {
         stream.close();
         System.gc();
      } catch (Exception e) {
      }
   }

   private void clearText() {
      this.textLines = null;
      this.textPage = 0;
      this.textVisible = false;
      this.speakerName = null;
   }

   private void setText(String speaker, String text) {
      // Wraps the text 10 px narrower than the box and shows it two lines per page.
      this.setTextPage(speaker, text, this.textWidth - 10, 2);
   }

   private void setTextPage(String speaker, String text, int width, int lines) {
      // clearText also drops the previous speaker before the new one is set.
      this.clearText();
      this.textPage = 0;
      this.textVisible = true;
      this.speakerName = speaker;
      this.linesPerPage = lines;
      Vector split = splitText(text, font, width, '^');
      this.textLines = new String[split.size()];
      split.copyInto(this.textLines);
   }

   private void paintText(Graphics g, int x, int y) {
      if(!this.textVisible) {
         return;
      }

      if(this.textLines != null) {
         int count = this.textLines.length;

         // Only the current page is drawn: for page p, lines p·linesPerPage through p·linesPerPage
         // + linesPerPage - 1, skipping indices past the end.
         for(int i = 0; i < this.linesPerPage; ++i) {
            int index = this.textPage * this.linesPerPage + i;
            if(index < count) {
               g.drawString(this.textLines[index], x + 2, y + fontHeight * i - 1, 0);
            }
         }
      }
   }

   private boolean nextTextPage(int keys) {
      // With no text, the first key press reports done at once, so the script can resume.
      if(this.textLines == null) {
         return true;
      }

      // 53 is the sum of bits 32, 16, 4 and 1. The page count is the ceiling of lines /
      // linesPerPage: 5 lines at 2 per page make 3 pages, so a key on page 2 hides the box and
      // returns true.
      if((keys & 53) != 0 || (keys & 16) != 0) {
         int rest = this.textLines.length % this.linesPerPage;
         if(this.textPage + 1 >= (rest == 0 ? 0 : 1) + this.textLines.length / this.linesPerPage) {
            this.textLines = null;
            this.textVisible = false;
            return true;
         }

         ++this.textPage;
      }

      return false;
   }

   private void showLogo() {
      // Loaded straight from its path, outside the resource cache, so releaseAllResources does not
      // free it.
      logoImage = loadImage("/logo/last.png");
      this.screen = 20;
   }

   private static void handleLogoKey(int keys) {
      // Bit 32 or 16 opens the website and stays on this screen; bit 64 exits the application.
      if((keys & 32) == 0 && (keys & 16) == 0) {
         if((keys & 64) != 0) {
            GameMidlet.exitApp();
         }
         return;
      }

      GameMidlet.openWebsite();
   }

   private static void paintLogo(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      // Anchor 20 is TOP|LEFT, so the image is centered by hand; anchors 36 and 40 put the two
      // soft-key labels in the bottom corners.
      g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, 20);
      g.setColor(16777215);
      g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 240 - font.stringWidth("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f") >> 1, 160 - font.getHeight(), 36);
      g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 240 - font.stringWidth("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f") >> 1, 160, 36);
      g.drawString("wap.games.example", 240 - font.stringWidth("wap.games.example") >> 1, 160, 20);
      g.drawString("\u786e\u8ba4", 0, 320, 36);
      g.drawString("\u9000\u51fa", 240, 320, 40);
   }
}
