import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A game of the second program, Test6, started from its menu and played by keys. */
public class Test6PlayTest {

  private static final int FLOOR = 0x996633, ENEMY = 0xDD2222, SPRITE_SET = 0xCC44CC, ITEM = 0xFFDD00;

  private GameScreen game;
  private final List<Runnable> everyFrame = new CopyOnWriteArrayList<>();

  @After
  public void stop() throws Exception {
    Emulator.onFrame = null;
    if (game != null) {
      // Parks the game thread in suspend at its next frame, as Test6MenuTest does; a wait that
      // paints no frame (game over holds up to ten seconds) comes first.
      set("needsUpdate", false);
      Emulator.waitFor(12000, () -> flag("fireHeld"));
    }
    Emulator.stop();
  }

  // ---- reaching into the game ----

  private Object field(String name) throws Exception {
    return Emulator.get(game, name);
  }

  private int number(String name) throws Exception {
    return (Integer) field(name);
  }

  private boolean flag(String name) throws Exception {
    return (Boolean) field(name);
  }

  private int element(String name, int index) throws Exception {
    Object array = field(name);
    return array instanceof byte[] ? ((byte[]) array)[index] : ((int[]) array)[index];
  }

  private void set(String name, Object value) throws Exception {
    Emulator.set(game, name, value);
  }

  /** The player's world position, at the feet. */
  private int x() throws Exception {
    return number("playerX") + number("scrollX2");
  }

  private int y() throws Exception {
    return number("playerY") + number("scrollY2");
  }

  /**
   * Holds the game thread at the end of a frame (renderFrame suspends it while needsUpdate is
   * false), makes the change and lets the game go on.
   */
  private void frozen(Change change) throws Exception {
    set("needsUpdate", false);
    assertTrue(Emulator.waitFor(3000, () -> flag("fireHeld")));
    change.make();
    set("needsUpdate", true);
    game.resume();
  }

  private interface Change {
    void make() throws Exception;
  }

  /** Puts the player at a world point of the level shown, with the view scrolled to it. */
  private void place(int worldX, int worldY) throws Exception {
    int scroll = Math.max(0, worldX - 60);
    set("scrollX2", scroll);
    set("lastPlayerX", scroll);
    set("playerX", worldX - scroll);
    set("scrollY2", 0);
    set("lastPlayerY", 0);
    set("playerY", worldY);
    set("menuIndex", 1);
  }

  /** Enters a level the way the game does: through the forward exit of the one before it. */
  private void warp(int level) throws Exception {
    frozen(() -> {
      set("levelIndex", level - 1);
      place(element("exitX", 2 * level - 2), element("exitY", 2 * level - 2));
    });
    loaded(() -> number("levelIndex") == level);
  }

  /** Waits for the condition and for the level then loaded to be drawn in full. */
  private void loaded(Callable<Boolean> condition) throws Exception {
    assertTrue(Emulator.waitFor(20000, () -> condition.call() && !flag("busy") && number("menuIndex") == 2));
  }

  /** Sets the time between frames; the game's own is 77 ms. */
  private void pace(long millis) throws Exception {
    set("frameDelayMs", millis);
  }

