/*
 * JUnit tests that play Start's two levels inside the emulator. Each test goes through play, which
 * walks the menus to a running level and keeps the GameCanvas and its first object row in fields.
 * The tests then steer only by keys, by arrange's pause-edit-resume and by direct writes. They
 * judge results by state numbers, object rows, counters and colours in the last frame. After each
 * test, stop ends the game thread and the MIDlet, so no level carries over into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The first program's levels, driven by keys inside the emulator. Fields are set only to reach a
 * situation quickly (a place, a low clock, an enemy at hand); those the level loop also moves are
 * set while the game is paused.
 */
public class StartPlayTest {

  private GameCanvas game;
  /**
   * Taken once from objects[0]; the lambdas read it again and again, so they rely on the level
   * keeping that same row.
   */
  private int[] player;

  /** Starts level 1 or 2 from the level select, in English. */
  private void play(int level) throws Exception {
    StartTest.toMenu();
    // From the main menu (8), the first row opens the level select (11).
    Emulator.key(Emulator.FIRE);
    assertEquals(11, StartTest.reach(11));
    // Level 2 is the row under level 1, so one DOWN selects it; any other number starts level 1.
    if (level == 2) {
      Emulator.key(Emulator.DOWN);
    }
    Emulator.key(Emulator.FIRE);
    // 37 is the state a level plays in; reach allows 10 s, which covers loading the stage's
    // sprites.
    assertEquals(37, StartTest.reach(37));
    game = StartTest.game();
    player = game.objects[0];
  }

  /** Pauses the level, sets fields and resumes it. */
  private void arrange(Runnable change) throws Exception {
    // '*' switches between 37 and the pause state 50; waiting for 50 before the change and for 37
    // after it makes the writes land inside the pause.
    Emulator.key('*');
    assertEquals(50, StartTest.reach(50));
    change.run();
    Emulator.key('*');
    assertEquals(37, StartTest.reach(37));
  }

  /** The first level object of the type with the id. */
  private int[] object(int type, int id) {
    // Returns the row itself, not a copy, so a test's writes reach the game; null when no row
    // matches.
    for (int[] row : game.objects) {
      if (row[0] == type && row[1] == id) {
        return row;
      }
    }
    return null;
  }

  private boolean landed() throws Exception {
    // A standing state (0) at y 108, the floor the levels start on.
    return Emulator.waitFor(3000, () -> player[2] == 0 && player[4] == 108);
  }

  /** Waits for the player's death and cuts its animation short. */
  private void dies() throws Exception {
    assertTrue(Emulator.waitFor(8000, () -> player[2] == 7));
    // Written without pausing, once the death state 7 is seen.
    player[14] = 2;
  }

  @After
  public void stop() throws Exception {
    // Reuses StartTest's teardown, which sets exiting and waits for games() to reach 0 before
    // stopping the emulator.
    new StartTest().stop();
  }

  @Test
  public void levelTwoLoadsItsImagesAndSetsUpItsStage() throws Exception {
    play(2);
    // stage counts from 0, so level 2 is stage 1 with 83 sprites, against 79 for stage 0.
    assertEquals(1, Emulator.get(game, "stage"));
    assertEquals(83, game.sprites.length);
    for (Image sprite : game.sprites) {
      assertNotNull(sprite);
    }
    assertEquals(756, player[3]);
    assertEquals(108, player[4]);
    assertEquals(64, player[12]);
    assertNotNull(object(5, 19));
    arrange(() -> {
      player[14] = 99999;
      player[3]  = 756;    // at the foot of the stairs up into section 1
      player[4]  = 48;
    });
    // counters[9] turning 1 is how these tests see a section change, as in toTheSecondSection.
    StartTest.hold(Emulator.UP, () -> game.counters[9] == 1);
    assertTrue(java.util.Arrays.stream(game.objects).anyMatch(row -> row[1] == 13 && row[3] == 768 && row[4] == 48));    // tile 10 at column 64, row 4
  }

