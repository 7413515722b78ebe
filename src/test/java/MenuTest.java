/*
 * Drives the running game with key presses from the main menu through the sound, help and about
 * screens, the splash, Continue, the battle menu and exit. Tests run in name order, and each
 * starts on the screen the one before it left. Because of this, d must leave a battle open for e,
 * and f, which destroys the MIDlet, has to run last. The screen numbers used are 4 menu, 6 sound,
 * 7 help, 8 about, 0 splash, 1 sound prompt, 18 title, 3 battle and 20 the logo screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's other items, the battle menu, and the splash. Each step starts where the one before ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.startAtMenu();
  }

  static Object canvas() {
    return GameHarness.canvas;
  }

  /**
   * Presses RIGHT until menuIndex matches, so it works from whatever item was last selected. Each
   * press waits for the frame loop, so menuIndex is current when read.
   */
  static void choose(int item) throws Exception {
    while ((Integer) GameHarness.get(canvas(), "menuIndex") != item) {
      GameHarness.press(GameHarness.RIGHT);
    }
    GameHarness.press(GameHarness.FIRE);
  }

  @Test
  public void a_soundOnOffFlipsAndReachesThePlayer() throws Exception {
    choose(3);
    GameHarness.waitFor("the sound screen", () -> GameHarness.screen() == 6);
    Class<?> chessCanvas = canvas().getClass();
    // players is a static array on the canvas class. 400 is MMAPI's Player.STARTED, so sound on
    // means the first player is playing.
    Object player = ((Object[]) GameHarness.get(chessCanvas, "players"))[0];
    GameHarness.press(GameHarness.FIRE);
    assertEquals(true, GameHarness.get(chessCanvas, "soundOn"));
    assertEquals(400, GameHarness.call(player, "getState"));
    GameHarness.press(GameHarness.FIRE);
    assertEquals(false, GameHarness.get(chessCanvas, "soundOn"));
    assertNotEquals(400, GameHarness.call(player, "getState"));
    // Leaving by right soft reaches the menu within that press, so the screen is read without
    // waiting.
    GameHarness.press(GameHarness.RIGHT_SOFT);
    assertEquals(4, GameHarness.screen());
  }

  @Test
  public void b_helpAndAboutScrollAndReturn() throws Exception {
    // Item 4 or 5 opens help or about, and either screen is accepted. Down, down, up leaves one
    // step, which must equal one fontHeight of scroll.
    for (int item = 4; item <= 5; item++) {
      choose(item);
      GameHarness.waitFor("help or about", () -> GameHarness.screen() == 7 || GameHarness.screen() == 8);
      GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.UP);
      assertEquals(GameHarness.get(canvas().getClass(), "fontHeight"), GameHarness.get(canvas(), "scrollOffset"));
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertEquals(4, GameHarness.screen());
    }
  }

  @Test
  public void c_splashWalksToTheSoundPromptAndTheTitle() throws Exception {
    // setScreen runs while the frame loop is paused, so the loop cannot change the screen halfway
    // through the call.
    GameHarness.whilePaused(() -> GameHarness.call(canvas(), "setScreen", 0, false));
    GameHarness.waitFor("the splash", () -> GameHarness.screen() == 0);
    GameHarness.waitFor("the sound prompt", () -> GameHarness.screen() == 1);
    assertEquals(2, GameHarness.get(canvas(), "splashFrame"));
    // Answering the sound prompt with right soft leaves soundOn false.
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitFor("the title", () -> GameHarness.screen() == 18);
    assertEquals(false, GameHarness.get(canvas().getClass(), "soundOn"));
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitFor("the menu", () -> GameHarness.screen() == 4);
  }

  @Test
  public void d_continueWithNoSaveStartsStageZero() throws Exception {
    // Item 1 is Continue. The story must lead to the battle at stage 0, which leaves that battle
    // open for the next test.
    choose(1);
    FlowTest.pageStory(3);
    assertEquals(0, GameHarness.get(canvas(), "stage"));
  }

  @Test
  public void e_battleMenuHelpReturnsToTheBoardAndMainMenuAsksFirst() throws Exception {
    // Kept so that, after help, the test can check the battle continues on the same board object.
    Object board = FlowTest.board();
    // Right soft in battle toggles paused, on then off.
    GameHarness.press(GameHarness.RIGHT_SOFT);
    assertEquals(true, GameHarness.get(canvas(), "paused"));
    GameHarness.press(GameHarness.RIGHT_SOFT);
    assertEquals(false, GameHarness.get(canvas(), "paused"));

    // Left soft opens the battle menu, and three DOWNs bring it to help.
    GameHarness.press(GameHarness.LEFT_SOFT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
    GameHarness.waitFor("help", () -> GameHarness.screen() == 7);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    assertEquals(3, GameHarness.screen());
    assertSame(board, FlowTest.board());

    // Choosing main menu sets quitConfirm, and right soft cancels it. Of the two FIREs that
    // follow, the first asks again and the second confirms.
    GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
    assertEquals(true, GameHarness.get(canvas().getClass(), "quitConfirm"));
    GameHarness.press(GameHarness.RIGHT_SOFT);
    assertEquals(false, GameHarness.get(canvas().getClass(), "quitConfirm"));
    assertEquals(3, GameHarness.screen());
    GameHarness.press(GameHarness.FIRE, GameHarness.FIRE);
    GameHarness.waitFor("the menu", () -> GameHarness.screen() == 4);
  }

  @Test
  public void f_exitReachesTheLogoScreenAndQuitDestroysTheMidlet() throws Exception {
    // Exit asks first; FIRE confirms and shows screen 20, and right soft there destroys the MIDlet
    // and clears the static canvas field.
    choose(6);
    assertEquals(true, GameHarness.get(canvas().getClass(), "exitConfirm"));
    GameHarness.press(GameHarness.FIRE);
    assertEquals(20, GameHarness.screen());
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameHarness.midlet);
    assertNull(GameHarness.get(GameHarness.midlet.getClass(), "canvas"));
  }
}
