import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game as a player goes through it, start.s driving the flow: the story, the battle, a won
 * battle to victory and the next story (saved), a lost one to defeat and the menu, then Continue.
 * Each step starts where the one before ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {

  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.startAtMenu();
  }

  static Object board() throws Exception {
    return GameHarness.get(GameHarness.canvas, "board");
  }

  /** Pages the story with fire until the script moves on. */
  static void pageStory(int until) throws Exception {
    GameHarness.waitFor("the story", () -> GameHarness.screen() == 19);
    long end = System.currentTimeMillis() + 20000;
    while (GameHarness.screen() != until && System.currentTimeMillis() < end) {
      if (GameHarness.screen() == 19 && GameHarness.get(GameHarness.canvas, "textLines") != null) {
        GameHarness.press(GameHarness.FIRE);
      }
      Thread.sleep(50);
    }
    assertEquals(until, GameHarness.screen());
  }

  /** Deals the board anew, open pieces only: each entry is {row, column, type}. */
  static void deal(int[]... pieces) throws Exception {
    Object board = board();
    Class<?> pieceType = GameHarness.type("Piece");
    Object[][] grid = (Object[][]) GameHarness.get(board, "pieces");
    for (Object[] row : grid) {
      java.util.Arrays.fill(row, null);
    }
    for (int[] p : pieces) {
      Object piece = pieceType.getConstructor(int.class).newInstance(p[2]);
      GameHarness.call(piece, "setState", 2);
      grid[p[0]][p[1]] = piece;
    }
    GameHarness.set(board, "playerColor", 0);
  }

  /** Dismisses battle hints with fire until the screen changes. */
  static void playOn(int until) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (GameHarness.screen() != until && System.currentTimeMillis() < end) {
      if (GameHarness.screen() == 3 && GameHarness.get(board(), "topText") != null) {
        GameHarness.press(GameHarness.FIRE);
      }
      Thread.sleep(50);
    }
    assertEquals(until, GameHarness.screen());
  }

  @Test
  public void a_newGameReachesTheBattleAfterTheStory() throws Exception {
    GameHarness.press(GameHarness.FIRE);
    pageStory(3);
    assertEquals(0, GameHarness.get(GameHarness.canvas, "stage"));
    assertNotNull(board());
    Object[][] grid = (Object[][]) GameHarness.get(board(), "pieces");
    int closed = 0;
    for (Object[] row : grid) {
      for (Object piece : row) {
        if (piece != null && (Integer) GameHarness.get(piece, "pieceState") == 0) {
          closed++;
        }
      }
    }
    assertEquals(32, closed);
  }

  @Test
  public void b_wonBattleGoesToVictoryAndTheNextStory() throws Exception {
    // a red soldier beside the last black soldier: the player selects it and captures
    GameHarness.whilePaused(() -> {
      deal(new int[] {4, 2, 0}, new int[] {4, 3, 7});
      GameHarness.set(board(), "curPoiRow", 4);
      GameHarness.set(board(), "curPoiCol", 2);
      return null;
    });
    GameHarness.press(GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE);
    playOn(13);
    Object[][] grid = (Object[][]) GameHarness.get(board(), "pieces");
    assertEquals(null, grid[4][2]);
    assertEquals(0, GameHarness.get(grid[4][3], "type"));
    short won = ((short[]) GameHarness.get(GameHarness.get(GameHarness.canvas, "script"), "variables"))[0];
    assertEquals(1, won);

    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitFor("the next stage screen", () -> GameHarness.screen() == 16);
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitFor("the next story", () -> GameHarness.screen() == 19);
    assertEquals(1, GameHarness.get(GameHarness.canvas, "stage"));
  }

  @Test
  public void c_lostBattleGoesToDefeatAndTheMenu() throws Exception {
    Object before = board();
    pageStory(3);
    assertNotSame(before, board());
    // the player's pieces are all gone: only a black chariot is left
    GameHarness.whilePaused(() -> {
      deal(new int[] {5, 5, 10});
      return null;
    });
    playOn(12);
    assertEquals(2, GameHarness.get(board(), "gameState"));
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitFor("the menu", () -> GameHarness.screen() == 4);
  }

  @Test
  public void d_continueRestoresTheSavedStageAndVariables() throws Exception {
    short[] variables = (short[]) GameHarness.get(GameHarness.get(GameHarness.canvas, "script"), "variables");
    variables[0] = 0;
    GameHarness.press(GameHarness.RIGHT, GameHarness.FIRE);
    GameHarness.waitFor("the saved story", () -> GameHarness.screen() == 19);
    assertEquals(1, GameHarness.get(GameHarness.canvas, "stage"));
    variables = (short[]) GameHarness.get(GameHarness.get(GameHarness.canvas, "script"), "variables");
    assertEquals(1, Array.getShort(variables, 0));
  }
}