  @Test
  public void thePlayerWalksJumpsAndKneels() throws Exception {
    play(1);
    arrange(() -> player[14] = 99999);    // no enemy can hurt him meanwhile
    StartTest.hold(Emulator.RIGHT, () -> player[3] >= 24);
    // Turning back left until player[9] is 1, then waiting for state 0, makes both jumps start
    // from standing.
    StartTest.hold(Emulator.LEFT, () -> player[9] == 1);
    assertTrue(Emulator.waitFor(3000, () -> player[2] == 0));
    int x = player[3];
    // UP jumps in place, so x is unchanged on landing; '3' jumps forward, more than 12 pixels.
    StartTest.hold(Emulator.UP, () -> player[4] < 100);
    assertTrue(landed());
    assertEquals(x, player[3]);
    StartTest.hold('3', () -> player[4] < 100);
    assertTrue(landed());
    assertTrue(player[3] > x + 12);
    // DOWN holds state 2 while pressed; releasing returns to 0.
    StartTest.hold(Emulator.DOWN, () -> player[2] == 2);
    assertTrue(Emulator.waitFor(3000, () -> player[2] == 0));
  }

  @Test
  public void thePlayerClimbsStairsUpAndDown() throws Exception {
    play(1);
    arrange(() -> {
      player[14] = 99999;
      player[3]  = 186;    // just left of the stairs up to the ledge at y 60
    });
    // Up ends standing on the ledge at y 60; down ends back on the floor at y 108.
    StartTest.hold(Emulator.UP, () -> player[2] == 0 && player[4] == 60);
    StartTest.hold(Emulator.DOWN, () -> player[2] == 0 && player[4] == 108);
  }

  @Test
  public void theWhipOpensACandleAndItsItemIsPickedUp() throws Exception {
    play(1);
    arrange(() -> player[14] = 99999);
    int[] candle = object(3, 7);
    assertEquals(60, candle[3]);
    StartTest.hold(Emulator.RIGHT, () -> player[3] >= 30);
    int ammo = game.counters[12];
    // The candle's row turns type 4 once the whip hits it; walking on picks its item up, which
    // adds 1 to counters[12].
    StartTest.hold(Emulator.FIRE, () -> candle[0] == 4);
    StartTest.hold(Emulator.RIGHT, () -> game.counters[12] == ammo + 1);
  }

  @Test
  public void theOtherWeaponNeedsAmmo() throws Exception {
    play(1);
    int[] weapon = game.objects[1];
    arrange(() -> {
      weapon[1]  = 2;     // the dagger, as its pick-up sets it
      weapon[10] = 66;
    });
    int[] icon = new int[1];
    // Takes sprite 66's colour at (6, 6) and looks for it in the HUD square at 72..74, 10..12.
    game.sprites[66].getRGB(icon, 0, 1, 6, 6, 1, 1);
    assertTrue("HUD", StartTest.shows(icon[0] & 0xFFFFFF, 72, 10, 74, 12));
    // A throw puts weapon[2] at 1 and leaves 4 in counters[12]; weapon[2] returns to 0 when it
    // ends.
    Emulator.key(Emulator.SOFT_LEFT);
    assertTrue(Emulator.waitFor(3000, () -> weapon[2] == 1));
    assertEquals(4, game.counters[12]);
    assertTrue(Emulator.waitFor(5000, () -> weapon[2] == 0));
    // With no ammo, SOFT_LEFT must start nothing; the 300 ms let the loop see the key.
    game.counters[12] = 0;
    Emulator.key(Emulator.SOFT_LEFT);
    Thread.sleep(300);
    assertEquals(0, weapon[2]);
  }

  /** Walks off the right end of level 1's first section, from the ledge there. */
  private void toTheSecondSection() throws Exception {
    arrange(() -> {
      player[3] = 828;
      player[4] = 48;
    });
    StartTest.hold(Emulator.RIGHT, () -> game.counters[9] == 1);
  }

