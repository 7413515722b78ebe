/*
 * Builds one BattleBoard on the running game's canvas and loads its level once for the whole
 * class. Before each test, clearBoard empties the pieces grid and resets the colour, turn and
 * phase fields. Tests place pieces with put and drive the board through setPhase, with the
 * selection and cursor fields written first by act. Every test shares the one static board, so
 * each relies on that reset, and withBlankCell restores the one map cell it edits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BattleBoard's rules on a board of its own, loaded from map1.bin. Types: 0 soldier, 1 cannon,
 * 2 horse, 3 chariot, 4 elephant, 5 advisor, 6 general red; 7-13 the same kinds black. The player
 * is red unless a test opens the first piece.
 */
public class BattleTest {

  /**
   * Each black kind is its red kind plus 7, for example soldier 0 and 7 and general 6 and 13.
   */
  static final int RED_SOLDIER = 0, RED_CANNON = 1, RED_HORSE = 2, RED_CHARIOT = 3, RED_GENERAL = 6;
  static final int BLACK_SOLDIER = 7, BLACK_HORSE = 9, BLACK_CHARIOT = 10, BLACK_ADVISOR = 12, BLACK_GENERAL = 13;
  /**
   * Created once in startGame; everything a test changes on it must be undone by clearBoard or by
   * the test itself.
   */
  static Object board;

  @BeforeClass
  public static void startGame() throws Exception {
    // start must come first because it fills GameHarness.canvas, which the BattleBoard constructor
    // below receives.
    GameHarness.start();
    Class<?> canvas = GameHarness.type("ChessCanvas");
    // The canvas class is looked up through the MIDlet's class loader by type(), so the
    // constructor's parameter type matches the game's own classes.
    board = GameHarness.type("BattleBoard").getConstructor(canvas).newInstance(GameHarness.canvas);
    GameHarness.call(board, "loadLevel", "/map.png", "/map1.bin", "/tkBg1.png", 10, 12, "a", "b");
  }

  @Before
  public void emptyBoard() throws Exception {
    clearBoard();
  }

  /**
   * Fills the rows of the board's live array in place, so the board itself is emptied. It leaves
   * curPoiRow, curPoiCol and the selection fields as the last test left them.
   */
  static void clearBoard() throws Exception {
    for (Object[] row : grid()) {
      java.util.Arrays.fill(row, null);
    }
    // playerColor 0 makes the player red and npcCtrl false keeps the turn with the player;
    // setPhase(0) runs after the fields are set.
    GameHarness.set(board, "playerColor", 0);
    GameHarness.set(board, "npcCtrl", false);
    GameHarness.set(board, "gameState", 0);
    GameHarness.call(board, "setPhase", 0);
  }

  /**
   * Returns the board's own array, so writes through it change the board directly.
   */
  static Object[][] grid() throws Exception {
    return (Object[][]) GameHarness.get(board, "pieces");
  }

  /** Puts a piece on the board (rows 3-6, columns 1-8 are the board), open or face down. */
  static Object put(int row, int col, int type, boolean open) throws Exception {
    // A new piece stays face down unless open is set; state 2 is the open state the other tests
    // compare against.
    Object piece = GameHarness.type("Piece").getConstructor(int.class).newInstance(type);
    if (open) {
      GameHarness.call(piece, "setState", 2);
    }
    // Overwrites the cell without a check, so a second put on the same cell replaces the first
    // piece.
    grid()[row][col] = piece;
    return piece;
  }

  static int state(Object piece) throws Exception {
    // These tests read 1 after a piece is opened in phase 1, 2 for an open piece at rest and 4 for
    // a started attack.
    return (Integer) GameHarness.get(piece, "pieceState");
  }

  /** The selected piece at (row, col) acts on the cell (toRow, toCol), as fire in phase 1 does. */
  static void act(int row, int col, int toRow, int toCol) throws Exception {
    // All four fields are written before setPhase(3), because that call resolves the move or
    // attack from them.
    GameHarness.set(board, "selectedRow", row);
    GameHarness.set(board, "selectedCol", col);
    GameHarness.set(board, "curPoiRow", toRow);
    GameHarness.set(board, "curPoiCol", toCol);
    GameHarness.call(board, "setPhase", 3);
  }

