import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The second program, Test6, from the language screen through its title and menu, driven by keys. */
public class Test6MenuTest {

  private GameScreen game;

  @After
  public void stop() throws Exception {
    Emulator.onFrame = null;
    park();
    Emulator.stop();
  }

  /**
   * Test6 leaves its game thread running when it is destroyed; this parks the thread in suspend at
   * its next frame, so it draws no more into the canvas buffers that the next start shares.
   */
  private void park() throws Exception {
    if (game != null) {
      Emulator.set(game, "needsUpdate", false);
      Thread.sleep(200);
      game = null;
    }
  }

  /** Presses a key and lets a frame pass before the next, as a hand does. */
  private static void press(int code) throws Exception {
    Emulator.key(code);
    Thread.sleep(150);
  }

  private int number(String field) throws Exception {
    return (Integer) Emulator.get(game, field);
  }

  /** Picks the language that many rows down the list and waits for the game screen. */
  private void choose(int language) throws Exception {
    assertTrue(Emulator.waitFor(5000, () -> Emulator.screen() instanceof LanguageCanvas));
    for (int i = 0; i < language; i++) {
      press(Emulator.DOWN);
    }
    press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(5000, () -> Emulator.screen() instanceof GameScreen));
    game = (GameScreen) Emulator.screen();
  }

  /** Picks the language and waits for the title to animate. */
  private void toTitle(int language) throws Exception {
    choose(language);
    assertTrue(Emulator.waitFor(10000, () -> number("curFrame") > 2));
  }

  private void title() throws Exception {
    Emulator.start("Test6");
    toTitle(0);
  }

  private static String softKey(int side) {
    return StringTableLoader.softKeys[side] == null ? null : StringTableLoader.softKeys[side].getLabel();
  }

  /** Goes on from the title to the menu with the 5 key. */
  private void toMenu(int language) throws Exception {
    toTitle(language);
    press('5');
    assertTrue(Emulator.waitFor(3000, () -> game.exitLabel.equals(softKey(0))));
  }

  private void menu(int language) throws Exception {
    Emulator.start("Test6");
    toMenu(language);
  }

  /** The menu row under the highlight, found by its colour at the right edge, or -1. */
  private int row() throws Exception {
    int top = number("cameraY") + 22;
    for (int r = 0; r < 7; r++) {
      if (Emulator.pixel(170, top + 18 * r + 9) != 0) {
        return r;
      }
    }
    return -1;
  }

  private boolean reaches(int row) throws Exception {
    return Emulator.waitFor(2000, () -> row() == row);
  }

  @Test
  public void exitEndsTheLanguageScreenAndTheChosenLanguageReachesTheGame() throws Exception {
    Emulator.start("Test6");
    assertTrue(Emulator.waitFor(5000, () -> Emulator.screen() instanceof LanguageCanvas));
    press(Emulator.SOFT_LEFT);
    assertTrue(Emulator.waitFor(3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Test6)));
    Emulator.stop();

    Emulator.start("Test6");
    assertTrue(Emulator.waitFor(5000, () -> Emulator.screen() instanceof LanguageCanvas));
    press(Emulator.DOWN);
    press(Emulator.DOWN);
    press(Emulator.UP);
    press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(5000, () -> Emulator.screen() instanceof GameScreen));
    game = (GameScreen) Emulator.screen();
    assertEquals("Quitter", game.exitLabel);
    assertEquals("Démarrage ...", ((String[]) Emulator.get(game, "helpLines"))[3]);
  }

  @Test
  public void paintHandsItsGraphicsToLoadingWhichFillsTheProgressBar() throws Exception {
    boolean[] bar = new boolean[2];
    Emulator.onFrame = frame -> {
      for (int y = 0; y < frame.getHeight(); y++) {
        // The bar fills from x 33: 30 pixels at step 20, 115 at the last step, 77.
        bar[0] |= (frame.getRGB(50, y) & 0xFFFFFF) == 0xFF0000 && (frame.getRGB(100, y) & 0xFFFFFF) != 0xFF0000;
        bar[1] |= (frame.getRGB(145, y) & 0xFFFFFF) == 0xFF0000;
      }
    };
    title();
    assertSame(TileCanvas.bufferGraphics, Emulator.get(game, "graphics"));
    assertTrue("the bar at its first step", bar[0]);
    assertTrue("the bar at its last step", bar[1]);
  }

  @Test
  public void theTitleShowsItsImagesAndTextAndTheFiveKeyOpensTheMenu() throws Exception {
    title();
    BufferedImage art = ImageIO.read(getClass().getResource("/title.png"));
    int x = number("cameraX"), y = number("cameraY"), h = art.getHeight();
    assertTrue(Emulator.waitFor(2000, () -> Emulator.pixel(x + 90, y + h / 2) == (art.getRGB(90, h / 2) & 0xFFFFFF)));
    for (int line = 0; line < 4; line++) {
      boolean text = false;
      for (int i = 0; i < 176 * 12; i++) {
        text |= Emulator.pixel(i % 176, y + h + 18 * line + i / 176) == 0xFFFFFF;
      }
      assertTrue("title text row " + line, text);
    }
    assertEquals(" ", softKey(0));
    press('5');
    assertTrue(Emulator.waitFor(3000, () -> "Exit".equals(softKey(0)) && "Next".equals(softKey(1))));
  }

  @Test
  public void menuKeysMoveOverSevenRowsThatWrapAndNextSelects() throws Exception {
    menu(0);
    assertTrue(reaches(0));
    press(Emulator.UP);
    assertTrue(reaches(6));
    press(Emulator.DOWN);
    assertTrue(reaches(0));
    press('8');
    press(Emulator.DOWN);
    assertTrue(reaches(2));
    assertEquals(0, number("demoMode"));
    press(Emulator.SOFT_RIGHT);
    assertTrue(Emulator.waitFor(2000, () -> number("demoMode") == 1));
  }

  @Test
  public void theStartRowBeginsLevelZeroWithLivesCoinsAndTime() throws Exception {
    menu(0);
    Emulator.set(game, "score", 400);    // as a game before this one left it
    press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(15000, () -> number("timeLeft") < 6000));
    assertTrue((Boolean) Emulator.get(game, "running"));
    assertEquals(0, number("levelIndex"));
    assertEquals(3, number("extraLives"));
    assertEquals(30, number("coins"));
    assertEquals(16, number("healthBarValue"));
    assertEquals(0, number("score"));
  }

  @Test
  public void theLevelRowRunsUpToTheSavedProgressAndStartsThere() throws Exception {
    Emulator.start("Test6");
    RecordStore store = RecordStore.openRecordStore("S", true);
    store.addRecord(new byte[] {3}, 0, 1);
    store.closeRecordStore();
    toMenu(0);
    press(Emulator.DOWN);
    assertTrue(reaches(1));
    for (int entry = 1; entry <= 3; entry++) {
      press(Emulator.FIRE);
      int expected = entry;
      assertTrue(Emulator.waitFor(2000, () -> number("levelIndex") == expected));
    }
    press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(2000, () -> number("levelIndex") == 0));
    press(Emulator.LEFT);
    assertTrue(Emulator.waitFor(2000, () -> number("levelIndex") == 3));
    press(Emulator.UP);
    assertTrue(reaches(0));
    press(Emulator.FIRE);
    // Entry 3 is stage 6, whose time is 8000.
    assertTrue(Emulator.waitFor(15000, () -> number("timeLeft") < 8000));
    assertEquals(6, number("levelIndex"));
    assertTrue(number("timeLeft") > 7000);
  }

  @Test
  public void theControlAndEasyRowsSetWhatTheGameReads() throws Exception {
    menu(0);
    press(Emulator.DOWN);
    press(Emulator.DOWN);
    assertTrue(reaches(2));
    press(Emulator.FIRE);
    press(Emulator.DOWN);
    assertTrue(reaches(3));
    press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(2000, () -> number("bulletCount") == 1));
    press(Emulator.UP);
    press(Emulator.UP);
    press(Emulator.UP);
    assertTrue(reaches(0));
    press(Emulator.FIRE);
    // With weapons only, the game hands the first weapon over when the level starts.
    assertTrue(Emulator.waitFor(15000, () -> number("bossPhase2") == 2));
    assertEquals(1, number("demoMode"));
    assertEquals(50, number("coins"));
  }

  /** The mean x of the blue tab box behind the active tab header of the controls screen. */
  private int tab() throws Exception {
    int top = number("cameraY"), sum = 0, count = 0;
    for (int y = top; y < top + 17; y++) {
      for (int x = 0; x < 176; x++) {
        if (Emulator.pixel(x, y) == 0x0000FF) {
          sum += x;
          count++;
        }
      }
    }
    return count == 0 ? -1 : sum / count;
  }

  @Test
  public void theControlsAndObjectivesScreensOpenAndGoBackToTheMenu() throws Exception {
    // The objectives fit the screen in every language; given twice, the French run longer and scroll.
    menu(1);
    Emulator.set(game, "objectivesText", Emulator.get(game, "objectivesText") + "\n" + Emulator.get(game, "objectivesText"));
    for (int i = 0; i < 4; i++) {
      press(Emulator.DOWN);
    }
    assertTrue(reaches(4));
    press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(2000, () -> game.helpLabel.equals(softKey(0))));
    assertTrue(Emulator.waitFor(2000, () -> tab() > 0 && tab() < 90));
    press(Emulator.RIGHT);
    assertTrue(Emulator.waitFor(2000, () -> tab() > 90));
    press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(2000, () -> game.exitLabel.equals(softKey(0))));
    assertTrue(reaches(4));
    press(Emulator.DOWN);
    assertTrue(reaches(5));
    press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(2000, () -> game.helpLabel.equals(softKey(0))));
    RichTextBox text = (RichTextBox) Emulator.get(game, "objectivesBox");
    // Each paragraph starts on the row after the last one: a newline leaves no blank row.
    for (TextNode row = (TextNode) Emulator.get(text, "head"); row.next != null; row = row.next) {
      assertTrue(row.next.index - row.index <= 1);
    }
    press(Emulator.DOWN);
    assertTrue(Emulator.waitFor(2000, () -> text.getScroll() > 0));
    press(Emulator.SOFT_LEFT);
    assertTrue(Emulator.waitFor(2000, () -> game.exitLabel.equals(softKey(0))));
    assertTrue(reaches(5));
  }

  @Test
  public void theSoundRowIsSavedInRecordTwoAndReadBackAtTheNextStart() throws Exception {
    Emulator.start("Test6");
    toMenu(0);
    press(Emulator.UP);
    assertTrue(reaches(6));
    press(Emulator.FIRE);
    MidiPlayer player = (MidiPlayer) Emulator.get(game, "musicPlayer");
    assertTrue(Emulator.waitFor(2000, () -> player.isMuted()));
    RecordStore store = RecordStore.openRecordStore("S", false);
    assertEquals(0, store.getRecord(2)[0]);
    store.closeRecordStore();
    park();
    Emulator.restart("Test6");
    toTitle(0);
    assertTrue(((MidiPlayer) Emulator.get(game, "musicPlayer")).isMuted());
  }

  @Test
  public void exitInTheMenuEndsTheMidlet() throws Exception {
    menu(0);
    press(Emulator.SOFT_LEFT);
    assertTrue(Emulator.waitFor(3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Test6)));
  }
}
