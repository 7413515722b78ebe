/*
 * MIDlet entry point: the constructor records the singleton, shows a new ChessCanvas and runs it
 * on its own thread, and the static helpers let other code exit, or open a web page and then exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

  public static ChessCanvas canvas;
  public Display display;
  public static GameMidlet instance;
  public static ChessCanvas screen;

  public GameMidlet() {
    instance = this;
    display = Display.getDisplay(this);
    canvas = new ChessCanvas(this);
    screen = canvas;
    setScreen(screen);
    // The canvas is made current before its thread starts, and the thread is kept in
    // canvas.thread.
    canvas.thread = new Thread(canvas);
    canvas.thread.start();
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    canvas = null;
    notifyDestroyed();
  }

  public void pauseApp() {}

  public void startApp() throws MIDletStateChangeException {}

  /**
   * Goes through destroyApp(true), which drops the canvas before notifyDestroyed.
   */
  public static void exitApp() {
    try {
      instance.destroyApp(true);
    } catch (MIDletStateChangeException e) {
      e.printStackTrace();
    }
  }

  public final void setScreen(Displayable displayable) {
    display.setCurrent(displayable);
  }

  public static void openWebsite() {
    // platformRequest runs on a new thread, and any exception it throws is ignored so the app
    // still exits afterwards.
    new Thread() {
      public final void run() {
        try {
          instance.platformRequest("http://games.example/more");
        } catch (Exception ignored) {
        }
        GameMidlet.exitApp();
      }
    }
    .start();
  }
}