  /** True when the attack starts (state 4); a refused one falls back to phase 0 and state 2. */
  static boolean captures(int attacker, int target, int distance) throws Exception {
    // Clears first so that each check stands alone. The attacker goes at (4,2) and the target
    // distance cells to its right; distance 2 puts the target at (4,4) with (4,3) empty.
    clearBoard();
    Object piece = put(4, 2, attacker, true);
    put(4, 2 + distance, target, true);
    act(4, 2, 4, 2 + distance);
    return state(piece) == 4;
  }

  @Test
  public void theFirstOpenedPieceDecidesTheColours() throws Exception {
    // -1 leaves the colour undecided. Opening the black horse in phase 1 sets its state to 1,
    // makes the player black (1) and sets turnSide to 2.
    GameHarness.set(board, "playerColor", -1);
    Object black = put(3, 1, BLACK_HORSE, false);
    put(3, 2, RED_HORSE, false);
    GameHarness.set(board, "curPoiRow", 3);
    GameHarness.set(board, "curPoiCol", 1);
    GameHarness.call(board, "setPhase", 1);
    assertEquals(1, state(black));
    assertEquals(1, GameHarness.get(board, "playerColor"));
    assertEquals(2, GameHarness.get(board, "turnSide"));
    // With the colour already chosen, opening a red piece in phase 2 must leave both playerColor
    // and the -1 written here unchanged.
    GameHarness.set(board, "turnSide", -1);
    GameHarness.set(board, "curPoiCol", 2);
    GameHarness.call(board, "setPhase", 2);
    assertEquals(1, GameHarness.get(board, "playerColor"));
    assertEquals(-1, GameHarness.get(board, "turnSide"));

    clearBoard();
    GameHarness.set(board, "playerColor", -1);
    put(3, 1, RED_SOLDIER, false);
    // curPoiRow is still 3 from above because clearBoard does not reset it. Opening a red piece
    // first in phase 2 makes the player red and sets turnSide to 1.
    GameHarness.set(board, "curPoiCol", 1);
    GameHarness.call(board, "setPhase", 2);
    assertEquals(0, GameHarness.get(board, "playerColor"));
    assertEquals(1, GameHarness.get(board, "turnSide"));
  }

  @Test
  public void aStepGoesToAnAdjacentEmptyWalkableCellAndHandsOverTheTurn() throws Exception {
    // (4,5) is empty and beside the chariot, so the piece moves, its old cell empties, and npcCtrl
    // turning true passes the turn to the computer.
    Object piece = put(4, 4, RED_CHARIOT, true);
    act(4, 4, 4, 5);
    assertSame(piece, grid()[4][5]);
    assertNull(grid()[4][4]);
    assertEquals(true, GameHarness.get(board, "npcCtrl"));
  }

  @Test
  public void movesOffTheRulesAreRefused() throws Exception {
    Object piece = put(3, 4, RED_CHARIOT, true);
    put(3, 5, RED_HORSE, true);
    // After each refused target, the chariot stays at (3,4), returns to state 2 and keeps the
    // turn. Row 2 lies outside rows 3 to 6.
    int[][] targets = {{4, 5}, {3, 6}, {2, 4}, {3, 5}};   // diagonal, two cells, off the board, own piece
    for (int[] to : targets) {
      act(3, 4, to[0], to[1]);
      assertSame(piece, grid()[3][4]);
      assertEquals(2, state(piece));
      assertEquals(false, GameHarness.get(board, "npcCtrl"));
    }
    // the computer's piece can't be picked up
    put(5, 5, BLACK_CHARIOT, true);
    GameHarness.set(board, "curPoiRow", 5);
    GameHarness.set(board, "curPoiCol", 5);
    GameHarness.call(board, "setPhase", 1);
    assertEquals(-1, GameHarness.get(board, "selectedRow"));
  }

  @Test
  public void aPieceCapturesAnAdjacentOneOfEqualOrLowerRank() throws Exception {
    // The chariot beats the horse, equal ranks capture, the horse cannot take the chariot, and a
    // target two cells away is refused.
    assertEquals(true, captures(RED_CHARIOT, BLACK_HORSE, 1));
    assertEquals(true, captures(RED_HORSE, BLACK_HORSE, 1));
    assertEquals(false, captures(RED_HORSE, BLACK_CHARIOT, 1));
    assertEquals(false, captures(RED_CHARIOT, BLACK_HORSE, 2));
  }