  @Test
  public void walkingOffTheRightEndEntersTheNextSection() throws Exception {
    play(1);
    toTheSecondSection();
    // The next section starts at x 0 on the same height, with the boss row (5, 17) in it.
    assertEquals(0, player[3]);
    assertEquals(48, player[4]);
    assertNotNull(object(5, 17));
  }

  @Test
  public void theBossFightShowsItsBarAndEndsTheLevel() throws Exception {
    play(1);
    toTheSecondSection();
    int[] boss = object(5, 17);
    arrange(() -> {
      player[14] = 99999;
      player[3]  = 780;
      player[4]  = 108;
      boss[13]   = 30;    // it wakes on the fight's first pass
    });
    // counters[8] becomes 1 as the fight starts, and the boss's state becomes 8.
    StartTest.hold(Emulator.RIGHT, () -> game.counters[8] == 1);
    assertTrue(Emulator.waitFor(3000, () -> boss[2] == 8));
    assertTrue("energy", StartTest.shows(0xffcc00, 60, 10, 64, 20));
    assertTrue("boss", StartTest.shows(0x00ccff, 60, 10, 64, 25));
    arrange(() -> {
      // in the whip's reach, still, with one hit left
      boss[3]  = player[3] + 24;
      boss[4]  = player[4] - 24;
      boss[7]  = 0;
      boss[8]  = 0;
      boss[12] = 8;
      boss[13] = 1000;
    });
    // player[13] above 0 marks the level's end.
    StartTest.hold(Emulator.FIRE, () -> player[13] > 0);
    // counters[15] must read 0 once the boss is beaten, and the score must reach 5000.
    assertEquals(0, game.counters[15]);
    assertTrue(player[15] >= 5000);
  }

  @Test
  public void deathsCostLivesUntilTheGameIsOver() throws Exception {
    play(2);
    StartTest.hold(Emulator.LEFT, () -> player[3] <= 747);
    // A clock of 1 runs out at once: 3 lives become 2, through state 12 and back to 37 at the
    // start x 756.
    arrange(() -> game.counters[10] = 1);
    dies();
    assertEquals(12, StartTest.reach(12));
    assertEquals(2, Emulator.get(game, "lives"));
    assertEquals(37, StartTest.reach(37));
    assertEquals(756, player[3]);
    int[] enemy = object(5, 13);
    arrange(() -> {
      // The enemy (5, 13) is placed 6 pixels right of the player at y 84.
      player[12] = 8;
      enemy[3]   = player[3] + 6;
      enemy[4]   = 84;
    });
    dies();
    assertEquals(12, StartTest.reach(12));
    assertEquals(1, Emulator.get(game, "lives"));
    assertEquals(37, StartTest.reach(37));
    arrange(() -> {
      player[3] = 684;    // on a block above the pit
      player[4] = 84;
    });
    // The last life ends in the pit, which leads to state 53 before the title.
    StartTest.hold(Emulator.LEFT, () -> player[2] == 7);
    player[14] = 2;
    assertEquals(53, StartTest.reach(53));
    // The game sets timerStart itself; waiting for that first keeps its write from replacing 1L,
    // which puts the wait far in the past so the title (7) comes at once.
    assertTrue(Emulator.waitFor(3000, () -> (Long) Emulator.get(game, "timerStart") != 0));
    Emulator.set(game, "timerStart", 1L);
    assertEquals(7, StartTest.reach(7));
  }

