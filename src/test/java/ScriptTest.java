/*
 * Encodes tiny scripts as files in the layout load writes, loads them into a fresh ScriptPlayer
 * built on the game's canvas, and calls update by hand before reading its variables. Each
 * instruction is a list of (kind byte, value short) operands whose first entry holds the opcode;
 * kind -14 is a literal and kind -11 a variable index. Conditions and arithmetic are written
 * postfix: two values, then the operator as a literal. Scripts are numbered by position, so CALL
 * constant(2) runs the third script; the second, EMPTY, only fills index 1.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** ScriptPlayer on small scripts of its own format: jumps, conditions, set, call, sleep and waits. */
public class ScriptTest {

  /**
   * Opcode values as the player reads them. SLEEP shares -11 with the variable kind, but the two
   * sit in different operand slots.
   */
  static final int JUMP_IF = -1, DROP = -9, CALL = -6, SET = -7, SLEEP = -11;
  static final int EQUAL = -12, AND = -16, OR = -17, ADD = -18, SUB = -19, MUL = -20, DIV = -21, MOD = -22;
  /**
   * Gives each load its own file name, so no test reads a file another test wrote.
   */
  static int files;

  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.start();
  }

  static int[] constant(int value) {
    return new int[] {-14, value};
  }

  static int[] variable(int index) {
    return new int[] {-11, index};
  }

  /**
   * The operand arrays are shared, not copied, into the instruction after its {0, opcode} head.
   */
  static int[][] op(int opcode, int[]... operands) {
    int[][] instruction = new int[operands.length + 1][];
    instruction[0] = new int[] {0, opcode};
    System.arraycopy(operands, 0, instruction, 1, operands.length);
    return instruction;
  }

  static int[][] setTo(int index, int value) {
    return op(SET, variable(index), constant(value));
  }

  /** A clause: a == b; true and false are 1 == 1 and 1 == 0. */
  static int[][] is(boolean value) {
    return new int[][] {constant(1), constant(value ? 1 : 0), constant(EQUAL)};
  }

  static int[][] jumpIf(int target, int[][] clause, int logic, int[][] second) {
    // The jump target comes last. A 0 in the logic slot closes the condition, so one clause passes
    // 0 and two clauses put a 0 after the second.
    int[][] ops = second == null
        ? new int[][] {clause[0], clause[1], clause[2], constant(logic), constant(target)}
        : new int[][] {clause[0], clause[1], clause[2], constant(logic), second[0], second[1], second[2], constant(0), constant(target)};
    return op(JUMP_IF, ops);
  }

  /** Loads the scripts with that many variables into a player of its own, its engine the game's canvas. */
  static Object load(int variables, int[][][]... scripts) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Layout: variable count, then one initial value (0) per variable, then the script count, then
    // for each script its instruction count, and for each instruction its operand count followed
    // by the pairs. A final zero short closes the file.
    out.writeShort(variables);
    for (int i = 0; i < variables; i++) {
      out.writeShort(0);
    }
    out.writeShort(scripts.length);
    for (int[][][] script : scripts) {
      out.writeShort(script.length);
      for (int[][] instruction : script) {
        out.writeByte(instruction.length);
        for (int[] operand : instruction) {
          out.writeByte(operand[0]);
          out.writeShort(operand[1]);
        }
      }
    }
    out.writeShort(0);
    String name = "script" + files++ + ".s";
    GameHarness.writeData(name, bytes.toByteArray());
    Class<?> canvas = GameHarness.type("ChessCanvas");
    Object player = GameHarness.type("ScriptPlayer").getConstructor(canvas).newInstance(GameHarness.canvas);
    GameHarness.call(player, "loadScript", "/" + name, true);
    return player;
  }

  static short[] variables(Object player) throws Exception {
    return (short[]) GameHarness.get(player, "variables");
  }

  static final int[][][] EMPTY = {};

  @Test
  public void jumpIfRunsOnWhenTrueAndGoesOnAfterTheTargetWhenFalse() throws Exception {
    // A true condition runs on into the next instruction, so v0 becomes 1; a false one resumes
    // after its target 4, at index 5, skipping v1 and v2.
    Object player = load(4, new int[][][] {
        jumpIf(3, is(true), 0, null), setTo(0, 1),
        jumpIf(4, is(false), 0, null), setTo(1, 1), setTo(2, 1), setTo(3, 1)}, EMPTY);
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {1, 0, 0, 1}, variables(player));
  }

  @Test
  public void andNeedsBothClausesAndOrEither() throws Exception {
    boolean[][] cases = {{true, false}, {false, true}, {true, true}, {false, false}};
    int[][][] code = new int[16][][];
    for (int i = 0; i < 8; i++) {
      boolean[] c = cases[i % 4];
      // The target 2i+1 is the set just after the jump, so a false condition skips it. AND gives
      // 0,0,1,0 and OR gives 1,1,1,0.
      code[2 * i] = jumpIf(2 * i + 1, is(c[0]), i < 4 ? AND : OR, is(c[1]));
      code[2 * i + 1] = setTo(i, 1);
    }
    Object player = load(8, code, EMPTY);
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {0, 0, 1, 0, 1, 1, 1, 0}, variables(player));
  }

  @Test
  public void setStoresAValueOrAnArithmeticResult() throws Exception {
    int[] operators = {ADD, SUB, MUL, DIV, MOD};
    int[][][] code = new int[operators.length + 1][][];
    for (int i = 0; i < operators.length; i++) {
      // 7 and 3 give 10, 4, 21, 2 and 1; division truncates. The last set copies v0, so v5 is 10.
      code[i] = op(SET, variable(i), constant(7), constant(3), constant(operators[i]));
    }
    code[operators.length] = op(SET, variable(5), variable(0));
    Object player = load(6, code, EMPTY);
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {10, 4, 21, 2, 1, 10}, variables(player));
  }

  @Test
  public void callRunsTheOtherScriptAndReturnsAfterTheCall() throws Exception {
    // The third script sets v0 to 5 and returns, and the caller then sets v1 to 5+1 = 6 in the
    // same update.
    Object player = load(2,
        new int[][][] {op(CALL, constant(2)), op(SET, variable(1), variable(0), constant(1), constant(ADD))},
        EMPTY,
        new int[][][] {setTo(0, 5)});
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {5, 6}, variables(player));
  }

  @Test
  public void aCalledScriptThatSleepsGoesOnBeforeItsCaller() throws Exception {
    // First update: the called script sets v0 to 1 and sleeps, and the caller waits. Second
    // update: v0 becomes 2, the callee returns, and the caller sets v1.
    Object player = load(2,
        new int[][][] {op(CALL, constant(2)), setTo(1, 1)},
        EMPTY,
        new int[][][] {setTo(0, 1), op(SLEEP, constant(1)), setTo(0, 2)});
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {1, 0}, variables(player));
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {2, 1}, variables(player));
  }

  @Test
  public void aDroppedScriptRunsNoFurther() throws Exception {
    // After DROP, the second update runs nothing more, so v1 stays 0.
    Object player = load(2, new int[][][] {setTo(0, 1), op(DROP), setTo(1, 1)}, EMPTY);
    GameHarness.call(player, "update");
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {1, 0}, variables(player));
  }

  @Test
  public void sleepHoldsTheScriptForItsTicks() throws Exception {
    // SLEEP 3 uses three updates; only the fourth runs the set.
    Object player = load(1, new int[][][] {op(SLEEP, constant(3)), setTo(0, 1)}, EMPTY);
    for (int tick = 0; tick < 3; tick++) {
      GameHarness.call(player, "update");
    }
    assertArrayEquals(new short[] {0}, variables(player));
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {1}, variables(player));
  }

  @Test
  public void aWaitHoldsUntilEachWaitIsReleased() throws Exception {
    // Waits are counted: after two enterWait calls, one resumeFromWait still holds the script, and
    // only the second lets it run.
    Object player = load(1, new int[][][] {setTo(0, 1)}, EMPTY);
    GameHarness.call(player, "enterWait");
    GameHarness.call(player, "enterWait");
    GameHarness.call(player, "update");
    GameHarness.call(player, "resumeFromWait");
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {0}, variables(player));
    GameHarness.call(player, "resumeFromWait");
    GameHarness.call(player, "update");
    assertArrayEquals(new short[] {1}, variables(player));
  }
}