  /** Sees every frame the display paints, with the game thread waiting for it. */
  private AtomicBoolean watch(Callable<Boolean> condition) {
    AtomicBoolean seen = new AtomicBoolean();
    everyFrame.add(() -> {
      try {
        seen.compareAndSet(false, condition.call());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return seen;
  }

  private static void frames(int count) throws Exception {
    int start = Emulator.frames;
    assertTrue(Emulator.waitFor(5000, () -> Emulator.frames >= start + count));
  }

  // ---- keys ----

  /** Presses a key for two frames. */
  private static void tap(int code) throws Exception {
    Emulator.press(code);
    frames(2);
    Emulator.release(code);
    frames(1);
  }

  /** Holds a key until the condition holds. */
  private static void hold(int code, Callable<Boolean> until) throws Exception {
    Emulator.press(code);
    try {
      assertTrue(Emulator.waitFor(30000, until));
    } finally {
      Emulator.release(code);
    }
  }

  // ---- the screen ----

  /** The colour on screen at a point of the 120 by 120 game view. */
  private int colour(int gameX, int gameY) throws Exception {
    return Emulator.pixel(number("cameraX") + gameX + gameX / 2, number("cameraY") + gameY + gameY / 2);
  }

  /** Whether two colours are the same but for the rounding of the tiles' scaling. */
  private static boolean near(int colour, int expected) {
    for (int shift = 0; shift < 24; shift += 8) {
      if (Math.abs((colour >> shift & 0xFF) - (expected >> shift & 0xFF)) > 4) {
        return false;
      }
    }
    return true;
  }

  /** The colour on screen at a world point of the level shown. */
  private int colourAt(int worldX, int worldY) throws Exception {
    return colour(worldX - number("scrollX2"), worldY - number("scrollY2"));
  }

  /** The HUD digit whose 8-pixel cell starts at the game point, found among the game's glyphs. */
  private int digit(int gameX, int gameY) throws Exception {
    int[] shown = new int[144];
    int left = number("cameraX") + gameX * 3 / 2, top = number("cameraY") + gameY * 3 / 2;
    for (int i = 0; i < 144; i++) {
      shown[i] = Emulator.frame.getRGB(left + i % 12, top + i / 12) | 0xFF000000;
    }
    for (int d = 0; d < 10; d++) {
      int[] glyph = new int[144];
      // loadItemSprites draws digit d into the ring buffer's cell (2 + d, 16), 12 pixels a cell.
      TileCanvas.buffer.getRGB(glyph, 0, 12, 48 + 12 * d, 192, 12, 12);
      for (int i = 0; i < 144; i++) {
        glyph[i] |= 0xFF000000;
      }
      if (java.util.Arrays.equals(shown, glyph)) {
        return d;
      }
    }
    return -1;
  }

  // ---- starting a game ----

  /** Starts Test6 in English and the menu's start row, and waits for play. */
  private void play(long frameMillis) throws Exception {
    Emulator.start("Test6");
    Emulator.onFrame = frame -> everyFrame.forEach(Runnable::run);
    assertTrue(Emulator.waitFor(5000, () -> Emulator.screen() instanceof LanguageCanvas));
    Emulator.key(Emulator.FIRE);
    assertTrue(Emulator.waitFor(5000, () -> Emulator.screen() instanceof GameScreen));
    game = (GameScreen) Emulator.screen();
    pace(frameMillis);
    assertTrue(Emulator.waitFor(10000, () -> number("curFrame") > 2));
    hold('5', this::menu);
    tap(Emulator.FIRE);
    assertTrue(Emulator.waitFor(15000, () -> flag("running") && number("timeLeft") < 5990));
  }

  // ---- the jobs ----

  @Test
  public void aGameStartedFromTheMenuWalksFromLevelZeroIntoLevelOne() throws Exception {
    play(77);
    assertEquals(16, x());
    assertTrue(near(colourAt(16, 116), FLOOR));
    // The wall at the level's left end stops the player on the floor.
    hold(Emulator.LEFT, () -> x() == 8);
    frames(3);
    assertEquals(8, x());
    assertEquals(112, y());
    hold(Emulator.RIGHT, () -> number("levelIndex") == 1);
    loaded(() -> true);
    assertEquals(16, x());
    assertEquals(48, y());
    int time = number("timeLeft");
    hold(Emulator.RIGHT, () -> x() > 40);
    assertTrue(number("timeLeft") < time);
    assertTrue(near(colourAt(x() + 8, 52), FLOOR));
  }

  @Test
  public void keysReachPlayAndTheControlOptionDecidesWhatStarAndPoundDo() throws Exception {
    play(40);
    int start = x();
    hold(Emulator.RIGHT, () -> x() >= start + 12);
    AtomicBoolean whip = watch(() -> flag("crouching2") && !flag("throwing"));
    tap('*');
    assertTrue(Emulator.waitFor(2000, whip::get));
    assertEquals(30, number("coins"));

    frozen(() -> set("bossPhase2", 2));
    AtomicBoolean thrown = watch(() -> flag("crouching2") && flag("throwing"));
    tap('#');
    assertTrue(Emulator.waitFor(2000, () -> thrown.get() && number("coins") == 29));

    // Weapons only: # picks the next weapon once the last throw has gone, and * throws it.
    frozen(() -> set("demoMode", 1));
    assertTrue(Emulator.waitFor(5000, () -> number("activeCount") == 0));
    tap('#');
    assertTrue(Emulator.waitFor(2000, () -> number("bossPhase2") == 3));
    tap('*');
    assertTrue(Emulator.waitFor(2000, () -> number("coins") == 28));
  }

  @Test
  public void walkJumpKneelClimbTheStairUpAndDownAndScrollBothWays() throws Exception {
    play(10);
    warp(2);
    frozen(() -> place(400, 112));
    pace(77);
    frames(2);

    AtomicBoolean rose = watch(() -> flag("jumping") && y() < 100);
    tap(Emulator.UP);
    assertTrue(Emulator.waitFor(3000, () -> rose.get() && !flag("jumping") && y() == 112));
    hold(Emulator.DOWN, () -> flag("crouching"));
    assertTrue(Emulator.waitFor(1000, () -> !flag("crouching")));

    int scroll = number("scrollX2");
    hold(Emulator.RIGHT, () -> x() >= 434);
    assertTrue(number("scrollX2") > scroll);
    AtomicBoolean climbed = watch(() -> number("climbState") == 1);
    hold(Emulator.UP, () -> y() == 48 && number("climbState") == 0);
    assertTrue(climbed.get());
    assertEquals(504, x());
    assertTrue(Emulator.waitFor(3000, () -> !flag("jumping") && y() == 48));
    AtomicBoolean descended = watch(() -> number("climbState") == 4);
    hold(Emulator.DOWN, () -> y() == 112 && number("climbState") == 0);
    assertTrue(descended.get());
    assertEquals(440, x());

    // Back to the left: the columns that scroll in must be the map's own, as a full redraw has them.
    scroll = number("scrollX2");
    hold(Emulator.LEFT, () -> x() <= 335);
    assertTrue(number("scrollX2") < Math.min(scroll, 320 - 16));
    frames(3);
    int[] walked = view();
    frozen(() -> set("menuIndex", 1));
    frames(3);
    assertArrayEquals(view(), walked);
  }

  /** The map area of the view, below the HUD. */
  private int[] view() throws Exception {
    int left = number("cameraX"), top = number("cameraY") + 24;
    return Emulator.frame.getRGB(left, top, 176, 156, null, 0, 176);
  }

  @Test
  public void theWhipKillsAWalkerAndOpensAContainerWhoseWeaponIsPickedUpAndThrownByPound() throws Exception {
    play(40);
    // Level 0's first walker stands at 200 until the player comes within 64 px, then runs at him
    // in slot 3; the whip goes out as it comes within 48 px.
    frozen(() -> place(150, 112));
    AtomicBoolean seen = watch(() -> {
      boolean running = element("enemyType2", 3) == 3 && (element("enemyFlags", 3) & 0x80) != 0;
      if (running && element("enemyX", 3) - x() < 48) {
        Emulator.press('*');
      }
      return running && near(colourAt(element("enemyX", 3), 100), ENEMY);
    });
    assertTrue(Emulator.waitFor(3000, () -> number("score") == 200));
    Emulator.release('*');
    assertEquals(16, number("healthBarValue"));
    assertTrue(seen.get());

    // The container at 88,96 holds weapon 2: the whip opens it, and its drop falls to the floor.
    frozen(() -> place(64, 112));
    AtomicBoolean effect = watch(() -> {
      for (int i = 0; i < 10; i++) {
        if (element("spellSlotActive", i) > 0 && Math.abs(element("spellSlotX", i) - 88) < 16) {
          return near(colourAt(element("spellSlotX", i), element("spellSlotY", i) - 4), ITEM);
        }
      }
      return false;
    });
    tap('*');
    assertTrue(Emulator.waitFor(2000, effect::get));
    int item = 0;
    while (element("itemGroup", item) != 2 || element("itemKind", item) != -1) {    // not the container
      item++;
    }
    int drop = item;
    assertTrue(Emulator.waitFor(3000, () -> element("itemY", drop) == 112 && near(colourAt(88, 100), SPRITE_SET)));
    hold(Emulator.RIGHT, () -> (element("itemFlags", drop) & 0x80) == 0);
    assertTrue(Emulator.waitFor(2000, () -> number("bossPhase2") == 2));
    AtomicBoolean thrown = watch(() -> flag("crouching2") && flag("throwing"));
    tap('#');
    assertTrue(Emulator.waitFor(2000, () -> thrown.get() && number("coins") == 29));
  }

  @Test
  public void thrownWeaponsTakeThreeSlotsAndCoinsAndTheHudCountsThem() throws Exception {
    play(40);
    frozen(() -> {
      // Weapon 5, and item group 12's three in flight.
      set("bossDir", 5);
      set("bossHealth2", 3);
    });
    assertTrue(Emulator.waitFor(2000, () -> number("bossPhase2") == 5));
    assertEquals(3, digit(88, 8));
    assertEquals(0, digit(96, 8));
    AtomicBoolean three = watch(() -> element("weaponLevels", 0) == 5 && element("weaponLevels", 1) == 5
        && element("weaponLevels", 2) == 5);
    AtomicBoolean drawn = watch(() -> element("weaponLevels", 0) == 5
        && near(colourAt(element("enemyCenterX", 0) - 4, element("enemyY", 0) - 4), SPRITE_SET));
    for (int i = 0; i < 4; i++) {
      tap('#');
      assertTrue(Emulator.waitFor(2000, () -> !flag("crouching2")));
    }
    assertTrue(three.get());
    assertTrue(drawn.get());
    assertEquals(27, number("coins"));
    frames(2);
    assertEquals(2, digit(88, 8));
    assertEquals(7, digit(96, 8));

    // Weapon 1 costs five coins and stops enemies for a while.
    assertTrue(Emulator.waitFor(5000, () -> number("activeCount") == 0));
    frozen(() -> set("bossDir", 1));
    assertTrue(Emulator.waitFor(2000, () -> number("bossPhase2") == 1));
    tap('#');
    assertTrue(Emulator.waitFor(2000, () -> number("coins") == 22 && number("freezeTimer") > 0));
  }

  @Test
  public void aHiddenPointRevealsAnItemThatBlinksAndExpires() throws Exception {
    play(20);
    frozen(() -> {
      place(440, 112);
      set("cameraX2", 0);
    });
    tap('*');
    assertTrue(Emulator.waitFor(2000, () -> element("hiddenItems", 0) == -2));
    int item = 0;
    while (element("itemGroup", item) != 10) {
      item++;
    }
    int found = item;
    assertTrue(Emulator.waitFor(3000, () -> element("itemY", found) == 112));
    AtomicBoolean hidden = watch(() -> element("itemLifetime", found) > 0 && element("itemLifetime", found) < 20
        && element("itemLifetime", found) % 2 == 0 && !near(colourAt(392, 104), SPRITE_SET));
    AtomicBoolean shown = watch(() -> element("itemLifetime", found) > 0 && element("itemLifetime", found) < 20
        && element("itemLifetime", found) % 2 == 1 && near(colourAt(392, 104), SPRITE_SET));
    assertTrue(Emulator.waitFor(10000, () -> (element("itemFlags", found) & 0x80) == 0));
    assertTrue(hidden.get());
    assertTrue(shown.get());
    assertEquals(0, number("score"));
  }

  @Test
  public void aLostLifeRestartsTheLevelAndTheLastEndsInGameOverThenTheMenu() throws Exception {
    play(10);
    // Level 0's first walker, at 200, runs at the player once he comes near.
    frozen(() -> set("healthBarValue", 2));
    hold(Emulator.RIGHT, () -> number("extraLives") == 2);
    loaded(() -> true);
    assertEquals(16, number("healthBarValue"));
    assertEquals(16, x());
    assertEquals(0, number("levelIndex"));

    frozen(() -> {
      set("extraLives", 1);
      set("healthBarValue", 2);
    });
    hold(Emulator.RIGHT, () -> !flag("running"));
    // GAME OVER, centred at y 60 of the view
    TextPainter text = (TextPainter) field("textRenderer");
    int width = text.getStringWidth("GAME OVER");
    assertTrue(Emulator.waitFor(2000, () -> textWidth(60, text.getFontHeight()) > width * 3 / 4
        && textWidth(60, text.getFontHeight()) <= width));
    // The wait paints no frames and may not have begun yet: 5 is held until the menu opens (a
    // key still held carries the title on to it).
    hold('5', this::menu);
  }

  /**
   * Waits for the game to be over and for the menu, going on from the title with the 5 key (a
   * key still held when the title opens goes on by itself).
   */
  private void backToTheMenu() throws Exception {
    assertTrue(Emulator.waitFor(5000, () -> !flag("running") && (menu() || colour(60, 32) == 0xC0A040)));
    if (!menu()) {
      hold('5', this::menu);
    }
  }

  private boolean menu() {
    return StringTableLoader.softKeys[0] != null && game.exitLabel.equals(StringTableLoader.softKeys[0].getLabel());
  }

  /** Whether the view shows the line in white on black, centred, in the font's rows from y on. */
  private boolean shows(String line, int y, Font font) throws Exception {
    Image image = Image.createImage(180, font.getHeight());
    Graphics graphics = image.getGraphics();
    graphics.setColor(0);
    graphics.fillRect(0, 0, 180, font.getHeight());
    graphics.setColor(0xFFFFFF);
    graphics.setFont(font);
    graphics.drawString(line, 90, 0, Graphics.TOP | Graphics.HCENTER);
    int[] expected = new int[176 * font.getHeight()];
    image.getRGB(expected, 0, 176, 0, 0, 176, font.getHeight());
    int left = number("cameraX"), top = number("cameraY") + y;
    for (int i = 0; i < expected.length; i++) {
      if ((expected[i] & 0xFFFFFF) != Emulator.pixel(left + i % 176, top + i / 176)) {
        return false;
      }
    }
    return true;
  }

  /** The width of the white text in the view's rows from y on. */
  private int textWidth(int y, int height) throws Exception {
    int left = 176, right = -1;
    for (int row = y; row < y + height; row++) {
      for (int column = 0; column < 176; column++) {
        if (Emulator.pixel(number("cameraX") + column, number("cameraY") + row) == 0xFFFFFF) {
          left = Math.min(left, column);
          right = Math.max(right, column);
        }
      }
    }
    return right - left + 1;
  }

  @Test
  public void exitsLoadTheNextLevelAndSaveProgressAndABackPointThePrevious() throws Exception {
    play(10);
    warp(1);
    frozen(() -> place(1080, 48));
    hold(Emulator.RIGHT, () -> number("levelIndex") == 2);
    assertEquals(1, ((byte[]) field("gameData"))[0]);
    assertEquals(1, javax.microedition.rms.RecordStore.openRecordStore("S", false).getRecord(1)[0]);
    loaded(() -> true);
    assertEquals(216, x());
    hold(Emulator.LEFT, () -> number("levelIndex") == 3);
    loaded(() -> true);

    // Up the stair from 160,112 to level 3's back point 80,32: level 2 comes back at its return
    // start, 58,112, and the player falls onto its floor at 120.
    AtomicBoolean back = watch(() -> {
      if (number("levelIndex") == 3 && x() >= 152) {
        Emulator.release(Emulator.RIGHT);
        Emulator.press(Emulator.UP);
      }
      return number("levelIndex") == 2 && x() == 58 && y() == 112;
    });
    try {
      hold(Emulator.RIGHT, back::get);
    } finally {
      Emulator.release(Emulator.UP);
    }
    assertTrue(Emulator.waitFor(3000, () -> y() == 120 && !flag("falling") && !flag("jumping")));
    assertEquals(58, x());
  }

  @Test
  public void levelFiveEndsByTheTallyAfterTheBossFalls() throws Exception {
    play(10);
    warp(5);
    frozen(() -> place(420, 112));
    hold(Emulator.RIGHT, () -> element("scoreDigits", 10) == 1);
    int boss = 0;
    while (element("enemyType2", boss) != 11) {
      boss++;
    }
    int slot = boss;
    frozen(() -> {
      // The last hit: the boss waits in reach of the whip.
      set("bossHealth", 2);
      ((int[]) field("enemyX"))[slot] = x() + 36;
      ((int[]) field("enemyY2"))[slot] = 96;
      ((int[]) field("scoreDigits"))[2] = 2;
      ((int[]) field("scoreDigits"))[1] = 0;
      set("cameraX2", 0);
    });
    tap('*');
    assertTrue(Emulator.waitFor(3000, () -> number("bossHealth") <= 0 && number("score") == 3000));
    // Out of the way of the falling boss, then to it once it lies on the floor.
    hold(Emulator.LEFT, () -> number("playerX") <= 20);
    assertTrue(Emulator.waitFor(20000, () -> element("scoreDigits", 11) == 1 && element("enemyY2", slot) == 104));
    assertEquals(0, number("drawScreen"));
    int target = element("enemyX", slot);
    hold(x() < target ? Emulator.RIGHT : Emulator.LEFT, () -> number("drawScreen") != 0);
    loaded(() -> number("levelIndex") == 6);
    assertTrue(number("score") > 3000);
    assertEquals(8, number("exitMode"));
    assertEquals(30, number("coins"));
    assertEquals(3, ((byte[]) field("gameData"))[0]);
  }

  @Test
  public void levelElevenEndsByTheTallyAndItsEndingLeadsBackToTheMenu() throws Exception {
    play(10);
    warp(11);
    frozen(() -> {
      // The boss of level 11 beaten: its defeat takes its course from here.
      set("bossHealth", 0);
      ((int[]) field("scoreDigits"))[10] = 1;
    });
    int boss = 0;
    while (element("enemyType2", boss) != 12) {
      boss++;
    }
    int slot = boss;
    assertTrue(Emulator.waitFor(20000, () -> element("scoreDigits", 11) == 1 && element("enemyY2", slot) == 104));
    int target = element("enemyX", slot);
    hold(x() < target ? Emulator.RIGHT : Emulator.LEFT, () -> number("drawScreen") != 0);
    assertTrue(Emulator.waitFor(20000, () -> !flag("running")));
    // The ending's lines under the title, one font height apart from y 12.
    TextPainter text = (TextPainter) field("textRenderer");
    String[] lines = {"Clear !", "Score " + (3 + number("score")), "To be continued"};
    for (int i = 0; i < 3; i++) {
      int line = i, top = 12 + text.getFontHeight() * (i + 1);
      assertTrue(lines[i], Emulator.waitFor(2000, () -> shows(lines[line], top, text.getFont())));
    }
    // The wait paints no frames and may not have begun yet: 5 is held until the menu opens (a
    // key still held carries the title on to it).
    hold('5', this::menu);
  }

  @Test
  public void pauseMuteAndResumeByKeysAndHidingPausesUntilStarAfterShowing() throws Exception {
    play(40);
    MidiPlayer music = (MidiPlayer) field("musicPlayer");
    tap(Emulator.SOFT_LEFT);
    assertTrue(Emulator.waitFor(2000, () -> flag("paused2")));
    assertEquals(game.muteLabel, StringTableLoader.softKeys[0].getLabel());
    int at = x();
    Emulator.press(Emulator.RIGHT);
    frames(5);
    Emulator.release(Emulator.RIGHT);
    assertEquals(at, x());
    tap(Emulator.SOFT_LEFT);
    assertTrue(Emulator.waitFor(2000, music::isMuted));
    tap(Emulator.SOFT_LEFT);
    assertTrue(Emulator.waitFor(2000, () -> !music.isMuted()));
    tap('*');
    assertTrue(Emulator.waitFor(2000, () -> !flag("paused2")));
    assertEquals(game.titleText, StringTableLoader.softKeys[0].getLabel());
    hold(Emulator.RIGHT, () -> x() > at);

    // Another screen hides the game: play stops and the music is let go.
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    display.setCurrent(new Form("call"));
    assertTrue(Emulator.waitFor(3000, () -> flag("paused2") && flag("fireHeld")));
    assertTrue((Boolean) Emulator.get(music, "suspended"));
    display.setCurrent(game);
    assertTrue(Emulator.waitFor(3000, () -> !flag("fireHeld") && Emulator.screen() == game));
    frames(3);
    assertTrue(flag("paused2"));
    tap('*');
    assertTrue(Emulator.waitFor(2000, () -> !flag("paused2")));
    assertTrue(Emulator.waitFor(2000, () -> !(Boolean) Emulator.get(music, "suspended")
        && ((Object[]) Emulator.get(music, "players"))[(Integer) Emulator.get(music, "currentTrack")] != null));
    int later = x();
    hold(Emulator.RIGHT, () -> x() > later);

    // The pause's right soft key ends the game.
    tap(Emulator.SOFT_LEFT);
    assertTrue(Emulator.waitFor(2000, () -> flag("paused2")));
    assertEquals(game.resumeLabel, StringTableLoader.softKeys[1].getLabel());
    tap(Emulator.SOFT_RIGHT);
    backToTheMenu();
  }

  @Test
  public void cheatSequencesAreRefusedWhileTheBuildIsExpired() throws Exception {
    play(40);
    assertTrue(flag("expired"));
    for (char key : "7547538354684624253".toCharArray()) {
      tap(key);
      assertEquals(0, number("cheatIndex"));
      assertEquals(0, number("secretIndex"));
    }
    frames(3);
    assertFalse(game.cheatActivated);
    assertFalse(game.godMode);
    assertEquals(0, number("levelIndex"));
  }

  @Test
  public void everyLevelLoadsWithItsStartAndForwardExitOnPlatforms() throws Exception {
    play(0);
    set("needsUpdate", false);
    assertTrue(Emulator.waitFor(3000, () -> flag("fireHeld")));
    // The game thread stays in suspend; this thread loads each level through loadLevel.
    set("needsUpdate", true);
    for (int level = 0; level < 12; level++) {
      set("levelIndex", level);
      game.loadLevel(level);
      assertTrue("start of level " + level, onPlatform(x(), y()));
      // The whole player, 32 px tall, is seen below the 16 px HUD.
      assertTrue("start of level " + level + " in view", number("playerY") >= 48);
      assertTrue("wall left of the start of level " + level, wallLeftOf(x(), y()));
      int exitX = element("exitX", 2 * level), exitY = element("exitY", 2 * level);
      if (level != 5 && level != 11) {
        assertTrue("exit of level " + level, onPlatform(exitX, exitY));
      }
      if (exitY > 0 && exitY < 48) {
        assertTrue("stair to the exit of level " + level, stairTo(exitX, exitY));
      }
      int backX = element("exitX", 2 * level + 1), backY = element("exitY", 2 * level + 1);
      if (backY > 0) {
        assertTrue("back point of level " + level, onPlatform(backX, backY) && stairTo(backX, backY));
        // The level before comes back at its return start, over a floor and off its exit.
        set("menuIndex", 3);
        set("levelIndex", level - 1);
        game.loadLevel(level - 1);
        int at = x(), floor = y(), before = element("exitX", 2 * level - 2);
        while (floor < 200 && !onPlatform(at, floor)) {
          floor++;
        }
        assertTrue("return start of level " + (level - 1),
            floor < 200 && (floor != element("exitY", 2 * level - 2) || Math.abs(at - before) > 8));
      }
    }
    // The level file's stream ends at its last byte; a short or missing file is reported.
    ResourceInputStream levels = new ResourceInputStream("/a.dat", 9849);
    byte[] bytes = new byte[16];
    levels.skip(9849 - 10);
    assertEquals(10, levels.read(bytes, 0, 16));
    assertEquals(-1, levels.read());
    assertEquals(-1, levels.read(bytes, 0, 16));
    assertFalse(levels.loadData("/a.dat", 9850));
    assertFalse(levels.loadData("/none.dat", 1));
  }

  /** Whether a barrier of the loaded level stops a walk to the left from the point. */
  private boolean wallLeftOf(int x, int y) throws Exception {
    for (int i = 0; i < ((byte[]) field("codeBuffer"))[3]; i++) {
      if (!((boolean[]) field("doorOpen"))[i] && element("bulletX", i) < x
          && element("bulletY", i) <= y && y <= element("bulletLife", i)) {
        return true;
      }
    }
    return false;
  }

  /** Whether a stair of the loaded level climbs or descends from a platform to the point. */
  private boolean stairTo(int x, int y) throws Exception {
    for (int i = 0; i < ((byte[]) field("codeBuffer"))[4]; i++) {
      int bottomX = element("bulletSpeed", i), bottomY = element("enemySpawnY", i);
      int topX = element("enemyTypes", i), topY = element("enemyParams", i);
      if (topX == x && topY == y && onPlatform(bottomX, bottomY)
          || bottomX == x && bottomY == y && onPlatform(topX, topY)) {
        return true;
      }
    }
    return false;
  }

  /** Whether a platform of the loaded level has its surface at y and covers x. */
  private boolean onPlatform(int x, int y) throws Exception {
    for (int i = 0; i < ((byte[]) field("codeBuffer"))[2]; i++) {
      if (element("enemyX2", i) == y && element("enemyY3", i) <= x && x <= element("enemyType3", i)) {
        return true;
      }
    }
    return false;
  }
}