  @Test
  public void clearingBothStagesEndsTheGameAndKeepsTheHighScore() throws Exception {
    play(1);
    player[13] = 58;    // the boss is beaten and the level's fade nearly over
    // Level 1's end leads through 12 to level 2, which loads stage 1.
    assertEquals(12, StartTest.reach(12));
    assertEquals(37, StartTest.reach(37));
    assertEquals(1, Emulator.get(game, "stage"));
    assertEquals(83, game.sprites.length);
    assertTrue(player[15] > 0);
    player[13] = 58;
    // Ending level 2 leads to state 36, whose white text shows across the top rows.
    assertEquals(36, StartTest.reach(36));
    assertTrue(StartTest.shows(0xffffff, 0, 2, 176, 14));
    assertTrue(Emulator.waitFor(3000, () -> (Long) Emulator.get(game, "timerStart") != 0));
    Emulator.set(game, "timerStart", 1L);
    assertEquals(7, StartTest.reach(7));
    int score = player[15];
    assertTrue(score > 5000);
    // The final score must be in the HISCORE record, and after a restart it is read into
    // counters[1].
    assertEquals(score, StartTest.record("HISCORE"));
    Emulator.key('5');
    assertEquals(8, StartTest.reach(8));
    StartTest.exitAndStartAgain();
    assertEquals(score, StartTest.game().counters[1]);
  }

  @Test
  public void pauseOffersSoundAndEnd() throws Exception {
    play(1);
    Emulator.key('*');
    assertEquals(50, StartTest.reach(50));
    // Kept to show the clock does not run during the pause.
    int clock = game.counters[10];
    assertEquals("Mute", GameCanvas.softKeyCommands[0].getLabel());
    Emulator.key(Emulator.SOFT_LEFT);
    // SOFT_LEFT flips mute: SOUND reads 1 and the label "Sound", then 0 again.
    assertTrue(Emulator.waitFor(3000, () -> StartTest.record("SOUND") == 1));
    assertEquals("Sound", GameCanvas.softKeyCommands[0].getLabel());
    Emulator.key(Emulator.SOFT_LEFT);
    assertTrue(Emulator.waitFor(3000, () -> StartTest.record("SOUND") == 0));
    assertEquals(clock, game.counters[10]);
    Emulator.key('*');
    assertEquals(37, StartTest.reach(37));
    Emulator.key('*');
    assertEquals(50, StartTest.reach(50));
    // SOFT_RIGHT ends the game and returns to the title (7).
    Emulator.key(Emulator.SOFT_RIGHT);
    assertEquals(7, StartTest.reach(7));
  }

  @Test
  public void hidingTheGamePausesItAndResumingStartsNoSecondGame() throws Exception {
    play(1);
    // Showing another screen hides the canvas, which must pause the game (50).
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("call"));
    assertTrue(Emulator.waitFor(3000, () -> (Integer) Emulator.get(game, "gameState") == 50));
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    assertTrue(Emulator.waitFor(3000, () -> Emulator.screen() == game));
    // pauseApp and startApp must return the same canvas and leave exactly one thread in
    // GameCanvas.run.
    assertEquals(1, StartTest.games());
    Emulator.key('*');
    assertEquals(37, StartTest.reach(37));
  }

  @Test
  public void endDuringADeathLeavesTheNextGameWhole() throws Exception {
    play(1);
    // The clock runs out, and the game is ended while the player is in state 7.
    arrange(() -> game.counters[10] = 1);
    assertTrue(Emulator.waitFor(3000, () -> player[2] == 7));
    Emulator.key('*');
    assertEquals(50, StartTest.reach(50));
    Emulator.key(Emulator.SOFT_RIGHT);
    assertEquals(7, StartTest.reach(7));
    Emulator.key('5');
    assertEquals(8, StartTest.reach(8));
    Emulator.key(Emulator.FIRE);
    assertEquals(11, StartTest.reach(11));
    Emulator.key(Emulator.FIRE);
    assertEquals(37, StartTest.reach(37));
    // A new game from the menu must start at x 0 with a score of 0.
    assertEquals(0, player[3]);
    assertEquals(0, player[15]);
  }

  @Test
  public void theCheatSequencesAreRefused() throws Exception {
    play(1);
    for (char key : "468".toCharArray()) {    // the first keys of the invincibility sequence
      // Pressed and released at once, with none of key's 300 ms hold.
      Emulator.press(key);
      Emulator.release(key);
    }
    assertEquals(0, Emulator.get(game, "cheatProgressB"));
  }
}
