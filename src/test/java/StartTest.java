import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The first program, Start, driven by keys inside the emulator. */
public class StartTest {

  private int state() throws Exception {
    return Emulator.screen() == null ? -1 : (Integer) Emulator.get(Emulator.screen(), "gameState");
  }

  /** Waits for the game to reach the state; returns the state it is in then. */
  private int reach(int state) throws Exception {
    Emulator.waitFor(10000, () -> state() == state);
    return state();
  }

  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void choosingALanguageLeadsThroughLoadingToTheTitle() throws Exception {
    Emulator.start("Start");
    assertEquals(55, reach(55));
    Emulator.key(Emulator.FIRE);
    assertEquals(7, reach(7));
  }
}