  @Test
  public void theSoldierTakesTheGeneralAndTheGeneralNotTheSoldier() throws Exception {
    // Rank alone does not decide between soldier and general: the soldier takes the general, but
    // the general refuses the soldier while still taking the advisor.
    assertEquals(true, captures(RED_SOLDIER, BLACK_GENERAL, 1));
    assertEquals(false, captures(RED_GENERAL, BLACK_SOLDIER, 1));
    assertEquals(true, captures(RED_GENERAL, BLACK_ADVISOR, 1));
    assertEquals(false, captures(RED_SOLDIER, BLACK_HORSE, 1));
  }

  @Test
  public void theCannonCapturesOverExactlyOnePiece() throws Exception {
    assertEquals(false, captures(RED_CANNON, BLACK_CHARIOT, 1));

    // The face-down soldier at (4,3) is the one piece jumped, and the empty cells (4,4) and (4,5)
    // beyond it do not block the shot at (4,6).
    Object cannon = put(4, 2, RED_CANNON, true);
    put(4, 3, BLACK_SOLDIER, false);
    put(4, 6, BLACK_GENERAL, true);
    act(4, 2, 4, 6);
    assertEquals(4, state(cannon));

    // Two pieces now stand between the cannon and the general, so the attack is refused and the
    // cannon stays in state 2.
    clearBoard();
    cannon = put(4, 2, RED_CANNON, true);
    put(4, 3, BLACK_SOLDIER, false);
    put(4, 4, RED_SOLDIER, true);
    put(4, 5, BLACK_GENERAL, true);
    act(4, 2, 4, 5);
    assertEquals(2, state(cannon));
  }

  @Test
  public void theBattleIsWonWhenTheComputerHasNoOpenPieceAndLostWhenThePlayerHasNone() throws Exception {
    // A face-down black piece does not end the battle: checkWinLoss returns false and gameState
    // stays 0.
    put(3, 1, RED_SOLDIER, true);
    put(3, 2, BLACK_SOLDIER, false);
    assertEquals(false, GameHarness.call(board, "checkWinLoss"));
    assertEquals(0, GameHarness.get(board, "gameState"));

    // With no black piece left, the result is gameState 1, a win; with no red piece, as below, it
    // is 2, a loss.
    grid()[3][2] = null;
    assertEquals(true, GameHarness.call(board, "checkWinLoss"));
    assertEquals(1, GameHarness.get(board, "gameState"));

    clearBoard();
    put(3, 2, BLACK_SOLDIER, true);
    assertEquals(true, GameHarness.call(board, "checkWinLoss"));
    assertEquals(2, GameHarness.get(board, "gameState"));
  }

  /** Runs the check with map cell (4, 9), beside the board's right edge, blank (-1). */
  static void withBlankCell(Callable<?> check) throws Exception {
    // The map array is edited in place; the finally block writes 3 back, so even a failing check
    // leaves the cell as later tests expect.
    short[][] map = (short[][]) GameHarness.get(board, "mapIds");
    map[4][9] = -1;
    try {
      check.call();
    } finally {
      map[4][9] = 3;
    }
  }

  @Test
  public void aBlankMapCellIsPaintedBlack() throws Exception {
    withBlankCell(() -> {
      GameHarness.call(board, "paintBlock", 9, 4, 9, 4);
      int[] rgb = new int[1];
      // The column wraps by bufColNum and cells are 25 pixels square, so the +12 lands mid-cell;
      // if bufColNum were 10, x would be 9*25+12 = 237.
      int x = 9 % (Integer) GameHarness.get(board, "bufColNum") * 25 + 12;
      int y = 4 % (Integer) GameHarness.get(board, "bufRowNum") * 25 + 12;
      // This is the MIDP Image.getRGB call, reading the single pixel at (x, y) into rgb[0].
      GameHarness.call(GameHarness.get(board, "backImage"), "getRGB", rgb, 0, 1, x, y, 1, 1);
      // The mask drops the alpha byte, so only the colour must be black.
      assertEquals(0, rgb[0] & 0xffffff);
      return null;
    });
  }

  @Test
  public void theComputerStepsAThreatenedPieceAwayBesideABlankMapCell() throws Exception {
    withBlankCell(() -> {
      // The red general beside it threatens the chariot, and npcCtrl true with npcState 0 hands
      // the move to aiTurn. The test only requires that the chariot leave (4,7), with the blank
      // cell two columns to its right.
      put(4, 7, BLACK_CHARIOT, true);
      put(4, 6, RED_GENERAL, true);
      GameHarness.set(board, "npcCtrl", true);
      GameHarness.set(board, "npcState", 0);
      GameHarness.call(board, "aiTurn");
      assertNull(grid()[4][7]);
      return null;
    });
  }
}
