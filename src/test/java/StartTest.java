import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The first program, Start, driven by keys inside the emulator: language, loading, title and menus. */
public class StartTest {

  static GameCanvas game() {
    return (GameCanvas) Emulator.screen();
  }

  static int state() throws Exception {
    return Emulator.screen() == null ? -1 : (Integer) Emulator.get(Emulator.screen(), "gameState");
  }

  /** Waits for the game to reach the state; returns the state it is in then. */
  static int reach(int state) throws Exception {
    Emulator.waitFor(10000, () -> state() == state);
    return state();
  }

  /** Waits until the game's field has the value. */
  static boolean is(String field, Object value) throws Exception {
    return Emulator.waitFor(3000, () -> value.equals(Emulator.get(game(), field)));
  }

  /** The 16-bit value the game keeps in the RecordStore, or -1 while there is none. */
  static int record(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data[0] & 0xFF | (data[1] & 0xFF) << 8;
    } catch (Exception e) {
      return -1;
    }
  }

  /** Holds the key down until the condition holds (at most 8 s); fails if it never does. */
  static void hold(int key, Callable<Boolean> condition) throws Exception {
    Emulator.press(key);
    boolean held = Emulator.waitFor(8000, condition);
    Emulator.release(key);
    assertTrue("key " + key, held);
  }

  /** Waits until the last frame has a pixel of the colour inside the rectangle. */
  static boolean shows(int colour, int x0, int y0, int x1, int y1) throws Exception {
    return Emulator.waitFor(3000, () -> {
      for (int y = y0; y < y1; y++) {
        for (int x = x0; x < x1; x++) {
          if (Emulator.frame != null && Emulator.pixel(x, y) == colour) {
            return true;
          }
        }
      }
      return false;
    });
  }

  /** Whether the MIDlet has ended (the emulator then goes back to its launcher). */
  static boolean ended() throws Exception {
    return Emulator.waitFor(10000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Start));
  }

  /** The number of game threads running. */
  static int games() {
    int count = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement call : stack) {
        if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
          count++;
        }
      }
    }
    return count;
  }

  /** Starts Start, takes English and passes the title to the main menu. */
  static void toMenu() throws Exception {
    Emulator.start("Start");
    assertEquals(55, reach(55));
    Emulator.key(Emulator.FIRE);
    assertEquals(7, reach(7));
    Emulator.key('5');
    assertEquals(8, reach(8));
  }

  /** Exits from the main menu and starts Start again with the RecordStores it kept, up to the title. */
  static void exitAndStartAgain() throws Exception {
    Emulator.key(Emulator.SOFT_LEFT);
    assertTrue(ended());
    Emulator.restart("Start");
    assertEquals(55, reach(55));
    Emulator.key(Emulator.FIRE);
    assertEquals(7, reach(7));
  }

  /** Ends the game's thread with the MIDlet, so that no game of an earlier test plays on. */
  @After
  public void stop() throws Exception {
    if (MIDletBridge.getCurrentMIDlet() instanceof Start && Emulator.screen() instanceof GameCanvas) {
      Emulator.set(Emulator.screen(), "exiting", true);
      Emulator.waitFor(3000, () -> games() == 0);
    }
    Emulator.stop();
  }

  @Test
  public void theChosenLanguageIsUsedAfterwards() throws Exception {
    Emulator.start("Start");
    assertEquals(55, reach(55));
    hold(Emulator.DOWN, () -> (Integer) Emulator.get(game(), "menuIndex") == 2);
    hold(Emulator.UP, () -> (Integer) Emulator.get(game(), "menuIndex") == 1);
    assertEquals("SORTIR", GameCanvas.softKeyCommands[0].getLabel());
    Emulator.key(Emulator.SOFT_RIGHT);
    assertEquals(7, reach(7));
    Emulator.key('5');
    assertEquals(8, reach(8));
    assertEquals(new FrenchStrings().messages[6], ((String[]) Emulator.get(game(), "menuStrings"))[6]);
    assertEquals(new FrenchStrings().menuLabels[0], GameCanvas.softKeyCommands[0].getLabel());
  }

  @Test
  public void exitOnTheLanguageListQuits() throws Exception {
    Emulator.start("Start");
    assertEquals(55, reach(55));
    Emulator.key(Emulator.SOFT_LEFT);
    assertTrue(ended());
  }

  @Test
  public void loadingShowsItsBarThenTheTitleWaitsForFive() throws Exception {
    Emulator.start("Start");
    assertEquals(55, reach(55));
    Emulator.key(Emulator.FIRE);
    assertTrue("progress bar", shows(0xff0000, 48, 202, 60, 208));
    assertEquals(7, reach(7));
    int top = ((Image) Emulator.get(game(), "titleImage")).getHeight();
    int text = top + 1 + ((Image) Emulator.get(game(), "copyrightImage")).getHeight() + 2;
    assertTrue("HIT 5 KEY", shows(0xffffff, 0, text, 176, text + 12));
    Emulator.key(Emulator.FIRE);
    assertEquals(7, state());
    Emulator.key('5');
    assertEquals(8, reach(8));
  }

  @Test
  public void theMenuWrapsAndItsSoundRowIsKeptForTheNextStart() throws Exception {
    toMenu();
    Emulator.key(Emulator.UP);
    assertTrue(is("menuCursor", 3));
    Emulator.key(Emulator.FIRE);
    assertTrue(Emulator.waitFor(3000, () -> record("SOUND") == 1));
    Emulator.key(Emulator.DOWN);
    assertTrue(is("menuCursor", 0));
    exitAndStartAgain();
    assertTrue(((SoundPlayer) Emulator.get(game(), "soundPlayer")).isPaused());
  }

  @Test
  public void theInstructionsHaveTwoPages() throws Exception {
    toMenu();
    Emulator.key(Emulator.DOWN);
    Emulator.key(Emulator.FIRE);
    assertEquals(9, reach(9));
    Emulator.key('5');
    assertTrue(is("menuSubState", 1));
    Emulator.key(Emulator.FIRE);
    assertTrue(is("menuSubState", 0));
    Emulator.key(Emulator.SOFT_RIGHT);
    assertTrue(is("menuSubState", 1));
    Emulator.key('5');
    assertEquals(8, reach(8));
  }

  @Test
  public void theObjectivesShowTheGuideText() throws Exception {
    toMenu();
    Emulator.key(Emulator.DOWN);
    Emulator.key(Emulator.DOWN);
    Emulator.key(Emulator.FIRE);
    assertEquals(10, reach(10));
    assertTrue(shows(0xffffff, 0, 12, 176, 40));
    // On this 176 x 220 screen the whole guide fits its box, so down has nothing to scroll.
    Emulator.key(Emulator.DOWN);
    TextBox box = (TextBox) Emulator.get(game(), "scroller");
    assertEquals(0, box.getScrollOffset());
    // Each paragraph starts on the row after the last one: a newline leaves no blank row.
    ListNode row = (ListNode) Emulator.get(box, "firstSegment");
    for (; row.next != null; row = row.next) {
      assertTrue(row.next.index - row.index <= 1);
    }
    // Text that ends in a space, a '<' with no '>' and a box too narrow for a letter are laid out.
    TextPainter painter = (TextPainter) Emulator.get(game(), "textRenderer");
    new TextBox(painter, "Objectives ", 0, 0, 100, 60, null, null, true);
    new TextBox(painter, "Objectives < 2", 0, 0, 100, 60, null, null, true);
    Thread narrow = new Thread(() -> new TextBox(painter, "Objectives", 0, 0, 2, 60, null, null, false));
    narrow.setDaemon(true);
    narrow.start();
    narrow.join(3000);
    assertFalse(narrow.isAlive());
    Emulator.key(Emulator.SOFT_LEFT);
    assertEquals(8, reach(8));
  }

  @Test
  public void theLevelSelectGoesBackOrStartsLevelOne() throws Exception {
    toMenu();
    Emulator.key(Emulator.FIRE);
    assertEquals(11, reach(11));
    Emulator.key(Emulator.SOFT_LEFT);
    assertEquals(8, reach(8));
    Emulator.key(Emulator.FIRE);
    assertEquals(11, reach(11));
    Emulator.key(Emulator.FIRE);
    assertEquals(37, reach(37));
    assertTrue(is("stage", 0));
    assertEquals(79, game().sprites.length);
  }

  @Test
  public void exitInTheMenuEndsTheMidlet() throws Exception {
    toMenu();
    Emulator.key(Emulator.SOFT_LEFT);
    assertTrue(ended());
  }
}
