/*
 * Calls low-level game routines directly through reflection, feeding them data files the test
 * writes into target/test-data, which the harness puts on the suite path so "/name" finds them.
 * Text reading, animation loading, a Sprite playing the loaded animation, and polarOffset's packed
 * result are each checked against values worked out from the written bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The parts the start rests on: texts, animation data, sprite stepping, the menu ring's maths. */
public class PartsTest {

  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.start();
  }

  @Test
  public void readTextFileSkipsTheMarkAndEndsLinesAtCrLf() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // FE FF is the UTF-16 big-endian byte order mark. The expected lines lack it, so the reader
    // skips it, and the blank line between the two CRLFs comes back as "".
    bytes.write(new byte[] {(byte) 0xfe, (byte) 0xff});
    bytes.write("ab\r\n\r\n中^文".getBytes("UTF-16BE"));
    GameHarness.writeData("parts.txt", bytes.toByteArray());
    // A Class target makes the harness call the static method.
    String[] lines = (String[]) GameHarness.call(GameHarness.type("ChessCanvas"), "readTextFile", "/parts.txt");
    assertArrayEquals(new String[] {"ab", "", "中^文"}, lines);
  }

  /** One label, two entries, two frames (the first with both offset sets), two actions (the second with flags). */
  static byte[] animation() throws Exception {
    // The header bytes carry the counts the javadoc lists, and every later read depends on them.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(1);
    out.writeByte(0);
    out.writeShort(2);
    out.writeByte(1);
    out.writeShort(2);
    out.writeByte(0);
    out.writeByte(0);
    out.writeShort(2);
    out.writeByte(0);
    out.writeUTF("idle");
    // Two entries of five bytes each. The 200 comes back as 200, so these bytes are read unsigned.
    out.write(new byte[] {0, 1, 2, 3, 4, 0, (byte) 200, 0, 10, 10});
    // 0x21 gives frame 0 both offset sets: the eight shorts become offsetsA[0] then offsetsB[0],
    // and frame 1, written with flag 0, gets zeros.
    out.writeByte(0x21);
    for (int v : new int[] {1, -2, 3, 4, 5, 6, 7, -8}) {
      out.writeShort(v);
    }
    // Frame 0 has one part of four bytes: 0x81 returns as 129 but -96 stays -96, so the bytes are
    // not all read the same way. Frame 1 has zero parts.
    out.writeShort(1);
    out.write(new byte[] {(byte) 0x81, 1, (byte) -96, 5});
    out.writeByte(0);
    out.writeShort(0);
    // Action 0 has two steps of (frame, ticks), (0,3) and (1,2); its trailing 0 means no flags,
    // hence four zero flags.
    out.writeShort(2);
    out.write(new byte[] {0, 3, 1, 2, 0});
    // Action 1 has one step (1,1). The 1 after it brings four flag bytes, 1 to 4, which follow
    // action 0's zeros in flags.
    out.writeShort(1);
    out.write(new byte[] {1, 1, 1, 1, 2, 3, 4});
    return bytes.toByteArray();
  }

  static Object loadAnimation() throws Exception {
    GameHarness.writeData("parts.anim", animation());
    return GameHarness.call(GameHarness.type("LevelData"), "loadData", "/parts.anim");
  }

  @Test
  public void loadDataReadsEveryPartOfAnAnimation() throws Exception {
    Object data = loadAnimation();
    assertArrayEquals(new String[] {"idle"}, (String[]) GameHarness.get(data, "labels"));
    assertArrayEquals(new short[] {0, 1, 2, 3, 4, 0, 200, 0, 10, 10}, (short[]) GameHarness.get(data, "entries"));
    short[][] offsetsA = (short[][]) GameHarness.get(data, "offsetsA");
    short[][] offsetsB = (short[][]) GameHarness.get(data, "offsetsB");
    assertArrayEquals(new short[] {1, -2, 3, 4}, offsetsA[0]);
    assertArrayEquals(new short[] {5, 6, 7, -8}, offsetsB[0]);
    assertArrayEquals(new short[] {0, 0, 0, 0}, offsetsA[1]);
    short[][] frames = (short[][]) GameHarness.get(data, "frames");
    assertArrayEquals(new short[] {129, 1, -96, 5}, frames[0]);
    assertEquals(0, frames[1].length);
    short[][] links = (short[][]) GameHarness.get(data, "links");
    assertArrayEquals(new short[] {0, 3, 1, 2}, links[0]);
    assertArrayEquals(new short[] {1, 1}, links[1]);
    assertArrayEquals(new byte[] {2, 1}, (byte[]) GameHarness.get(data, "counts"));
    assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 3, 4}, (byte[]) GameHarness.get(data, "flags"));
  }

  @Test
  public void spriteStepsItsActionAndReportsTheWrap() throws Exception {
    Object sprite = GameHarness.type("Sprite").getConstructor().newInstance();
    // Uses the animation loaded above. paint is then called with null in place of graphics and
    // with hidden set.
    GameHarness.set(sprite, "frames", loadAnimation());
    GameHarness.set(sprite, "hidden", true);
    // action 0: frame 0 for 3 ticks, frame 1 for 2; after the wrap it loops from step 1
    GameHarness.call(sprite, "setAction", 0, 1, true);
    // Each tick appends state[0] and then "!" when frameEnded is set. After the first wrap only
    // step 1 repeats, so every tick shows frame 1 and every second tick wraps.
    StringBuilder seen = new StringBuilder();
    for (int tick = 0; tick < 7; tick++) {
      GameHarness.call(sprite, "paint", null, 0, 0, false);
      seen.append(((int[]) GameHarness.get(sprite, "state"))[0]);
      seen.append((Boolean) GameHarness.get(sprite, "frameEnded") ? "!" : " ");
    }
    assertEquals("0 0 1 1 1!1 1!", seen.toString());
    // the running action asked for again keeps playing; forced, it starts over
    GameHarness.call(sprite, "setAction", 0, -1, false);
    // state[2] keeps 1, the step it was on, while selectAction restarts it at 0.
    assertEquals(1, ((int[]) GameHarness.get(sprite, "state"))[2]);
    GameHarness.call(sprite, "selectAction", 0);
    assertEquals(0, ((int[]) GameHarness.get(sprite, "state"))[2]);
  }

  @Test
  public void polarOffsetPutsTheRingOnItsCircle() throws Exception {
    // Angles are in degrees at radius 80; for example 30 gives 80*cos 30 = 69.3 and 80*sin 30 =
    // 40, and the tolerance of 1 absorbs rounding.
    int[][] expected = {{0, 80, 0}, {90, 0, 80}, {180, -80, 0}, {270, 0, -80}, {30, 69, 40}, {-60, 40, -69}};
    for (int[] e : expected) {
      int packed = (Integer) GameHarness.call(GameHarness.type("ChessCanvas"), "polarOffset", e[0], 80);
      // x is packed in the high 16 bits and y in the low 16; the casts to short bring back
      // negative values.
      int x = (short) (packed >> 16);
      int y = (short) (packed & 0xffff);
      assertEquals("x at " + e[0], e[1], x, 1);
      assertEquals("y at " + e[0], e[2], y, 1);
    }
  }
}
