import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the frame loop runs, the title leads to the main menu, and the menu steps. */
public class StartTest {

  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.start();
  }

  @Test
  public void titleRunsIntoTheMenuWithTheTextsLoaded() throws Exception {
    GameHarness.waitFor("the title", () -> GameHarness.screen() == 18);
    String[] texts = (String[]) GameHarness.get(GameHarness.canvas, "texts");
    assertTrue(texts.length >= 36);
    // the bitmap font's character set holds every name it draws
    for (int i = 29; i <= 35; i++) {
      assertTrue(texts[i].length() > 0);
      for (char ch : texts[i].toCharArray()) {
        assertTrue(texts[27].indexOf(ch) >= 0);
      }
    }
    GameHarness.waitFor("the intro to end in the menu", () -> GameHarness.screen() == 4);
    assertEquals(true, GameHarness.get(GameHarness.canvas, "introDone"));

    GameHarness.press(GameHarness.LEFT);
    assertEquals(6, GameHarness.get(GameHarness.canvas, "menuIndex"));
    GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT);
    assertEquals(1, GameHarness.get(GameHarness.canvas, "menuIndex"));
  }
}
