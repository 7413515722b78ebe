import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, as a phone loads the suite: GameMidlet and its
 * classes come from the emulator's MIDlet class loader, which reads the suite's resources, so the
 * tests reach them through reflection. target/test-data is a second suite folder for the data
 * files a test writes.
 */
final class GameHarness {

  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
  static final File DATA = new File("target/test-data");
  static Object midlet;
  static Object canvas;

  private GameHarness() {}

  static void start() throws Exception {
    DATA.mkdirs();
    Headless.main(new String[] {"--appclasspath", "target/classes", "--appclasspath", DATA.getPath(), "GameMidlet"});
    waitFor("the game's MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
    midlet = MIDletBridge.getCurrentMIDlet();
    canvas = get(midlet.getClass(), "canvas");
  }

  /** From the title, left soft goes straight to the menu. */
  static void startAtMenu() throws Exception {
    start();
    waitFor("the title", () -> screen() == 18);
    press(LEFT_SOFT);
    waitFor("the menu", () -> screen() == 4);
  }

  static Class<?> type(String name) throws ClassNotFoundException {
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  /** A field of an object, or a static field when target is a Class. */
  static Object get(Object target, String name) throws Exception {
    return field(target, name).get(target instanceof Class ? null : target);
  }

  static void set(Object target, String name, Object value) throws Exception {
    field(target, name).set(target instanceof Class ? null : target, value);
  }

  private static Field field(Object target, String name) throws NoSuchFieldException {
    for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** Calls the method of that name and argument count; a Class target calls a static one. */
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(target instanceof Class ? null : target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  static int screen() throws Exception {
    return (Integer) get(canvas, "screen");
  }

  /** A key press and release as the phone hands them to the canvas; the frame that takes the press ends first. */
  static void press(int... keyCodes) throws Exception {
    for (int keyCode : keyCodes) {
      call(canvas, "keyPressed", keyCode);
      waitFor("the frame loop to take the key", () -> (Integer) get(canvas, "pressedKeys") == 0);
      Thread.sleep(120);
      call(canvas, "keyReleased", keyCode);
      Thread.sleep(60);
    }
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }

  /** Runs the action while the frame loop stands still, as a call from the game's own thread would. */
  static void whilePaused(Callable<?> action) throws Exception {
    set(canvas, "paused", true);
    Thread.sleep(200);
    try {
      action.call();
    } finally {
      set(canvas, "paused", false);
    }
  }

  static void writeData(String name, byte[] data) throws Exception {
    try (FileOutputStream out = new FileOutputStream(new File(DATA, name))) {
      out.write(data);
    }
  }
}
