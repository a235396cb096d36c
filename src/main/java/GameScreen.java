/*
 * Runs the game's main canvas. The constructor fixes the buffer and target sizes and opens the
 * music, data and level resources. startGame loads the labels for a chosen mode and starts a
 * minimum-priority thread on this object, and loadAssets loads the title images, centres the play
 * area and reads preferences, options and tile data in stages. showNotify clears the midlet's
 * ready flag, and hideNotify shuts play down only while that flag is still false. suspend and
 * resume pair on this object's monitor, with fireHeld marking a waiting caller, and both end by
 * clearing all held input.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the game thread body and the command listener. All per-frame state sits in the
 * private fields and parallel arrays below, so the frame update in run() reads and writes them
 * directly.
 * Game state lives in parallel arrays: one index across a group of equal-length arrays (the 10-,
 * 20- and 60-entry groups) describes one entity, and loadLevel fills each group up to a count held
 * in codeBuffer.
 * commandAction reaches the drawing loops only through flags such as keyHeld, finished and
 * paused2, which the loops read on their next frame.
 */
public class GameScreen
  extends TileCanvas
  implements Runnable, CommandListener
{
  public int selection;
  /**
   * Used at the very end of run() to call notifyDestroyed() once the session is over.
   */
  public Test6 midlet;
  /**
   * Each load and save method reopens this and closes it again before returning normally.
   */
  public RecordStore recordStore = null;
  /**
   * commandAction tells commands apart by comparing these strings with Command.getLabel, so two
   * labels with the same text would fire both branches.
   */
  public String titleText;
  public String exitLabel;
  public String helpLabel;
  public String buttonOther;
  /**
   * Level-clear tally clock. It is 0 during play and set to 1 when the defeated boss is touched.
   * It then rises by one per frame, with payouts from 40 on, and is set to -20 when nothing is
   * left to pay.
   */
  private int drawScreen;
  /**
   * When 0 or more, a sprite refresh also calls loadAnimFrames(0, activeKind); -1 skips that
   * call.
   * A value of -1 means none; loadItemSprites loads animation frames for this index and hitIndex
   * only when they are 0 or more.
   * Compared with itemGroup - 1 to pick the highlighted tile block. The starting value -1
   * matches only an item whose itemGroup is 0.
   * Kind of the first tracked item group, or -1 when it is empty; activeSlots holds its member
   * indices and activeCount2 their number.
   */
  private int activeKind = -1;
  private int activeCount2;
  private int[] activeSlots = new int[16];
  /**
   * When 0 or more, a sprite refresh also calls loadAnimFrames(1, hitIndex); -1 skips that call.
   * Kind of the second tracked item group, or -1 when empty; actionQueue and nextCount hold its
   * members the same way.
   */
  private int hitIndex = -1;
  private int nextCount;
  private int[] actionQueue = new int[16];
  /**
   * When both groups are taken, zero makes queueItem discard the first group for a new kind, and
   * any other value the second.
   */
  private int menuState;
  /**
   * Per-level counts read by run(): index 2 is the number of platforms, 3 the number of barriers
   * and 4 the number of stairs.
   * Counts read from the object section: index 0 counts itemX records, 1 enemyX records, 2
   * enemyX2 records, 3 bulletX records and 4 bulletSpeed records.
   */
  private byte[] codeBuffer = new byte[5];
  /**
   * Enemy freeze timer. Weapon 1 sets it to 100 and it drops by one per frame; enemy movement
   * and spawners act only while it is 0.
   * While positive and bulletCount is non-zero, boss movement is frozen; drawing and clamping
   * still run.
   */
  private int freezeTimer;
  /**
   * Time left on the level. It drops by 1 per frame of play and the player dies when it reaches
   * 0; the tally later turns what remains into score, 2 units per point, in chunks of 20 or
   * more.
   */
  private int timeLeft;
  /**
   * Player position on screen, with playerY at the feet. World position is playerX + scrollX2
   * and playerY + scrollY2, and every collision test uses the world values.
   * playerX is compared with enemyX - scrollX2, and scrollY2 is added to playerY, so both hold
   * screen coordinates, not world ones.
   */
  private int playerX;
  private int playerY;
  /**
   * 0 when not on stairs; otherwise 1 climbs up-right, 2 down-right, 3 up-left and 4 down-left,
   * each moving 2 px on both axes per frame.
   * 0 means not climbing. Values 1 to 4 select the two climbing leg poses; any other non-zero
   * value draws no climbing legs.
   */
  private int climbState;
  /**
   * Index of the stair being climbed; its far end decides when climbState returns to 0.
   */
  private int stairIndex;
  /**
   * Platforms: enemyX2 is the surface y, enemyY3 the left end and enemyType3 the right end, in
   * world pixels. Only the first codeBuffer[2] entries are read.
   * Filled from codeBuffer[2] records; these three arrays hold 20 entries, so that count must
   * not exceed 20.
   */
  private int[] enemyX2 = new int[20];
  private int[] enemyY3 = new int[20];
  private int[] enemyType3 = new int[20];
  /**
   * Vertical barriers: x at bulletX, y span from bulletY to bulletLife. doorOpen true stops
   * rightward crossing and false stops leftward crossing; codeBuffer[3] entries are read.
   * doorOpen, bulletX, bulletY and bulletLife are filled together from codeBuffer[3] records,
   * and doorOpen holds the top bit of each X value.
   */
  private boolean[] doorOpen = new boolean[10];
  private int[] bulletX = new int[10];
  private int[] bulletY = new int[10];
  private int[] bulletLife = new int[10];
  /**
   * Stairs: bulletSpeed and enemySpawnY are the bottom x and y, enemyTypes and enemyParams the
   * top x and y. codeBuffer[4] entries are read, and a stair rises to the right when its bottom
   * x is smaller than its top x.
   */
  private int[] bulletSpeed = new int[10];
  private int[] enemySpawnY = new int[10];
  private int[] enemyTypes = new int[10];
  private int[] enemyParams = new int[10];
  /**
   * Ten enemy slots in parallel arrays. enemyX and enemyY2 are the world position at the feet,
   * enemyType2 selects the behaviour, and enemyFacing is 0 for right and 1 for left.
   * Parallel per-enemy arrays for 10 enemies. An enemy is processed only when both bits of 0xc0
   * are set in enemyFlags, and enemyFrame counts 0 to 15.
   * Enemy state is spread over parallel arrays of ten slots, all indexed by the value allocSlot
   * returns.
   */
  private int[] enemyX = new int[10];
  private int[] enemyY2 = new int[10];
  private byte[] enemyType2 = new byte[10];
  /**
   * Bit 0x80 marks a live slot and bit 0x10 turns gravity off. With both low bits clear the
   * attack can hurt the enemy; with both set it cannot hurt the player.
   * Per-slot bits: 0x08 marks the slot occupied for allocSlot, 0x80 asks updateEntities for
   * setup, and 0x04 records that setup has run.
   */
  private byte[] enemyFlags = new byte[10];
  private byte[] enemyFrame = new byte[10];
  private byte[] enemyFacing = new byte[10];
  /**
   * For enemy types -1 and -2, a non-negative value makes the slot release its drop; the kill
   * path sets it to 0.
   */
  private byte[] effectIds = new byte[10];
  private byte[] enemyLives = new byte[10];
  private byte[] itemVariants = new byte[10];
  /**
   * Vertical speed in hundredths of a pixel per frame, positive upward.
   */
  private int[] enemyFallSpeed = new int[10];
  /**
   * Per-type cycle counter used for bobbing, firing and timed transformations.
   */
  private byte[] enemyAnimFrame = new byte[10];
  /**
   * Frames left before the enemy can be hurt again.
   */
  private byte[] enemyCooldown = new byte[10];
  /**
   * Hit points; the enemy is destroyed when a hit leaves it at 0 or below.
   */
  private byte[] enemyHits = new byte[10];
  /**
   * Sixty item slots: itemX and itemY are the world position, itemKind selects behaviour, and
   * itemGroup decides the reward on pickup. Negative kinds cover spawners, containers and
   * drifting pickups.
   * Item tables of 60 entries; loadLevel fills the first codeBuffer[0] entries and clears
   * itemFlags, itemGroup and itemLifetime for all 60.
   * Parallel per-item arrays for 60 items. An item is drawn only when both 0xc0 bits of
   * itemFlags are set. itemPhase2 is its animation step and blockFlags the cycle counter of
   * moving platforms.
   * Item state uses parallel arrays of sixty slots indexed by allocItem's result, with the same
   * 0x08, 0x80 and 0x04 bits kept in itemFlags.
   */
  private int[] itemX = new int[60];
  private int[] itemY = new int[60];
  private byte[] itemKind = new byte[60];
  /**
   * Bit 0x80 marks a live slot, bit 0x10 turns gravity off, and low bits 01 make the item
   * collectible by touch.
   */
  private byte[] itemFlags = new byte[60];
  private byte[] itemPhase2 = new byte[60];
  private byte[] itemState = new byte[60];
  /**
   * -1 means idle. 0 or more means armed, and spawners count frames in it.
   */
  private int[] itemTarget = new int[60];
  private byte[] itemCounter = new byte[60];
  private byte[] itemStep = new byte[60];
  /**
   * Vertical speed in hundredths of a pixel per frame, positive upward.
   */
  private int[] itemFallSpeed = new int[60];
  /**
   * Motion phase. It is the sway counter for kind -2 and picks the carry direction for kind 17,
   * moving right below 32.
   */
  private byte[] blockFlags = new byte[60];
  private byte[] itemGroup = new byte[60];
  /**
   * Filters drawing: an item shows when its mark is 0, 20 or more, or odd, so even values 2 to
   * 18 hide it.
   * Lifetime in frames. 0 means unlimited; any other value removes the item when it counts down
   * to 0.
   */
  private byte[] itemLifetime = new byte[60];
  /**
   * Mixed counters. Index 10 turns 1 when the boss fight starts. While index 11 is 0 the boss
   * has a larger contact box; once it is set, touching the defeated boss ends the level. Index 8
   * counts boss hits.
   * Used by the boss rather than as digits: [0] animation counter, [1] frame count within a
   * state, [2] state, [3]/[4] x/y in hundredths of a pixel, [5]/[6] velocity in hundredths per
   * frame, [7] deceleration or combat frame count, [8] aim counter, [9] dive timer, [10] combat
   * started, [11] set once the defeat explosion ends.
   */
  private int[] scoreDigits = new int[12];
  private int cameraX;
  /**
   * Passed to renderFrame() on frames where paused2 is set.
   */
  private int cameraY;
  /**
   * Camera offsets in world pixels; adding them to the player's screen position gives its world
   * position.
   * World position of the screen's top-left corner. Culling accepts x from scrollX2 - 16 to
   * scrollX2 + 136, and y from scrollY2 + 16 to scrollY2 + 120.
   * Pixel scroll of the view in map space; the tile column and row are these divided by 8, and
   * the wrapped buffer position is these modulo 128 and 112.
   */
  private int scrollX2;
  private int scrollY2;
  /**
   * Scroll values at which the buffer was last brought up to date; redraw compares against them
   * to decide whether a new column or row is needed.
   */
  private int lastPlayerX;
  private int lastPlayerY;
  private int drawX;
  private int spawnCount;
  /**
   * Bounds rightward scrolling: scrollX2 stops at (bonusScore - 15) * 8.
   * Map width in tiles: the cell at column c, row r of imageBuffer starts at byte (c + r *
   * bonusScore) * 2.
   */
  private int bonusScore;
  /**
   * Level height in run(). Values above 14 enable vertical scrolling with scrollY2 capped at
   * mapHeight * 8 - 104, and enemies that fall below mapHeight * 8 + 80 are removed.
   */
  private int mapHeight;
  /**
   * Expanded block map: 2 bytes per block (attribute bits, then tile slot), with rows of
   * bonusScore blocks, so bonusScore * mapHeight * 2 must fit in 4500 bytes.
   * Map cells, two bytes each: a flag byte (0x80 paints a black 12-pixel square, 0x40 sets the
   * fifth packTile argument) followed by the tile number, read as unsigned.
   */
  private byte[] imageBuffer = new byte[4500];
  /**
   * Block definitions read by loadLevel: 8 bytes each, four (id, attribute) pairs, the first two
   * for the top row of a map cell and the last two for the bottom row, rewritten in place into
   * the pair layout imageBuffer uses.
   */
  private byte[] audioBuffer = new byte[2048];
  /**
   * Player animation frame: the walk cycle 0..3, advancing every second frame, or the attack
   * frame 0..4.
   * Chooses the upper-body tiles of the player; the standing branch resets any value other than
   * 1, 2 or 3 back to 0.
   */
  private int layoutType;
  /**
   * Frame divider that makes layoutType advance on every second walking frame.
   */
  private int frameTick;
  /**
   * Value 1 makes redraw rebuild the whole buffer, after which redraw sets it to 2.
   */
  private int menuIndex;
  /**
   * When non-zero, attack frames 0 and 1 use a short box around the player. A contact hit with
   * health above 2 then costs health without knockback.
   * Holds 0 or 1 and is flipped by menu row 3; it picks which of two labels and hints that row
   * shows.
   */
  private int bulletCount;
  /**
   * Non-zero makes key 18 cycle the selected weapon instead of starting a melee attack.
   * Holds 0 or 1 and is flipped by menu row 2; it also sets the starting coins (0 gives 30, 1
   * gives 50) and which controls tab opens first.
   */
  private int demoMode;
  /**
   * Facing: 0 for right, 1 for left. It decides the attack box side and the projectile
   * direction.
   */
  private int cameraX2;
  /**
   * 1 after the view scrolls up, 0 after it scrolls down.
   * Same choice for vertical crossings: zero loads the row 13 tiles below the top, any other
   * value loads the top row.
   */
  private int scrollDir;
  /**
   * Checked after renderLoop(); when set, run() skips play and ends the session.
   */
  private boolean finished;
  /**
   * One flag per tracked key; resetState sets all 19 back to false.
   * Indexed key states. run() reads entries 1-4, 6-9, 12-15, 17 and 18, and clears 17 and 18
   * after acting so that a held key acts once.
   * Indices 0 to 9 follow digit keys 0 to 9, 10 is pound, 11 is star, 12 to 16 are up, down,
   * left, right and fire, and 17 and 18 are set only while running is true.
   * Input flags indexed by key number. The loops read them each frame and clear what they
   * consume, so a flag left set repeats its action on the next frame.
   */
  private boolean[] keyHeld = new boolean[19];
  /**
   * When set, a frame skips all game logic and only calls renderFrame() and repaint().
   */
  private boolean paused2;
  /**
   * Raised by item group 8, up to 2. Above 0 every attack hit costs enemies 2 points, and at 2
   * the attack box reaches 8 px farther.
   */
  private int difficulty;
  /**
   * Only the sign is used: it gives the airborne horizontal direction.
   */
  private int jumpDir;
  /**
   * Knockback or death in progress: input is ignored and deathStage drives the player.
   */
  private boolean paused;
  private boolean jumping;
  /**
   * Airborne after walking off an edge; the player then moves sideways at a third of walking
   * speed.
   */
  private boolean falling;
  /**
   * An attack or throw animation is running; it blocks walking, jumping and new attacks.
   */
  private boolean crouching2;
  /**
   * Marks the running animation as a throw; the attack box is built only while this is false.
   */
  private boolean throwing;
  /**
   * Ducking: lowers the attack span by 8 and the hit point by 4, and blocks jumping.
   */
  private boolean crouching;
  /**
   * Set when any surface catches the player this frame; the edge test relies on it.
   */
  private boolean landed;
  /**
   * Frames left of the item group 6 effect. While it is non-zero, every damageable live enemy is
   * destroyed on its next damage check.
   * An odd value makes redraw skip the map and paint a white view instead; renderFrame sets it
   * to 1 when a clear is requested during play.
   */
  private int fadeAlpha;
  private int frameTimer;
  private int nextLevelIndex;
  // player hit rectangle
  /**
   * hitLeft and hitTop are the single world point of the player tested against enemy, item and
   * hazard boxes.
   */
  private int hitLeft;
  private int hitTop;
  /**
   * hitRight to hitBottom is the x span and attackTop to hitBackground the y span of the attack
   * box.
   */
  private int hitRight;
  private int hitBottom;
  /**
   * Frames of immunity to contact; contact damage is checked only while this is 0.
   * Odd positive values hide the player for that frame.
   */
  private int immunityTimer;
  /**
   * 0 during the knockback flight and counted up after landing. With health 0, the death starts
   * at 5 and advanceLevel() runs at 65.
   */
  private int deathStage;
  /**
   * Frames since the player fell below the screen or ran out of time; at 60, advanceLevel()
   * runs.
   */
  private int fallTimer;
  /**
   * Set to 4 when a fall ends on a platform. While positive, the hit point sits as low as when
   * ducking.
   * While positive, the player is drawn in the lower pose set.
   */
  private int landingTimer;
  /**
   * Player health. Each contact costs 2 and item group 14 refills it to 16; at 0, the knockback
   * ends in death.
   */
  private int healthBarValue;
  /**
   * Boss hit points: 16 when the fight starts, minus 2 per hit.
   * Set to 16 when combat starts. At 0 or below, once combat has begun, either boss type takes
   * the defeat branch.
   */
  private int bossHealth;
  /**
   * Raised by item group 18.
   */
  private int extraLives;
  /**
   * Spent on weapons (5 for weapon 1, 1 per throw) and paid out at 50 points each during the
   * tally.
   */
  private int coins;
  private int score;
  /**
   * Selected weapon, 0 for none. 1 freezes enemies; 2 to 5 are thrown projectile types stored in
   * weaponLevels.
   */
  private int bossPhase2;
  /**
   * Maximum number of projectiles in flight, set to 3 or 2 by item groups 12 and 13.
   */
  private int bossHealth2;
  /**
   * Projectiles in flight plus one reserved by a throw still winding up. A weapon switch waits
   * until it is 0.
   */
  private int activeCount;
  private int bossX;
  /**
   * Pending weapon switch, applied once activeCount is 0; while non-zero it blocks new throws.
   */
  private int bossDir;
  /**
   * Three projectile slots. weaponLevels holds the type (0 = free), itemPhase the direction,
   * enemyCenterX and enemyY the world position, enemyTimer a speed in hundredths, and enemyType
   * a frame counter.
   * Per-bullet arrays for three bullets. weaponLevels picks the shape (0 draws none),
   * enemyCenterX/enemyY hold the world position, enemyType the orientation or growth step, and
   * itemPhase whether the shape is mirrored.
   */
  private int[] weaponLevels = new int[3];
  private int[] itemPhase = new int[3];
  private int[] enemyTimer = new int[3];
  private int[] enemyType = new int[3];
  private int[] enemyCenterX = new int[3];
  private int[] enemyY = new int[3];
  /**
   * Count of live spawned enemies. Spawners add an enemy only while it is below 3, and removing
   * a counted type lowers it.
   * Counts allocSlot calls made by type 12; none are made once it reaches 3.
   */
  private int bossPhase;
  /**
   * Current level; the exit tables are read at levelIndex * 2 and levelIndex * 2 + 1.
   * Menu entry from 0 to maxLevel while the menu runs, replaced by a stage number when a game
   * starts.
   */
  private int levelIndex;
  private int[] hiddenItems = { 0, 472, 96, 392, 96, 9, 0, 1, 744, 64, 744, 80, 9, 1, 2, 280, 96, 208, 96, 13, 2, 3, 472, 88, 472, 64, 18, 3, 5, 520, 80, 520, 96, 12, 5, 6, 168, 48, 104, 96, 15, 6, 7, 296, 78, 296, 48, 12, 7, 8, 232, 48, 296, 64, 14, 8, 9, 480, 56, 472, 32, 13, 9, 10, 552, 120, 552, 96, 13, 10, 10, 56, 144, 56, 128, 12, 10, 11, 216, 88, 216, 64, 18, 11 };
  /**
   * Per-level pairs of world x values. Entry levelIndex * 2 is matched within 8 px for the
   * forward exit; entry levelIndex * 2 + 1 must match exactly for the way back.
   */
  private int[] exitX = { 458, 0, 1096, 0, 72, 0, 392, 80, 504, 392, 0, 0, 80, 0, 24, 320, 56, 0, 20, 48, 568, 0, 0, 456 };
  /**
   * World y values paired with exitX; exits require an exact y match.
   */
  private int[] exitY = { 112, 0, 48, 0, 120, 0, 24, 32, 48, 120, 0, 0, 32, 0, 64, 128, 24, 0, 112, 176, 24, 0, 0, 120 };
  /**
   * Source of the random horizontal offsets for kind -8 spawns.
   * Supplies the random part of the boss's horizontal aim.
   */
  private Random random = new Random();
  /**
   * 0 up to level 5 and 8 above it; it picks looping music track 4 or 5.
   */
  private int exitMode;
  private volatile Graphics graphics = null;
  /**
   * Offsets ascend, and the last one equals the length 9849 passed when /a.dat is opened in the
   * constructor.
   * Byte positions in dataFile: loadLevel skips to entries 0 to 11 to begin a map section and
   * reaches entries 11 to 21 for the object sections by relative skips.
   */
  public int[] levelOffsets = { 253, 1003, 1914, 2510, 3035, 3701, 4015, 4523, 5028, 5869, 6704, 7557, 7633, 7905, 8181, 8389, 8589, 8745, 8985, 9177, 9433, 9677, 9849 };
  /**
   * Raised on the first run() call so that loadAssets() is skipped by the nested restart call.
   */
  private int frameIndex = 0;
  private boolean initialized = false;
  /**
   * The frame loop runs while this is true; run() itself only sets it to true.
   */
  private boolean running;
  private boolean busy2;
  private boolean needsUpdate;
  private boolean hidden;
  private boolean fireHeld;
  private boolean needClear;
  private boolean busy;
  private boolean backgroundLoaded;
  private boolean demoMode2;
  /**
   * Static, so the mode stored by startGame is shared by every GameScreen instance rather than
   * held per object.
   */
  private static int mode;
  private TextPainter textRenderer;
  /**
   * Most of its calls here sit inside try blocks with empty handlers, so a sound exception does
   * not end the frame.
   * Asked to play track 1 when boss combat starts.
   */
  private MidiPlayer musicPlayer;
  private int[] cheatSequence =
          {
    55, 53, 52, 55, 53, 51, 56, 51, 53
  };
  private int[] noteOffsetsB =
          {
    52, 54, 56, 52, 54, 50, 52, 50, 53, 51
  };
  private int cheatIndex;
  private int secretIndex;
  /**
   * When set, the next gameplay frame calls updateState() once and then clears it.
   */
  public boolean cheatActivated;
  /**
   * When set, enemy contact costs no health, though knockback and immunity still apply.
   */
  public boolean godMode;
  private boolean clearPending;
  private boolean expired;
  private boolean anyKeyDown;
  private ResourceInputStream dataFile;
  private ResourceInputStream mapStream;
  private String[] labels2;
  private String[] helpLines;
  private String[] labels;
  /**
   * Frames left of forced sprite reloading at the top of the loop.
   */
  private int lastAction;
  private int clickCount;
  private int keyRepeat;
  /**
   * Scratch area for a single 64-byte frame, refilled before each loadImage or loadImageAt call.
   * Scratch buffer holding one 64-byte frame or tile at a time before it is passed to
   * loadImageAt or loadTile.
   */
  private byte[] paletteBuffer = new byte[64];
  /**
   * The frames read from here are 64-byte blocks starting at byte 1920; the last one
   * loadSpriteSet(3) reads, frame 66, ends exactly at byte 6208.
   */
  private byte[] spriteSheet = new byte[6208];
  /**
   * Frame count for each animation type 0 to 19, used by loadAnimFrames and the first pass of
   * loadSpriteSet; -1 makes the copy loop run zero times.
   */
  private int[] animFrameCounts =
          {
    4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, -1, 2, 4, 4, 2, -1, -1, 4, 4
  };
  /**
   * Frame counts for the second pass of loadSpriteSet, indexed by id 0 to 4; entry 0 is never
   * read because that pass skips id 0.
   */
  private int[] itemFrameCounts =
          {
    -1, 4, 4, 3, 4
  };
  /**
   * First frame index, counted from byte 1920 of spriteSheet, for each id in the second pass of
   * loadSpriteSet.
   */
  private int[] itemFirstFrames =
          {
    -1, 4, 8, 64, 16
  };
  /**
   * First 64-byte frame index, counted from byte 1920, for each animation type; loadAnimFrames
   * and the first pass of loadSpriteSet read the entry for their type.
   */
  private int[] animFirstFrames =
          {
    0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 40, 44, 46, 50, 54, 54, 54, 56, 60, 64
  };
  /**
   * Per-distinct-block work tables of at most 46 entries: spriteIds collects ids, sortedIds
   * holds them ascending, spriteCounts holds the matching tile counts, and spriteSlots holds
   * first the counts, then each block's first tile slot offset.
   */
  private byte[] spriteIds = new byte[46];
  private byte[] spriteSlots = new byte[46];
  private byte[] sortedIds = new byte[46];
  private byte[] spriteCounts = new byte[46];
  private int[] blockTileCounts =
          {
    -1, -1, 12, 22, 21, 10, 17, 22, 7, 12, 13, 8, 9, 8, 1, 4, 9, 13, 9, 10, 17, 10, 7, 16, 14, 3, 28, 7, 3, 1, 12, 6, 13, 6, 10,
    5, 9, 4, 4, 14, 9, 12, 6, 2, 9, 11, 41, 17
  };
  /**
   * Horizontal shifts for the player's upper-body tiles when layoutType is 0, 1, or any other
   * value, respectively.
   */
  private int bodyOffsetX;
  private int altOffsetX;
  private int chunkCount;
  private int chunkIndex;
  /**
   * Soft key labels saved on entry to loadLevel and put back at its end unless busy2 is set.
   */
  private String errorMessage = null;
  private String savedLabel2 = null;
  private long frameStartTime;
  /**
   * Earliest time the next frame may be shown; renderFrame sleeps until then and moves it
   * frameDelayMs ahead.
   */
  private long nextFrameTime;
  /**
   * 77 ms between frames caps the rate at about 13 frames per second.
   */
  private long frameDelayMs = 77L;
  /**
   * Proportional, bold, large MIDP font; loadAssets uses its height when centring the play area
   * vertically.
   */
  private Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  /**
   * The left and right soft keys (-6 and -7) dispatch to commands[0] and commands[1].
   * Slot 0 holds the priority-1 command shown on the left soft key, slot 1 the priority-2
   * command shown on the right.
   */
  private Command[] commands = new Command[2];
  private byte[] enemyTags = new byte[10];
  /**
   * 0 after a step to the right, 1 after a step to the left. Zero makes redraw load the column
   * 15 tiles right of the left edge on a boundary crossing; any other value the left-edge column.
   */
  private int walkDir;
  private int attackTop;
  private int hitBackground;
  /**
   * Countdown from 3 after a throw starts; the projectile launches on the frame it reaches 0.
   */
  private int throwDelay;
  private byte[] extraBytes = new byte[5];
  private int[] xs = new int[20];
  private byte[] slotBytes = new byte[10];
  private int[] aShot = new int[60];
  private byte[] bullet = new byte[60];
  // hit effect slots: state (drawn while positive, lowered by one per gameplay frame), x and y
  private byte[] spellSlotActive = new byte[10];
  private int[] spellSlotX = new int[10];
  private int[] spellSlotY = new int[10];
  private int animationTimer;
  private int height;
  private int[] enemyAux = new int[3];
  private boolean paintSuspended;
  private boolean musicReady;
  private boolean inputLocked;
  // when set, most keys only register on the first frame they are pressed
  private boolean singlePressMode;
  /**
   * Both sequences are compared with the raw key codes keyPressed receives, one key per press.
   */
  private int[] cheatKeys = {55, 53, 52, 55, 53, 51, 56, 51, 53};
  private int[] secretKeys = {52, 54, 56, 52, 54, 50, 52, 50, 53, 51};
  private boolean cheatToggled;
  private String[] messages;
  /**
   * One bit per key that is down: keyPressed sets it and keyReleased clears it, and the bits
   * outlast the frame until release.
   */
  private volatile int keyMask;
  /**
   * Holds keyMask as it was at the end of the previous updateKeyStates call, so a bit that is
   * set in keyMask but clear here marks a newly pressed key.
   */
  private int lastKeyMask;
  // player sprite data, 64 bytes per frame
  private byte[] playerSprites = new byte[4672];
  /**
   * Public loop counter of the enemy pass. It stays set to the current enemy while
   * drawIndexedSprite, allocSlot and updateEntities run, and drawScene leaves it at 10.
   */
  public int activeIndex;
  public String okLabel;
  public String resumeLabel;
  public String muteLabel;
  public String unmuteLabel;
  private int auxValue;
  private byte[] dataBytes = new byte[60];
  private boolean stateFlag;
  private int savedIndex;
  /**
   * One byte stored as record 1; its value is the highest menu entry the level row can reach.
   */
  public byte[] gameData = new byte[1];
  private Image titleImage;
  private Image titleBackImage;
  private RichTextBox objectivesBox;
  /**
   * Checked on every title frame; once it is true the title loop hands over to the menu loop and
   * never comes back to the title.
   */
  private boolean menuReady;
  private String[] helpLabels;
  private String objectivesText;
  /**
   * While nonzero, the title screen counts it down instead of presenting frames, and both sprite
   * helpers draw nothing.
   */
  private int pauseDelay;
  /**
   * Animation counter for the title squares and the pulsing highlight, reset to 0 when each
   * screen opens.
   */
  private int curFrame;
  private int drawY;
  
  public GameScreen(Test6 midlet)
  {
    // The drawing buffer is 246 by 256, larger than the 176 by 180 target that loadAssets centres
    // on screen.
    super(246, 256);
    TileCanvas.setTargetSize(176, 180);
    // A proportional, plain, small font is set on the shared buffer graphics before the
    // TextPainter is built on that same graphics object, so text drawn through it starts in this
    // font.
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    TileCanvas.bufferGraphics.setFont(font);
    this.textRenderer = new TextPainter(TileCanvas.bufferGraphics);
    // Marks the build expired before a fixed start time or more than 60 days after it
    if ((System.currentTimeMillis() <= 1099304985000L) || (System.currentTimeMillis() - 1099304985000L > 5184000000L)) {
      this.expired = true;
    }
    this.midlet = midlet;
    // The music, data and level resources are opened here, so they exist before startGame or
    // loadAssets runs.
    this.musicPlayer = new MidiPlayer(this, "/music.mus");
    this.dataFile = new ResourceInputStream("/a.dat", 9849);
    this.mapStream = new ResourceInputStream("/level.spr", 32192);
  }
  
  public void showNotify()
  {
    // Clearing ready here arms hideNotify, which shuts play down only while ready is still false.
    this.midlet.ready = false;
    resetMenu();
    resume();
    this.needsUpdate = true;
  }
  
  public synchronized void resume()
  {
    // notifyAll is sent only when suspend has marked a waiting caller; otherwise the call just
    // resets input.
    if (this.fireHeld) {
      try
      {
        notifyAll();
      }
      catch (Exception e) {}
    }
    // Input is cleared after waking a waiter, so keys held before the pause do not carry over into
    // play.
    resetState();
    this.fireHeld = false;
  }
  
  public synchronized void suspend()
  {
    // The flag is set before waiting so that resume can tell a caller is blocked in this method.
    this.fireHeld = true;
    try
    {
      // wait releases this object's monitor, which lets the synchronized resume run and call
      // notifyAll. Any exception, such as an interrupt, is swallowed, and the method goes on to
      // reset input.
      wait();
    }
    catch (Exception e) {}
    resetState();
  }
  
  public void hideNotify()
  {
    // Shuts play down when the screen is hidden while ready is false; needsUpdate is then cleared
    // so no redraw is requested.
    if (!this.midlet.ready)
    {
      requestExit();
      this.needsUpdate = false;
    }
  }
  
  public void requestExit()
  {
    // While running is false the call does nothing, so it is harmless before the game loop starts.
    if (this.running)
    {
      this.paused2 = true;
      this.busy2 = true;
      // Both soft-key labels are blanked and every music resource is released as play stops.
      StringTableLoader.setSoftKeys(this, " ", " ");
      this.musicPlayer.releaseAll();
    }
  }
  
  public void resetState()
  {
    // Each key is marked as released by looping over the full array, whatever its length.
    for (int i = 0; i < this.keyHeld.length; i++) {
      this.keyHeld[i] = false;
    }
    // clickCount and keyRepeat are cleared too, so no repeat or multi-press count carries across a
    // suspend or resume.
    this.clickCount = 0;
    this.keyRepeat = 0;
    // updateKeyStates runs after the clearing, so it sees a state with no keys held.
    updateKeyStates();
  }
  
  private void resetState2()
  {
    // The projectile slots and the throw countdown are cleared by loadLevel, so the count of
    // projectiles in flight starts again at 0.
    this.activeCount = 0;
  }
  
  public void startGame(int newMode)
  {
    // The mode is stored before the strings are loaded, and the loader is built from the same
    // value.
    mode = newMode;
    StringTableLoader loader = new StringTableLoader(newMode);
    this.labels2 = loader.strings.menuLabels;
    this.helpLines = loader.strings.messages;
    this.labels = loader.strings.hudMessages;
    this.helpLabels = loader.strings.controlHelp;
    this.objectivesText = loader.strings.guideText;
    // Indices 0 to 7 of menuLabels are read, so that array needs at least eight entries or an
    // ArrayIndexOutOfBoundsException is thrown here.
    this.titleText = this.labels2[5];
    this.exitLabel = this.labels2[0];
    this.helpLabel = this.labels2[1];
    this.okLabel = this.labels2[6];
    this.resumeLabel = this.labels2[4];
    this.muteLabel = this.labels2[2];
    this.unmuteLabel = this.labels2[3];
    this.buttonOther = this.labels2[7];
    // finished is cleared before the thread starts, so the new thread never sees a value left from
    // an earlier run.
    this.finished = false;
    Thread thread = new Thread(this);
    // Priority 1 is Thread.MIN_PRIORITY, so the game thread yields to the platform's UI thread.
    thread.setPriority(1);
    thread.start();
  }
  
  private void loadAssets()
  {
    StringTableLoader.setSoftKeys(this, " ", " ");
    // Full-screen mode is set before the first repaint, so getWidth and getHeight below give the
    // full-screen size.
    setFullScreenMode(true);
    resetMenu();
    repaint();
    // Waits until the first paint has supplied a graphics context
    while (this.graphics == null) {}
    try
    {
      this.titleImage = Image.createImage("/title.png");
      this.titleBackImage = Image.createImage("/title_back.png");
    }
    catch (IOException e)
    {
      // If either image fails to load, the stack trace is printed, the fields stay null and
      // loading carries on.
      e.printStackTrace();
    }
    // Centres the 176-pixel-wide area horizontally. For example, a 240-pixel-wide screen gives
    // (240 - 176) / 2 = 32.
    this.cameraX = ((getWidth() - 176) / 2);
    // Centres the 180-pixel area plus one line of label text vertically. For example, a height of
    // 320 and a font height of 22 give (320 - 202) / 2 = 59.
    this.cameraY = ((getHeight() - (180 + this.labelFont.getHeight())) / 2);
    loadProgress();
    loadOptions();
    // drawOverlay is called with the rising values 20, 50, 60, 70 and 77 between the loading
    // steps.
    drawOverlay(20);
    loadResources();
    drawOverlay(50);
    // Console trace marking the start of the tile block load; the lines before the next two loads
    // do the same.
    System.out.println("f5() initial");
    loadTilesBlock();
    drawOverlay(60);
    System.out.println("fc() initial");
    loadTilesC();
    drawOverlay(70);
    System.out.println("fm() initial");
    loadTilesB();
    drawOverlay(77);
  }
  
  public void resetMenu()
  {
    // The menu resets to its first entry with lastAction set to 1, and needClear asks for the
    // screen to be cleared on the next draw.
    this.menuIndex = 0;
    this.lastAction = 1;
    this.needClear = true;
  }

    /*
     * Runs one game session on its own thread. run() loads assets once, then repeats a per-frame
     * update. Each frame moves the player in world coordinates (screen position plus scroll offsets),
     * resolves platforms, stairs and barriers, and advances up to three thrown projectiles, ten enemy
     * slots and sixty item slots before calling redraw(). Nearly all state lives in parallel
     * arrays indexed by slot, and bit 0x80 of a slot's flag byte marks it live. The loop reaches
     * renderFrame() and repaint() only while paused2 is set, and leaving it restarts the game at level
     * 0 through a nested run() call.
     */

    /**
     * Runs a whole session on the calling thread. The order is fixed: assets, then renderLoop(),
     * then the level and its music, then the frame loop. Leaving the loop replays from level 0
     * through a nested call.
     */
    public void run() {
        // Player vertical speed in hundredths of a pixel per frame, positive upward. As a local it
        // persists across loop frames but starts at 0 on each run() call. Each airborne frame
        // moves by velocityY / 100, then lowers it by 100, capped at -800. A jump from 700 rises
        // 7, 6, ... 1, 0 px, then falls 1, 2, ... up to 8 px per frame.
        int velocityY = 0;
        if (this.frameIndex == 0) {
            this.frameIndex++;
            loadAssets();
        }
        renderLoop();
        // When finished is set after renderLoop(), no level is played and run() goes straight to
        // notifyDestroyed().
        if (!this.finished) {
            this.running = true;
            loadLevel(this.levelIndex);
            this.exitMode = 0;
            // Levels above 5 set exitMode to 8, which switches the looping track from 4 to 5.
            if (this.levelIndex > 5) {
                this.exitMode = 8;
            }
            this.musicPlayer.playTrack(this.exitMode == 0 ? 4 : 5, true, 0);
            this.menuIndex = 0;
            while (this.running) {
                // menuIndex 0 requests a full redraw. The 180 by 180 area is cleared to black and
                // item sprites are reloaded, then menuIndex is set to 1 so this happens on that
                // frame only.
                if (this.menuIndex == 0) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 180, 180);
                    this.menuIndex = 1;
                    loadItemSprites();
                }
                // While lastAction is positive, each frame spends one count reloading the item
                // sprites, the selected weapon's sprite set and any active animation sets, then
                // calls redraw(). This runs even while paused2 is set.
                if (this.lastAction > 0) {
                    this.lastAction--;
                    this.menuIndex = 1;
                    loadItemSprites();
                    if (this.bossPhase2 > 0) {
                        loadSpriteSet(this.bossPhase2 - 1);
                    }
                    if (this.activeKind >= 0) {
                        loadAnimFrames(0, this.activeKind);
                    }
                    if (this.hitIndex >= 0) {
                        loadAnimFrames(1, this.hitIndex);
                    }
                    redraw();
                }
                // All game logic sits under this test; with paused2 set, the frame only renders.
                if (!this.paused2) {
                    // level-clear tally: turns remaining time and coins into score
                    if (this.drawScreen != 0) {
                        this.drawScreen++;
                        // Payout starts 40 frames in and moves one chunk per frame, largest first.
                        // Example: 2450 banked units and 12 coins pay 1000, 100, 100, 10 and 10
                        // over five frames. The last 10 units match no rule, then ten coins pay
                        // 500 and each of the last two pays 50.
                        if (this.drawScreen >= 40) {
                            if (this.timeLeft >= 2000) {
                                this.timeLeft -= 2000;
                                this.score += 1000;
                            } else if (this.timeLeft >= 200) {
                                this.timeLeft -= 200;
                                this.score += 100;
                            } else if (this.timeLeft >= 20) {
                                this.timeLeft -= 20;
                                this.score += 10;
                            } else if (this.coins >= 10) {
                                this.coins -= 10;
                                this.score += 500;
                            } else if (this.coins > 0) {
                                this.coins--;
                                this.score += 50;
                            } else {
                                // -20 then counts up by one per frame. Nineteen frames later it is
                                // -1, which the exit test treats as reaching the exit; the frame
                                // after that it is 0 again.
                                this.drawScreen = -20;
                            }
                        }
                    }
                    // Standing exactly on this level's back point loads the previous level. The
                    // forward test below then already uses the lowered levelIndex in the same
                    // frame.
                    if (!this.paused && this.exitX[this.levelIndex * 2 + 1] == this.playerX + this.scrollX2
                            && this.exitY[this.levelIndex * 2 + 1] == this.playerY + this.scrollY2) {
                        this.menuIndex = 3;
                        this.levelIndex--;
                        loadLevel(this.levelIndex);
                    }
                    // Forward exit: world x within 8 of the even entry with an exact y match, or
                    // the tally reaching -1. On level 4, the even entry of level 2 also counts, as
                    // an exact point.
                    if (!this.paused && (this.exitX[this.levelIndex * 2] - 8 <= this.playerX + this.scrollX2
                            && this.exitX[this.levelIndex * 2] + 8 >= this.playerX + this.scrollX2
                            && this.exitY[this.levelIndex * 2] == this.playerY + this.scrollY2
                            || this.drawScreen == -1
                            || this.levelIndex == 4 && this.exitX[this.levelIndex * 2 - 4] == this.playerX + this.scrollX2
                            && this.exitY[this.levelIndex * 2 - 4] == this.playerY + this.scrollY2)) {
                        // At that alternate point levelIndex drops by 2 before updateState(), so
                        // updateState() sees level 2. The normal exit leaves levelIndex unchanged
                        // here.
                        if (this.levelIndex == 4 && this.exitX[this.levelIndex * 2 - 4] == this.playerX + this.scrollX2) {
                            this.levelIndex -= 2;
                        }
                        updateState();
                    }
                    // tx and ty collect this frame's player displacement in pixels. Later rules
                    // overwrite earlier ones, so their order sets priority: ducking zeroes a walk,
                    // and airborne motion replaces tx.
                    int tx = 0;
                    int ty = 0;
                    for (int i = 0; i < 10; i++) {
                        if (this.spellSlotActive[i] > 0) {
                            this.spellSlotActive[i]--;
                        }
                    }
                    // Starting a climb takes keys 2 or 12 while standing on the ground. A stair
                    // qualifies when world y equals its bottom y and world x is within 8 of its
                    // bottom x, and the player snaps to that x. If several stairs match, the last
                    // one in the table wins.
                    if (!this.paused && (this.keyHeld[2] || this.keyHeld[12]) && !this.falling && !this.jumping
                            && this.climbState == 0) {
                        this.landingTimer = 0;
                        for (int i = 0; i < this.codeBuffer[4]; i++) {
                            if (this.playerY + this.scrollY2 == this.enemySpawnY[i]
                                    && this.playerX + this.scrollX2 >= this.bulletSpeed[i] - 8
                                    && this.playerX + this.scrollX2 <= this.bulletSpeed[i] + 8) {
                                // Bottom x left of top x means the stair rises to the right
                                // (climbState 1). If both x values are equal, climbState stays 0
                                // and only the snap happens.
                                if (this.bulletSpeed[i] < this.enemyTypes[i]) {
                                    this.climbState = 1;
                                    tx = 2;
                                    ty = -2;
                                } else if (this.bulletSpeed[i] > this.enemyTypes[i]) {
                                    this.climbState = 3;
                                    tx = -2;
                                    ty = -2;
                                }
                                this.stairIndex = i;
                                this.playerX = this.bulletSpeed[i] - this.scrollX2;
                            }
                        }
                    } else if (!this.paused && (this.keyHeld[8] || this.keyHeld[13]) && !this.falling && !this.jumping
                            && this.climbState == 0) {
                        // Starting a descent mirrors the climb test at the top end: world y equals
                        // the top y and x is within 8 of the top x.
                        for (int i = 0; i < this.codeBuffer[4]; i++) {
                            if (this.playerY + this.scrollY2 == this.enemyParams[i]
                                    && this.playerX + this.scrollX2 >= this.enemyTypes[i] - 8
                                    && this.playerX + this.scrollX2 <= this.enemyTypes[i] + 8) {
                                // A stair rising to the right is descended leftward (4); one
                                // rising to the left is descended rightward (2).
                                if (this.bulletSpeed[i] < this.enemyTypes[i]) {
                                    this.climbState = 4;
                                    tx = -2;
                                    ty = 2;
                                } else if (this.bulletSpeed[i] > this.enemyTypes[i]) {
                                    this.climbState = 2;
                                    tx = 2;
                                    ty = 2;
                                }
                                this.stairIndex = i;
                                this.playerX = this.enemyTypes[i] - this.scrollX2;
                            }
                        }
                    } else if (!this.paused && (this.keyHeld[2] || this.keyHeld[12]
                            || (this.keyHeld[6] || this.keyHeld[15]) && !this.keyHeld[8] && !this.keyHeld[13])
                            && (this.climbState == 1 || this.climbState == 4)
                            || (this.playerY + this.scrollY2) % 8 != 0 && this.climbState == 1) {
                        // Continues up a right-rising stair. The second clause keeps the step
                        // moving with no key held until world y is a multiple of 8; at 2 px per
                        // frame, each 8 px step takes 4 frames.
                        tx = 2;
                        ty = -2;
                        this.climbState = 1;
                        this.cameraX2 = 0;
                    } else if (!this.paused && (this.keyHeld[8] || this.keyHeld[13]
                            || (this.keyHeld[6] || this.keyHeld[15]) && !this.keyHeld[2] && !this.keyHeld[12])
                            && (this.climbState == 2 || this.climbState == 3)
                            || (this.playerY + this.scrollY2) % 8 != 0 && this.climbState == 2) {
                        // Continues down to the right on a left-rising stair (states 2 or 3), with
                        // the same automatic completion of a started step.
                        tx = 2;
                        ty = 2;
                        this.climbState = 2;
                        this.cameraX2 = 0;
                    } else if (!this.paused && (this.keyHeld[2] || this.keyHeld[12]
                            || (this.keyHeld[4] || this.keyHeld[14]) && !this.keyHeld[8] && !this.keyHeld[13])
                            && (this.climbState == 2 || this.climbState == 3)
                            || (this.playerY + this.scrollY2) % 8 != 0 && this.climbState == 3) {
                        // Continues up to the left on a left-rising stair and turns the player to
                        // face left.
                        tx = -2;
                        ty = -2;
                        this.climbState = 3;
                        this.cameraX2 = 1;
                    } else if (!this.paused && (this.keyHeld[8] || this.keyHeld[13]
                            || (this.keyHeld[4] || this.keyHeld[14]) && !this.keyHeld[2] && !this.keyHeld[12])
                            && (this.climbState == 1 || this.climbState == 4)
                            || (this.playerY + this.scrollY2) % 8 != 0 && this.climbState == 4) {
                        // Continues down to the left on a right-rising stair and turns the player
                        // to face left.
                        tx = -2;
                        ty = 2;
                        this.climbState = 4;
                        this.cameraX2 = 1;
                    }
                    this.hitLeft = this.playerX + this.scrollX2;
                    // hitTop sits 14 px above the feet when standing, 18 px while jumping, and 10
                    // px while ducking or during the 4 landing frames after a fall.
                    if (!this.crouching && this.landingTimer <= 0) {
                        if (this.jumping) {
                            this.hitTop = this.playerY + this.scrollY2 - 18;
                        } else {
                            this.hitTop = this.playerY + this.scrollY2 - 14;
                        }
                    } else {
                        this.hitTop = this.playerY + this.scrollY2 - 10;
                    }
                    // attack box in front of the player
                    if (this.crouching2 && !this.throwing) {
                        // Facing right, the span runs from 4 to 32 px ahead, plus 8 px at
                        // difficulty 2, and vertically from 22 to 16 px above the feet. Example:
                        // world x 100 facing right at difficulty 2 gives x 104..140.
                        if (this.cameraX2 == 0) {
                            this.hitRight = this.playerX + this.scrollX2 + 4;
                            this.hitBottom = this.playerX + this.scrollX2 + 32;
                            this.attackTop = this.playerY + this.scrollY2 - 22;
                            this.hitBackground = this.playerY + this.scrollY2 - 16;
                            if (this.difficulty == 2) {
                                this.hitBottom += 8;
                            }
                        } else {
                            this.hitRight = this.playerX + this.scrollX2 - 32;
                            this.hitBottom = this.playerX + this.scrollX2 - 4;
                            this.attackTop = this.playerY + this.scrollY2 - 22;
                            this.hitBackground = this.playerY + this.scrollY2 - 16;
                            if (this.difficulty == 2) {
                                this.hitRight -= 8;
                            }
                        }
                        // Ducking lowers the attack span by 8 px to match the lower pose.
                        if (this.crouching) {
                            this.attackTop += 8;
                            this.hitBackground += 8;
                        }
                        // Attack frames 0 and 1 use a different span. With bulletCount non-zero it
                        // straddles the player, from 24 px behind to 8 px ahead; otherwise it
                        // collapses to zero width at x 0.
                        if (this.layoutType < 2) {
                            if (this.bulletCount != 0) {
                                if (this.cameraX2 == 0) {
                                    this.hitRight = this.playerX + this.scrollX2 - 24;
                                    this.hitBottom = this.playerX + this.scrollX2 + 8;
                                } else {
                                    this.hitRight = this.playerX + this.scrollX2 - 8;
                                    this.hitBottom = this.playerX + this.scrollX2 + 24;
                                }
                            } else {
                                this.hitRight = 0;
                                this.hitBottom = 0;
                            }
                        }
                    } else {
                        this.hitRight = 0;
                        this.hitBottom = 0;
                    }
                    // Counts down the item group 6 effect, one frame at a time.
                    if (this.fadeAlpha != 0) {
                        this.fadeAlpha--;
                        this.menuIndex = 1;
                    }
                    // Level 10 hazards: item kinds 18 and 19 form a box 24 px either side of the
                    // item and 12 px down from its y. The player point inside it kills at once:
                    // deathStage 4 with paused set and health 0, so the next frame reaches stage
                    // 5.
                    if (this.levelIndex == 10) {
                        for (int i = 0; i < 60; i++) {
                            if (this.itemKind[i] == 18 || this.itemKind[i] == 19) {
                                int hl = this.itemX[i] - 20 - 4;
                                int ht = this.itemY[i];
                                int hr = this.itemX[i] + 20 + 4;
                                int hb = this.itemY[i] + 12;
                                if (this.hitLeft >= hl && hr >= this.hitLeft && this.hitTop >= ht && hb >= this.hitTop
                                        && this.healthBarValue > 0) {
                                    this.deathStage = 4;
                                    this.paused = true;
                                    this.healthBarValue = 0;
                                }
                            }
                        }
                    }
                    // Counts down the landing pose; the climb and jump starts reset it to 0.
                    if (this.landingTimer > 0) {
                        this.landingTimer--;
                    }
                    // With demoMode set, key 18 picks the next weapon: 0 becomes 1, 1 to 4 step
                    // up, and 5 wraps to 2. The choice waits in bossDir.
                    if (this.keyHeld[18] && this.demoMode != 0) {
                        this.keyHeld[18] = false;
                        if (this.bossPhase2 == 5) {
                            this.bossDir = 2;
                        } else {
                            this.bossDir = this.bossPhase2 + 1;
                        }
                    }
                    // A pending weapon, with its sprite set, is applied only once activeCount is
                    // 0. Until then bossDir holds it and blocks further throws.
                    if (this.bossDir != 0 && this.activeCount == 0) {
                        loadSpriteSet(this.bossDir - 1);
                        this.bossPhase2 = this.bossDir;
                        this.bossDir = 0;
                    }
                    // In the air the direction keys only turn the player; the path still follows
                    // jumpDir.
                    if (this.jumping && (this.keyHeld[6] || this.keyHeld[15]) && !this.paused && !this.crouching2
                            && this.drawScreen == 0) {
                        this.cameraX2 = 0;
                    }
                    if (this.jumping && (this.keyHeld[4] || this.keyHeld[14]) && !this.paused && !this.crouching2
                            && this.drawScreen == 0) {
                        this.cameraX2 = 1;
                    }
                    // Walking: keys 6 or 15 move right 3 px per frame and take priority over 4 or
                    // 14 for left. Both are ignored while airborne, knocked back, attacking,
                    // climbing or during the tally.
                    if (!this.keyHeld[6] && !this.keyHeld[15] || this.jumping || this.paused || this.crouching2
                            || this.climbState != 0 || this.drawScreen != 0) {
                        if ((this.keyHeld[4] || this.keyHeld[14]) && !this.jumping && !this.paused && !this.crouching2
                                && this.climbState == 0 && this.drawScreen == 0) {
                            this.cameraX2 = 1;
                            if (!this.jumping && !this.crouching2) {
                                // The walk frame advances every second frame, cycling 0 to 3.
                                if (++this.frameTick >= 2) {
                                    this.frameTick = 0;
                                    if (++this.layoutType >= 4) {
                                        this.layoutType = 0;
                                    }
                                }
                                tx = -3;
                            }
                        }
                    } else {
                        this.cameraX2 = 0;
                        if (!this.jumping && !this.crouching2) {
                            if (++this.frameTick >= 2) {
                                this.frameTick = 0;
                                if (++this.layoutType >= 4) {
                                    this.layoutType = 0;
                                }
                            }
                            tx = 3;
                        }
                    }
                    // Keys 7, 8, 9 or 13 duck on the ground and cancel any walk; 7 also turns the
                    // player left and 9 right.
                    if (!this.keyHeld[7] && !this.keyHeld[8] && !this.keyHeld[9] && !this.keyHeld[13] || this.jumping
                            || this.paused || this.climbState != 0 || this.drawScreen != 0) {
                        this.crouching = false;
                    } else {
                        this.crouching = true;
                        tx = 0;
                        if (this.keyHeld[7]) {
                            this.cameraX2 = 1;
                        }
                        if (this.keyHeld[9]) {
                            this.cameraX2 = 0;
                        }
                    }
                    // deathStage 0 is the knockback flight. It pushes 2 px per frame away from the
                    // facing side and uses the jump's velocity rule; landing moves deathStage to
                    // 1.
                    if (this.paused) {
                        if (this.deathStage == 0) {
                            if (this.cameraX2 == 0) {
                                tx = -2;
                            } else {
                                tx = 2;
                            }
                            ty -= velocityY / 100;
                            velocityY -= 100;
                            if (velocityY < -800) {
                                velocityY = -800;
                            }
                        } else {
                            // After landing, deathStage rises by 1 per frame. With health left,
                            // the player recovers on reaching 5, four frames after landing, with
                            // 40 immunity frames. With health 0, the death sound starts at 5 and
                            // advanceLevel() runs at 65.
                            this.deathStage++;
                            if (this.deathStage > 4 && this.healthBarValue > 0) {
                                this.paused = false;
                                this.immunityTimer = 40;
                            } else if (this.deathStage == 5) {
                                this.immunityTimer = 0;
                                loadTilesC();
                                try {
                                    this.musicPlayer.playTrackOnce(3, 0);
                                } catch (Exception e) {}
                            } else if (this.deathStage >= 65) {
                                advanceLevel();
                                // continue skips the rest of this frame, including redraw(),
                                // after advanceLevel().
                                continue;
                            }
                        }
                    }
                    // Jump: keys 1, 2, 3 or 12 on the ground, when no climb started this frame.
                    // Launch speed 700 rises 7 px on the first frame. Keys 1 and 3 force a
                    // leftward or rightward jump; otherwise the current walk direction is kept.
                    if ((this.keyHeld[1] || this.keyHeld[2] || this.keyHeld[3] || this.keyHeld[12]) && !this.falling
                            && !this.jumping && !this.crouching2 && !this.crouching && !this.paused
                            && this.climbState == 0 && this.drawScreen == 0) {
                        this.landingTimer = 0;
                        this.jumping = true;
                        velocityY = 700;
                        this.jumpDir = tx;
                        if (this.keyHeld[1]) {
                            this.jumpDir = -3;
                            this.cameraX2 = 1;
                        }
                        if (this.keyHeld[3]) {
                            this.jumpDir = 3;
                            this.cameraX2 = 0;
                        }
                    }
                    // Airborne motion uses 3 px per frame in jumpDir's direction. A fall after
                    // walking off an edge uses 3 / 2, which is 1 in integer division. The walk
                    // frame resets unless an attack is running.
                    if (this.jumping || this.falling) {
                        if (!this.crouching2) {
                            this.layoutType = 0;
                        }
                        if (this.jumpDir > 0) {
                            tx = 3;
                        } else if (this.jumpDir < 0) {
                            tx = -3;
                        } else {
                            tx = 0;
                        }
                        if (this.falling) {
                            tx /= 2;
                        }
                        ty -= velocityY / 100;
                        velocityY -= 100;
                        if (velocityY < -800) {
                            velocityY = -800;
                        }
                    }
                    // During play, the level timer drains by one per frame.
                    if (this.drawScreen == 0) {
                        if (this.timeLeft > 0) {
                            this.timeLeft--;
                        }
                        // Falling below screen y 152 or running out of time starts the death once
                        // (while fallTimer is 0) and stops horizontal motion. fallTimer then
                        // counts frames until advanceLevel() at 60.
                        if (this.playerY > 152 || this.timeLeft <= 0) {
                            tx = 0;
                            if (this.fallTimer == 0) {
                                this.paused = true;
                                this.deathStage = 5;
                                this.healthBarValue = 0;
                                loadTilesC();
                                try {
                                    this.musicPlayer.playTrackOnce(3, 0);
                                } catch (Exception e) {}
                            }
                            if (++this.fallTimer == 60) {
                                advanceLevel();
                                continue;
                            }
                        }
                    }
                    // An attack or throw lasts five frames. layoutType is 0 on the first frame the
                    // box is built, and the animation ends when it reaches 5.
                    if (this.crouching2 && ++this.layoutType >= 5) {
                        this.crouching2 = false;
                        this.layoutType = 0;
                    }
                    // Key 17 uses the selected weapon; the two demoMode clauses together accept it
                    // in either mode. The key flag is cleared so a held key acts once.
                    if ((this.keyHeld[17] && this.demoMode == 0 || this.keyHeld[17] && this.demoMode != 0)
                            && !this.crouching2 && !this.paused && this.drawScreen == 0) {
                        this.keyHeld[17] = false;
                        // Weapon 1 costs 5 coins and freezes enemies and spawners for 100 frames
                        // through freezeTimer.
                        if (this.bossPhase2 == 1 && this.coins >= 5 && this.bossDir == 0 && !this.keyHeld[18]) {
                            this.coins -= 5;
                            this.freezeTimer = 100;
                        } else if (this.bossPhase2 > 1 && this.coins > 0 && this.bossDir == 0 && !this.keyHeld[18]
                                && this.bossHealth2 > this.activeCount) {
                            // Other weapons cost 1 coin and need fewer projectiles active than
                            // bossHealth2. activeCount counts the throw at once, and the
                            // projectile appears 3 frames later when throwDelay runs out.
                            this.coins--;
                            this.throwing = true;
                            this.crouching2 = true;
                            this.frameTick = 0;
                            this.layoutType = 0;
                            this.activeCount++;
                            this.throwDelay = 3;
                        }
                    }
                    // launch a projectile into the first free slot
                    if (this.throwDelay > 0 && --this.throwDelay == 0) {
                        // Takes the first slot whose type is 0. The projectile starts 18 px above
                        // the feet (8 px lower when ducking) and 8 px ahead of the player.
                        for (int i = 0; i < 3; i++) {
                            if (this.weaponLevels[i] == 0) {
                                this.weaponLevels[i] = this.bossPhase2;
                                this.itemPhase[i] = this.cameraX2;
                                this.enemyType[i] = 0;
                                this.enemyY[i] = this.playerY + this.scrollY2 - 18;
                                if (this.cameraX2 == 0) {
                                    this.enemyCenterX[i] = this.playerX + this.scrollX2 + 8;
                                } else {
                                    this.enemyCenterX[i] = this.playerX + this.scrollX2 - 8;
                                }
                                if (this.crouching) {
                                    this.enemyY[i] += 8;
                                }
                                // Starting speed in hundredths: type 3 uses 800 and type 4 uses
                                // 500 as upward speed, and type 5 uses 1000 for its out-and-back
                                // curve. Type 2 keeps the slot's previous value, which its
                                // straight path does not read.
                                switch (this.bossPhase2) {
                                    case 3:
                                        this.enemyTimer[i] = 800;
                                        break;
                                    case 4:
                                        this.enemyTimer[i] = 500;
                                        break;
                                    case 5:
                                        this.enemyTimer[i] = 1000;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        }
                    }
                    // Key 18 without demoMode starts a melee attack (throwing false), so the
                    // attack box is built on the following frames.
                    if (this.keyHeld[18] && !this.crouching2 && !this.paused && this.demoMode == 0
                            && this.drawScreen == 0) {
                        this.keyHeld[18] = false;
                        try {
                            this.musicPlayer.playTrack(6, false, 1);
                        } catch (Exception e) {}
                        this.throwing = false;
                        this.crouching2 = true;
                        this.frameTick = 0;
                        this.layoutType = 0;
                    }
                    // Projectile update. Every removal frees the slot by setting its type to 0 and
                    // releases one count of activeCount.
                    for (int i = 0; i < 3; i++) {
                        if (this.weaponLevels[i] != 0) {
                            switch (this.weaponLevels[i]) {
                                // Type 2 flies straight at 6 px per frame until its screen x
                                // passes 128 or drops below -8.
                                case 2:
                                    if (this.itemPhase[i] == 0) {
                                        this.enemyCenterX[i] += 6;
                                        if (this.enemyCenterX[i] - this.scrollX2 > 128) {
                                            this.weaponLevels[i] = 0;
                                            this.activeCount--;
                                        }
                                    } else {
                                        this.enemyCenterX[i] -= 6;
                                        if (this.enemyCenterX[i] - this.scrollX2 < -8) {
                                            this.weaponLevels[i] = 0;
                                            this.activeCount--;
                                        }
                                    }
                                    break;
                                // Type 3 arcs: 3 px sideways per frame and a vertical step of
                                // timer / 100, with the timer falling by 100 per frame. From 800
                                // it rises 8, 7, ... 1, 0 px, then falls 1, 2, 3 ... with no cap.
                                // It is removed when it leaves the screen sideways or below screen
                                // y 128.
                                case 3:
                                    if (this.itemPhase[i] == 0) {
                                        this.enemyCenterX[i] += 3;
                                        this.enemyY[i] -= this.enemyTimer[i] / 100;
                                        this.enemyTimer[i] -= 100;
                                        if (this.enemyCenterX[i] - this.scrollX2 > 128 || this.enemyY[i] - this.scrollY2 > 128) {
                                            this.weaponLevels[i] = 0;
                                            this.activeCount--;
                                        }
                                    } else {
                                        this.enemyCenterX[i] -= 3;
                                        this.enemyY[i] -= this.enemyTimer[i] / 100;
                                        this.enemyTimer[i] -= 100;
                                        if (this.enemyCenterX[i] - this.scrollX2 < -8 || this.enemyY[i] - this.scrollY2 > 128) {
                                            this.weaponLevels[i] = 0;
                                            this.activeCount--;
                                        }
                                    }
                                    this.enemyType[i]++;
                                    break;
                                // While enemyType is 0, type 4 arcs like type 3 from 500; after
                                // landing it stays in place.
                                case 4:
                                    if (this.enemyType[i] == 0) {
                                        if (this.itemPhase[i] == 0) {
                                            this.enemyCenterX[i] += 3;
                                            this.enemyY[i] -= this.enemyTimer[i] / 100;
                                            this.enemyTimer[i] -= 100;
                                            if (this.enemyCenterX[i] - this.scrollX2 > 128 || this.enemyY[i] - this.scrollY2 > 128) {
                                                this.weaponLevels[i] = 0;
                                                this.activeCount--;
                                            }
                                        } else {
                                            this.enemyCenterX[i] -= 3;
                                            this.enemyY[i] -= this.enemyTimer[i] / 100;
                                            this.enemyTimer[i] -= 100;
                                            if (this.enemyCenterX[i] - this.scrollX2 < -8 || this.enemyY[i] - this.scrollY2 > 128) {
                                                this.weaponLevels[i] = 0;
                                                this.activeCount--;
                                            }
                                        }
                                        // Landing is tested once the timer reaches -500, ten
                                        // frames after launch. A platform catches it when its x
                                        // lies within the platform and the surface lies between
                                        // the current y and that y less the current fall step; it
                                        // then snaps to the surface.
                                        if (this.enemyTimer[i] <= -500) {
                                            for (int j = 0; j < this.codeBuffer[2]; j++) {
                                                if (this.enemyCenterX[i] >= this.enemyY3[j] && this.enemyCenterX[i] <= this.enemyType3[j]
                                                        && this.enemyY[i] + this.enemyTimer[i] / 100 <= this.enemyX2[j]
                                                        && this.enemyY[i] >= this.enemyX2[j]) {
                                                    this.enemyY[i] = this.enemyX2[j];
                                                    this.enemyType[i] = 1;
                                                    try {
                                                        this.musicPlayer.playTrack(7, false, 2);
                                                    } catch (Exception e) {}
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // After landing, enemyType counts from 1 up to 11, so the
                                    // landed projectile remains for 10 frames.
                                    if (++this.enemyType[i] == 11) {
                                        this.weaponLevels[i] = 0;
                                        this.activeCount--;
                                    }
                                    break;
                                // Type 5 goes out and back. Its x speed is timer / 100, clamped to
                                // 4, and the timer drops by 50 per frame from 1000. It moves 4 px
                                // per frame for 12 frames, slows through 0 as the timer passes 0,
                                // then returns at up to 4 px per frame.
                                case 5:
                                    if (this.itemPhase[i] == 0) {
                                        if (this.enemyTimer[i] > 400) {
                                            this.enemyCenterX[i] += 4;
                                        } else if (this.enemyTimer[i] < -400) {
                                            this.enemyCenterX[i] -= 4;
                                        } else {
                                            this.enemyCenterX[i] += this.enemyTimer[i] / 100;
                                        }
                                    } else if (this.enemyTimer[i] > 400) {
                                        this.enemyCenterX[i] -= 4;
                                    } else if (this.enemyTimer[i] < -400) {
                                        this.enemyCenterX[i] += 4;
                                    } else {
                                        this.enemyCenterX[i] -= this.enemyTimer[i] / 100;
                                    }
                                    this.enemyTimer[i] -= 50;
                                    if (this.enemyCenterX[i] - this.scrollX2 >= 168 || this.enemyCenterX[i] - this.scrollX2 <= -48) {
                                        this.weaponLevels[i] = 0;
                                        this.activeCount--;
                                    }
                                    this.enemyType[i]++;
                                    // From its 20th frame, the player point inside its 20 by 28
                                    // box catches it and frees the slot.
                                    if (this.enemyType[i] >= 20) {
                                        int hl = this.enemyCenterX[i] - 10;
                                        int ht = this.enemyY[i] - 14;
                                        int hr = this.enemyCenterX[i] + 10;
                                        int hb = this.enemyY[i] + 14;
                                        if (this.hitLeft >= hl && hr >= this.hitLeft && this.hitTop >= ht && hb >= this.hitTop) {
                                            this.weaponLevels[i] = 0;
                                            this.activeCount--;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Moving right: a barrier with doorOpen true stops the player at its x if this
                    // step would cross it within its y span while not on stairs. Otherwise the
                    // full step is taken.
                    if (tx > 0) {
                        this.walkDir = 0;
                        int i;
                        for (i = 0; i < this.codeBuffer[3]; i++) {
                            if (this.doorOpen[i] && this.climbState == 0 && this.playerY + this.scrollY2 >= this.bulletY[i]
                                    && this.playerY + this.scrollY2 <= this.bulletLife[i]
                                    && this.playerX + this.scrollX2 <= this.bulletX[i]
                                    && this.playerX + this.scrollX2 + tx >= this.bulletX[i]) {
                                this.playerX = this.bulletX[i] - this.scrollX2;
                                break;
                            }
                        }
                        if (i == this.codeBuffer[3]) {
                            this.playerX += tx;
                        }
                        // Camera catch-up: past screen x 40, the scroll advances by 2 * tx and the
                        // player moves back by 2 * tx. World x still gains tx while screen x
                        // returns toward 40. Example with tx 3 from screen x 50: 53 becomes 47, 50
                        // becomes 44, 47 becomes 41. Then 44 would fall below 40, so the scroll
                        // takes only 4 and x becomes 40.
                        if (this.playerX > 40) {
                            if (this.playerX - tx * 2 < 40) {
                                this.scrollX2 += this.playerX - 40;
                                this.playerX = 40;
                            } else {
                                this.playerX -= tx * 2;
                                this.scrollX2 += tx * 2;
                            }
                        }
                        // During the level 11 boss fight, scrolling stops at 88 and the player at
                        // screen x 112. Elsewhere, scrolling stops at (bonusScore - 15) * 8 and
                        // the excess goes back to playerX, so world x is kept. Example: bonusScore
                        // 40 caps scrollX2 at 200.
                        if (this.scoreDigits[10] != 0 && this.levelIndex == 11) {
                            if (this.scrollX2 > 88) {
                                this.playerX += this.scrollX2 - 88;
                                this.scrollX2 = 88;
                            }
                            if (this.playerX > 112) {
                                this.playerX = 112;
                            }
                        } else if (this.scrollX2 > (this.bonusScore - 15) * 8) {
                            this.playerX += this.scrollX2 - (this.bonusScore - 15) * 8;
                            this.scrollX2 = (this.bonusScore - 15) * 8;
                        }
                    } else if (tx < 0) {
                        // Moving left mirrors this, using the barriers whose doorOpen is false.
                        this.walkDir = 1;
                        int i;
                        for (i = 0; i < this.codeBuffer[3]; i++) {
                            if (!this.doorOpen[i] && this.climbState == 0 && this.playerY + this.scrollY2 >= this.bulletY[i]
                                    && this.playerY + this.scrollY2 <= this.bulletLife[i]
                                    && this.playerX + this.scrollX2 >= this.bulletX[i]
                                    && this.playerX + this.scrollX2 + tx <= this.bulletX[i]) {
                                this.playerX = this.bulletX[i] - this.scrollX2;
                                break;
                            }
                        }
                        if (i == this.codeBuffer[3]) {
                            this.playerX += tx;
                        }
                        // The leftward threshold is screen x 80, so the player settles at x 40
                        // when walking right and at 80 when walking left.
                        if (this.playerX < 80) {
                            if (this.playerX - tx * 2 > 80) {
                                this.scrollX2 += this.playerX - 80;
                                this.playerX = 80;
                            } else {
                                this.playerX -= tx * 2;
                                this.scrollX2 += tx * 2;
                            }
                        }
                        // In the level 5 boss fight, scrolling stays at 360 or more and the player
                        // at screen x 8 or more; otherwise the scroll floor is 0.
                        if (this.scoreDigits[10] != 0 && this.levelIndex == 5) {
                            if (this.scrollX2 < 360) {
                                this.playerX += this.scrollX2 - 360;
                                this.scrollX2 = 360;
                            }
                            if (this.playerX < 8) {
                                this.playerX = 8;
                            }
                        } else if (this.scrollX2 < 0) {
                            this.playerX += this.scrollX2;
                            this.scrollX2 = 0;
                        }
                    }
                    this.landed = false;
                    // Downward motion off stairs checks each platform. The player lands if world x
                    // is within its ends and the surface lies between the current feet and the
                    // feet after ty. While jumping, a second window 8 px higher also counts.
                    if (ty > 0 && this.climbState == 0) {
                        int i = 0;
                        while (i < this.codeBuffer[2]) {
                            if ((this.playerX + this.scrollX2 < this.enemyY3[i] || this.playerX + this.scrollX2 > this.enemyType3[i]
                                    || this.playerY + this.scrollY2 > this.enemyX2[i]
                                    || this.playerY + this.scrollY2 + ty < this.enemyX2[i])
                                    && (!this.jumping || this.playerX + this.scrollX2 < this.enemyY3[i]
                                    || this.playerX + this.scrollX2 > this.enemyType3[i]
                                    || this.playerY - 8 + this.scrollY2 > this.enemyX2[i]
                                    || this.playerY - 8 + this.scrollY2 + ty < this.enemyX2[i])) {
                                i++;
                                continue;
                            }
                            // Landing snaps the feet to the surface. It ends a jump, counts a
                            // knockback landing into deathStage, or ends a fall with 4
                            // landing-pose frames; only the first matching platform is used.
                            this.landed = true;
                            this.playerY = this.enemyX2[i] - this.scrollY2;
                            if (this.jumping) {
                                this.jumping = false;
                            } else if (this.paused) {
                                this.deathStage++;
                            } else if (this.falling) {
                                this.landingTimer = 4;
                                this.falling = false;
                            }
                            break;
                        }
                        if (i == this.codeBuffer[2]) {
                            this.playerY += ty;
                        }
                    } else {
                        this.playerY += ty;
                    }
                    // moving platforms
                    if (this.levelIndex == 7 || this.levelIndex == 9) {
                        // Kind 17 items carry the player: a 32 px wide surface 8 px above the
                        // item's y, tested like static platforms.
                        for (int i = 0; i < 60; i++) {
                            if (this.itemKind[i] == 17 && (this.playerX + this.scrollX2 >= this.itemX[i] - 16
                                    && this.playerX + this.scrollX2 <= this.itemX[i] + 16
                                    && this.playerY + this.scrollY2 <= this.itemY[i] - 8
                                    && this.playerY + this.scrollY2 + ty >= this.itemY[i] - 8
                                    || this.jumping && this.playerX + this.scrollX2 >= this.itemX[i] - 16
                                    && this.playerX + this.scrollX2 <= this.itemX[i] + 16
                                    && this.playerY - 8 + this.scrollY2 <= this.itemY[i] - 8
                                    && this.playerY - 8 + this.scrollY2 + ty >= this.itemY[i] - 8)) {
                                this.landed = true;
                                int j = 0;
                                this.playerY = this.itemY[i] - 8 - this.scrollY2;
                                if (this.jumping) {
                                    this.jumping = false;
                                } else if (this.paused) {
                                    this.deathStage++;
                                } else if (this.falling) {
                                    this.falling = false;
                                }
                                // The item's phase picks the carry direction at 1 px per frame; tx
                                // is cleared afterwards.
                                if (this.blockFlags[i] < 32) {
                                    this.playerX++;
                                } else {
                                    this.playerX--;
                                }
                                tx = 0;
                            }
                        }
                    }
                    // Walking off an edge: with no landing this frame and not airborne, ty is 0
                    // here, so the feet must sit exactly on some surface. Otherwise a fall starts
                    // at speed 0 and keeps the walk direction in jumpDir.
                    if (!this.landed && !this.falling && !this.jumping && !this.paused && this.climbState == 0) {
                        int i;
                        for (i = 0; i < this.codeBuffer[2]
                                && (this.playerX + this.scrollX2 < this.enemyY3[i] || this.playerX + this.scrollX2 > this.enemyType3[i]
                                || this.playerY + this.scrollY2 > this.enemyX2[i]
                                || this.playerY + this.scrollY2 + ty < this.enemyX2[i]); i++) {}
                        if (i == this.codeBuffer[2]) {
                            this.jumpDir = tx;
                            this.falling = true;
                            velocityY = 0;
                        }
                    }
                    // Climbing ends when world y reaches the stair's far end: the top y when going
                    // up (1 or 3), the bottom y when going down (2 or 4).
                    if ((this.climbState == 1 || this.climbState == 3) && this.enemyParams[this.stairIndex] == this.playerY + this.scrollY2
                            || (this.climbState == 2 || this.climbState == 4)
                            && this.enemySpawnY[this.stairIndex] == this.playerY + this.scrollY2) {
                        this.climbState = 0;
                    }
                    // Contact immunity and the enemy freeze timer each run down once per frame.
                    if (this.immunityTimer > 0) {
                        this.immunityTimer--;
                    }
                    if (this.freezeTimer > 0) {
                        this.freezeTimer--;
                    }
                    // Enemy update for each live slot, in order: gravity, damage from the attack,
                    // drops, player contact, then movement.
                    for (int i = 0; i < 10; i++) {
                        if ((this.enemyFlags[i] & 0x80) == 128) {
                            // Gravity applies while bit 0x10 is clear. A platform counts only
                            // while the enemy is not rising, its x is within the platform's ends,
                            // and the surface lies between y and the y after this frame's fall
                            // step.
                            if ((this.enemyFlags[i] & 0x90) == 128) {
                                int j = 0;
                                while (j < this.codeBuffer[2]) {
                                    if (this.enemyFallSpeed[i] > 0 || this.enemyX[i] < this.enemyY3[j]
                                            || this.enemyX[i] > this.enemyType3[j] || this.enemyY2[i] > this.enemyX2[j]
                                            || this.enemyY2[i] - this.enemyFallSpeed[i] / 100 < this.enemyX2[j]) {
                                        j++;
                                        continue;
                                    }
                                    // Type 2 above world y 80 passes through platforms.
                                    if (this.enemyType2[i] == 2 && this.enemyY2[i] < 80) {
                                        j = this.codeBuffer[2];
                                    }
                                    break;
                                }
                                // On landing, type 2 is replaced by a new type 3 slot and type 6
                                // by a type 7 at the same point. The old slot is freed and
                                // updateEntities() is called after each replacement.
                                if (j < this.codeBuffer[2]) {
                                    this.enemyY2[i] = this.enemyX2[j];
                                    this.enemyFallSpeed[i] = 0;
                                    if (this.enemyType2[i] == 2) {
                                        allocSlot(232, 3, this.enemyX[i], this.enemyY2[i]);
                                        this.enemyFlags[i] = 0;
                                        updateEntities();
                                    } else if (this.enemyType2[i] == 6) {
                                        allocSlot(232, 7, this.enemyX[i], this.enemyY2[i]);
                                        this.enemyFlags[i] = 0;
                                        updateEntities();
                                    }
                                } else {
                                    // In the air, y moves by fallSpeed / 100 and the speed drops
                                    // by 100 per frame, with no cap. A type 3 with no ground under
                                    // it becomes a type 2 keeping its facing, so these two types
                                    // alternate between falling and walking.
                                    this.enemyY2[i] -= this.enemyFallSpeed[i] / 100;
                                    this.enemyFallSpeed[i] -= 100;
                                    if (this.enemyType2[i] == 3) {
                                        int slot = allocSlot(232, 2, this.enemyX[i], this.enemyY2[i]);
                                        this.enemyFacing[slot] = this.enemyFacing[i];
                                        this.enemyFlags[i] = 0;
                                        updateEntities();
                                    }
                                }
                                // Falling past the level's bottom (mapHeight * 8 + 80) removes the
                                // enemy. The listed types are the ones counted in bossPhase, so
                                // the count drops.
                                if (this.enemyY2[i] > this.mapHeight * 8 + 80) {
                                    this.enemyFlags[i] = 0;
                                    switch (this.enemyType2[i]) {
                                        case 0:
                                        case 1:
                                        case 4:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 14:
                                        case 20:
                                            this.bossPhase--;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (!this.paused) {
                                if (this.enemyCooldown[i] > 0) {
                                    this.enemyCooldown[i]--;
                                } else if ((this.enemyFlags[i] & 0x83) == 128) {
                                    // The 24 by 24 hit box is centred on y for enemies with bit
                                    // 0x10 set, and on y - 16 for enemies with gravity.
                                    int yOffset = 0;
                                    if ((this.enemyFlags[i] & 0x10) == 0) {
                                        yOffset = 16;
                                    }
                                    if (checkHit(this.enemyX[i] - 12, this.enemyY2[i] - 12 - yOffset, this.enemyX[i] + 12,
                                            this.enemyY2[i] + 12 - yOffset) || this.fadeAlpha != 0) {
                                        // A hit, or any frame with fadeAlpha active, starts 5
                                        // cooldown frames. fadeAlpha sets hits to 0; otherwise a
                                        // hit costs 1 at difficulty 0 with no weapon selected, and
                                        // 2 in every other case. Example: 3 hit points at
                                        // difficulty 1 drop to 1, then after the cooldown a second
                                        // hit leaves -1 and destroys the enemy.
                                        this.enemyCooldown[i] = 5;
                                        if (this.fadeAlpha != 0) {
                                            this.enemyHits[i] = 0;
                                        } else if (this.difficulty == 0 && this.bossPhase2 == 0) {
                                            this.enemyHits[i]--;
                                        } else {
                                            this.enemyHits[i] -= 2;
                                        }
                                        if (this.enemyHits[i] <= 0) {
                                            try {
                                                this.musicPlayer.playTrack(7, false, 2);
                                            } catch (Exception e) {}
                                            // Destroyed enemies other than types 11 and 12 score
                                            // 100 to 400 by type, free the slot, and call
                                            // allocItem(250, -3, ...) near the enemy. Types
                                            // counted by spawners lower bossPhase, and types 13,
                                            // 20 and 21 give no score.
                                            if (this.enemyType2[i] != 11 && this.enemyType2[i] != 12) {
                                                this.effectIds[i] = 0;
                                                switch (this.enemyType2[i]) {
                                                    case 0:
                                                    case 1:
                                                        this.score += 100;
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                                        break;
                                                    case 2:
                                                    case 3:
                                                    case 15:
                                                        this.score += 200;
                                                        this.enemyFlags[i] = 0;
                                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i] - 8);
                                                        break;
                                                    case 4:
                                                    case 5:
                                                        this.score += 200;
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i]);
                                                        break;
                                                    case 6:
                                                    case 7:
                                                    case 8:
                                                        this.score += 300;
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                                        break;
                                                    case 9:
                                                        this.score += 300;
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i]);
                                                        break;
                                                    case 10:
                                                        this.score += 400;
                                                        this.enemyFlags[i] = 0;
                                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                                        break;
                                                    case 13:
                                                    case 21:
                                                        this.enemyFlags[i] = 0;
                                                        break;
                                                    case 14:
                                                        this.score += 300;
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i]);
                                                        break;
                                                    case 16:
                                                        this.score += 400;
                                                        this.enemyFlags[i] = 0;
                                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                                        break;
                                                    case 20:
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i] - 4);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                // Types 11 and 12 instead lose 2 of bossHealth per
                                                // hit, with a 10-frame cooldown. scoreDigits[8]
                                                // rises by one per hit until its value is 3 mod 4,
                                                // for example from 0 to 3 or from 4 to 7, and
                                                // scoreDigits[9] restarts at 0.
                                                if (this.scoreDigits[8] % 4 != 3) {
                                                    this.scoreDigits[8]++;
                                                }
                                                this.scoreDigits[9] = 0;
                                                this.enemyCooldown[i] = 10;
                                                this.bossHealth -= 2;
                                                // Once bossHealth reaches 0 in a started fight, the
                                                // player gains 3000 points, scoreDigits 0 and 1 are
                                                // cleared, and every non-boss slot is freed. From
                                                // 16, this takes eight hits.
                                                if (this.bossHealth <= 0 && this.scoreDigits[10] != 0) {
                                                    this.scoreDigits[0] = 0;
                                                    this.scoreDigits[1] = 0;
                                                    this.score += 3000;
                                                    for (int j = 0; j < 10; j++) {
                                                        if (this.enemyType2[j] != 12 && this.enemyType2[j] != 11) {
                                                            this.enemyFlags[j] = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Types -1 and -2 release a drop once effectIds is non-negative, then
                            // free the slot. -2 queues item group 1; -1 calls spawnRandom().
                            if (this.effectIds[i] >= 0) {
                                switch (this.enemyType2[i]) {
                                    case -2:
                                    case -1:
                                        allocItem(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                        this.enemyFlags[i] = 0;
                                        if (this.enemyType2[i] == -2) {
                                            queueItem(this.enemyX[i], this.enemyY2[i], 1);
                                        } else {
                                            spawnRandom(this.enemyX[i], this.enemyY2[i], 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // contact between the player and this enemy, while its slot is live
                            if (!this.paused && this.immunityTimer == 0 && this.enemyType2[i] >= 0 && (this.enemyFlags[i] & 3) != 3
                                    && (this.enemyFlags[i] & 0x80) != 0) {
                                int left = this.enemyX[i] - 12;
                                int right = this.enemyX[i] + 12;
                                int top = this.enemyY2[i] - 16;
                                int bottom = this.enemyY2[i] + 16;
                                // The boss box grows to 40 by 48 while scoreDigits[11] is 0.
                                if ((this.enemyType2[i] == 11 || this.enemyType2[i] == 12) && this.scoreDigits[11] == 0) {
                                    left = this.enemyX[i] - 20;
                                    right = this.enemyX[i] + 20;
                                    top = this.enemyY2[i] - 24;
                                    bottom = this.enemyY2[i] + 24;
                                }
                                if (this.hitLeft >= left && right >= this.hitLeft && this.hitTop >= top && bottom >= this.hitTop) {
                                    // Any contact cancels a jump, attack, throw or duck and resets
                                    // the animation frame.
                                    this.jumping = false;
                                    this.crouching2 = false;
                                    this.throwing = false;
                                    // A throw still winding up is cancelled, and its reserved
                                    // activeCount is released.
                                    if (this.throwDelay > 0) {
                                        this.throwDelay = 0;
                                        this.activeCount--;
                                    }
                                    this.crouching = false;
                                    this.layoutType = 0;
                                    // Damage applies unless this is the boss with bossHealth at 0.
                                    // With bulletCount 0 the player is knocked back with upward
                                    // speed 500, and climbing and falling are cancelled. With
                                    // bulletCount set and health above 2, the hit only grants 40
                                    // immunity frames; at 2 or less it becomes a knockback with no
                                    // upward speed. Health then drops by 2 unless godMode is set.
                                    if (this.enemyType2[i] != 11 && this.enemyType2[i] != 12 || this.bossHealth > 0) {
                                        if (this.bulletCount == 0) {
                                            this.paused = true;
                                            this.deathStage = 0;
                                            velocityY = 500;
                                            this.climbState = 0;
                                            this.falling = false;
                                        } else {
                                            this.deathStage = 4;
                                            this.immunityTimer = 40;
                                            if (this.healthBarValue <= 2) {
                                                this.paused = true;
                                                this.deathStage = 0;
                                                velocityY = 0;
                                            }
                                        }
                                        if (!this.godMode) {
                                            this.healthBarValue -= 2;
                                        }
                                        try {
                                            this.musicPlayer.playTrack(8, false, 3);
                                        } catch (Exception e) {}
                                    } else if (this.scoreDigits[11] != 0) {
                                        // Touching the defeated boss once scoreDigits[11] is set
                                        // removes it, plays track 2 once, and starts the
                                        // level-clear tally by setting drawScreen to 1.
                                        this.enemyFlags[i] = 0;
                                        try {
                                            this.musicPlayer.playTrackOnce(2, 0);
                                        } catch (Exception e) {}
                                        this.drawScreen = 1;
                                    }
                                }
                            }
                            // Movement per type runs only while freezeTimer is 0.
                            // speed is a horizontal step applied after the switch, in the enemy's
                            // facing direction.
                            int speed = 0;
                            if (this.freezeTimer == 0) {
                                switch (this.enemyType2[i]) {
                                    case 0:
                                    case 1:
                                        speed = 1;
                                        break;
                                    case 2:
                                    case 3:
                                        speed = 3;
                                        break;
                                    case 4:
                                        speed = 1;
                                        // Type 4 bobs: down 1 px on frames 10..29 of a 40-frame
                                        // cycle and up 1 px on the other 20, so it ends each cycle
                                        // where it began.
                                        if (this.enemyAnimFrame[i] >= 10 && this.enemyAnimFrame[i] < 30) {
                                            this.enemyY2[i]++;
                                        } else {
                                            this.enemyY2[i]--;
                                        }
                                        if (++this.enemyAnimFrame[i] >= 40) {
                                            this.enemyAnimFrame[i] = 0;
                                        }
                                        break;
                                    case 5:
                                        // Type 5 waits until the player is within 64 px
                                        // horizontally and 40 px vertically. It then becomes a
                                        // type 4 in a new slot and adds one to bossPhase.
                                        if (this.enemyX[i] - 64 <= this.playerX + this.scrollX2
                                                && this.enemyX[i] + 64 >= this.playerX + this.scrollX2
                                                && this.enemyY2[i] - 40 <= this.playerY + this.scrollY2
                                                && this.enemyY2[i] + 40 >= this.playerY + this.scrollY2) {
                                            allocSlot(248, 4, this.enemyX[i], this.enemyY2[i]);
                                            this.enemyFlags[i] = 0;
                                            updateEntities();
                                            this.bossPhase++;
                                        }
                                        break;
                                    case 7:
                                        // A type 7 walks until its counter passes 60, then turns
                                        // into a type 8. The type 8 stands until its counter
                                        // passes 20 and turns back into a type 7; both changes use
                                        // a new slot.
                                        if (++this.enemyAnimFrame[i] > 60) {
                                            allocSlot(232, 8, this.enemyX[i], this.enemyY2[i]);
                                            this.enemyFlags[i] = 0;
                                            updateEntities();
                                            break;
                                        }
                                        speed = 1;
                                        break;
                                    case 8:
                                        if (++this.enemyAnimFrame[i] > 20) {
                                            allocSlot(232, 7, this.enemyX[i], this.enemyY2[i]);
                                            this.enemyFlags[i] = 0;
                                            updateEntities();
                                        }
                                        break;
                                    case 9:
                                        speed = 2;
                                        // Type 9 moves 2 px per frame and bobs 2 px: down on
                                        // frames 20..59 of an 80-frame cycle and up on the rest,
                                        // for no net change per cycle.
                                        if (this.enemyAnimFrame[i] >= 20 && this.enemyAnimFrame[i] < 60) {
                                            this.enemyY2[i] += 2;
                                        } else {
                                            this.enemyY2[i] -= 2;
                                        }
                                        if (++this.enemyAnimFrame[i] >= 80) {
                                            this.enemyAnimFrame[i] = 0;
                                        }
                                        break;
                                    case 10:
                                    case 20:
                                        // Types 10 and 20 patrol at 1 px per frame on any platform
                                        // at their exact y, turning at its ends. They head toward
                                        // the player when both stand on that same platform.
                                        if (this.enemyFacing[i] == 0) {
                                            this.enemyX[i]++;
                                        } else {
                                            this.enemyX[i]--;
                                        }
                                        for (int j = 0; j < this.codeBuffer[2]; j++) {
                                            if (this.enemyY2[i] == this.enemyX2[j]) {
                                                if (this.enemyX[i] == this.enemyY3[j]) {
                                                    this.enemyFacing[i] = 0;
                                                } else if (this.enemyX[i] == this.enemyType3[j]) {
                                                    this.enemyFacing[i] = 1;
                                                }
                                                if (this.enemyX[i] >= this.enemyY3[j] && this.enemyX[i] <= this.enemyType3[j]
                                                        && this.playerX + this.scrollX2 >= this.enemyY3[j]
                                                        && this.playerX + this.scrollX2 <= this.enemyType3[j]
                                                        && this.playerY + this.scrollY2 == this.enemyX2[j]) {
                                                    if (this.playerX + this.scrollX2 > this.enemyX[i]) {
                                                        this.enemyFacing[i] = 0;
                                                    } else {
                                                        this.enemyFacing[i] = 1;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case 11:
                                        // Type 11 starts the boss fight when the player comes
                                        // within 8 px horizontally: bossHealth becomes 16,
                                        // scoreDigits[10] is set, and track 1 loops.
                                        if (this.scoreDigits[10] == 0 && this.enemyX[i] - 8 <= this.playerX + this.scrollX2
                                                && this.enemyX[i] + 8 >= this.playerX + this.scrollX2) {
                                            this.bossHealth = 16;
                                            this.scoreDigits[10] = 1;
                                            try {
                                                this.musicPlayer.playTrack(1, true, 0);
                                            } catch (Exception e) {}
                                        }
                                        break;
                                    case 13:
                                    case 21:
                                        speed = 2;
                                        break;
                                    case 14:
                                        speed = 1;
                                        // Type 14 moves 1 px sideways and follows the player's
                                        // height, 1 px per frame, keeping 12 px above the player's
                                        // feet.
                                        if (this.playerY + this.scrollY2 - 12 > this.enemyY2[i]) {
                                            this.enemyY2[i]++;
                                            break;
                                        }
                                        if (this.playerY + this.scrollY2 - 12 < this.enemyY2[i]) {
                                            this.enemyY2[i]--;
                                        }
                                        break;
                                    case 15:
                                        // Type 15 turns into a type 3 when the player comes within
                                        // 64 px horizontally.
                                        if (this.enemyX[i] - 64 <= this.playerX + this.scrollX2
                                                && this.enemyX[i] + 64 >= this.playerX + this.scrollX2) {
                                            allocSlot(232, 3, this.enemyX[i], this.enemyY2[i]);
                                            this.enemyFlags[i] = 0;
                                            updateEntities();
                                        }
                                        break;
                                    case 16:
                                        // Type 16 stands and fires twice per 64-frame cycle, on
                                        // frames 0 and 10. Each shot is a type 21 slot 12 px
                                        // toward the player and 22 px up, and both it and the
                                        // shooter face the player.
                                        if (this.enemyAnimFrame[i] == 0 || this.enemyAnimFrame[i] == 10) {
                                            if (this.playerX + this.scrollX2 > this.enemyX[i]) {
                                                int slot = allocSlot(248, 21, this.enemyX[i] + 12, this.enemyY2[i] - 22);
                                                this.enemyFacing[slot] = 0;
                                                this.enemyFacing[i] = 0;
                                            } else {
                                                int slot = allocSlot(248, 21, this.enemyX[i] - 12, this.enemyY2[i] - 22);
                                                this.enemyFacing[slot] = 1;
                                                this.enemyFacing[i] = 1;
                                            }
                                        }
                                        if (++this.enemyAnimFrame[i] == 64) {
                                            this.enemyAnimFrame[i] = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (speed != 0) {
                                    if (this.enemyFacing[i] == 0) {
                                        this.enemyX[i] += speed;
                                    } else {
                                        this.enemyX[i] -= speed;
                                    }
                                    // Moving enemies that reach screen x 168 or -48 are removed,
                                    // and bossPhase drops for the counted types.
                                    if (this.enemyX[i] - this.scrollX2 >= 168 || this.enemyX[i] - this.scrollX2 <= -48) {
                                        this.enemyFlags[i] = 0;
                                        switch (this.enemyType2[i]) {
                                            case 0:
                                            case 1:
                                            case 4:
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 9:
                                            case 14:
                                            case 20:
                                                this.bossPhase--;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // entries of 7 values: level, x, y and the three arguments for queueItem
                    for (int i = 0; i < this.hiddenItems.length / 7; i++) {
                        // Each row fires at most once. When its level matches and checkHit accepts
                        // the 24 by 24 box around its point, queueItem() runs and the level field
                        // becomes -2, so the row stops matching.
                        if (this.hiddenItems[i * 7] == this.levelIndex
                                && checkHit(this.hiddenItems[i * 7 + 1] - 12, this.hiddenItems[i * 7 + 2] - 12,
                                this.hiddenItems[i * 7 + 1] + 12, this.hiddenItems[i * 7 + 2] + 12)) {
                            queueItem(this.hiddenItems[i * 7 + 3], this.hiddenItems[i * 7 + 4], this.hiddenItems[i * 7 + 5]);
                            this.hiddenItems[i * 7] = -2;
                        }
                    }
                    // Item update for each live slot, in order: lifetime, gravity, pickup or
                    // arming, kind-specific actions, then motion.
                    for (int i = 0; i < 60; i++) {
                        if ((this.itemFlags[i] & 0x80) == 128) {
                            // A non-zero itemLifetime counts down and removes the item when it
                            // reaches 0, clearing bits 0x80 and 0x08.
                            if (this.itemLifetime[i] != 0 && --this.itemLifetime[i] == 0) {
                                removeItem(i);
                                this.itemFlags[i] &= 0x77;
                            }
                            // Gravity uses the same platform test as enemies. Kind -2 drifts down
                            // 1 px per frame and becomes kind -1 on landing; others fall with the
                            // speed dropping by 100 per frame.
                            if ((this.itemFlags[i] & 0x90) == 128) {
                                int j;
                                for (j = 0; j < this.codeBuffer[2] && (this.itemFallSpeed[i] > 0 || this.itemX[i] < this.enemyY3[j]
                                        || this.itemX[i] > this.enemyType3[j] || this.itemY[i] > this.enemyX2[j]
                                        || this.itemY[i] - this.itemFallSpeed[i] / 100 < this.enemyX2[j]); j++) {}
                                if (j < this.codeBuffer[2]) {
                                    if (this.itemKind[i] == -2) {
                                        this.itemKind[i] = -1;
                                    }
                                    this.itemY[i] = this.enemyX2[j];
                                    this.itemFallSpeed[i] = 0;
                                } else if (this.itemKind[i] == -2) {
                                    this.itemY[i]++;
                                } else {
                                    this.itemY[i] -= this.itemFallSpeed[i] / 100;
                                    this.itemFallSpeed[i] -= 100;
                                }
                                // On level 3, items below world y 136 are deactivated.
                                if (this.itemY[i] > 136 && this.levelIndex == 3) {
                                    this.itemFlags[i] &= 0x77;
                                }
                            }
                            // Flag bits 0x83 equal to 129 (live, low bits 01) make the item
                            // touchable. Its box is 24 by 32 around it, extended 32 px upward for
                            // kinds below -4.
                            if ((this.itemFlags[i] & 0x83) == 129) {
                                int hl = this.itemX[i] - 12;
                                int ht = this.itemY[i] - 16;
                                int hr = this.itemX[i] + 12;
                                int hb = this.itemY[i] + 16;
                                if (this.itemKind[i] < -4) {
                                    ht -= 32;
                                }
                                if (this.hitLeft >= hl && hr >= this.hitLeft && this.hitTop >= ht && hb >= this.hitTop) {
                                    // Kinds -2 and above are pickups: itemGroup decides the
                                    // effect, then the slot is removed and cleared.
                                    if (this.itemKind[i] >= -2) {
                                        switch (this.itemGroup[i]) {
                                            case 0:
                                                break;
                                            case 6:
                                                this.fadeAlpha = 3;
                                                break;
                                            case 7:
                                                this.immunityTimer = 60;
                                                break;
                                            case 8:
                                                if (this.difficulty < 2) {
                                                    this.difficulty++;
                                                }
                                                loadFlashFrames();
                                                this.immunityTimer += 10;
                                                break;
                                            case 9:
                                                this.score += 100;
                                                break;
                                            case 10:
                                                this.score += 400;
                                                break;
                                            case 11:
                                                this.score += 700;
                                                break;
                                            case 12:
                                                this.bossHealth2 = 3;
                                                break;
                                            case 13:
                                                this.bossHealth2 = 2;
                                                break;
                                            case 14:
                                                this.healthBarValue = 16;
                                                break;
                                            case 15:
                                            case 16:
                                                this.score += 2000;
                                                break;
                                            case 17:
                                                this.score += 4000;
                                                break;
                                            case 18:
                                                this.extraLives++;
                                                break;
                                            case 19:
                                                this.score += 1000;
                                                break;
                                            case 20:
                                                this.coins++;
                                                break;
                                            case 21:
                                                this.coins += 5;
                                                break;
                                            // Groups with no case, for example 1 to 5, become a
                                            // pending weapon switch in bossDir.
                                            default:
                                                this.bossDir = this.itemGroup[i];
                                                break;
                                        }
                                        this.itemGroup[i] = 0;
                                        removeItem(i);
                                        this.itemFlags[i] = 0;
                                    } else if (this.itemTarget[i] < 0) {
                                        // Touching a spawner kind arms it by moving itemTarget
                                        // from negative to 0.
                                        this.itemTarget[i] = 0;
                                    }
                                }
                            } else if ((this.itemFlags[i] & 0x83) == 128
                                    && checkHit(this.itemX[i] - 12, this.itemY[i] - 12, this.itemX[i] + 12, this.itemY[i] + 12)
                                    && this.itemTarget[i] == -1) {
                                // An untouchable item idle at -1 is armed instead when checkHit
                                // accepts its 24 by 24 box, with a sound.
                                this.itemTarget[i] = 0;
                                try {
                                    this.musicPlayer.playTrack(7, false, 2);
                                } catch (Exception e) {}
                            }
                            // spawners
                            if (this.itemTarget[i] >= 0) {
                                // Armed items (itemTarget 0 or more) act by kind.
                                switch (this.itemKind[i]) {
                                    case -11:
                                    case -10:
                                    case -7:
                                    case -6:
                                    case -5:
                                        // Enemy spawners pause while freezeTimer runs. Kinds -5 and
                                        // -6 use a 24-frame interval and kinds -7, -10 and -11 a
                                        // 48-frame one. An enemy appears at counts 0, interval and
                                        // twice interval (for example 0, 24 and 48), and only
                                        // while bossPhase is below 3, capping spawned enemies at
                                        // three.
                                        if (this.freezeTimer == 0) {
                                            int interval;
                                            if (this.itemKind[i] > -7) {
                                                interval = 24;
                                            } else {
                                                interval = 48;
                                            }
                                            if ((this.itemTarget[i] == 0 || this.itemTarget[i] == interval
                                                    || this.itemTarget[i] == interval * 2) && this.bossPhase < 3) {
                                                this.bossPhase++;
                                                int slot;
                                                // Spawns enter from the side away from the player: 8
                                                // px in from the scroll's left edge when the
                                                // player's screen x is over 60, otherwise 112 px
                                                // right of it, on world y 112. On level 5 with
                                                // scrollX2 below 120, the right side at y 64 is
                                                // always used.
                                                if (this.playerX > 60) {
                                                    slot = allocSlot(232, 0, this.scrollX2 + 8, 112);
                                                } else {
                                                    slot = allocSlot(232, 0, this.scrollX2 + 112, 112);
                                                }
                                                if (this.levelIndex == 5 && this.scrollX2 < 120) {
                                                    this.enemyX[slot] = this.scrollX2 + 112;
                                                    this.enemyY2[slot] = 64;
                                                }
                                                // The kind sets the enemy type: -5 and -6 keep type
                                                // 0, -7 gives 4, -10 gives 9, and -11 gives 14.
                                                // Kinds -7 and below also get flag value -8 and
                                                // start 16 px above the player's feet.
                                                if (this.itemKind[i] == -7) {
                                                    this.enemyType2[slot] = 4;
                                                } else if (this.itemKind[i] == -10) {
                                                    this.enemyType2[slot] = 9;
                                                } else if (this.itemKind[i] == -11) {
                                                    this.enemyType2[slot] = 14;
                                                }
                                                if (this.itemKind[i] <= -7) {
                                                    this.enemyFlags[slot] = -8;
                                                    this.enemyY2[slot] = this.playerY + this.scrollY2 - 16;
                                                }
                                                updateEntities();
                                            }
                                            if (++this.itemTarget[i] >= interval * 8) {
                                                this.itemTarget[i] = -1;
                                            }
                                        }
                                        break;
                                    case -8:
                                        if (this.freezeTimer == 0) {
                                            // Kind -8 spawns only at count 0. It adds up to two
                                            // type 6 enemies, one 8 to 19 px right of the scroll's
                                            // left edge and one 101 to 112 px right of it.
                                            // (nextInt() >>> 1) is non-negative, so % 12 gives 0
                                            // to 11.
                                            if (this.itemTarget[i] == 0) {
                                                if (this.bossPhase < 3) {
                                                    this.bossPhase++;
                                                    allocSlot(232, 6, this.scrollX2 + 8 + (this.random.nextInt() >>> 1) % 12, 120);
                                                }
                                                if (this.bossPhase < 3) {
                                                    this.bossPhase++;
                                                    allocSlot(232, 6, this.scrollX2 + 112 - (this.random.nextInt() >>> 1) % 12, 120);
                                                }
                                                updateEntities();
                                            }
                                            if (++this.itemTarget[i] >= 128) {
                                                this.itemTarget[i] = -1;
                                            }
                                        }
                                        break;
                                    // Kind -4 releases its content once: it becomes kind -3, then
                                    // calls spawnRandom() for group 0 or queues item group - 1
                                    // otherwise.
                                    case -4:
                                        this.itemFlags[i] = -6;
                                        this.itemKind[i] = -3;
                                        if (this.itemGroup[i] == 0) {
                                            spawnRandom(this.itemX[i], this.itemY[i], 0);
                                            break;
                                        }
                                        queueItem(this.itemX[i], this.itemY[i], this.itemGroup[i] - 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Kind -2 sways on a 20-frame cycle in blockFlags: 1 px right on
                            // frames 5..14 and 1 px left on the other 10, for no net drift.
                            switch (this.itemKind[i]) {
                                case -2:
                                    if (this.blockFlags[i] >= 5 && this.blockFlags[i] < 15) {
                                        this.itemX[i]++;
                                    } else {
                                        this.itemX[i]--;
                                    }
                                    if (++this.blockFlags[i] >= 20) {
                                        this.blockFlags[i] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // vertical scrolling on tall levels
                    if (this.mapHeight > 14) {
                        // Tall levels (mapHeight above 14) scroll vertically to keep the feet
                        // between screen y 48 and 112. scrollY2 stays between 0 and mapHeight * 8
                        // - 104, and at a limit the player moves on screen instead.
                        if (this.playerY < 48) {
                            if (0 > this.scrollY2 - 48 + this.playerY) {
                                this.playerY += this.scrollY2;
                                this.scrollY2 = 0;
                                this.scrollDir = 1;
                            } else {
                                this.scrollY2 += this.playerY - 48;
                                this.playerY = 48;
                                this.scrollDir = 1;
                            }
                        } else if (this.playerY > 112) {
                            // Example: mapHeight 30 caps scrollY2 at 136. From scrollY2 130 with
                            // the player at 120, the scroll would reach 138, so it stops at 136
                            // and the player ends at screen y 114, keeping the same world y.
                            if (this.mapHeight * 8 - 104 < this.scrollY2 + this.playerY - 112) {
                                this.playerY -= this.mapHeight * 8 - 104 - this.scrollY2;
                                this.scrollY2 = this.mapHeight * 8 - 104;
                                this.scrollDir = 0;
                            } else {
                                this.scrollY2 += this.playerY - 112;
                                this.playerY = 112;
                                this.scrollDir = 0;
                            }
                        }
                    }
                    // A set cheat flag calls updateState() once in this frame and is then cleared.
                    if (this.cheatActivated) {
                        updateState();
                        this.cheatActivated = false;
                    }
                    // Gameplay frames are shown through redraw(); continue skips the
                    // renderFrame() path below.
                    redraw();
                    continue;
                }
                // Reached only with paused2 set: draws at cameraX and cameraY, and
                // serviceRepaints() waits for the paint to finish.
                renderFrame(this.cameraX, this.cameraY);
                repaint();
                serviceRepaints();
            }
            // Leaving the loop means running was false. The game resets to level 0, calls
            // resume(), and replays through a nested run() call; each run() that returns then
            // reaches notifyDestroyed().
            if (!this.running) {
                this.levelIndex = 0;
                this.menuIndex = 1;
                resume();
                run();
            }
        }
        this.midlet.notifyDestroyed();
    }

	/*
	 * Runs a game canvas that turns key events into per-frame input flags, tests collisions, moves
	 * between levels and loads sprite data into tile image slots. keyPressed and keyReleased keep a
	 * bitmask of keys that are down. updateKeyStates turns that mask into the keyHeld flags the game
	 * reads, comparing it with the previous call's mask to find the first frame of each press.
	 * checkHit records hit effects in a shared ten-slot pool, and updateState saves progress before
	 * advancing the level. loadResources must run before the loadTiles and sprite methods, because
	 * they slice 64-byte frames out of the buffers it fills.
	 */

	/**
	 * Tests the rectangle wx..xs0 by wy..xs1 (which expects wx <= xs0 and wy <= xs1) against the
	 * player's attack box first and then each thrown weapon. On each axis the boxes overlap if either
	 * end of the tested span lies inside the target span or the target's first edge lies inside it.
	 * For example, target 10..20 and span 5..25 match through the third clause, since 5 <= 10 <=
	 * 25. If the attack box matches, the weapons are not tested at all.
	 */
	private boolean checkHit(int wx, int wy, int xs0, int xs1) {
		// A zero-width box (hitRight equal to hitBottom) counts as no attack box.
		if (crouching2 && !throwing && hitRight != hitBottom
				&& ((hitRight <= wx && wx <= hitBottom) || (hitRight <= xs0 && xs0 <= hitBottom) || (wx <= hitBottom && hitBottom <= xs0))
				&& ((attackTop <= wy && wy <= hitBackground) || (attackTop <= xs1 && xs1 <= hitBackground) || (wy <= attackTop && attackTop <= xs1))) {
			int slot = 0;
			while (slot < 10 && this.spellSlotActive[slot] != 0) slot++;
			if (slot < 10) {
				this.spellSlotActive[slot] = 4;
				this.spellSlotX[slot] = (wx + xs0) / 2;
				this.spellSlotY[slot] = (attackTop + hitBackground) / 2;
			}
			return true;
		}

		for (int i = 0; i < 3; i++) {
			if (this.weaponLevels[i] != 0) {
				int rx1, ry1, rx2, ry2;
				// Weapon type 4 uses a box whose bottom edge is enemyY: 8 by 8 while enemyType is 0,
				// otherwise 32 wide and 16 tall. Other types use a 16 by 16 box centred on
				// enemyCenterX and enemyY.
				if (this.weaponLevels[i] == 4) {
					if (this.enemyType[i] == 0) {
						rx1 = this.enemyCenterX[i] - 4;
						rx2 = this.enemyCenterX[i] + 4;
						ry1 = this.enemyY[i] - 8;
						ry2 = this.enemyY[i];
					} else {
						rx1 = this.enemyCenterX[i] - 16;
						rx2 = this.enemyCenterX[i] + 16;
						ry1 = this.enemyY[i] - 16;
						ry2 = this.enemyY[i];
					}
				} else {
					rx1 = this.enemyCenterX[i] - 8;
					rx2 = this.enemyCenterX[i] + 8;
					ry1 = this.enemyY[i] - 8;
					ry2 = this.enemyY[i] + 8;
				}
				if ((rx1 <= wx && wx <= rx2) || (rx1 <= xs0 && xs0 <= rx2) || (wx <= rx2 && rx2 <= xs0)) {
					if ((ry1 <= wy && wy <= ry2) || (ry1 <= xs1 && xs1 <= ry2) || (wy <= ry1 && ry1 <= xs1)) {
						int slot2 = 0;
						while (slot2 < 10 && this.spellSlotActive[slot2] != 0) slot2++;
						if (slot2 < 10) {
							this.spellSlotActive[slot2] = 4;
							this.spellSlotX[slot2] = (wx + xs0) / 2;
							this.spellSlotY[slot2] = (ry1 + ry2) / 2;
						}
						// Only a weapon of type 2 is removed and uncounted; other types still
						// produce the effect and the true result but stay active.
						if (this.weaponLevels[i] == 2) {
							this.weaponLevels[i] = 0;
							this.activeCount--;
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Runs the side effects of finishing the current level, then saves progress and loads the next
	 * level.
	 */
	private void updateState() {
		switch (levelIndex) {
			case 0:
				// Plays 20 animation steps, moving playerX one unit per step; layoutType advances
				// every third step and wraps after 3, and it is reset to 0 at the end.
				for (int i = 0; i < 20; i++) {
					animationTimer = 0;
					if (++frameTick >= 3) {
						frameTick = 0;
						if (++layoutType >= 4) {
							layoutType = 0;
						}
					}
					++playerX;
					TileCanvas.drawBlockArea(0, 16, 80, 104, 8, 16);
					drawScene();
					TileCanvas.drawBlockArea(80, 16, 32, 104, 88, 16);
					renderFrame(cameraX, cameraY);
				}
				layoutType = 0;
				break;
			case 1:
				// Cases 1, 4, 5, 7 and 9 only raise gameData[0] to 1, 2, 3, 4 or 5 and never
				// lower it, so the saved value keeps the highest level reached.
				if (this.gameData[0] < 1) {
					this.gameData[0] = 1;
				}
				break;
			case 4:
				if (this.gameData[0] < 2) {
					this.gameData[0] = 2;
				}
				break;
			case 5:
				timeLeft = 8000;
				healthBarValue = 16;
				if (demoMode == 0) {
					// demoMode decides the starting coins: 30 when it is 0, otherwise 50.
					coins = 30;
				} else {
					coins = 50;
				}
				exitMode = 8;
				if (this.gameData[0] < 3) {
					this.gameData[0] = 3;
				}
				break;
			case 7:
				if (this.gameData[0] < 4) {
					this.gameData[0] = 4;
				}
				break;
			case 9:
				if (this.gameData[0] < 5) {
					this.gameData[0] = 5;
				}
				break;
			case 11: {
				musicPlayer.reset();
				running = false;
				StringTableLoader.setSoftKeys(this, " ", " ");
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 180, 180);
				int top = 12, lineHeight = textRenderer.getFontHeight();
				graphics.setColor(0xFFFFFF);
				drawCenteredText(labels[0], top);
				drawCenteredText(labels[3], top + lineHeight);
				// The parentheses make the sum numeric before it is joined to the label; a score
				// of 12 shows as the label followed by 15.
				drawCenteredText(labels[7] + (3 + score), top + lineHeight * 2);
				drawCenteredText(labels[1], top + lineHeight * 3);
				TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
				renderFrame(cameraX, cameraY);
				long var = System.currentTimeMillis();
				// wait up to 7 seconds or until a key skips the screen
				while (System.currentTimeMillis() - var < 7000L && !this.keyHeld[5] && !this.keyHeld[16]) {
					updateKeyStates();
				}
				running = false;
				paused2 = false;
				break;
			}
			default:
				break;
		}
		saveProgress();
		menuIndex = 1;
		// When running is false, levelIndex is forced to -2, so the increment below gives -1
		// and loadLevel is skipped. Otherwise the level goes up by one and is loaded.
		if (!running) {
			levelIndex = -2;
		}
		levelIndex++;
		if (levelIndex >= 0) {
			loadLevel(levelIndex);
			if (levelIndex == 6) {
				try {
					// At level 6 the track is 4 when exitMode is 0 and 5 otherwise; any
					// exception from playback is ignored.
					musicPlayer.playTrack((exitMode == 0) ? 4 : 5, true, 0);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Moves through secretKeys one matching key at a time. Any mismatch restarts at index 0, and
	 * the wrong key is not counted as the first key of a new try. Each full match flips
	 * godMode and sets cheatToggled.
	 */
	private void checkSecretKey(int secretKey) {
		if (this.expired) {
			return;
		}
		if (this.secretKeys[secretIndex] == secretKey) {
			if (secretIndex == (this.secretKeys.length - 1)) {
				this.godMode = !this.godMode;
				this.cheatToggled = true;
				secretIndex = 0;
			} else {
				secretIndex++;
			}
		} else {
			secretIndex = 0;
		}
	}

	/**
	 * Works like checkSecretKey, but a full match of cheatKeys only sets cheatActivated, which the
	 * next gameplay frame uses up.
	 */
	private void checkCheatKey(int cheatKey) {
		if (this.expired) {
			return;
		}
		if (cheatKeys[cheatIndex] == cheatKey) {
			if (cheatIndex == (cheatKeys.length - 1)) {
				this.cheatActivated = true;
				cheatIndex = 0;
			} else {
				cheatIndex++;
			}
		} else {
			cheatIndex = 0;
		}
	}

	/**
	 * With singlePressMode set, keys 2, 4, 6 and 8 and the four direction keys are true only on
	 * the first call after they are pressed; otherwise they stay true as long as they are held.
	 */
	private void updateKeyStates() {
		if ((keyMask & 2) != 0) {
			this.keyHeld[0] = true;
		} else {
			this.keyHeld[0] = false;
		}
		if ((keyMask & 8) != 0) {
			if (this.singlePressMode && ((lastKeyMask & 8) == 0)) {
				this.keyHeld[2] = true;
			} else {
				this.keyHeld[2] = false;
			}
			// This overrides the edge result just above, so the key stays held for as long as it
			// is down.
			if (!this.singlePressMode) {
				this.keyHeld[2] = true;
			}
		} else {
			this.keyHeld[2] = false;
		}
		if ((keyMask & 32) != 0) {
			// Keys 4 and 6 and left and right start the movement frame on their first press, and
			// return layoutType and frameTick to 0 on release, but only while not attacking.
			if (!this.crouching2 && ((lastKeyMask & 32) == 0)) {
				layoutType = 1;
				frameTick = 0;
			}
			if (this.singlePressMode && ((lastKeyMask & 32) == 0)) {
				this.keyHeld[4] = true;
			} else {
				this.keyHeld[4] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[4] = true;
			}
		} else {
			if ((lastKeyMask & 32) != 0 && !this.crouching2) {
				layoutType = 0;
				frameTick = 0;
			}
			this.keyHeld[4] = false;
		}
		if ((keyMask & 128) != 0) {
			if (!this.crouching2 && ((lastKeyMask & 128) == 0)) {
				layoutType = 1;
				frameTick = 0;
			}
			if (this.singlePressMode && ((lastKeyMask & 128) == 0)) {
				this.keyHeld[6] = true;
			} else {
				this.keyHeld[6] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[6] = true;
			}
		} else {
			if ((lastKeyMask & 128) != 0 && !this.crouching2) {
				layoutType = 0;
				frameTick = 0;
			}
			this.keyHeld[6] = false;
		}
		if ((keyMask & 512) != 0) {
			if (this.singlePressMode && ((lastKeyMask & 512) == 0)) {
				this.keyHeld[8] = true;
			} else {
				this.keyHeld[8] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[8] = true;
			}
		} else {
			this.keyHeld[8] = false;
		}
		if ((keyMask & 4) != 0) {
			this.keyHeld[1] = true;
		} else {
			this.keyHeld[1] = false;
		}
		if ((keyMask & 16) != 0) {
			this.keyHeld[3] = true;
		} else {
			this.keyHeld[3] = false;
		}
		if ((keyMask & 64) != 0) {
			// Key 5 and fire (index 16) are edge-triggered whatever singlePressMode says, and they
			// register only while running is false.
			if (!running && ((lastKeyMask & 64) == 0)) {
				this.keyHeld[5] = true;
			} else {
				this.keyHeld[5] = false;
			}
		} else {
			this.keyHeld[5] = false;
		}
		if ((keyMask & 256) != 0) {
			this.keyHeld[7] = true;
		} else {
			this.keyHeld[7] = false;
		}
		if ((keyMask & 1) != 0) {
			this.keyHeld[9] = true;
		} else {
			this.keyHeld[9] = false;
		}
		if ((keyMask & 2048) != 0) { // star
			if (this.busy2) {
				this.busy2 = false;
				this.musicPlayer.resume();
			}
			// Star leaves the state with paused2 and running both true: it clears paused2,
			// restores the soft keys and calls resetState.
			if (running && paused2) {
				paused2 = !paused2;
				StringTableLoader.setSoftKeys(this, titleText, " ");
				this.lastAction = 1;
				resetState();
			}
			this.keyHeld[11] = true;
		} else {
			this.keyHeld[11] = false;
		}
		if ((keyMask & 4096) != 0) { // pound
			this.keyHeld[10] = true;
		} else {
			this.keyHeld[10] = false;
		}
		if ((keyMask & 8192) != 0) {
			if (this.singlePressMode && ((lastKeyMask & 8192) == 0)) {
				this.keyHeld[12] = true;
			} else {
				this.keyHeld[12] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[12] = true;
			}
		} else {
			this.keyHeld[12] = false;
		}
		if ((keyMask & 65536) != 0) {
			if (!this.crouching2 && ((lastKeyMask & 65536) == 0)) {
				layoutType = 1;
				frameTick = 0;
			}
			if (this.singlePressMode && ((lastKeyMask & 65536) == 0)) {
				this.keyHeld[15] = true;
			} else {
				this.keyHeld[15] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[15] = true;
			}
		} else {
			if ((lastKeyMask & 65536) != 0 && !this.crouching2) {
				layoutType = 0;
				frameTick = 0;
			}
			this.keyHeld[15] = false;
		}
		if ((keyMask & 32768) != 0) {
			if (!this.crouching2 && ((lastKeyMask & 32768) == 0)) {
				layoutType = 1;
				frameTick = 0;
			}
			if (this.singlePressMode && ((lastKeyMask & 32768) == 0)) {
				this.keyHeld[14] = true;
			} else {
				this.keyHeld[14] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[14] = true;
			}
		} else {
			if ((lastKeyMask & 32768) != 0 && !this.crouching2) {
				layoutType = 0;
				frameTick = 0;
			}
			this.keyHeld[14] = false;
		}
		if ((keyMask & 16384) != 0) {
			if (this.singlePressMode && ((lastKeyMask & 16384) == 0)) {
				this.keyHeld[13] = true;
			} else {
				this.keyHeld[13] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[13] = true;
			}
		} else {
			this.keyHeld[13] = false;
		}
		if ((keyMask & 131072) != 0) {
			if (!running && ((lastKeyMask & 131072) == 0)) {
				this.keyHeld[16] = true;
			} else {
				this.keyHeld[16] = false;
			}
		} else {
			this.keyHeld[16] = false;
		}
		// While running is true, the first frame of star sets index 18 and pound sets
		// index 17; a nonzero demoMode swaps the two.
		if ((keyMask & 2048) != 0 && running && ((lastKeyMask & 2048) == 0)) {
			if (demoMode == 0) {
				this.keyHeld[18] = true;
			} else {
				this.keyHeld[17] = true;
			}
		}
		if ((keyMask & 4096) != 0 && running && ((lastKeyMask & 4096) == 0)) {
			if (demoMode == 0) {
				this.keyHeld[17] = true;
			} else {
				this.keyHeld[18] = true;
			}
		}
		// This must come after every edge test above, so that all of them compare against the
		// previous call's mask.
		lastKeyMask = keyMask;
	}

	public void keyPressed(int key) {
		// This flag is set even while input is locked, and every release clears it even if other
		// keys are still down.
		menuReady = true;
		if (inputLocked) {
			return;
		}
		// left soft key
		if (key == -6) {
			commandAction(commands[0], this);
			return;
		}
		// right soft key
		if (key == -7) {
			commandAction(commands[1], this);
			return;
		}
		// Soft keys return before this point, so they never advance or reset the cheat sequences.
		checkSecretKey(key);
		checkCheatKey(key);
		switch (key) {
			case -5: // fire
				keyMask |= 131072;
				break;
			case -4: // right
				keyMask |= 65536;
				break;
			case -3: // left
				keyMask |= 32768;
				break;
			case -2: // down
				keyMask |= 16384;
				break;
			case -1: // up
				keyMask |= 8192;
				break;
			case Canvas.KEY_POUND:
				keyMask |= 4096;
				break;
			case Canvas.KEY_STAR:
				// Music starts from here only when both busy2 and musicReady are set.
				if (busy2 && musicReady) {
					musicPlayer.resume();
				}
				keyMask |= 2048;
				break;
			case Canvas.KEY_NUM0:
				keyMask |= 2;
				break;
			case Canvas.KEY_NUM1:
				keyMask |= 4;
				break;
			case Canvas.KEY_NUM2:
				keyMask |= 8;
				break;
			case Canvas.KEY_NUM3:
				keyMask |= 16;
				break;
			case Canvas.KEY_NUM4:
				keyMask |= 32;
				break;
			case Canvas.KEY_NUM5:
				keyMask |= 64;
				break;
			case Canvas.KEY_NUM6:
				keyMask |= 128;
				break;
			case Canvas.KEY_NUM7:
				keyMask |= 256;
				break;
			case Canvas.KEY_NUM8:
				keyMask |= 512;
				break;
			case Canvas.KEY_NUM9:
				keyMask |= 1;
				break;
			default:
				break;
		}
	}

	/**
	 * Releases are not blocked by inputLocked, so bits set before a lock are still cleared.
	 */
	public void keyReleased(int key) {
		menuReady = false;
		switch (key) {
			case -5:
				keyMask &= ~131072;
				break;
			case -4:
				keyMask &= ~65536;
				break;
			case -3:
				keyMask &= ~32768;
				break;
			case -2:
				keyMask &= ~16384;
				break;
			case -1:
				keyMask &= ~8192;
				break;
			case Canvas.KEY_POUND:
				keyMask &= ~4096;
				break;
			case Canvas.KEY_STAR:
				keyMask &= ~2048;
				break;
			case Canvas.KEY_NUM0:
				keyMask &= ~2;
				break;
			case Canvas.KEY_NUM1:
				keyMask &= ~4;
				break;
			case Canvas.KEY_NUM2:
				keyMask &= ~8;
				break;
			case Canvas.KEY_NUM3:
				keyMask &= ~16;
				break;
			case Canvas.KEY_NUM4:
				keyMask &= ~32;
				break;
			case Canvas.KEY_NUM5:
				keyMask &= ~64;
				break;
			case Canvas.KEY_NUM6:
				keyMask &= ~128;
				break;
			case Canvas.KEY_NUM7:
				keyMask &= ~256;
				break;
			case Canvas.KEY_NUM8:
				keyMask &= ~512;
				break;
			case Canvas.KEY_NUM9:
				keyMask &= ~1;
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing while paintSuspended is set. needClear blanks the whole canvas once before the
	 * tile view is drawn.
	 */
	public void paint(Graphics gg) {
		if (paintSuspended) {
			return;
		}
		if (needClear) {
			gg.setColor(0x000000);
			gg.fillRect(0, 0, getWidth(), getHeight());
			needClear = false;
		}
		// 180x180 view at the camera position
		TileCanvas.setClip(cameraX, cameraY, 180, 180);
		super.paint(gg);
		drawSoftKeys(gg);
		gg.setFont(textRenderer.getFont());
		// Draws labels[6] centred on point 90,90 of the 180 by 180 view, shifted by the same
		// camera offset as the clip. The box is the text width plus 3 wide and starts 2 pixels
		// left of the text. For example, a 40-pixel label gives a box at x 69 plus cameraX, 43
		// pixels wide, with the text at 71.
		if (paused2 && running && !inputLocked) {
			gg.setColor(0x000000);
			gg.fillRect(
				90 - gg.getFont().stringWidth(labels[6]) / 2 - 1 + cameraX,
				90 - gg.getFont().getHeight() / 2 + cameraY,
				gg.getFont().stringWidth(labels[6]) + 3,
				gg.getFont().getHeight() + 2
			);
			gg.setColor(255, 255, 255);
			gg.drawRect(
				90 - gg.getFont().stringWidth(labels[6]) / 2 - 1 + cameraX,
				90 - gg.getFont().getHeight() / 2 + cameraY,
				gg.getFont().stringWidth(labels[6]) + 3,
				gg.getFont().getHeight() + 2
			);
			gg.drawString(
				labels[6],
				90 - gg.getFont().stringWidth(labels[6]) / 2 + 1 + cameraX,
				90 - gg.getFont().getHeight() / 2 + 1 + cameraY,
				Graphics.TOP | Graphics.LEFT
			);
		}
	}

	public void drawOverlay(Graphics gg) {
		// Only stores the Graphics; updateState draws through it for level 11, so it must be set
		// before that level ends.
		this.graphics = gg;
	}

	/**
	 * Builds a little-endian 32-bit value, so bytes 01 02 00 00 give 1 + 2*256 = 513. A top byte
	 * of 128 or more makes the int negative. Exceptions are swallowed, and the sum built so far is
	 * returned.
	 */
	public int readIntLE(InputStream is) {
		int val = 0;
		try {
			val = is.read() & 255;
			val += (is.read() & 255) * 256;
			val += (is.read() & 255) * 65536;
			val += (is.read() & 255) * 16777216;
		} catch (Exception _e) {}
		return val;
	}

	/**
	 * Reads 246 big-endian ints into the palette, then fills playerSprites and spriteSheet completely. A short
	 * or missing resource throws, is printed, and skips every later load.
	 */
	public void loadResources() {
		try {
			// palette colors
			DataInputStream loadDIS = new DataInputStream(getClass().getResourceAsStream("/sprites.pal"));
			System.out.println("Reading palette");
			for (int i = 0; i < 246; i++) {
				TileCanvas.setPaletteEntry(i, loadDIS.readInt());
			}
			loadDIS.close();
			loadDIS = null;
			System.gc();
			loadDIS = new DataInputStream(getClass().getResourceAsStream("/player.spr"));
			System.out.println("Reading player sprite data");
			readStreamInto(loadDIS, playerSprites);
			loadDIS.close();
			loadDIS = null;
			System.gc();
			loadDIS = new DataInputStream(getClass().getResourceAsStream("/items.spr"));
			System.out.println("Reading item sprite data");
			readStreamInto(loadDIS, spriteSheet);
			loadDIS.close();
			loadDIS = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void copyBytes(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
		for (int i = 0; i < length; ++i) {
			dest[destOffset + i] = src[srcOffset + i];
		}
	}

	/**
	 * readUnsignedByte throws EOFException if the stream runs out before target is full; the cast
	 * back to byte keeps the same bits.
	 */
	private void readStreamInto(DataInputStream in, byte[] target) throws IOException {
		for (int i = 0; i < target.length; ++i) {
			target[i] = (byte) in.readUnsignedByte();
		}
	}

	private void fillFromSource(ResourceInputStream source, byte[] target) {
		for (int i = 0; i < target.length; ++i) {
			target[i] = source.readByte();
		}
	}

	public void loadTilesBlock() {
		// Copies frames 8 to 44 of playerSprites (37 frames) into image slots with the same index.
		for (int j = 8; j < 45; ++j) {
			copyBytes(playerSprites, j * 64, paletteBuffer, 0, 64);
			loadImage(j, paletteBuffer);
		}
	}

	public void loadTilesB() {
		for (int k = 0; k < 8; ++k) {
			copyBytes(playerSprites, k * 64, paletteBuffer, 0, 64);
			loadImageAt(k, paletteBuffer, 26, k);
		}
	}

	public void loadTilesC() {
		for (int l = 0; l < 6; ++l) {
			// An offset of 4288 is frame 67, so this loads frames 67 to 72, the last six of the 73
			// in playerSprites.
			copyBytes(playerSprites, 4288 + l * 64, paletteBuffer, 0, 64);
			loadImageAt(l, paletteBuffer, 27, l);
		}
	}

	public void loadFlashFrames() {
		System.out.println("FL " + System.currentTimeMillis());
		for (int i = 0; i < 11; ++i) {
			// The source frame is 45 when difficulty is 0 and 56 otherwise. Either way 11 frames
			// go to slots 45 to 55, with 23 or 24 as the third argument. The 56 to 66 range ends
			// just before the frames loadTilesC uses.
			copyBytes(playerSprites, (45 + ((difficulty > 0) ? 11 : 0)) * 64 + i * 64, paletteBuffer, 0, 64);
			if (difficulty == 0)
				loadImageAt(45 + i, paletteBuffer, 23, i);
			else
				loadImageAt(45 + i, paletteBuffer, 24, i);
		}
		System.out.println("FL end " + System.currentTimeMillis());
	}

	public void loadItemSprites() {
		for (int j = 0; j < 14; ++j) {
			// An offset of 768 is spriteSheet frame 12, so frames 12 to 25 go to slots 56 to 69, and
			// each one is also placed with drawCell at j, 16.
			copyBytes(spriteSheet, 768 + j * 64, paletteBuffer, 0, 64);
			loadImageAt(56 + j, paletteBuffer, 20, j);
			short packed = TileCanvas.packTile(0, false, 0, false, false, 56 + j);
			TileCanvas.drawCell(packed, (short) j, (short) 16);
		}
		for (int k = 0; k < 12; ++k) {
			// Frames 0 to 11 of spriteSheet are loaded again under indices 56 to 67, this time with
			// 21 as the third argument.
			copyBytes(spriteSheet, 0 + k * 64, paletteBuffer, 0, 64);
			loadImageAt(56 + k, paletteBuffer, 21, k);
		}
		short packed11 = TileCanvas.packTile(0, false, 0, false, false, 56);
		TileCanvas.drawCell(packed11, (short) 10, (short) 1);
		for (int l = 0; l < 4; ++l) {
			// An offset of 1664 is spriteSheet frame 26, so frames 26 to 29 go to indices 225 to 228.
			copyBytes(spriteSheet, 1664 + l * 64, paletteBuffer, 0, 64);
			loadImageAt(225 + l, paletteBuffer, 22, l);
		}
		if (activeKind >= 0) {
			loadAnimFrames(0, activeKind);
		}
		if (hitIndex >= 0) {
			loadAnimFrames(1, hitIndex);
		}
	}

    /*
     * Loads a level into the tile canvas and resets play state for it. loadLevel saves and blanks the
     * soft keys and may preload shared frames through loadAnimFrames and loadSpriteSet. It then reads
     * one map section from dataFile: a block definition table, whose block ids are remapped to tile
     * slots from 129 upward, and a grid of 2x2 cells expanded into imageBuffer. Next it moves to the
     * level's object section, loads the needed block tiles from mapStream in ascending block order so
     * they land in the slots the remap assumed, and reads the player start, scroll and entity tables.
     * Last it resets per-level state and restores the soft keys, drawing progress bars and calling
     * renderFrame between the steps.
     */

    /**
     * Copies frames for id 0 to 4 from spriteSheet into image slots 77 onward, one 64-byte frame
     * per slot. Ids 0 and 3 first load animFrameCounts[id] frames starting at frame animFirstFrames[id];
     * every id but 0 then loads itemFrameCounts[id] frames starting at frame itemFirstFrames[id] into
     * the same slots. For id 3 this second pass overwrites slots 77 to 79 with frames 64 to 66 and
     * passes 25 instead of the id, so slot 80 keeps the frame from the first pass. For id 1 the
     * frames start at byte 1920 + 4 * 64 = 2176.
     */
    public void loadSpriteSet(int itemId) {
        System.out.println("F9 " + itemId + " - " + System.currentTimeMillis());

        if (itemId == 3 || itemId == 0) {
            for (int i = 0; i < animFrameCounts[itemId]; ++i) {
                int offset = 1920 + animFirstFrames[itemId] * 64 + i * 64;
                copyBytes(spriteSheet, offset, paletteBuffer, 0, 64);
                this.loadImageAt(77 + i, paletteBuffer, itemId, i);
            }

            // While backgroundLoaded is set, slots are loaded but not drawn; otherwise slots 77 to
            // 80 are drawn as a 2x2 square at cells 13-14, rows 0-1.
            if (!backgroundLoaded) {
                TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, 77), (short) 13, (short) 0);
                TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, 78), (short) 14, (short) 0);
                TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, 79), (short) 13, (short) 1);
                TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, 80), (short) 14, (short) 1);
            }
        }

        if (itemId != 0) {
            for (int k = 0; k < itemFrameCounts[itemId]; ++k) {
                int offset = 1920 + itemFirstFrames[itemId] * 64 + k * 64;
                copyBytes(spriteSheet, offset, paletteBuffer, 0, 64);
                if (itemId == 3) {
                    this.loadImageAt(77 + k, paletteBuffer, 25, k);
                } else {
                    this.loadImageAt(77 + k, paletteBuffer, itemId, k);
                }
            }

            // Id 3 already drew the square in its first pass, so only the other ids draw it here.
            if (itemId != 3 && !backgroundLoaded) {
                TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, 77), (short) 13, (short) 0);
                TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, 78), (short) 14, (short) 0);
                TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, 79), (short) 13, (short) 1);
                TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, 80), (short) 14, (short) 1);
            }
        }

        System.out.println("F9 end " + System.currentTimeMillis());
    }

    /**
     * Loads animFrameCounts[animType] frames for animType 0 to 19 into image slots starting at 69 +
     * categoryIndex * 4. With categoryIndex -1, which is what loadLevel passes, the frames start
     * at slot 65; for animType 12 the two frames come from byte 1920 + 44 * 64 = 4736.
     */
    public void loadAnimFrames(int categoryIndex, int animType) {
        System.out.println("FA " + animType);

        if (animType == 13 || animType == 16) {
            System.out.println("Sprite length " + animFrameCounts[animType]);
        }

        int baseSlot = categoryIndex * 4;

        for (int i = 0; i < animFrameCounts[animType]; ++i) {
            int offset = 1920 + animFirstFrames[animType] * 64 + i * 64;
            copyBytes(spriteSheet, offset, paletteBuffer, 0, 64);
            this.loadImageAt(69 + baseSlot + i, paletteBuffer, animType, i);
        }

        System.out.println("FAend " + System.currentTimeMillis());
    }

    /**
     * Loads level levelId and resets play state. A negative levelId skips the title screen and the
     * final state reset; -1 reads the map header and grid from wherever dataFile stands and skips
     * the object section reads.
     */
    public void loadLevel(int levelId) {
        // The current soft key labels are saved and replaced with blanks for the whole load.
        if (StringTableLoader.softKeys[0] != null) {
            this.errorMessage = StringTableLoader.softKeys[0].getLabel();
        }

        if (StringTableLoader.softKeys[1] != null) {
            this.savedLabel2 = StringTableLoader.softKeys[1].getLabel();
        }

        StringTableLoader.setSoftKeys(this, " ", " ");
        // busy is true for the whole load and is cleared only as the last step.
        this.busy = true;
        this.resetState();
        int nextTileSlot = 129;
        int usedBlocks = 0;
        byte spriteCount = 0;
        int useBlockA = 0;
        int useBlockB = 0;

        if (levelId >= 0) {
            int world = 1;
            // World number shown on the title: levelIndex 2 to 4 gives world 2, 5 gives 3, 6-7
            // gives 4, 8-9 gives 5, 10-11 gives 6, and anything else gives 1.
            switch (this.levelIndex) {
                case 2:
                case 3:
                case 4:
                    world = 2;
                    break;
                case 5:
                    world = 3;
                    break;
                case 6:
                case 7:
                    world = 4;
                    break;
                case 8:
                case 9:
                    world = 5;
                    break;
                case 10:
                case 11:
                    world = 6;
                    break;
                default:
                    world = 1;
                    break;
            }

            this.graphics.setColor(0);
            this.graphics.fillRect(0, 24, 180, 156);
            this.graphics.setColor(16777215);
            this.textRenderer.drawString(labels[5] + world, 90, 30, 17);
            this.textRenderer.drawString("x " + this.extraLives, 90, 90, 20);
            TileCanvas.drawBlockArea(0, 16, 120, 104, 0, 16);
            TileCanvas.drawBlockArea(0, 104, 120, 16, 0, 0);
            // Sprites 0 to 7 are drawn as a column two tiles wide and four tall, at x 40/48 and y
            // 44 to 68.
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 0), (short) 40, (short) 44);
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 1), (short) 48, (short) 44);
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 2), (short) 40, (short) 52);
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 3), (short) 48, (short) 52);
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 4), (short) 40, (short) 60);
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 5), (short) 48, (short) 60);
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 6), (short) 40, (short) 68);
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 7), (short) 48, (short) 68);
            this.renderFrame(this.cameraX, this.cameraY);
        }

        // The shared frames preload only while backgroundLoaded is set, and the flag is cleared at
        // the end of this block, so a later load skips the preload. The flag is still true during
        // these calls, so loadSpriteSet(3) loads its frames without drawing its square.
        if (this.backgroundLoaded) {
            this.drawProgressBar(0);
            this.renderFrame(this.cameraX, this.cameraY);
            this.backgroundLoaded = true;

            for (int anim = 0; anim < 20; ++anim) {
                this.loadAnimFrames(-1, anim);
                if (anim == 3) {
                    this.loadSpriteSet(anim);
                }
            }

            this.drawProgressBar(1);
            this.renderFrame(this.cameraX, this.cameraY);
            // loadFlashFrames runs for difficulty 2 and then for 0, which leaves difficulty at 0.
            this.difficulty = 2;
            this.loadFlashFrames();
            this.difficulty = 0;
            this.loadFlashFrames();
            this.drawProgressBar(2);
            this.renderFrame(this.cameraX, this.cameraY);

            // A failure in loadItemSprites is printed and the load continues.
            try {
                this.loadItemSprites();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.drawProgressBar(3);
            this.renderFrame(this.cameraX, this.cameraY);
            this.backgroundLoaded = false;
        }

        if (!this.running) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 180, 180);
            TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
        }

        // Every stream read sits in this try: an exception, such as an index past an array's end,
        // silently ends the reads, and the code after the catch still runs.
        try {
            // The skips treat levelOffsets entries as positions, which holds only while dataFile
            // stands at its start. levelId 4 reuses level 2's map, ids above 3 use entry levelId -
            // 1 (levelId 6 starts at 3701), and -1 reads from the current position.
            InputStream in = this.dataFile;
            switch (levelId) {
                case -1:
                    break;
                case 0:
                    in.skip(this.levelOffsets[0]);
                    break;
                case 1:
                    in.skip(this.levelOffsets[1]);
                    break;
                case 2:
                case 4:
                    in.skip(this.levelOffsets[2]);
                    break;
                case 3:
                    in.skip(this.levelOffsets[3]);
                    break;
                default:
                    in.skip(this.levelOffsets[levelId - 1]);
                    break;
            }

            // Map header: two little-endian 16-bit values, used below as the map width
            // (bonusScore) and height (mapHeight) in 8-pixel blocks, then one byte giving the
            // number of block definitions.
            this.bonusScore = in.read() & 255;
            this.bonusScore += (in.read() & 255) * 256;
            this.mapHeight = in.read() & 255;
            this.mapHeight += (in.read() & 255) * 256;
            int blockDefs = in.read();
            System.out.println("Map buffer 2 size " + blockDefs * 8);

            // blockDefs comes from a single byte, so at most 255 * 8 = 2040 bytes go into the
            // 2048-byte audioBuffer.
            for (int i = 0; i < blockDefs * 8; ++i) {
                this.audioBuffer[i] = (byte) in.read();
            }

            // Collect the distinct block ids referenced by the block definitions
            for (int i = 0; i < blockDefs * 4; ++i) {
                // An entry whose id byte has its top bit set is left untouched here and in the
                // remap; any other id is recorded once, with blockTileCounts[id] as its tile count.
                if ((this.audioBuffer[i * 2] & 128) == 0) {
                    int j;
                    for (j = 0; j < usedBlocks && this.spriteIds[j] != this.audioBuffer[i * 2]; ++j) {
                    }

                    if (j == usedBlocks) {
                        this.spriteIds[usedBlocks] = this.audioBuffer[i * 2];
                        this.spriteSlots[usedBlocks] = (byte) this.blockTileCounts[this.audioBuffer[i * 2]];
                        ++usedBlocks;
                    }
                }
            }

            // Sort the used block ids ascending, keeping their tile counts alongside
            for (int i = 0; i < usedBlocks; ++i) {
                // 127 marks an id already taken, so each pass picks the smallest remaining id; ids
                // {7, 3} give sortedIds {3, 7}.
                byte minId = 127;
                int minIndex = 0;

                for (int j = 0; j < usedBlocks; ++j) {
                    if (minId > this.spriteIds[j]) {
                        minId = this.spriteIds[j];
                        minIndex = j;
                    }
                }

                this.sortedIds[i] = minId;
                this.spriteIds[minIndex] = 127;
                this.spriteCounts[i] = this.spriteSlots[minIndex];
            }

            // Turn the tile counts into first-slot offsets
            for (int i = 0; i < usedBlocks; ++i) {
                // Running sum: tile counts {2, 4} give offsets {0, 2} and a spriteCount of 6.
                this.spriteSlots[i] = spriteCount;
                spriteCount = (byte) (spriteCount + this.spriteCounts[i]);
            }

            // Remap block references to the tile slots they will be loaded into
            for (int i = 0; i < blockDefs * 4; ++i) {
                if ((this.audioBuffer[i * 2] & 128) == 0) {
                    byte blockId = this.audioBuffer[i * 2];
                    byte attr = this.audioBuffer[i * 2 + 1];
                    // The first byte keeps only the top two bits of attr, moved down one place
                    // (192 becomes 96). The second byte becomes the tile slot: 129 + the block's
                    // offset + the low six bits of attr. Block 7 at offset 2 with attr 65 gives 32
                    // and 132, which is stored as a signed byte.
                    this.audioBuffer[i * 2] = (byte) ((attr & 192) >> 1);

                    int j;
                    for (j = 0; j < usedBlocks && this.sortedIds[j] != blockId; ++j) {
                    }

                    this.audioBuffer[i * 2 + 1] = (byte) (nextTileSlot + (byte) (this.spriteSlots[j] + (attr & 63)));
                }
            }

            // Expand each 2x2 map cell into its four block entries
            for (int i = 0; i < this.bonusScore * this.mapHeight / 4; ++i) {
                byte cell = (byte) in.read();
                // The cell index is read signed, so it must be below 128 as well as below
                // blockDefs, and the width must be even. Cell i sits in row i / (w/2), column i %
                // (w/2); with w = 20, cell 13 writes its top pair of blocks at bytes 92-95 and its
                // bottom pair 2 * w = 40 bytes later.
                int pos = (i / (this.bonusScore / 2) * this.bonusScore + i % (this.bonusScore / 2)) * 4;
                this.imageBuffer[pos] = this.audioBuffer[cell * 8];
                this.imageBuffer[pos + 1] = this.audioBuffer[cell * 8 + 1];
                this.imageBuffer[pos + 2] = this.audioBuffer[cell * 8 + 2];
                this.imageBuffer[pos + 3] = this.audioBuffer[cell * 8 + 3];
                this.imageBuffer[pos + this.bonusScore * 2] = this.audioBuffer[cell * 8 + 4];
                this.imageBuffer[pos + this.bonusScore * 2 + 1] = this.audioBuffer[cell * 8 + 5];
                this.imageBuffer[pos + this.bonusScore * 2 + 2] = this.audioBuffer[cell * 8 + 6];
                this.imageBuffer[pos + this.bonusScore * 2 + 3] = this.audioBuffer[cell * 8 + 7];
            }

            // After the map section, the stream should stand at the next levelOffsets entry, and
            // each relative skip then lands on the object section. For example, levelId 6 starts
            // at entry 5, ends at 4015 (entry 6), and skips 8589 - 4015 bytes to reach entry 16.
            // Ids 0 and -1 and those above 11 take the default, which moves 7557 - 1003 bytes.
            switch (levelId) {
                case 1:
                    in.skip(this.levelOffsets[12] - this.levelOffsets[2]);
                    break;
                case 2:
                case 4:
                    in.skip(this.levelOffsets[13] - this.levelOffsets[3]);
                    break;
                case 3:
                    in.skip(this.levelOffsets[14] - this.levelOffsets[4]);
                    break;
                case 5:
                    in.skip(this.levelOffsets[15] - this.levelOffsets[5]);
                    break;
                case 6:
                    in.skip(this.levelOffsets[16] - this.levelOffsets[6]);
                    break;
                case 7:
                    in.skip(this.levelOffsets[17] - this.levelOffsets[7]);
                    break;
                case 8:
                    in.skip(this.levelOffsets[18] - this.levelOffsets[8]);
                    break;
                case 9:
                    in.skip(this.levelOffsets[19] - this.levelOffsets[9]);
                    break;
                case 10:
                    in.skip(this.levelOffsets[20] - this.levelOffsets[10]);
                    break;
                case 11:
                    in.skip(this.levelOffsets[21] - this.levelOffsets[11]);
                    break;
                default:
                    in.skip(this.levelOffsets[11] - this.levelOffsets[1]);
                    break;
            }

            if (levelId != -1) {
                // Two block ids whose tiles go to the fixed slots 81 and 105 onward; 0 means none.
                useBlockA = in.read() & 255;
                useBlockB = in.read() & 255;
                // From the second level on, every loaded tile image is dropped before the new
                // tiles load; garbage collection and a progress step run every 20 tiles, starting
                // at step 4.
                if (this.levelIndex > 0) {
                    int progressStep = 4;

                    for (int tileIndex = 0; tileIndex < super.tileLoaded.length; ++tileIndex) {
                        if (super.tileLoaded[tileIndex]) {
                            TileCanvas.tileImages[tileIndex] = null;
                            super.tileLoaded[tileIndex] = false;
                        }

                        if (tileIndex % 20 == 0) {
                            System.gc();
                            this.drawProgressBar(progressStep++);
                            this.renderFrame(this.cameraX, this.cameraY);
                        }
                    }
                }

                ResourceInputStream mapIn = this.mapStream;
                System.out.println("Total number of sprites = 46 useBlock " + usedBlocks);

                // mapStream holds blockTileCounts[id] 64-byte tiles for each block id from 2 to 47 in
                // order, so every id must read or skip its tiles to keep the stream aligned. Used
                // ids are read in ascending order into slots from 129, the order the remap above
                // assumed.
                for (int blockId = 2; blockId < 48; ++blockId) {
                    int j;
                    for (j = 0; j < usedBlocks && this.sortedIds[j] != blockId; ++j) {
                    }

                    if (j < usedBlocks) {
                        for (int k = 0; k < this.blockTileCounts[blockId]; ++k) {
                            fillFromSource(mapIn, paletteBuffer);
                            this.loadTile(nextTileSlot++, paletteBuffer);
                        }
                    } else if (blockId == useBlockA && useBlockA != 0) {
                        for (int k = 0; k < this.blockTileCounts[blockId]; ++k) {
                            fillFromSource(mapIn, paletteBuffer);
                            this.loadTile(81 + k, paletteBuffer);
                        }
                    } else if (blockId == useBlockB && useBlockB != 0) {
                        for (int k = 0; k < this.blockTileCounts[blockId]; ++k) {
                            fillFromSource(mapIn, paletteBuffer);
                            this.loadTile(105 + k, paletteBuffer);
                        }
                    } else {
                        mapIn.skip(this.blockTileCounts[blockId] * 64);
                    }

                    // The progress step runs from 22 to 44 for ids below 25 and then holds at 45.
                    if (blockId < 25) {
                        this.drawProgressBar(20 + blockId);
                    } else {
                        this.drawProgressBar(45);
                    }

                    this.renderFrame(this.cameraX, this.cameraY);
                }

                mapIn.close();
                mapIn = null;
                System.gc();
                this.drawProgressBar(49);
                this.renderFrame(this.cameraX, this.cameraY);
            }

            if (levelId != -1) {
                // Object header: the item count, one skipped byte, and then the four other counts,
                // followed by the player start as two readIntLE values.
                this.codeBuffer[0] = (byte) in.read();
                in.skip(1L);
                this.codeBuffer[1] = (byte) in.read();
                this.codeBuffer[2] = (byte) in.read();
                this.codeBuffer[3] = (byte) in.read();
                this.codeBuffer[4] = (byte) in.read();
                this.playerX = this.readIntLE(in);
                this.playerY = this.readIntLE(in);
                // levelIndex 4 always starts at 384, 112, whatever the file says.
                switch (this.levelIndex) {
                    case 4:
                        this.playerX = 384;
                        this.playerY = 112;
                        break;
                    default:
                        break;
                }

                // menuIndex 3 is used up here (set back to 1) and replaces the start position for
                // levels 2, 3, 6, 8 and 10.
                if (this.menuIndex == 3) {
                    this.menuIndex = 1;
                    switch (this.levelIndex) {
                        case 2:
                            this.playerX = 58;
                            this.playerY = 112;
                            break;
                        case 3:
                            this.playerX = 448;
                            this.playerY = 80;
                            break;
                        case 6:
                            this.playerX = 128;
                            this.playerY = 64;
                            break;
                        case 8:
                            this.playerX = 32;
                            this.playerY = 48;
                            break;
                        case 10:
                            this.playerX = 528;
                            this.playerY = 64;
                            break;
                        default:
                            break;
                    }
                }

                // Horizontal scroll keeps the player 60 pixels from an edge of the 120-pixel view
                // where the map allows, in whole 8-pixel steps, and cameraX2 is 1 only when the
                // view is pinned to the right edge. With bonusScore 64 and playerX 384: 384 < 452,
                // so scrollX2 = 324 / 8 * 8 = 320, and playerX becomes 64.
                if (this.playerX <= 60) {
                    this.scrollX2 = 0;
                    this.cameraX2 = 0;
                } else if (this.playerX >= this.bonusScore * 8 - 60) {
                    this.scrollX2 = this.bonusScore * 8 - 120;
                    this.cameraX2 = 1;
                } else {
                    this.scrollX2 = (this.playerX - 60) / 8 * 8;
                    this.cameraX2 = 0;
                }

                this.playerX -= this.scrollX2;
                this.scrollY2 = 0;
                this.drawProgressBar(53);
                this.renderFrame(this.cameraX, this.cameraY);
                // Vertical scroll happens only for maps taller than 14 blocks and is capped at
                // mapHeight * 8 - 104. A playerY of 90 gives (90 - 96) / 8 * 8 = 0, because Java
                // division truncates toward zero.
                if (this.mapHeight > 14) {
                    if (this.playerY <= 84) {
                        this.scrollY2 = 0;
                    } else {
                        this.scrollY2 = (this.playerY - 96) / 8 * 8;
                        if (this.scrollY2 > this.mapHeight * 8 - 104) {
                            this.scrollY2 = this.mapHeight * 8 - 104;
                        }
                    }

                    this.playerY -= this.scrollY2;
                }

                in.skip(4L);

                // Each record holds an X from four bytes with the top bit of the last byte
                // dropped, giving 31 bits, then a Y and a type read with readIntLE.
                for (int i = 0; i < this.codeBuffer[2]; ++i) {
                    this.enemyX2[i] = in.read() & 255;
                    this.enemyX2[i] += (in.read() & 255) * 256;
                    this.enemyX2[i] += (in.read() & 255) * 65536;
                    int high = in.read();
                    this.enemyX2[i] += (high & 127) * 16777216;
                    this.enemyY3[i] = this.readIntLE(in);
                    this.enemyType3[i] = this.readIntLE(in);
                }

                this.drawProgressBar(59);
                this.renderFrame(this.cameraX, this.cameraY);

                // Same 31-bit X layout, but the dropped top bit is kept in doorOpen; at most 10
                // records fit.
                for (int i = 0; i < this.codeBuffer[3]; ++i) {
                    this.bulletX[i] = in.read() & 255;
                    this.bulletX[i] += (in.read() & 255) * 256;
                    this.bulletX[i] += (in.read() & 255) * 65536;
                    int high = in.read();
                    this.bulletX[i] += (high & 127) * 16777216;
                    // The top bit of the last byte holds the flag
                    if ((high & 128) == 0) {
                        this.doorOpen[i] = false;
                    } else {
                        this.doorOpen[i] = true;
                    }

                    this.bulletY[i] = this.readIntLE(in);
                    this.bulletLife[i] = this.readIntLE(in);
                }

                this.drawProgressBar(62);
                this.renderFrame(this.cameraX, this.cameraY);

                // Four readIntLE values per record, at most 10 records.
                for (int i = 0; i < this.codeBuffer[4]; ++i) {
                    this.bulletSpeed[i] = this.readIntLE(in);
                    this.enemySpawnY[i] = this.readIntLE(in);
                    this.enemyTypes[i] = this.readIntLE(in);
                    this.enemyParams[i] = this.readIntLE(in);
                }

                // Flags are cleared for all 10 slots first, so an enemy whose kind byte matches no
                // case below keeps flags 0 and whatever enemyType2 it held before.
                for (int i = 0; i < 10; ++i) {
                    this.enemyFlags[i] = 0;
                }

                this.drawProgressBar(67);
                this.renderFrame(this.cameraX, this.cameraY);

                for (int i = 0; i < this.codeBuffer[1]; ++i) {
                    // X is two bytes, low byte first, Y is one byte, and a kind byte then selects
                    // a pair of flag and type values.
                    this.enemyX[i] = in.read();
                    this.enemyX[i] += in.read() * 256;
                    this.enemyY2[i] = in.read();
                    switch (in.read() & 255) {
                        case 14:
                            this.enemyFlags[i] = -24;
                            this.enemyType2[i] = -1;
                            break;
                        case 15:
                            this.enemyFlags[i] = -24;
                            this.enemyType2[i] = -2;
                            break;
                        case 18:
                            this.enemyFlags[i] = -24;
                            this.enemyType2[i] = 15;
                            break;
                        case 20:
                            this.enemyFlags[i] = -8;
                            this.enemyType2[i] = 5;
                            break;
                        case 22:
                            this.enemyFlags[i] = -24;
                            this.enemyType2[i] = 10;
                            break;
                        case 25:
                            this.enemyFlags[i] = -24;
                            this.enemyType2[i] = 16;
                            break;
                        case 240:
                            this.enemyFlags[i] = -8;
                            this.enemyType2[i] = 11;
                            break;
                        default:
                            break;
                    }

                    // Per-enemy runtime fields start cleared, except effectIds at -1 and enemyHits
                    // at 1.
                    this.enemyFrame[i] = 0;
                    this.enemyFacing[i] = 0;
                    this.effectIds[i] = -1;
                    this.enemyLives[i] = 0;
                    this.itemVariants[i] = 0;
                    this.enemyFallSpeed[i] = 0;
                    this.enemyCooldown[i] = 0;
                    this.enemyHits[i] = 1;
                }

                this.drawProgressBar(71);
                this.renderFrame(this.cameraX, this.cameraY);

                for (int i = 0; i < 60; ++i) {
                    this.itemFlags[i] = 0;
                    this.itemGroup[i] = 0;
                    this.itemLifetime[i] = 0;
                }

                // Item records hold a 16-bit X, an 8-bit Y and a kind byte. A kind of 128 or above
                // stores 123 - kind (130 gives -7) with flags -7; a lower kind stores itemKind -4,
                // puts the kind in itemGroup and sets flags -8.
                for (int i = 0; i < this.codeBuffer[0]; ++i) {
                    this.itemX[i] = in.read();
                    this.itemX[i] += in.read() * 256;
                    this.itemY[i] = in.read();
                    this.itemFlags[i] = -7;
                    int kind = in.read() & 255;
                    if (kind >= 128) {
                        this.itemKind[i] = (byte) (123 - kind);
                    } else {
                        this.itemKind[i] = -4;
                        this.itemGroup[i] = (byte) kind;
                        this.itemFlags[i] = -8;
                    }

                    this.itemPhase2[i] = 0;
                    this.itemState[i] = 0;
                    this.itemTarget[i] = -1;
                    this.itemCounter[i] = 0;
                    this.itemStep[i] = 0;
                    this.itemFallSpeed[i] = 0;
                }

                this.drawProgressBar(74);
                this.renderFrame(this.cameraX, this.cameraY);
            }

            // updateEntities runs only when every read above succeeded.
            in.close();
            in = null;
            System.gc();
            this.updateEntities();
        } catch (Exception ignored) {
        }

        this.drawProgressBar(77);
        this.renderFrame(this.cameraX, this.cameraY);
        this.graphics.setColor(0);
        // Per-level state is reset only for levelId 0 and above, so -1 keeps it; lastPlayerX/Y
        // start at the scroll offsets computed above.
        if (levelId >= 0) {
            this.resetState2();
            this.immunityTimer = 0;
            this.deathStage = 0;
            this.landingTimer = 0;
            this.lastPlayerX = this.scrollX2;
            this.lastPlayerY = this.scrollY2;
            this.climbState = 0;
            this.paused = false;
            this.jumping = false;
            this.crouching2 = false;
            this.throwing = false;
            this.crouching = false;
            this.falling = false;

            for (int i = 0; i < 10; ++i) {
                this.spellSlotActive[i] = 0;
            }

            for (int i = 0; i < 3; ++i) {
                this.weaponLevels[i] = 0;
            }

            this.activeCount2 = 0;
            this.bossDir = 0;
            // bossDir becomes 2 only in demo mode with bossPhase2 0 and exactly 3 extra lives; the
            // other branch assigns bossPhase2, which is 0 there.
            if (this.demoMode != 0 && this.bossPhase2 == 0) {
                if (this.extraLives == 3) {
                    this.bossDir = 2;
                } else {
                    this.bossDir = this.bossPhase2;
                }
            }

            this.throwDelay = 0;
            this.bossPhase = 0;
            this.fallTimer = 0;
            this.freezeTimer = 0;
            this.bossHealth = 0;
            this.drawScreen = 0;
            // Some levels get extra items placed at fixed positions; the slot returned by
            // allocItem indexes blockFlags for each one.
            switch (this.levelIndex) {
                case 7: {
                    int slot = this.allocItem(248, 17, 48, 72);
                    this.blockFlags[slot] = 0;
                    break;
                }
                case 9: {
                    int slot = this.allocItem(248, 17, 208, 88);
                    this.blockFlags[slot] = 0;
                    int slot2 = this.allocItem(248, 17, 304, 88);
                    this.blockFlags[slot2] = 0;
                    break;
                }
                case 10: {
                    int slot = this.allocItem(248, 18, 252, 136);
                    this.blockFlags[slot] = 3;
                    int slot2 = this.allocItem(248, 19, 316, 120);
                    this.blockFlags[slot2] = 1;
                    int slot3 = this.allocItem(248, 18, 380, 112);
                    this.blockFlags[slot3] = 0;
                    break;
                }
                case 11:
                    this.allocSlot(248, 12, 96, 48);
                    break;
                default:
                    break;
            }
        }

        // scoreDigits is cleared for every levelId, -1 included.
        for (int i = 0; i < this.scoreDigits.length; ++i) {
            this.scoreDigits[i] = 0;
        }

        // The soft keys saved on entry are restored unless busy2 is set.
        if (!this.busy2) {
            StringTableLoader.setSoftKeys(this, this.errorMessage, this.savedLabel2);
        }

        this.busy = false;
    }

	/*
	 * Draws one frame of the game world from parallel arrays, and advances their per-frame state as it
	 * goes: platforms move, animation counters tick, and the two boss types run their movement state
	 * machine inside drawScene. Every screen position is a world position minus scrollX2 and scrollY2.
	 * Items are handled first, then enemies, the player, bullets and slots. Because state changes only
	 * happen while an entity is drawn, anything outside the visible window neither moves nor animates,
	 * except enemy types 11 and 12, which are always processed. The boss keeps all its counters,
	 * fixed-point position and velocity in scoreDigits, which enemy type 20 also reads.
	 */
	// Game canvas. This part draws the scene: items, enemies, the boss, the player sprite,
	// bullets and slots, and steps their animation counters.

	// Draws items, enemies, the player, bullets and slots for one frame.
	public void drawScene() {
		// Reused: first as a tile base and platform x for items, then as a flag meaning the
		// player's legs still need drawing.
		int temp;
		/* Items */
		for (int i = 0; i < 60; i++) {
			// Is Item on Screen?
			if ((itemFlags[i] & 0xc0) == 0xc0 &&  
				itemX[i] >= scrollX2 - 16 && itemX[i] <= scrollX2 + 120 + 16 && 
				itemY[i] >= (scrollY2 + 16) && itemY[i] <= scrollY2 + 120 &&
				(itemLifetime[i] == 0 || itemLifetime[i] >= 20 || 
				 itemLifetime[i] % 2 != 0) ) {

				// Reached only for items inside the window. Kinds with no case below draw nothing,
				// but their itemPhase2 still advances.
				switch (itemKind[i]) {
				case -4:
					// itemPhase2 is incremented after the switch, so resetting it at 4 keeps this
					// kind cycling 0 to 3. Phases 0 and 1 draw the top tile unflipped, phases 2
					// and 3 flipped.
					if (itemPhase2[i] == 4) {
						itemPhase2[i] = 0;
					}
					if (itemPhase2[i] < 2) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 59), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2 - 8));
					} else {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 59), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2 - 8));
					}
					TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 60), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2));
					break;
					
				case -3:
					// The tile pair advances every two phases: phases 0 and 1 use 62/63, 2 and 3
					// use 64/65, 4 and 5 use 66/67.
					TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 62 + itemPhase2[i] / 2 * 2), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2 - 8));
					TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 63 + itemPhase2[i] / 2 * 2), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2));
					// The last pair is still drawn at phase 5. Clearing the flags then drops the
					// item from every later pass.
					if (itemPhase2[i] == 5) {
						itemFlags[i] = 0;
					} 
					break;
					
				case -2:
				case -1:
					// Groups 20 and 21 have fixed tiles. Every other group draws a 2x2 block based
					// on tile 69 or 73.
					if (itemGroup[i] == 20) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 56), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2 - 8));
					} else if (itemGroup[i] == 21) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 57), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 57), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 58), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 58), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 8));
					} else {
						// The active kind uses the highlighted frames
						if (activeKind == itemGroup[i] - 1) {
							temp = 69;
						} else {
							temp = 73;
						}
						// Groups 13 and 16 build the block from two tiles and their flipped
						// copies. The break leaves the switch early, and itemPhase2 still advances
						// after it.
						if (itemGroup[i] == 13 || itemGroup[i] == 16) {
							/* Mirrored halves */
							TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, temp), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 16));
							TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, temp), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 16));
							TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, temp + 1), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 8));
							TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, temp + 1), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 8));
							break;
						}
						// All other groups use four distinct tiles, temp to temp + 3, in reading
						// order.
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, temp), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, temp + 1), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, temp + 2), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, temp + 3), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 8));
					}
					break;
				// Horizontally moving platform
				case 17:
					// blockFlags runs 0 to 63: the first 32 frames move the platform right 1 px
					// each, the next 32 move it left, so it returns to its start every 64 visible
					// frames. Movement happens before drawing, and only while the item is in the
					// window.
					if (blockFlags[i] < 32) {
						itemX[i] ++;
					} else {
						itemX[i] --;
					}
					
					/* Draw */
					TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 225), (short)(itemX[i] - scrollX2 - 16), (short)(itemY[i] - scrollY2 - 8));
					// Four 8 px tiles from x - 16 to x + 8 make the platform 32 px wide around
					// itemX.
					TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 225), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 8));
					TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 225), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 8));
					TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 225), (short)(itemX[i] - scrollX2 + 8), (short)(itemY[i] - scrollY2 - 8));
					if (++blockFlags[i] == 64) {
						blockFlags[i] = 0;
					}
					break;
				// Vertically moving platforms
				case 18:
				case 19:
					/* Physics etc. */
					if ((itemKind[i] == 18 && blockFlags[i] < 6) ||
						(itemKind[i] == 19 && blockFlags[i] < 3)){
						// Kind 18: blockFlags 0 to 5 add 8 px a frame (48 px), 6 to 53 subtract 1
						// px a frame (48 px), 54 to 83 hold, then it wraps at 84. Kind 19: 3 steps
						// of 8 (24 px), 24 steps of 1, then hold until 47. Each cycle ends at the
						// y where it began.
						itemY[i] +=8;
					} else if ((itemKind[i] == 18 && 
							blockFlags[i] < 54) ||
							   (itemKind[i] == 19 && 
									   blockFlags[i] < 27)) {
						itemY[i] --;
					}
	
					temp = itemX[i];
					/* Draw */
					for (int j = -20; j< 20; j +=8) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 228), (short)(itemX[i] - scrollX2 + j), (short)(itemY[i] - scrollY2 - 8));
					}
					// (itemY - 104) / 8 rows of the 226/227 pair are stacked toward smaller y,
					// starting 16 px above itemY. At itemY 128 that is 3 rows; at 111 or less,
					// none. The count uses itemY alone, not scrollY2.
					for (int j = 0; j < (itemY[i] - 104) / 8; j++) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 226), (short)(temp - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 16 - j * 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 227), (short)(temp - scrollX2), (short)(itemY[i] - scrollY2 - 16 - j * 8));
					}
					
					blockFlags[i] ++;
					if ((itemKind[i] == 18 && blockFlags[i] == 84) || (itemKind[i] == 19 && blockFlags[i] == 47)) {
						blockFlags[i] = 0;
					}
					break;
				default:
					break;
				}
				// Advances for every visible item whatever its kind. As a byte, a counter that its
				// kind never resets wraps from 127 to -128.
				itemPhase2[i] ++;
			}
		}
		
		/* Enemies */
		for (activeIndex = 0; activeIndex < 10; activeIndex ++) {
			// Same window as items, except boss types 11 and 12 pass wherever they are, so the
			// boss keeps moving and animating off screen. Other enemies stay frozen outside the
			// window, because their movement and animation only happen here.
			if ((enemyFlags[activeIndex] & 0xc0) == 0xc0 &&
				((enemyX[activeIndex] >= scrollX2 - 16 && enemyX[activeIndex] <= scrollX2 + 120 + 16 && 
				  enemyY2[activeIndex] >= (scrollY2 + 16) && enemyY2[activeIndex] <= scrollY2 + 120) ||
				  enemyType2[activeIndex] == 12 || 
				  enemyType2[activeIndex] == 11) ) {

				// Resetting before drawing keeps enemyFrame in 0 to 15 for the cases below.
				if (enemyFrame[activeIndex] == 0x10) {
					enemyFrame[activeIndex] = 0;
				}
				// Applies only after combat has begun (scoreDigits[10] set) and only to the two
				// boss types. From then on this branch replaces the normal switch every frame.
				if (bossHealth <= 0 && scoreDigits[10] != 0 && (enemyType2[activeIndex] == 12 ||
					enemyType2[activeIndex] == 11)) {
					/* Boss defeated */
					enemyFlags[activeIndex] |= 3;
					// Explosion: scoreDigits[0] counts 0 to 11, drawing a tile pair at six offsets
					// with frames 62, 64 and 66 for four steps each. Each wrap bumps
					// scoreDigits[1], and the explosion lasts while that stays below 4. The >=
					// test also wraps at once a larger count left over from type 12 combat, which
					// never resets it.
					if (scoreDigits[1] < 4) {
						// Explosion sequence
						for (int i = 0; i < 3; i ++) {
							for (int j = 0; j < 2; j++) {
								drawIndexedSprite(false, 62 + scoreDigits[0] / 4 * 2, -12 + i * 8, -16 + j * 8);
								drawIndexedSprite(false, 63 + scoreDigits[0] / 4 * 2, -12 + i * 8, -8 + j * 8);
							}
						}
						if (++scoreDigits[0] >= 12) {
							scoreDigits[0] = 0;
							scoreDigits[1] ++;
						}
					} else {
						// Together with the OR above, each frame of this stage leaves bit 1 set
						// and bit 0 clear.
						enemyFlags[activeIndex] &= ~0x01;
						// The explosion left scoreDigits[0] at 0, so this post-increment test is
						// true only on the stage's first frame. That frame sets scoreDigits[11],
						// moves the boss to screen x 60 and world y 32, clears the flags of all 60
						// items so none is drawn again, and calls loadAnimFrames.
						if (scoreDigits[0]++ == 0) {
							scoreDigits[11] = 1;
							enemyX[activeIndex] = scrollX2 + 60;
							enemyY2[activeIndex] = 32;
							for (int i = 0; i < 60; i ++) {
								itemFlags[i] = 0;
							}
							loadAnimFrames(1, 19);
						}
						// Switches between two mirrored 2x2 poses every four frames, while the
						// boss moves 1 px a frame in y until it rests at world y 104.
						if (scoreDigits[0] % 8 < 4) {
							drawIndexedSprite(false, 73, -8, -8);
							drawIndexedSprite(true, 73, 0, -8);
							drawIndexedSprite(false, 75, -8, 0);
							drawIndexedSprite(true, 75, 0, 0);
						} else {
							drawIndexedSprite(false, 74, -8, -8);
							drawIndexedSprite(true, 74, 0, -8);
							drawIndexedSprite(false, 76, -8, 0);
							drawIndexedSprite(true, 76, 0, 0);
						}
						if (enemyY2[activeIndex] < 104) {
							enemyY2[activeIndex] ++;
						}
					}
				} else {
					switch (enemyType2[activeIndex]) {
					case -2:
					case -1:
						// Types -2 and -1 swap the two top rows every two frames. Each column is a
						// copy of the other, flipped.
						if (enemyFrame[activeIndex] % 4 < 2) {
							drawIndexedSprite(false, 81, -8, -32);
							drawIndexedSprite(true, 81, 0, -32);
							drawIndexedSprite(false, 83, -8, -24);
							drawIndexedSprite(true, 83, 0, -24);
						} else {
							drawIndexedSprite(false, 82, -8, -32);
							drawIndexedSprite(true, 82, 0, -32);
							drawIndexedSprite(false, 84, -8, -24);
							drawIndexedSprite(true, 84, 0, -24);
						}
						drawIndexedSprite(false, 85, -8, -16);
						drawIndexedSprite(true, 85, 0, -16);

						drawIndexedSprite(false, 86, -8, -8);
						drawIndexedSprite(true, 86, 0, -8);
						break;
					case 0:
					case 1:
						/* Draw Body */
						drawIndexedSprite(true, 81, 0, -32);
						drawIndexedSprite(true, 82, -8, -32);
						drawIndexedSprite(true, 83, 0, -24);
						drawIndexedSprite(true, 84, -8, -24);
						
						/* Draw lower half */
						if (enemyFrame[activeIndex] % 8 < 4) {
							drawIndexedSprite(true, 85, 0, -16);
							drawIndexedSprite(true, 86, -8, -16);
							
							drawIndexedSprite(true, 89, 0, -8);
							drawIndexedSprite(true, 90, -8, -8);
						} else {
							drawIndexedSprite(true, 87, 0, -16);
							drawIndexedSprite(true, 88, -8, -16);
							
							drawIndexedSprite(true, 91, 0, -8);
							drawIndexedSprite(true, 92, -8, -8);
						}
						break;
					case 2:
					case 3:
						// Only type 3 animates; type 2 always takes the else poses. Tile indices
						// fall as x rises because each tile is drawn flipped.
						if (enemyFrame[activeIndex] % 8 >= 4 && enemyType2[activeIndex] != 2) {
							drawIndexedSprite(true, 111, -16, -16);
							drawIndexedSprite(true, 110, -8, -16);
							drawIndexedSprite(true, 109, 0, -16);
							drawIndexedSprite(true, 108, 8, -16);
							drawIndexedSprite(true, 122, -16, -8);
							drawIndexedSprite(true, 121, -8, -8);
							drawIndexedSprite(true, 120, 0, -8);
							drawIndexedSprite(true, 119, 8, -8);
						} else {
							/* Draw upper */
							drawIndexedSprite(true, 115, -16, -16);
							drawIndexedSprite(true, 114, -8, -16);
							drawIndexedSprite(true, 113, 0, -16);
							drawIndexedSprite(true, 112, 8, -16);

							/* Draw lower */
							drawIndexedSprite(true, 126, -16, -8);
							drawIndexedSprite(true, 125, -8, -8);
							drawIndexedSprite(true, 124, 0, -8);
							drawIndexedSprite(true, 123, 8, -8);
						}
						break;
					case 4:
						// Two poses, switching every two frames.
						if (enemyFrame[activeIndex] % 4 < 2) {
							drawIndexedSprite(true, 82, -8, -8);
							drawIndexedSprite(true, 81, 0, -8);
							drawIndexedSprite(true, 86, -8, 0);
							drawIndexedSprite(true, 85, 0, 0);
						} else {
							drawIndexedSprite(true, 84, -8, -8);
							drawIndexedSprite(true, 83, 0, -8);
							drawIndexedSprite(true, 88, -8, 0);
							drawIndexedSprite(true, 87, 0, 0);
						}
						break;
					case 5:
						drawIndexedSprite(false, 89, -8, -8);
						drawIndexedSprite(true, 89, 0, -8);
						drawIndexedSprite(false, 90, -8, 0);
						drawIndexedSprite(true, 90, 0, 0);
						break;
					case 6:
					case 7:
						/* Body */
						drawIndexedSprite(false, 81, -8, -32);
						drawIndexedSprite(false, 82, 0, -32);
						drawIndexedSprite(false, 85, -8, -24);
						drawIndexedSprite(false, 86, 0, -24);

						// As with types 2 and 3, only the odd type (7) switches legs; type 6 keeps
						// one pose.
						if (enemyFrame[activeIndex] % 8 >= 4 && enemyType2[activeIndex] != 6) {
							drawIndexedSprite(false, 92, -8, -16);
							drawIndexedSprite(false, 93, 0, -16);

							drawIndexedSprite(false, 98, -8, -8);
							drawIndexedSprite(false, 99, 0, -8);
						} else {
							drawIndexedSprite(false, 90, -8, -16);
							drawIndexedSprite(false, 91, 0, -16);

							drawIndexedSprite(false, 96, -8, -8);
							drawIndexedSprite(false, 97, 0, -8);
						}
						break;
					case 8:
						/* Upper */
						drawIndexedSprite(false, 83, -8, -32);
						drawIndexedSprite(false, 84, 0, -32);
						drawIndexedSprite(false, 87, -8, -24);
						drawIndexedSprite(false, 88, 0, -24);

						/* Middle */
						drawIndexedSprite(false, 94, -8, -16);
						drawIndexedSprite(false, 95, 0, -16);

						/* Lower */
						drawIndexedSprite(false, 100, -8, -8);
						drawIndexedSprite(false, 101, 0, -8);
						break;
					case 9:
						// Tile 86 stays at offset (0, 0) on every frame; the other three tiles
						// alternate every four frames.
						drawIndexedSprite(true, 86, 0, 0);
						if (enemyFrame[activeIndex] % 8 < 4) {
							drawIndexedSprite(true, 82, -8, -8);
							drawIndexedSprite(true, 81, 0, -8);
							drawIndexedSprite(true, 85, -8, 0);
						} else {
							drawIndexedSprite(true, 84, -8, -8);
							drawIndexedSprite(true, 83, 0, -8);
							drawIndexedSprite(true, 87, -8, 0);
						}
						break;
					case 10:
						drawIndexedSprite(true, 106, -8, -32);
						drawIndexedSprite(true, 105, 0, -32);
						drawIndexedSprite(true, 108, -8, -24);
						drawIndexedSprite(true, 107, 0, -24);
						if (enemyFrame[activeIndex] % 8 < 4) {
							drawIndexedSprite(true, 110, -8, -16);
							drawIndexedSprite(true, 109, 0, -16);
							drawIndexedSprite(true, 114, -8, -8);
							drawIndexedSprite(true, 113, 0, -8);
						} else {
							drawIndexedSprite(true, 112, -8, -16);
							drawIndexedSprite(true, 111, 0, -16);
							drawIndexedSprite(true, 116, -8, -8);
							drawIndexedSprite(true, 115, 0, -8);
						}
						break;
					case 11:
						// scoreDigits[10] is set only by type 12 when the player comes near, so a
						// type 11 enemy stays in its small idle pose until then.
						if (scoreDigits[10] != 0) {
							/* Boss fight in progress */
							
							if (!(freezeTimer > 0 && bulletCount != 0)) {
								// scoreDigits[2] is the state: 0 plans a move, 1 glides for 30
								// frames, 2 waits 30 frames and aims, 3 hops for 60 frames.
								switch (scoreDigits[2]) {
								// Position is kept in hundredths of a pixel so that fractional
								// speeds add up, and each velocity spreads the distance over 30
								// frames. Example: enemyX 50, scrollX2 0, target 60 gives (60 -
								// 50) * 100 / 30 = 33. After 30 steps the position is 5000 + 990 =
								// 5990, so enemyX becomes 59.
								case 0:
									/* Pick start and destination */
									scoreDigits[3] = enemyX[activeIndex] * 100;
									scoreDigits[4] = enemyY2[activeIndex] * 100;
									/* Get shift to player */
									scoreDigits[5] = (60 + (random.nextInt() >>> 1) % 40 - (random.nextInt() >>> 1) % 40 - enemyX[activeIndex] + scrollX2) * 100 / 30;
									// The x target is screen x 60 shifted by the difference of two
									// values in 0 to 39 (>>> 1 makes nextInt non-negative), so the
									// shift is -39 to 39. When scoreDigits[8] % 4 is 3, the boss
									// aims at playerX instead, and bumping [8] keeps the next plan
									// from aiming the same way.
									if (scoreDigits[8] % 4 == 3) {
										scoreDigits[8] ++;
										scoreDigits[5] = (playerX - enemyX[activeIndex] + scrollX2) * 100 / 30;
									}
									// Vertical target is screen y playerY - 60.
									scoreDigits[6] = (playerY - 60 - enemyY2[activeIndex] + scrollY2) * 100 / 30;
									scoreDigits[2] ++;
									break;
								case 1:
									/* Move */
									scoreDigits[3] += scoreDigits[5];
									scoreDigits[4] += scoreDigits[6];

									/* Place */
									enemyX[activeIndex] = scoreDigits[3] / 100;
									enemyY2[activeIndex] = scoreDigits[4] / 100;
									// After 30 glide frames, move on to waiting.
									if (++scoreDigits[1] == 30) {
										scoreDigits[1] = 0;
										scoreDigits[2] ++; 
									}
									break;
								case 2:
									// After 30 waiting frames, pick the hop. The x speed points at
									// the player but is capped at ±100 (1 px a frame). The y speed
									// starts at 300, and [7] = 300 / 30 = 10 is taken off it every
									// frame.
									if (++scoreDigits[1] == 30) {
										scoreDigits[1] = 0;
										scoreDigits[2] ++;
										/* Pick direction and speed */
										scoreDigits[5] = (playerX + scrollX2 - enemyX[activeIndex]) * 100 / 30;
										scoreDigits[6] = 300;
										scoreDigits[7] = scoreDigits[6] / 30;
																				
										if (scoreDigits[5] > 100) {
											scoreDigits[5] = 100;
										}
										if (scoreDigits[5] < -100) {
											scoreDigits[5] = -100;
										}
									}
									break;
								case 3:
									// Reverses the x speed near the screen edges: below screen x
									// 16 while moving left, or beyond 104 while moving right. Over
									// the 60 frames [6] runs from 290 to -300. The net y change is
									// 60 * 300 - 10 * 1830 = -300 hundredths, so the hop ends 3 px
									// lower in y value than it began.
									if (enemyX[activeIndex] - scrollX2 < 0x10 && scoreDigits[5] < 0 || 
										enemyX[activeIndex] - scrollX2 > 0x68 && scoreDigits[5] > 0) {
										scoreDigits[5] = -scoreDigits[5];
									}
									scoreDigits[6] -= scoreDigits[7];
									scoreDigits[3] += scoreDigits[5];
									scoreDigits[4] += scoreDigits[6];

									enemyX[activeIndex] = scoreDigits[3] / 100;
									enemyY2[activeIndex] = scoreDigits[4] / 100;
									// After 60 frames, go back to state 0 and plan again.
									if (++scoreDigits[1] == 60) {
										scoreDigits[1] = 0;
										scoreDigits[2] = 0;
									}
									break;
								default:
									break;
								}
							}
							// Keeps y within screen rows 16 to 120, the same band the visibility
							// test uses, even while movement is frozen.
							if (enemyY2[activeIndex] - scrollY2 < 16) {
								enemyY2[activeIndex] = scrollY2 + 16;
							}
							if (enemyY2[activeIndex] - scrollY2 > 120) {
								enemyY2[activeIndex] = scrollY2 + 120;
							}

							// scoreDigits[0] counts 0 to 7 here: the 4-wide pose for 0 to 3, the
							// 6-wide pose for 4 to 7.
							if (scoreDigits[0] < 4) {
								drawIndexedSprite(false, 107, -16, -8);
								drawIndexedSprite(false, 108, -8, -8);
								drawIndexedSprite(true, 108, 0, -8);
								drawIndexedSprite(true, 107, 8, -8);

								drawIndexedSprite(false, 112, -16, 0);
								drawIndexedSprite(false, 113, -8, 0);
								drawIndexedSprite(true, 113, 0, 0);
								drawIndexedSprite(true, 112, 8, 0);

								drawIndexedSprite(false, 117, -16, 8);
								drawIndexedSprite(false, 118, -8, 8);
								drawIndexedSprite(true, 118, 0, 8);
								drawIndexedSprite(true, 117, 8, 8);
							} else {
								drawIndexedSprite(false, 109, -24, -8);
								drawIndexedSprite(false, 110, -16, -8);
								drawIndexedSprite(false, 111, -8, -8);
								drawIndexedSprite(true, 111, 0, -8);
								drawIndexedSprite(true, 110, 8, -8);
								drawIndexedSprite(true, 109, 16, -8);

								drawIndexedSprite(false, 114, -24, 0);
								drawIndexedSprite(false, 115, -16, 0);
								drawIndexedSprite(false, 116, -8, 0);
								drawIndexedSprite(true, 116, 0, 0);
								drawIndexedSprite(true, 115, 8, 0);
								drawIndexedSprite(true, 114, 16, 0);

								drawIndexedSprite(false, 119, -24, 8);
								drawIndexedSprite(false, 120, -16, 8);
								drawIndexedSprite(false, 121, -8, 8);
								drawIndexedSprite(true, 121, 0, 8);
								drawIndexedSprite(true, 120, 8, 8);
								drawIndexedSprite(true, 119, 16, 8);
							}
							if (++scoreDigits[0] == 8) {
								scoreDigits[0] = 0;
							}
						} else {
							/* Idle */
							drawIndexedSprite(false, 105, -8, -8);
							drawIndexedSprite(true, 105, 0, -8);
							drawIndexedSprite(false, 106, -8, 0);
							drawIndexedSprite(true, 106, 0, 0);
						}
						break;
					case 12:
						// Until combat starts, the boss stays still and scoreDigits[10] remains 0.
						if (scoreDigits[10] == 0) {
							/* Passive */
							drawIndexedSprite(false, 91, -8, 0);
							drawIndexedSprite(true, 91, 0, 0);
							drawIndexedSprite(false, 93, -8, 8);
							drawIndexedSprite(true, 93, 0, 8);

							drawIndexedSprite(false, 88, -16, -8);
							drawIndexedSprite(false, 89, -8, -8);
							drawIndexedSprite(true, 89, 0, -8);
							drawIndexedSprite(true, 88, 8, -8);
							drawIndexedSprite(false, 90, -16, 0);
							drawIndexedSprite(true, 90, 8, 0);
							drawIndexedSprite(false, 92, -16, 8);
							drawIndexedSprite(true, 92, 8, 8);
			
							/* Begin combat once the player is close */
							if (enemyX[activeIndex] - scrollX2 - 16 <= playerX && 
								enemyX[activeIndex] - scrollX2 + 16 >= playerX) {
								// The test uses enemyX - scrollX2, so combat starts when playerX
								// is within 16 screen pixels on either side. Setting
								// scoreDigits[10] also wakes type 11. The counters are zeroed so
								// the first plan starts in state 0.
								scoreDigits[10] = 1;
								bossHealth = 16;
								// Any failure to start the music is ignored, so combat still
								// begins.
								try {
									musicPlayer.playTrack(1, true, 0);
								} catch (Exception e) {
								}
								scoreDigits[0] = 0;
								scoreDigits[1] = 0;
								scoreDigits[2] = 0;
								scoreDigits[7] = 0;
							}
						} else {
							/* Combat mode */
	
							scoreDigits[7] ++;
							// scoreDigits[7] (above) counts combat frames and also paces type 20's
							// animation. scoreDigits[9] times the dive chosen in state 0.
							scoreDigits[9] ++;

							/* Draw upper */
							drawIndexedSprite(false, 105 + (scoreDigits[0] % 8) / 4 * 2, -16, -16);
							drawIndexedSprite(false, 106 + (scoreDigits[0] % 8) / 4 * 2, -8, -16);
							drawIndexedSprite(true, 106 + (scoreDigits[0] % 8) / 4 * 2, 0, -16);
							drawIndexedSprite(true, 105 + (scoreDigits[0] % 8) / 4 * 2, 8, -16);
	
							/* Draw middle */
							drawIndexedSprite(false, 109 + (scoreDigits[0] % 8) / 4 * 2, -16, -8);
							drawIndexedSprite(false, 110 + (scoreDigits[0] % 8) / 4 * 2, -8, -8);
							drawIndexedSprite(true, 110 + (scoreDigits[0] % 8) / 4 * 2, 0, -8);
							drawIndexedSprite(true, 109 + (scoreDigits[0] % 8) / 4 * 2, 8, -8);
							
							/* Draw low */
							drawIndexedSprite(false, 113 + (scoreDigits[0] % 8) / 4 * 2, -16, 0);
							drawIndexedSprite(false, 114 + (scoreDigits[0] % 8) / 4 * 2, -8, 0);
							drawIndexedSprite(true, 114 + (scoreDigits[0] % 8) / 4 * 2, 0, 0);
							drawIndexedSprite(true, 113 + (scoreDigits[0] % 8) / 4 * 2, 8, 0);

							/* Draw bottom row */
							drawIndexedSprite(false, 117 + (scoreDigits[0] % 8) / 4 * 2, -16, 8);
							drawIndexedSprite(false, 118 + (scoreDigits[0] % 8) / 4 * 2, -8, 8);
							drawIndexedSprite(true, 118 + (scoreDigits[0] % 8) / 4 * 2, 0, 8);
							drawIndexedSprite(true, 117 + (scoreDigits[0] % 8) / 4 * 2, 8, 8);

							// Never wrapped here. The % 8 above keeps the tile offset at 0 for
							// counts 0 to 3 and 2 for counts 4 to 7.
							scoreDigits[0] ++;
							
							// Same freeze condition as type 11. The cycle here is plan, glide,
							// then hover and call allocSlot.
							if (!(freezeTimer > 0 && bulletCount != 0)) {

								/* Fly a bit */
								switch (scoreDigits[2]) {
								// The x aim works as in type 11. The y target is screen y 56,
								// except when scoreDigits[9] has passed 120 frames: then the boss
								// aims at 16 px above playerY and the timer restarts.
								case 0:
									/* Pick start and destination */
									scoreDigits[3] = enemyX[activeIndex] * 100;
									scoreDigits[4] = enemyY2[activeIndex] * 100;
									/* Get shift to player */
									scoreDigits[5] = (60 + (random.nextInt() >>> 1) % 40 - (random.nextInt() >>> 1) % 40 - enemyX[activeIndex] + scrollX2) * 100 / 30;
									if (scoreDigits[8] % 4 == 3) {
										scoreDigits[8] ++;
										scoreDigits[5] = (playerX - enemyX[activeIndex] + scrollX2) * 100 / 30;
									}
									scoreDigits[6] = (56 - enemyY2[activeIndex] + scrollY2) * 100 / 30;
									if (scoreDigits[9] > 120) {
										scoreDigits[9] = 0;
										scoreDigits[6] = (playerY - 16 - enemyY2[activeIndex] + scrollY2) * 100 / 30;
									}
									scoreDigits[2] ++;
									break;
								case 1:
									/* Move */
									scoreDigits[3] += scoreDigits[5];
									scoreDigits[4] += scoreDigits[6];

									/* Place */
									enemyX[activeIndex] = scoreDigits[3] / 100;
									enemyY2[activeIndex] = scoreDigits[4] / 100;
									if (++scoreDigits[1] == 30) {
										scoreDigits[1] = 0;
										scoreDigits[2] ++; 
										// A glide that ends with enemyY2 above 80 goes back to
										// planning and skips the hover. The test is on world y,
										// not screen y.
										if (enemyY2[activeIndex] > 80) {
											scoreDigits[2] = 0;
										}
									}
									break;
								case 2:
									// Hovers for 30 frames, drawing tile 125 or 126 below the
									// body, switching every five frames, then returns to state 0.
									if (++scoreDigits[1] == 30) {
										scoreDigits[1] = 0;
										scoreDigits[2] = 0;

										/* Bomb! */
										if (bossPhase < 3) {
											// allocSlot gets 232, 20 and a point 16 px below the
											// boss. Once bossPhase reaches 3 the cycle keeps
											// running but makes no more calls. updateEntities runs
											// at once, with activeIndex still on the boss.
											allocSlot(232, 20, enemyX[activeIndex], enemyY2[activeIndex] + 16);
											bossPhase ++;
											updateEntities();
										}
									} else {
										if (scoreDigits[1] % 10 < 5) {
											drawIndexedSprite(false, 125, -8, 0);
											drawIndexedSprite(true, 125, 0, 0);
										} else {
											drawIndexedSprite(false, 126, -8, 0);
											drawIndexedSprite(true, 126, 0, 0);
										}
									}
									break;
								default:
									break;
								}//end switch
							}

							// Same y band clamp as type 11, applied after movement every combat
							// frame.
							if (enemyY2[activeIndex] - scrollY2 < 16) {
								enemyY2[activeIndex] = scrollY2 + 16;
							}
							if (enemyY2[activeIndex] - scrollY2 > 120) {
								enemyY2[activeIndex] = scrollY2 + 120;
							}
						}
						break;
					case 13:
						drawIndexedSprite(false, 89, -4, -4);
						break;
					case 14:
						if (enemyFrame[activeIndex] % 8 < 4) {
							drawIndexedSprite(true, 82, -8, -8);
							drawIndexedSprite(true, 81, 0, -8);
							drawIndexedSprite(true, 86, -8, 0);
							drawIndexedSprite(true, 85, 0, 0);
						} else {
							drawIndexedSprite(true, 84, -8, -8);
							drawIndexedSprite(true, 83, 0, -8);
							drawIndexedSprite(true, 88, -8, 0);
							drawIndexedSprite(true, 87, 0, 0);
						}
						break;
					case 15:
						drawIndexedSprite(true, 105, 4, -16);
						drawIndexedSprite(true, 106, -4, -16);
						drawIndexedSprite(true, 107, -12, -16);

						drawIndexedSprite(true, 116, 4, -8);
						drawIndexedSprite(true, 117, -4, -8);
						drawIndexedSprite(true, 118, -12, -8);

						break;
					case 16:
						// Frames 4 to 7 and 12 to 15 show the first pose, 0 to 3 and 8 to 11 the
						// second, so each pose lasts four frames.
						if (enemyFrame[activeIndex] >= 4 && 
								(enemyFrame[activeIndex] >= 12 || enemyFrame[activeIndex] < 8)) {
							drawIndexedSprite(true, 108, -8, -32);
							drawIndexedSprite(true, 107, 0, -32);

							drawIndexedSprite(true, 113, -8, -24);
							drawIndexedSprite(true, 112, 0, -24);
							
							drawIndexedSprite(false, 107, -8, -16);
							drawIndexedSprite(false, 108, 0, -16);
							
							drawIndexedSprite(false, 112, -8, -8);
							drawIndexedSprite(false, 113, 0, -8);
						} else {
							drawIndexedSprite(true, 106, -8, -32);
							drawIndexedSprite(true, 105, 0, -32);
							drawIndexedSprite(true, 111, -8, -24);
							drawIndexedSprite(true, 110, 0, -24);
							
							drawIndexedSprite(false, 105, -8, -16);
							drawIndexedSprite(false, 106, 0, -16);
							
							drawIndexedSprite(false, 110, -8, -8);
							drawIndexedSprite(false, 111, 0, -8);
						}
						break;
					case 20:
						// Animates from the boss's scoreDigits[7], not its own enemyFrame. That
						// counter advances only in type 12's combat branch, so this pose changes
						// only during that combat.
						if (scoreDigits[7] % 8 < 4) {
							drawIndexedSprite(true, 122, -8, -8);
							drawIndexedSprite(true, 121, 0, -8);
						} else {
							drawIndexedSprite(true, 124, -8, -8);
							drawIndexedSprite(true, 123, 0, -8);
						}
						break;
					case 21:
						drawIndexedSprite(false, 109, -4, -4);
						break;
					default:
						break;
					}// end switch(enemyType2[activeIndex])
				}
				// Advances for every processed enemy, including a defeated boss.
				enemyFrame[activeIndex] ++;
			}
		} // end for activeindex
				
		/* Player */
		temp = 0;
		// No player tiles are drawn while immunityTimer is odd and positive, so alternating values make the
		// sprite blink. A negative odd value gives -1 here and is drawn.
		if ((immunityTimer % 2) != 1) {
			// Branch order matters: paused with deathStage 1 to 4 fails both paused tests and the
			// !paused test, so it falls through to the final low-pose branch.
			if (paused && deathStage == 0) {
				drawBaseSprite(false, 39, -8, -32);
				drawBaseSprite(false, 40, 0, -32);
				
				drawBaseSprite(false, 41, -8, -24);
				drawBaseSprite(false, 42, 0, -24);

				drawBaseSprite(false, 43, 0, -16);

				drawBaseSprite(false, 44, 0, -8);
				
				drawBaseSprite(false, 35, -8, -16);
		
			} else if (paused && deathStage > 4) {
				// deathStage above 4 draws six tiles spanning x -8 to 24 in two rows, a wider,
				// lower shape than any other pose.
				drawBaseSprite(false, 0, 0, -16);
				drawBaseSprite(false, 1, 8, -16);

				drawBaseSprite(false, 2, -8, -8);
				drawBaseSprite(false, 3, 0, -8);
				drawBaseSprite(false, 4, 8, -8);
				drawBaseSprite(false, 5, 16, -8);
		
			} else if (!crouching && landingTimer <= 0 && !paused) {
				// Upright and not invulnerable. crouching2 selects the form drawn with drawLayout,
				// which is skipped once throwing is set.
				if (crouching2) {
					if (!throwing) {
						drawLayout(0);
					}
					int yOffset;
					// The body sits one pixel lower when not climbing.
					if (climbState == 0) {
						yOffset = 1;
					} else {
						yOffset = 0;
					}
					// layoutType picks the upper-body tiles, and each form adds its own x shift:
					// bodyOffsetX, altOffsetX or chunkCount.
					switch(layoutType) {
					case 0:
						drawBaseSprite(false, 24, -14 + bodyOffsetX, -32 + yOffset);
						drawBaseSprite(false, 25, -6 + bodyOffsetX, -32 + yOffset);

						drawBaseSprite(false, 26, -14 + bodyOffsetX, -24 + yOffset);
						drawBaseSprite(false, 27, -6 + bodyOffsetX, -24 + yOffset);
						break;
					case 1:
						drawBaseSprite(false, 28, -8 + altOffsetX, -32 + yOffset);
						drawBaseSprite(false, 29, -8 + altOffsetX, -24 + yOffset);
						break;
					default:
						drawBaseSprite(false, 30, -8 + chunkCount, -32 + yOffset);
						drawBaseSprite(false, 31, 0 + chunkCount, -32 + yOffset);

						drawBaseSprite(false, 32, -8 + chunkCount, -24 + yOffset);
						drawBaseSprite(false, 33, 0 + chunkCount, -24 + yOffset);
						break;
					}
					// Jumping draws the feet row at -15 directly. Otherwise temp is set, and the
					// shared leg code after this branch draws them with climbState 0.
					if (jumping) {
						/* Jumping */
						drawBaseSprite(false, 35, -8, -15);
						drawBaseSprite(false, 34, 0, -15);	
					} else {
						/* Legs are drawn below */
						temp = 1;
					}
				} else {
					/* Standing */
					if (jumping) {
						/* Jumping */
						for (int i = 0; i < 2; i ++) {
							for (int j = 0; j < 2; j ++) {
								drawBaseSprite(false, 8 + j + i * 2, -8 + j * 8, -32 + i * 8 + 1);
							}
						}

						drawBaseSprite(false, 35, -8, -15);
						drawBaseSprite(false, 34, 0, -15);							
						
					} else if (climbState != 0) {
						// When (playerY + scrollY2) % 8 is 2 to 5, the standing top tiles 8 to 11
						// are used; other values use the climbing tiles 16 to 19.
						if ((playerY + scrollY2) % 8 >= 2 && (playerY + scrollY2) % 8 <= 5) {
							/* Centre on rung */
							for (int i = 0; i < 2; i ++) {
								for (int j = 0; j < 2; j ++) {
									drawBaseSprite(false, 8 + j + i * 2, -8 + j * 8, -32 + i * 8);
								}
							}							
						} else {
							/* Climbing */
							for (int i = 0; i < 2; i ++) {
								for (int j = 0; j < 2; j ++) {
									drawBaseSprite(false, 16 + j + i * 2, -8 + j * 8, -32 + i * 8);
								}
							}
						}
						/* Legs are drawn below */
						temp = 1;
					} else {
						// Layouts 1 and 3 draw tiles 8 to 15, layout 2 tiles 16 to 23, and
						// anything else tiles 0 to 7. All are a 2x4 grid starting at y -31.
						switch (layoutType) {
						case 1:
						case 3:
							for (int i = 0; i < 4; i ++) {
								for (int j = 0; j < 2; j ++) {
									drawBaseSprite(false, 8 + j + i * 2, -8 + j * 8, -32 + i * 8 + 1);
								}
							}
							break;
						case 2:
							for (int i = 0; i < 4; i ++) {
								for (int j = 0; j < 2; j ++) {
									drawBaseSprite(false, 16 + j + i * 2, -8 + j * 8, -32 + i * 8 + 1);
								}
							}
							break;
						default:
							/* Running loop */
							for (int i = 0; i < 4; i ++) {
								for (int j = 0; j < 2; j ++) {
									drawBaseSprite(false, j + i * 2, -8 + j * 8, -32 + i * 8 + 1);
								}
							}
							// An unrecognised layout is forced back to 0, so it lasts only one
							// frame.
							layoutType = 0;
							break;
						}
					}
				}
				
			} else {
				// Reached while crouching, invulnerable, or paused mid-death. Each pose sits 8 px
				// lower than its upright form, with rows starting at -24 instead of -32.
				if (crouching2) {
					if (!throwing) {
						drawLayout(8);
					}
					switch (layoutType) {
					case 0:
						drawBaseSprite(false, 24, -14 + bodyOffsetX, -24);
						drawBaseSprite(false, 25, -6 + bodyOffsetX, -24);

						drawBaseSprite(false, 26, -14 + bodyOffsetX, -16);
						drawBaseSprite(false, 27, -6 + bodyOffsetX, -16);
						break;
					case 1:
						drawBaseSprite(false, 28, -8 + altOffsetX, -24);
						drawBaseSprite(false, 29, -8 + altOffsetX, -16);
						break;
					default:
						drawBaseSprite(false, 30, -8 + chunkCount, -24);
						drawBaseSprite(false, 31, 0 + chunkCount, -24);

						drawBaseSprite(false, 32, -8 + chunkCount, -16);
						drawBaseSprite(false, 33, 0 + chunkCount, -16);
						break;
					}
					/* Draw standard feet */
					drawBaseSprite(false, 35, -8, -8);
					drawBaseSprite(false, 34, 0, -8);							
					
				} else {
					/* Squat */
					for (int i = 0; i < 2; i ++) {
						for (int j = 0; j < 2; j ++) {
							drawBaseSprite(false, 8 + j + i * 2, -8 + j * 8, -24 + i * 8);
						}
					}
					
					drawBaseSprite(false, 35, -8, -8);
					drawBaseSprite(false, 34, 0, -8);							
					
				}
			}
		}// end if((immunityTimer % 2) != 1)
		
		/* Draw lower limbs */
		if (temp != 0) {
			/* Not climbing */
			if (climbState == 0) {
				/* Draw legs */
				drawBaseSprite(false, 4, -8, -15);
				// temp is set only by the non-jumping crouching2 path and by the climbing path.
				// Only the first can arrive here with climbState 0.
				drawBaseSprite(false, 5, 0, -15);
				drawBaseSprite(false, 6, -8, -7);
				drawBaseSprite(false, 7, 0, -7);
			} else if ((playerY + scrollY2) % 8 >= 2 && (playerY + scrollY2) % 8 <= 5) {
				/* Centre on rung */
				for (int i = 2; i < 4; i ++) {
					// Rows i = 2 and 3 give tiles 12 to 15 at y -16 and -8, the lower half of the
					// grid used by the standing poses.
					for (int j = 0; j < 2; j ++) {
						drawBaseSprite(false, 8 + j + i * 2, -8 + j * 8, -32 + i * 8);
					}
				}							
			} else {
				/* Climbing - draw legs */
				switch (climbState) {
				// climbState 1 or 3 and 2 or 4 give two leg poses; any other value draws no legs.
				case 1:
				case 3:
					drawBaseSprite(false, 36, -8, -16);
					drawBaseSprite(false, 37, 0, -16);
					drawBaseSprite(false, 38, -8, -8);
					break;
				case 2:
				case 4:
					drawBaseSprite(false, 35, -8, -16);
					drawBaseSprite(false, 43, 0, -16);
					drawBaseSprite(false, 44, 0, -8);
					break;
				default:
					break;
				}
			}
		}
		
		/* Bullets */
		for (int i = 0; i < 3; i ++) {
			// Three bullet slots. weaponLevels[i] picks the shape, and 0 skips the bullet.
			if (weaponLevels[i] != 0) {
				switch(weaponLevels[i]) {
				case 2:
					// itemPhase 0 draws tiles 77 to 80 as a plain 2x2 block. Otherwise each tile
					// is flipped and the columns swapped, mirroring the whole shape.
					if (itemPhase[i] == 0) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
					} else {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
					}
					break;
				case 3:
					// enemyType % 4 picks one of four orientations. Steps 1 and 3 are drawn by the
					// same two forms, and itemPhase decides which one each gets, so mirroring
					// swaps them.
					if (enemyType[i] % 4 == 0) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
					} else if ((enemyType[i] % 4 == 1 && itemPhase[i] == 0) || 
						(enemyType[i] % 4 == 3 && itemPhase[i] != 0)) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
					}  else if (enemyType[i] % 4 == 2) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, true, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, true, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));

						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, true, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));

					} else {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
					}
					break;
				case 4:
					// Growth steps: 0 is one tile, 1 to 2 tiles 66/67, 5, 6 and 9 or more a
					// mirrored 2x2 of 78/79, and 3, 4, 7 and 8 tiles 64/65.
					if (enemyType[i] == 0) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 8));
					} else if (enemyType[i] <= 2) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 66), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 67), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 8));
					} else if (enemyType[i] > 4 && (enemyType[i] < 7 || enemyType[i] > 8)) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
					} else {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 64), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 65), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 8));
					}
					break;
				case 5:
					// Eight rotation steps, mirrored by itemPhase
					if (enemyType[i] % 8 == 0) {
						// Steps pass 0 to 3 as the third spriteAttr argument, together with the
						// flip flags. itemPhase swaps step 1 with 7, 2 with 6, and 3 with 5, while
						// 0 and 4 look the same either way. The final else covers step 7
						// unmirrored and step 1 mirrored.
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
					} else if ((enemyType[i] % 8 == 1 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 7 && itemPhase[i] != 0)) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 3, false, true, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 3, false, true, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 3, false, true, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 3, false, true, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
					} else if ((enemyType[i] % 8 == 2 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 6 && itemPhase[i] != 0)){
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 3, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 3, false, false, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 3, false, false, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 3, false, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
					} else if ((enemyType[i] % 8 == 3 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 5 && itemPhase[i] != 0)){
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 2, true, false, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 2, true, false, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 2, true, false, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 2, true, false, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						
					} else if (enemyType[i] % 8 == 4) {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 2, false, false, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 2, false, false, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 2, false, false, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 2, false, false, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
					} else if ((enemyType[i] % 8 == 5 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 3 && itemPhase[i] != 0)){
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 1, false, true, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 1, false, true, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 1, false, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 1, false, true, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
					} else if ((enemyType[i] % 8 == 6 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 2 && itemPhase[i] != 0)){
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 1, false, false, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 1, false, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 1, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 1, false, false, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						
					} else {
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
					}
					break;
				default:
					break;
				}
			}
		}
		/* Slots */		
		for (int i = 0; i < 10; i ++) {
			// Each active slot draws tile 61 and, 8 px below it, the same tile with both flip
			// flags set.
			if (spellSlotActive[i] > 0) {
				TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, false, 61), (short)(spellSlotX[i] - scrollX2 - 4), (short)(spellSlotY[i] - scrollY2 - 8));
				TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, true, true, 61), (short)(spellSlotX[i] - scrollX2 - 4), (short)(spellSlotY[i] - scrollY2));
			}
		}
		
	}

    /*
     * Runs a game canvas that keeps enemies in ten-slot parallel arrays and items in sixty-slot
     * parallel arrays, each slot claimed by allocSlot or allocItem. A newly claimed slot carries bit
     * 0x80 without 0x04, so updateEntities gives it one-time setup such as facing, hits or fall speed.
     * queueItem spawns items and keeps up to two lists of same-kind items; removeItem takes an index
     * out of those lists. advanceLevel either restarts the current level after a lost life or shows a
     * closing message and stops the game.
     */
    private int allocSlot(int flags, int type, int x, int y) {
        // bit 8 marks a slot in use; the last slot is reused when all are taken
        int index = 0;
        while (index < 9 && (enemyFlags[index] & 8) != 0) {
            ++index;
        }
        // The flags are stored exactly as passed, so the slot counts as occupied only if they
        // include 0x08; both 248 and 233, used in this code, do.
        enemyFlags[index] = (byte)flags;
        enemyType2[index] = (byte)type;
        enemyX[index] = x;
        enemyY2[index] = y;
        enemyFrame[index] = 0;
        enemyFacing[index] = 0;
        effectIds[index] = -1;
        enemyLives[index] = 0;
        itemVariants[index] = 0;
        enemyFallSpeed[index] = 0;
        // Every enemy starts with one hit; updateEntities raises this to 3 for type 10 and 5 for
        // type 16.
        enemyHits[index] = 1;
        return index;
    }

    private int allocItem(int flags, int kind, int x, int y) {
        // bit 8 marks a slot in use; the last slot is reused when all are taken
        int index = 0;
        while (index < 59 && (itemFlags[index] & 8) != 0) {
            ++index;
        }
        itemFlags[index] = (byte)flags;
        itemKind[index] = (byte)kind;
        itemX[index] = x;
        itemY[index] = y;
        itemPhase2[index] = 0;
        itemState[index] = 0;
        itemTarget[index] = -1;
        itemCounter[index] = 0;
        itemStep[index] = 0;
        itemFallSpeed[index] = 0;
        itemLifetime[index] = 0;
        return index;
    }

    private void spawnRandom(int x, int y, int mode) {
        // Kind 7 is offered only in mode 0 outside difficulty 2 and demo mode; mode 0 otherwise
        // falls to the next test, which it passes because it is not 1.
        if (mode == 0 && this.difficulty != 2 && this.demoMode == 0) {
            this.queueItem(x, y, 7);
        } else if (mode != 1 || (this.random.nextInt() >>> 1) % 5 == 0) {
            // Kind 20 comes from about one draw in ten, kind 19 from the rest.
            if ((this.random.nextInt() >>> 1) % 10 == 0) {
                this.queueItem(x, y, 20);
            } else {
                this.queueItem(x, y, 19);
            }
        }
    }

    private void queueItem(int x, int y, int kind) {
        // Kind 11 is dropped while bossHealth2 is 3, and kind 12 whenever bossHealth2 is not 1,
        // before any slot is claimed.
        if (kind == 11 && this.bossHealth2 == 3 || kind == 12 && this.bossHealth2 != 1) {
            return;
        }
        // Because itemGroup is stored as kind + 1, a kind whose group number equals bossPhase2
        // becomes 19, as does kind 7 at difficulty 2; e.g. bossPhase2 4 turns kind 3 into 19.
        if (kind == 7 && this.difficulty == 2 || kind + 1 == this.bossPhase2) {
            kind = 19;
        }
        // 233 is 0x80|0x40|0x20|0x08|0x01: occupied and waiting for setup, with 0x04 clear.
        int n = this.allocItem(233, -1, x, y);
        // Kind 19 items get itemKind -2, which updateEntities recognises; kind 20 keeps the -1
        // from allocItem and joins no group.
        if (kind == 19) {
            this.itemKind[n] = -2;
        }
        if (kind < 19) {
            // two groups of the same kind can be tracked; a third kind replaces one of them
            if (this.activeKind == kind) {
                this.activeSlots[this.activeCount2++] = n;
            } else if (this.hitIndex == kind) {
                this.actionQueue[this.nextCount++] = n;
            } else if (this.activeKind == -1) {
                this.activeKind = kind;
                this.activeSlots[0] = n;
                this.activeCount2 = 1;
                this.loadAnimFrames(0, kind);
            } else if (this.hitIndex == -1) {
                this.hitIndex = kind;
                this.actionQueue[0] = n;
                this.nextCount = 1;
                this.loadAnimFrames(1, kind);
            } else if (this.menuState == 0) {
                for (int index = 0; index < this.activeCount2; ++index) {
                    this.itemFlags[this.activeSlots[index]] = 0;
                }
                this.activeKind = kind;
                this.activeSlots[0] = n;
                this.activeCount2 = 1;
                this.loadAnimFrames(0, kind);
            } else {
                for (int index = 0; index < this.nextCount; ++index) {
                    this.itemFlags[this.actionQueue[index]] = 0;
                }
                this.hitIndex = kind;
                this.actionQueue[0] = n;
                this.nextCount = 1;
                this.loadAnimFrames(1, kind);
            }
        }
        // The group number is kind plus one, so kinds 19 and 20 get 20 and 21.
        this.itemGroup[n] = (byte)(kind + 1);
        this.itemLifetime[n] = 101;
    }

    /**
     * Drops an item index from whichever tracked group lists it, shifting later entries down so
     * each list stays packed and ordered; the item's own flags are not touched.
     */
    private void removeItem(int index) {
        int slot;
        int idx;
        if (this.activeKind != -1) {
            slot = 0;
            while (slot < this.activeCount2) {
                if (this.activeSlots[slot] == index) {
                    if (this.activeCount2 > 1) {
                        idx = slot + 1;
                        while (idx < this.activeCount2) {
                            this.activeSlots[idx - 1] = this.activeSlots[idx];
                            ++idx;
                        }
                        --this.activeCount2;
                        break;
                    }
                    // When the last member leaves, the group is released so that queueItem can
                    // give it to a new kind.
                    this.activeCount2 = 0;
                    this.activeKind = -1;
                    break;
                }
                ++slot;
            }
        }
        if (this.hitIndex != -1) {
            slot = 0;
            while (slot < this.nextCount) {
                if (this.actionQueue[slot] == index) {
                    if (this.nextCount > 1) {
                        for (idx = slot + 1; idx < this.nextCount; ++idx) {
                            this.actionQueue[idx - 1] = this.actionQueue[idx];
                        }
                        --this.nextCount;
                    } else {
                        this.nextCount = 0;
                        this.hitIndex = -1;
                    }
                    break;
                }
                ++slot;
            }
        }
    }

    private void updateEntities() {
        int index;
        // set up entities that have just become active (bit 0x80 set, bit 0x04 not yet)
        block106 : for (index = 0; index < 10; ++index) {
            if ((this.enemyFlags[index] & 132) != 128) continue;
            // Setting 0x04 makes this setup run only once per spawn.
            this.enemyFlags[index] = (byte)(this.enemyFlags[index] | 4);
            switch (this.enemyType2[index]) {
                case 0: 
                case 1: 
                case 3: 
                case 10: 
                case 14: 
                case 20: {
                    if (this.enemyType2[index] == 10) {
                        this.enemyHits[index] = 3;
                    }
                    // Facing is 0 when the player's x plus scrollX2 lies right of the enemy and 1
                    // otherwise; e.g. playerX 40, scrollX2 100 and enemyX 130 give 140 > 130, so
                    // facing 0.
                    if (this.playerX + this.scrollX2 > this.enemyX[index]) {
                        this.enemyFacing[index] = 0;
                        continue block106;
                    }
                    this.enemyFacing[index] = 1;
                    continue block106;
                }
                case 2: {
                    this.enemyFallSpeed[index] = 700;
                    continue block106;
                }
                case 4: 
                case 9: {
                    this.enemyAnimFrame[index] = 0;
                    if (this.playerX + this.scrollX2 > this.enemyX[index]) {
                        this.enemyFacing[index] = 0;
                        continue block106;
                    }
                    this.enemyFacing[index] = 1;
                    continue block106;
                }
                case 6: {
                    this.enemyFallSpeed[index] = 1000;
                    if (this.playerX + this.scrollX2 > this.enemyX[index]) {
                        this.enemyFacing[index] = 0;
                        continue block106;
                    }
                    this.enemyFacing[index] = 1;
                    continue block106;
                }
                case 7: {
                    // A random start frame from 0 to 39 keeps type 7 enemies out of step with one
                    // another.
                    this.enemyAnimFrame[index] = (byte)((this.random.nextInt() >>> 1) % 40);
                    if (this.playerX + this.scrollX2 > this.enemyX[index]) {
                        this.enemyFacing[index] = 0;
                        continue block106;
                    }
                    this.enemyFacing[index] = 1;
                    continue block106;
                }
                case 8: {
                    this.enemyAnimFrame[index] = 0;
                    if (this.playerX + this.scrollX2 > this.enemyX[index]) {
                        // Type 8 spawns a type 13 companion 12 pixels toward the player and 22
                        // above, facing the same way; its flags 248 have 0x80 set and 0x04 clear,
                        // so this loop sets it up too, in this pass if its slot lies ahead and
                        // otherwise on the next call.
                        int newIndex = allocSlot(248, 13, this.enemyX[index] + 12, this.enemyY2[index] - 22);
                        this.enemyFacing[newIndex] = 0;
                        this.enemyFacing[index] = 0;
                        continue block106;
                    }
                    int newIndex = allocSlot(248, 13, this.enemyX[index] - 12, this.enemyY2[index] - 22);
                    this.enemyFacing[newIndex] = 1;
                    this.enemyFacing[index] = 1;
                    continue block106;
                }
                case 15: {
                    this.enemyFacing[index] = 1;
                    continue block106;
                }
                case 16: {
                    this.enemyAnimFrame[index] = 0;
                    this.enemyFacing[index] = 1;
                    // Type 16 always faces 1; types without a case here only receive the 0x04 bit.
                    this.enemyHits[index] = 5;
                }
            }
        }
        block107 : for (index = 0; index < 60; ++index) {
            if ((this.itemFlags[index] & 132) != 128) continue;
            this.itemFlags[index] = (byte)(this.itemFlags[index] | 4);
            switch (this.itemKind[index]) {
                // Kind -2 items, the ones queueItem made from kind 19, start with their blockFlags
                // cleared.
                case -2: {
                    this.blockFlags[index] = 0;
                    continue block107;
                }
            }
        }
    }

    /**
     * Places sprite pieces 8 pixels apart, positioned relative to baseY, in one of three
     * arrangements chosen by layoutType.
     */
    private void drawLayout(int baseY) {
        switch (this.layoutType) {
            case 0: {
                // Layout 0 stacks sprites 45 to 47 in one column at bodyOffsetX - 22, from baseY -
                // 24 down to baseY - 8.
                drawBaseSprite(false, 45, this.bodyOffsetX - 22, baseY - 24);
                drawBaseSprite(false, 46, this.bodyOffsetX - 22, baseY - 16);
                drawBaseSprite(false, 47, this.bodyOffsetX - 22, baseY - 8);
                break;
            }
            case 1: {
                // Layout 1 puts sprite 48 at the top, 8 pixels right of a column of sprites 49 to
                // 51 at altOffsetX - 24.
                drawBaseSprite(false, 48, this.altOffsetX - 16, baseY - 32);
                drawBaseSprite(false, 49, this.altOffsetX - 24, baseY - 32);
                drawBaseSprite(false, 50, this.altOffsetX - 24, baseY - 24);
                drawBaseSprite(false, 51, this.altOffsetX - 24, baseY - 16);
                break;
            }
            default: {
                drawBaseSprite(false, 52, this.chunkCount + 8, baseY - 24);
                drawBaseSprite(false, 53, this.chunkCount + 16, baseY - 24);
                // Below difficulty 2 the row is 52, 53, 54, 55 from chunkCount + 8 to chunkCount +
                // 32; otherwise 53 is repeated, making five pieces that end at chunkCount + 40.
                if (this.difficulty < 2) {
                    drawBaseSprite(false, 54, this.chunkCount + 24, baseY - 24);
                    drawBaseSprite(false, 55, this.chunkCount + 32, baseY - 24);
                    break;
                }
                drawBaseSprite(false, 53, this.chunkCount + 24, baseY - 24);
                drawBaseSprite(false, 54, this.chunkCount + 32, baseY - 24);
                drawBaseSprite(false, 55, this.chunkCount + 40, baseY - 24);
            }
        }
    }

    private void advanceLevel() {
        // This runs before the lives check, so it happens on both a restart and the end of the
        // game.
        this.loadTilesB();
        // The count is decremented before the test; e.g. extraLives 2 becomes 1 and the level
        // restarts, while 1 becomes 0 and the closing sequence runs.
        if (--this.extraLives != 0) {
            this.bossHealth2 = 1;
            this.difficulty = 0;
            this.loadFlashFrames();
            this.healthBarValue = 16;
            this.menuIndex = 1;
            if (this.demoMode == 0) {
                this.bossPhase2 = 0;
                this.coins = 5;
                // Outside demo mode a 24 by 24 black square is painted at x 156, y 0.
                this.graphics.setColor(0);
                this.graphics.fillRect(156, 0, 24, 24);
            } else {
                this.coins = 50;
            }
            // The same levelIndex is reloaded, so the player retries the current level.
            this.loadLevel(this.levelIndex);
            try {
                // Any exception from the player is ignored, so the restart goes on without music.
                this.musicPlayer.playTrack(this.exitMode == 0 ? 4 : 5, true, 0);
            }
            catch (Exception ex) {}
            // Levels 0 to 5 bank 6000 points, and later levels 8000.
            if (this.levelIndex < 6) {
                this.timeLeft = 6000;
            } else {
                this.timeLeft = 8000;
            }
        } else {
            this.running = false;
            this.paused2 = false;
            StringTableLoader.setSoftKeys(this, " ", " ");
            try {
                musicPlayer.playTrack(0, false, 0);
            }
            catch (Exception ex2) {}
            // Blanks a 180 by 180 area in black and writes labels[2] in white, centred at y 60,
            // before the frame is rendered.
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 180, 180);
            this.graphics.setColor(0xFFFFFF);
            this.drawCenteredText(this.labels[2], 60);
            TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
            this.renderFrame(this.cameraX, this.cameraY);
            // show the message for up to ten seconds or until one of two keys is held
            long start = System.currentTimeMillis();
            // The loop has no sleep and refreshes keyHeld on every pass, so the wait ends as soon as
            // either flag turns true.
            while (System.currentTimeMillis() - start < 10000L) {
                if (this.keyHeld[5] || this.keyHeld[16]) {
                    break;
                }
                updateKeyStates();
            }
            this.musicPlayer.reset();
            // levelIndex becomes -1 only after the wait, whether it ended by a key or by the
            // timeout.
            this.levelIndex = -1;
        }
    }

    /*
     * Runs the game's front end on a MIDP canvas. It shows an animated title screen until a menu is
     * ready, then a seven-row menu with its own controls and credits screens, handles soft-key
     * commands, and keeps progress and a sound setting in a record store. Input reaches the loops only
     * through the keyHeld flags and a few booleans; commandAction sets some of them, and the loops
     * clear the ones they act on. Each loop repaints the 180 by 180 area, then calls drawBlockArea and
     * renderFrame to show it. renderLoop returns either when finished is set or after the start row
     * has set lives, coins, notes, stage and target and raised backgroundLoaded. The store "S" keeps
     * progress in record 1 and the mute byte in record 2, and loadOptions only adds record 2 when
     * record 1 alone exists.
     */

    /**
     * Blocks the caller until the player exits or starts a game; a return with backgroundLoaded
     * true means the game fields below were set.
     */
    private void renderLoop() {
        /// Highest unlocked stage from the saved progress
        byte maxLevel = gameData[0];
        // The level entry starts at 0 on every call, whatever was chosen before.
        levelIndex = 0;
        StringTableLoader.setSoftKeys(this, " ", " ");
        int lineSpacing = 18;
        // Menu rows start one pixel below the title line: 3 + 18 + 1 = 22, so row n sits at 22 +
        // 18n.
        int yOffset = 3 + lineSpacing + 1;
        int yOffset2 = 3 + lineSpacing;
        int height = 9;
        int imgHeight = this.titleImage.getHeight();
        int gameStart = 3;
        resetState();
        singlePressMode = true;
        curFrame = 0;
        // Title loop: draws the labels each frame, then either switches to the menu or animates
        // the squares.
        while (true) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 180, 180);
            this.graphics.setColor(16777215);
            // helpLines[17], [1], [2] and [5] fill four rows starting at the background image's
            // bottom edge, 18 pixels apart.
            drawCenteredText(helpLines[17], imgHeight);
            drawCenteredText(helpLines[1], imgHeight + lineSpacing);
            drawCenteredText(helpLines[2], imgHeight + lineSpacing * 2);
            drawCenteredText(helpLines[5], imgHeight + lineSpacing * 3);
            // Black is set here for the scrolling squares drawn further down.
            this.graphics.setColor(0);
            if (menuReady) {
                /// Selected menu row
                int endCount = 0;
                // buttonOther sets keyHeld[17], which the menu treats like the select key.
                StringTableLoader.setSoftKeys(this, exitLabel, buttonOther);
                resetState();
                curFrame = 0;
                // Runs until the exit soft key sets finished; the start row also returns from
                // inside it.
                while (!finished) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 180, 180);
                    /// Pulsing highlight behind the selected row
                    if (curFrame % 32 < 16) {
                        // curFrame % 32 rises 0 to 15 and falls back, and each step adds 4096 to
                        // blue 255, raising the green byte by 16. At frame 20 the value is 255 +
                        // 11 * 4096, that is 0x00B0FF.
                        this.graphics.setColor(255 + curFrame % 32 * 4096);
                    } else {
                        this.graphics.setColor(255 + (31 - curFrame % 32) * 4096);
                    }
                    this.graphics.fillRect(0, yOffset + endCount * lineSpacing, 180, lineSpacing);
                    this.graphics.setColor(16777215);
                    // helpLines[0] heads the menu at y 3, above the first row.
                    drawCenteredText(helpLines[0], 3);
                    textRenderer.drawString(helpLines[6], gameStart, yOffset, 20);
                    // The shown number is one-based: entry 0 displays as 1 followed by a closing
                    // bracket.
                    textRenderer.drawString(helpLines[26] + (levelIndex + 1) + "]", gameStart, yOffset + lineSpacing, 20);
                    if (this.demoMode == 0) {
                        textRenderer.drawString(helpLines[18], gameStart, yOffset + lineSpacing * 2, 20);
                    } else {
                        textRenderer.drawString(helpLines[19], gameStart, yOffset + lineSpacing * 2, 20);
                    }
                    if (bulletCount == 0) {
                        textRenderer.drawString(helpLines[21], gameStart, yOffset + lineSpacing * 3, 20);
                    } else {
                        textRenderer.drawString(helpLines[20], gameStart, yOffset + lineSpacing * 3, 20);
                    }
                    textRenderer.drawString(helpLines[9], gameStart, yOffset + lineSpacing * 4, 20);
                    textRenderer.drawString(helpLines[10], gameStart, yOffset + lineSpacing * 5, 20);
                    // Row 6 appends helpLines[14] when muted and helpLines[13] otherwise.
                    textRenderer.drawString(helpLines[12] + (musicPlayer.isMuted() ? helpLines[14] : helpLines[13]), gameStart,
                            yOffset + lineSpacing * 6, 20);
                    /// Hint line for the selected row
                    switch (endCount) {
                        case 1:
                            // Hints sit one pixel below row 7, at 22 + 126 + 1 = 149; rows 0 and 6
                            // show none.
                            drawCenteredText(helpLines[8], yOffset + lineSpacing * 7 + 1);
                            break;
                        case 2:
                            if (this.demoMode == 0) {
                                drawCenteredText(helpLines[22], yOffset + lineSpacing * 7 + 1);
                                break;
                            }
                            drawCenteredText(helpLines[23], yOffset + lineSpacing * 7 + 1);
                            break;
                        case 3:
                            if (bulletCount == 0) {
                                drawCenteredText(helpLines[25], yOffset + lineSpacing * 7 + 1);
                                break;
                            }
                            drawCenteredText(helpLines[24], yOffset + lineSpacing * 7 + 1);
                            break;
                        case 4:
                            drawCenteredText(helpLines[15], yOffset + lineSpacing * 7 + 1);
                            break;
                        case 5:
                            drawCenteredText(helpLines[16], yOffset + lineSpacing * 7 + 1);
                            break;
                        default:
                            break;
                    }
                    // Select is key 16, 5 or 17; all three flags are cleared first so one press
                    // acts once.
                    if (keyHeld[16] || keyHeld[5] || keyHeld[17]) {
                        keyHeld[17] = false;
                        keyHeld[16] = false;
                        keyHeld[5] = false;
                        if (endCount == 2) {
                            // 1 - x swaps 0 and 1.
                            this.demoMode = 1 - this.demoMode;
                        }
                        if (endCount == 3) {
                            bulletCount = 1 - bulletCount;
                        }
                        if (endCount == 1) {
                            // Forward steps wrap from maxLevel to 0; with maxLevel 0 the entry
                            // stays at 0.
                            if (levelIndex < maxLevel) {
                                levelIndex++;
                            } else {
                                levelIndex = 0;
                            }
                        }
                        if (endCount == 4) {
                            /// Controls screen
                            StringTableLoader.setSoftKeys(this, helpLabel, " ");
                            resetState();
                            // Left edge that centres the two tab headers side by side in 180
                            // pixels; the second header is drawn one pixel after the first.
                            int p = (180 - (textRenderer.getStringWidth(helpLines[18]) + textRenderer.getStringWidth(helpLines[19]))) / 2;
                            int startPos = 0;
                            int pos;
                            // Column for the right-hand text: with w the wider of "7,8,9" and
                            // helpLabels[0], pos is (w + 4) * 1.5 rounded down, so w = 30 gives
                            // 34 + 17 = 51.
                            if (textRenderer.getStringWidth("7,8,9") > textRenderer.getStringWidth(helpLabels[0])) {
                                pos = 2 + textRenderer.getStringWidth("7,8,9") + 2 + (2 + textRenderer.getStringWidth("7,8,9") + 2 >> 1);
                            } else {
                                pos = 2 + textRenderer.getStringWidth(helpLabels[0]) + 2 + (2 + textRenderer.getStringWidth(helpLabels[0]) + 2 >> 1);
                            }
                            // Indent for wrapped lines: the width of helpLabels[12] plus one pixel
                            // on each side.
                            int w2 = 1 + textRenderer.getStringWidth(helpLabels[12]) + 1;
                            // The same 1.5 times rule, applied to the width of helpLabels[2],
                            // places the arrow glyphs.
                            int pos2 = 2 + textRenderer.getStringWidth(helpLabels[2]) + 2 + (2 + textRenderer.getStringWidth(helpLabels[2]) + 2 >> 1);
                            // The first tab shown follows demoMode, but switching tabs here
                            // leaves demoMode unchanged.
                            int p3 = this.demoMode;
                            // Ends only on key 16 or 18; the help soft key set just above raises
                            // 18.
                            while (true) {
                                this.graphics.setColor(0);
                                this.graphics.fillRect(0, 0, 180, 180);
                                int yOffset3 = lineSpacing;
                                if (curFrame % 32 < 16) {
                                    this.graphics.setColor(255 + curFrame % 32 * 4096);
                                } else {
                                    this.graphics.setColor(255 + (31 - curFrame % 32) * 4096);
                                }
                                this.graphics.setColor(255);
                                textRenderer.drawString(helpLabels[11], 1, yOffset3, 20);
                                if (p3 == 0) {
                                    int pos1 = 1 + textRenderer.getStringWidth(helpLabels[11]) + 1;
                                    // If the tab text plus its label is wider than 176 pixels, the
                                    // text moves to the next row under helpLabels[12]. Every row
                                    // below then shifts down 18, since they all use yOffset3.
                                    if (textRenderer.getStringWidth(helpLabels[3]) + textRenderer.getStringWidth(helpLabels[11]) > 176) {
                                        yOffset3 += lineSpacing;
                                        pos1 = 1 + textRenderer.getStringWidth(helpLabels[12]) + 1;
                                    }
                                    // A blue box behind the first header marks the active tab; the
                                    // other branch boxes the second header instead.
                                    this.graphics.fillRect(p - 1, 0, textRenderer.getStringWidth(helpLines[18]), lineSpacing);
                                    this.graphics.setColor(16777215);
                                    textRenderer.drawString(helpLabels[3], pos1, yOffset3, 20);
                                    textRenderer.drawString(helpLabels[4], w2, yOffset3 + lineSpacing, 20);
                                } else {
                                    int pos1 = 1 + textRenderer.getStringWidth(helpLabels[11]) + 1;
                                    if (textRenderer.getStringWidth(helpLabels[4]) + textRenderer.getStringWidth(helpLabels[11]) > 176) {
                                        yOffset3 += lineSpacing;
                                        pos1 = 1 + textRenderer.getStringWidth(helpLabels[12]) + 1;
                                    }
                                    this.graphics.fillRect(p + textRenderer.getStringWidth(helpLines[18]), 0, textRenderer.getStringWidth(helpLines[19]) + 2, lineSpacing);
                                    this.graphics.setColor(16777215);
                                    textRenderer.drawString(helpLabels[4], pos1, yOffset3, 20);
                                    textRenderer.drawString(helpLabels[13], w2, yOffset3 + lineSpacing, 20);
                                }
                                textRenderer.drawString(helpLines[18], p, 0, 20);
                                textRenderer.drawString(helpLines[19], p + textRenderer.getStringWidth(helpLines[18]) + 1, 0, 20);
                                /// Up and down arrows
                                this.graphics.drawLine(2 + pos2, yOffset3 + lineSpacing * 2, 2 + pos2, yOffset3 + lineSpacing * 2 + 8);
                                this.graphics.drawLine(2 + pos2, yOffset3 + lineSpacing * 2, 0 + pos2, yOffset3 + lineSpacing * 2 + 4);
                                this.graphics.drawLine(2 + pos2, yOffset3 + lineSpacing * 2, 4 + pos2, yOffset3 + lineSpacing * 2 + 4);
                                textRenderer.drawString("<-", 2 + pos2 + 6, yOffset3 + lineSpacing * 2, 20);
                                this.graphics.drawLine(2 + pos2 + 6 + 14 + 4, yOffset3 + lineSpacing * 2, 2 + pos2 + 6 + 14 + 4,
                                        yOffset3 + lineSpacing * 2 + 8);
                                this.graphics.drawLine(2 + pos2 + 6 + 14 + 4, yOffset3 + lineSpacing * 2 + 8, 2 + pos2 + 6 + 14 + 2,
                                        yOffset3 + lineSpacing * 2 + 4);
                                this.graphics.drawLine(2 + pos2 + 6 + 14 + 4, yOffset3 + lineSpacing * 2 + 8, 2 + pos2 + 6 + 14 + 6,
                                        yOffset3 + lineSpacing * 2 + 4);
                                textRenderer.drawString("->", 2 + pos2 + 6 + 14 + 4 + 6 + 2, yOffset3 + lineSpacing * 2, 20);
                                textRenderer.drawString(helpLabels[5], pos, yOffset3 + lineSpacing * 3, 20);
                                textRenderer.drawString(helpLabels[6], pos, yOffset3 + lineSpacing * 4, 20);
                                // For mode 0 or 5, the helpLabels[7] row gets an up arrow
                                // before it and a down arrow after it, then helpLabels[8]; the
                                // label is pushed right by 8 pixels.
                                if (mode != 0 && mode != 5) {
                                    textRenderer.drawString(helpLabels[7], pos, yOffset3 + lineSpacing * 5, 20);
                                } else {
                                    textRenderer.drawString(helpLabels[7], pos + 8, yOffset3 + lineSpacing * 5, 20);
                                    this.graphics.drawLine(pos + 2, yOffset3 + lineSpacing * 5, pos + 2, yOffset3 + lineSpacing * 5 + 8);
                                    this.graphics.drawLine(pos + 2, yOffset3 + lineSpacing * 5, pos + 0, yOffset3 + lineSpacing * 5 + 4);
                                    this.graphics.drawLine(pos + 2, yOffset3 + lineSpacing * 5, pos + 4, yOffset3 + lineSpacing * 5 + 4);
                                    this.graphics.drawLine(pos + 8 + textRenderer.getStringWidth(helpLabels[7]) + 4, yOffset3 + lineSpacing * 5,
                                            pos + 8 + textRenderer.getStringWidth(helpLabels[7]) + 4, yOffset3 + lineSpacing * 5 + 8);
                                    this.graphics.drawLine(pos + 8 + textRenderer.getStringWidth(helpLabels[7]) + 4, yOffset3 + lineSpacing * 5 + 8,
                                            pos + 8 + textRenderer.getStringWidth(helpLabels[7]) + 2, yOffset3 + lineSpacing * 5 + 4);
                                    this.graphics.drawLine(pos + 8 + textRenderer.getStringWidth(helpLabels[7]) + 4, yOffset3 + lineSpacing * 5 + 8,
                                            pos + 8 + textRenderer.getStringWidth(helpLabels[7]) + 6, yOffset3 + lineSpacing * 5 + 4);
                                    textRenderer.drawString(helpLabels[8], pos + 8 + textRenderer.getStringWidth(helpLabels[7]) + 8, yOffset3 + lineSpacing * 5, 20);
                                }
                                textRenderer.drawString(helpLabels[9], pos, yOffset3 + lineSpacing * 6, 20);
                                textRenderer.drawString(helpLabels[10], pos, yOffset3 + lineSpacing * 7, 20);
                                // The left-hand labels are drawn in blue after the white
                                // right-hand text.
                                this.graphics.setColor(255);
                                textRenderer.drawString(helpLabels[12], 1, yOffset3 + lineSpacing, 20);
                                textRenderer.drawString(helpLabels[2], 3, yOffset3 + lineSpacing * 2, 20);
                                textRenderer.drawString(helpLabels[14], 3, yOffset3 + lineSpacing * 3, 20);
                                textRenderer.drawString(helpLabels[15], 3, yOffset3 + lineSpacing * 4, 20);
                                textRenderer.drawString(helpLabels[16], 3, yOffset3 + lineSpacing * 5, 20);
                                textRenderer.drawString(helpLabels[17], 3, yOffset3 + lineSpacing * 6, 20);
                                textRenderer.drawString(helpLabels[0], 3, yOffset3 + lineSpacing * 7, 20);
                                // Keys 14 or 4 pick the first tab and 15 or 6 the second; the
                                // flags are cleared so the choice does not repeat.
                                if (keyHeld[14] || keyHeld[4]) {
                                    keyHeld[14] = false;
                                    keyHeld[4] = false;
                                    p3 = 0;
                                }
                                if (keyHeld[15] || keyHeld[6]) {
                                    keyHeld[15] = false;
                                    keyHeld[6] = false;
                                    p3 = 1;
                                }
                                // The exit flags are cleared just after the loop, so the menu loop
                                // does not read key 16 as a select press.
                                if (keyHeld[16] || keyHeld[18]) {
                                    break;
                                }
                                TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                                renderFrame(cameraX, cameraY);
                                curFrame++;
                            }
                            keyHeld[18] = false;
                            keyHeld[16] = false;
                            StringTableLoader.setSoftKeys(this, exitLabel, buttonOther);
                            /// overflow protection
                            if (curFrame > 2147483646) {
                                curFrame = 0;
                            }
                        }
                        if (endCount == 5) {
                            /// Scrolling credits text
                            StringTableLoader.setSoftKeys(this, helpLabel, " ");
                            // A new text box is built on each visit, starting at x 1 and 180 high,
                            // one pixel narrower than the smaller of 176 and the canvas width, so
                            // scrolling restarts every time.
                            objectivesBox = new RichTextBox(textRenderer, objectivesText, 1, 0, Math.min(176, getWidth()) - 1, 180, null,
                                    null);
                            resetState();
                            while (true) {
                                this.graphics.setColor(0);
                                this.graphics.fillRect(0, 0, 180, 180);
                                // Keys 5, 16 and 18 leave the credits; keyHeld[18] is cleared
                                // after the loop.
                                if (keyHeld[5] || keyHeld[16] || keyHeld[18]) {
                                    break;
                                }
                                // The direction flags are not cleared, so holding a key scrolls
                                // one font height every frame; keys 2 and 12 win when both
                                // directions are held.
                                if (!keyHeld[2] && !keyHeld[12]) {
                                    if (keyHeld[8] || keyHeld[13]) {
                                        objectivesBox.setScroll(objectivesBox.getScroll() + textRenderer.getFontHeight());
                                    }
                                } else {
                                    objectivesBox.setScroll(objectivesBox.getScroll() - textRenderer.getFontHeight());
                                }
                                resetState();
                                objectivesBox.render(this.graphics);
                                TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                                renderFrame(cameraX, cameraY);
                            }
                            keyHeld[18] = false;
                            resetState();
                            StringTableLoader.setSoftKeys(this, exitLabel, buttonOther);
                        }
                        if (endCount == 0) {
                            /// Start the game
                            singlePressMode = false;
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, 0, 180, 180);
                            TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                            StringTableLoader.setSoftKeys(this, titleText, " ");
                            // A game starts with 3 lives, 30 or 50 coins from demoMode,
                            // healthBarValue at 16, bossHealth2 at 1 and bossPhase2 and difficulty at 0.
                            extraLives = 3;
                            if (this.demoMode == 0) {
                                coins = 30;
                            } else {
                                coins = 50;
                            }
                            bossHealth2 = 1;
                            bossPhase2 = 0;
                            healthBarValue = 16;
                            difficulty = 0;
                            score = 0;
                            // Slot 0 of each 7-entry group of hiddenItems is restored from slot 6;
                            // with 21 entries the groups start at 0, 7 and 14, and a trailing
                            // group shorter than 7 is skipped.
                            for (int i = 0; i < hiddenItems.length / 7; i++) {
                                hiddenItems[i * 7] = hiddenItems[i * 7 + 6];
                            }
                            /// Map the selected entry to its stage number
                            switch (levelIndex) {
                                // Entries 0 to 5 become stages 0, 2, 5, 6, 8 and 10; any higher
                                // entry passes through unchanged.
                                case 1:
                                    levelIndex = 2;
                                    break;
                                case 2:
                                    levelIndex = 5;
                                    break;
                                case 3:
                                    levelIndex = 6;
                                    break;
                                case 4:
                                    levelIndex = 8;
                                    break;
                                case 5:
                                    levelIndex = 10;
                                    break;
                                default:
                                    break;
                            }
                            // Stages below 6 get target 6000 and the rest 8000, so entry 3 maps to
                            // stage 6 and gets 8000.
                            if (levelIndex < 6) {
                                timeLeft = 6000;
                            } else {
                                timeLeft = 8000;
                            }
                            backgroundLoaded = true;
                            return;
                        }
                        // Each mute toggle is written to record 2 at once through saveOptions.
                        if (endCount == 6) {
                            musicPlayer.setMuted(!musicPlayer.isMuted());
                            saveOptions();
                        }
                    }
                    // Keys 12 or 2 move the highlight up a row and wrap from row 0 to row 6; keys
                    // 13 or 8 move it down and wrap back to 0.
                    if (keyHeld[12] || keyHeld[2]) {
                        keyHeld[12] = false;
                        keyHeld[2] = false;
                        if (endCount > 0) {
                            endCount--;
                        } else {
                            endCount = 6;
                        }
                    }
                    if (keyHeld[13] || keyHeld[8]) {
                        keyHeld[13] = false;
                        keyHeld[8] = false;
                        if (endCount < 6) {
                            endCount++;
                        } else {
                            endCount = 0;
                        }
                    }
                    // Left keys flip the two toggles, step the level entry back (wrapping from 0
                    // to maxLevel) and toggle sound; on rows 0, 4 and 5 they do nothing.
                    if (keyHeld[14] || keyHeld[4]) {
                        keyHeld[14] = false;
                        keyHeld[4] = false;
                        if (endCount == 2) {
                            this.demoMode = 1 - this.demoMode;
                        }
                        if (endCount == 3) {
                            bulletCount = 1 - bulletCount;
                        }
                        if (endCount == 1) {
                            if (levelIndex > 0) {
                                levelIndex--;
                            } else {
                                levelIndex = maxLevel;
                            }
                        }
                        if (endCount == 6) {
                            musicPlayer.setMuted(!musicPlayer.isMuted());
                            saveOptions();
                        }
                    }
                    // Right keys step forward on rows 1, 2, 3 and 6 but never open a screen or
                    // start the game.
                    if (keyHeld[15] || keyHeld[6] || keyHeld[17]) {
                        keyHeld[17] = false;
                        keyHeld[15] = false;
                        keyHeld[6] = false;
                        if (endCount == 2) {
                            this.demoMode = 1 - this.demoMode;
                        }
                        if (endCount == 3) {
                            bulletCount = 1 - bulletCount;
                        }
                        if (endCount == 1) {
                            if (levelIndex < maxLevel) {
                                levelIndex++;
                            } else {
                                levelIndex = 0;
                            }
                        }
                        if (endCount == 6) {
                            musicPlayer.setMuted(!musicPlayer.isMuted());
                            saveOptions();
                        }
                    }
                    // Every menu frame, including one where a screen has just closed, is shown
                    // here.
                    TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                    renderFrame(cameraX, cameraY);
                    /// overflow protection
                    if (curFrame > 2147483646) {
                        // Resetting before the increment keeps curFrame non-negative; a negative
                        // value would give negative remainders and colours outside the pulse
                        // range.
                        curFrame = 0;
                    }
                    curFrame++;
                }
                return;
            }
            /// Title screen with scrolling squares
            this.graphics.drawImage(this.titleBackImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // Starting at i = -1 keeps a square entering from the left. With s = curFrame % 12 +
            // 12i, x is s plus s/2, so squares sit 18 pixels apart; at frame 5 the i = 0 square is
            // at 5 + 2 = 7.
            for (int i = -1; i < 10; i++) {
                this.graphics.fillRect(curFrame % 12 + i * 12 + (curFrame % 12 + i * 12 >> 1), 3, 9, 9);
                // The second row sits 12 pixels above the image's bottom edge.
                this.graphics.fillRect(curFrame % 12 + i * 12 + (curFrame % 12 + i * 12 >> 1), this.titleImage.getHeight() - 9 - 3, 9, 9);
            }
            // The background is drawn after the squares and covers them wherever it is opaque.
            this.graphics.drawImage(this.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // While pauseDelay counts down, frames are drawn but not shown.
            if (pauseDelay != 0) {
                pauseDelay--;
            } else {
                TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                renderFrame(cameraX, cameraY);
            }
            /// overflow protection
            if (curFrame > 2147483646) {
                curFrame = 0;
            }
            // finished is checked only after a frame is drawn, so exit takes effect at the end of
            // the current pass.
            if (finished) {
                return;
            }
            curFrame++;
        }
    }

    /**
     * Compares the command label with each label field in separate ifs, so a label that matches
     * several fields runs every matching branch.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (okLabel.equals(command.getLabel())) {
            // okLabel and buttonOther both become keyHeld[17], the menu's select.
            keyHeld[17] = true;
        }
        if (buttonOther.equals(command.getLabel())) {
            keyHeld[17] = true;
        }
        if (muteLabel.equals(command.getLabel())) {
            // Swapping to unmuteLabel first lets the next press of the same key undo this one.
            StringTableLoader.setSoftKeys(this, unmuteLabel, resumeLabel);
            try {
                // A failure while muting is ignored, and the setting is still saved.
                musicPlayer.mute();
            } catch (Exception e) {}
            saveOptions();
        }
        if (unmuteLabel.equals(command.getLabel())) {
            StringTableLoader.setSoftKeys(this, muteLabel, resumeLabel);
            try {
                musicPlayer.unmute();
            } catch (Exception e) {}
            saveOptions();
        }
        // Only sets the flag; the menu and title loops see it on their next check.
        if (exitLabel.equals(command.getLabel())) {
            finished = true;
        }
        if (resumeLabel.equals(command.getLabel())) {
            try {
                StringTableLoader.setSoftKeys(this, " ", " ");
                paused2 = false;
                running = false;
                musicPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Offers unmute or mute to match the current sound state, so the label always names the
        // action it performs, and sets paused2.
        if (titleText.equals(command.getLabel())) {
            if (musicPlayer.isMuted()) {
                StringTableLoader.setSoftKeys(this, unmuteLabel, resumeLabel);
            } else {
                StringTableLoader.setSoftKeys(this, muteLabel, resumeLabel);
            }
            paused2 = true;
        }
        if (helpLabel.equals(command.getLabel())) {
            // The help key ends the controls and credits screens through keyHeld[18].
            keyHeld[18] = true;
        }
    }

    /// Draws a sprite relative to the indexed object, mirrored when it faces the other way
    private void drawIndexedSprite(boolean ambush, int frame, int dx, int dy) {
        // Nothing is drawn while pauseDelay is nonzero.
        if (pauseDelay != 0) {
            return;
        }
        // Position is enemyX and enemyY2 minus scrollX2 and scrollY2. When enemyFacing is nonzero
        // the flip flag is inverted and dx becomes -dx - 8, so with x 100, zero offsets and dx 4
        // the sprite lands at 104 one way and 88 the other.
        if (enemyFacing[activeIndex] == 0) {
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, ambush, frame), (short) (enemyX[activeIndex] - scrollX2 + dx), (short) (enemyY2[activeIndex] - scrollY2 + dy));
        } else {
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, !ambush, frame), (short) (enemyX[activeIndex] - scrollX2 - dx - 8), (short) (enemyY2[activeIndex] - scrollY2 + dy));
        }
    }

    /// Draws a sprite relative to the player, mirrored when it faces the other way
    private void drawBaseSprite(boolean ambush, int frame, int dx, int dy) {
        if (pauseDelay != 0) {
            return;
        }
        // Mirrors the same way as drawIndexedSprite but works from playerX and playerY with
        // no offset subtracted; a nonzero cameraX2 selects the mirrored form.
        if (cameraX2 == 0) {
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, ambush, frame), (short) (playerX + dx), (short) (playerY + dy));
        } else {
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, !ambush, frame), (short) (playerX - dx - 8), (short) (playerY + dy));
        }
    }

    /**
     * Reads or creates the sound setting in record 2, where byte 0 means muted and 1 means sound
     * on.
     */
    private void loadOptions() {
        try {
            /// open save file
            recordStore = RecordStore.openRecordStore("S", true);
            // Exactly one record means only progress exists yet, so record 2 is created from the
            // player's current state; a store with no deleted records hands out ID 2 next.
            if (recordStore.getNumRecords() == 1) {
                byte[] b = new byte[1];
                if (musicPlayer.isMuted()) {
                    b[0] = 0;
                } else {
                    b[0] = 1;
                }
                recordStore.addRecord(b, 0, 1);
            } else {
                byte[] b = new byte[1];
                // Any other count reads record 2 into b; if that fails the error is printed and
                // the player's mute state stays as it was.
                recordStore.getRecord(2, b, 0);
                if (b[0] == 0) {
                    musicPlayer.setMuted(true);
                } else {
                    musicPlayer.setMuted(false);
                }
            }
            // If an earlier call throws, this close is skipped.
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites record 2 with the current mute state, using the same encoding as loadOptions; if
     * record 2 does not exist, setRecord throws and the error is printed.
     */
    private void saveOptions() {
        try {
            /// open save file
            recordStore = RecordStore.openRecordStore("S", true);
            byte[] b = new byte[1];
            if (musicPlayer.isMuted()) {
                b[0] = 0;
            } else {
                b[0] = 1;
            }
            recordStore.setRecord(2, b, 0, 1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills gameData[0] from record 1, creating it with 0 on first run so a fresh store reaches
     * only the first menu entry.
     */
    private void loadProgress() {
        try {
            /// open save file
            recordStore = RecordStore.openRecordStore("S", true);
            if (recordStore.getNumRecords() == 0) {
                gameData[0] = 0;
                recordStore.addRecord(gameData, 0, 1);
            } else {
                // getRecord copies into gameData from offset 0; a record longer than one byte does
                // not fit, and the exception is swallowed.
                recordStore.getRecord(1, gameData, 0);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Writes the one-byte gameData to record 1; errors are swallowed, so a failed save leaves the
     * old value stored.
     */
    private void saveProgress() {
        try {
            /// open save file
            recordStore = RecordStore.openRecordStore("S", true);
            recordStore.setRecord(1, gameData, 0, 1);
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

	/*
	 * Draws a scrolling tile-map game view. TileCanvas helpers work in a 120-pixel logical space,
	 * while direct Graphics calls use a one-and-a-half scale: 12-pixel cells on a 180-pixel screen.
	 * redraw keeps a wrapped 16-by-14-cell tile buffer in step with the pixel scroll. When the scroll
	 * crosses an 8-pixel boundary it loads only the newly exposed column or row, then copies the
	 * visible window out, draws the scene and the HUD, and ends in renderFrame. renderFrame paces
	 * frames, applies the scroll and polls keys. Commands live in two local slots that drawSoftKeys
	 * paints along the bottom edge.
	 */

	private void redraw() {
		if (this.fadeAlpha % 2 != 0) {
			this.graphics.setColor(16777215);
			this.graphics.fillRect(0, 24, 180, 156);
			TileCanvas.drawBlockArea(0, 16, 120, 104, 0, 16);
		} else {
			if (this.menuIndex == 1) {
				this.drawX = this.scrollX2;
				this.drawY = this.scrollY2;
				// Full rebuild: each map cell lands in buffer cell (map column mod 16, map row mod
				// 14 + 2). The +2 skips the two 8-pixel HUD rows, so the buffer wraps the same way
				// the incremental updates below expect.
				for (int row = 0; row < 14; row++) {
					for (int col = 0; col < 16; col++) {
						int index = (col + this.scrollX2 / 8 + (row + this.scrollY2 / 8) * this.bonusScore) * 2;
						if ((this.imageBuffer[index] & 0x80) == 0) {
							if ((this.imageBuffer[index] & 0x40) == 0) {
								TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, this.imageBuffer[(index + 1)] & 0xFF), 
										(short)((col + this.scrollX2 / 8) % 16), 
										(short)((row + this.scrollY2 / 8) % 14 + 2));
							}
							else {
								TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, true, this.imageBuffer[(index + 1)] & 0xFF), 
										(short)((col + this.scrollX2 / 8) % 16), 
										(short)((row + this.scrollY2 / 8) % 14 + 2));
							}
						} else {
							this.graphics.setColor(0);
							// Cell position times 8 plus half of that equals times 12, mapping an
							// 8-pixel buffer cell to its 12-pixel screen square.
							this.graphics.fillRect((col + this.scrollX2 / 8) % 16 * 8 + ((col + this.scrollX2 / 8) % 16 * 8 >> 1), 
									((row + this.scrollY2 / 8) % 14 + 2) * 8 + (((row + this.scrollY2 / 8) % 14 + 2) * 8 >> 1), 
									12, 12);
						}
					}
				}
				this.menuIndex = 2;
				// After a rebuild the sprite set for the current boss phase is reloaded, phase n
				// using set n-1; phase 0 loads none.
				if (this.bossPhase2 > 0)
					loadSpriteSet(this.bossPhase2 - 1);
			}
			if (this.scrollX2 != this.lastPlayerX) {
				// Only crossing an 8-pixel boundary exposes new tiles; smaller moves just shift
				// the copy window below, though lastPlayerX is still updated.
				if (this.scrollX2 / 8 != this.lastPlayerX / 8) {
					if (this.walkDir == 0) {
						int column = this.scrollX2 / 8 + 15;
						for (int row = this.scrollY2 / 8; row < this.scrollY2 / 8 + 14; row++) {
							// The new column goes into the buffer cell just left of the new left
							// edge, the cell that wraps round to become the right edge; for
							// example, scrollX2 = 8 loads map column 16 into cell 0. When the left
							// edge sits on cell 0 that formula would give -1, so cell 15 is used
							// instead; scrollX2 = 128 loads column 31 into cell 15.
							if (this.scrollX2 / 8 % 16 == 0) {
								if ((this.imageBuffer[((column + row * this.bonusScore) * 2)] & 0x80) == 0)
								{
									if ((this.imageBuffer[((column + row * this.bonusScore) * 2)] & 0x40) == 0) {
										TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, this.imageBuffer[((column + row * this.bonusScore) * 2 + 1)] & 
												0xFF), (short)15, (short)(row % 14 + 2));
									}
									else {
										TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, true, this.imageBuffer[((column + row * this.bonusScore) * 2 + 1)] & 
												0xFF), (short)15, (short)(row % 14 + 2));
									}
								} else {
									this.graphics.setColor(0);
									this.graphics.fillRect(180, (row % 14 + 2) * 8 + ((row % 14 + 2) * 8 >> 1), 
											12, 12);
								}
							}
							else if ((this.imageBuffer[((column + row * this.bonusScore) * 2)] & 0x80) == 0) {
								if ((this.imageBuffer[((column + row * this.bonusScore) * 2)] & 0x40) == 0) {
									TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, this.imageBuffer[((column + row * this.bonusScore) * 2 + 1)] & 
											0xFF), 
											(short)(this.scrollX2 % 128 / 8 - 1), 
											(short)(row % 14 + 2));
								}
								else {
									TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, true, this.imageBuffer[((column + row * this.bonusScore) * 2 + 1)] & 
											0xFF), 
											(short)(this.scrollX2 % 128 / 8 - 1), 
											(short)(row % 14 + 2));
								}
							} else {
								this.graphics.setColor(0);
								this.graphics.fillRect((this.scrollX2 % 128 / 8 - 1) * 8 + ((this.scrollX2 % 128 / 8 - 1) * 8 >> 1), 
										(row % 14 + 2) * 8 + ((row % 14 + 2) * 8 >> 1), 
										12, 12);
							}
						}
					} else {
						// Scrolling the other way, the map column at the new left edge is written
						// straight into its own wrapped cell, scrollX2 mod 128 divided by 8.
						int column = this.scrollX2 / 8;
						for (int row = this.scrollY2 / 8; row < this.scrollY2 / 8 + 14; row++) {
							if ((this.imageBuffer[((column + row * this.bonusScore) * 2)] & 0x80) == 0) {
								if ((this.imageBuffer[((column + row * this.bonusScore) * 2)] & 0x40) == 0) {
									TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, this.imageBuffer[((column + row * this.bonusScore) * 2 + 1)] & 
											0xFF), 
											(short)(this.scrollX2 % 128 / 8), 
											(short)(row % 14 + 2));
								}
								else {
									TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, true, this.imageBuffer[((column + row * this.bonusScore) * 2 + 1)] & 
											0xFF), 
											(short)(this.scrollX2 % 128 / 8), 
											(short)(row % 14 + 2));
								}
							} else {
								this.graphics.setColor(0);
								this.graphics.fillRect(this.scrollX2 % 128 / 8 * 8 + (this.scrollX2 % 128 / 8 * 8 >> 1), 
										(row % 14 + 2) * 8 + ((row % 14 + 2) * 8 >> 1), 
										12, 12);
							}
						}
					}
				}
				this.lastPlayerX = this.scrollX2;
			}
			if (this.scrollY2 != this.lastPlayerY) {
				if (this.scrollY2 / 8 != this.lastPlayerY / 8) {
					if (this.scrollDir == 0) {
						// Vertical counterpart: the row 13 tiles below the top goes into the
						// buffer row just above the new top, offset by the two HUD rows. When the
						// top is on buffer row 0 the target is row 15 (13 + 2); for example,
						// scrollY2 = 112 loads map row 27 into row 15.
						int rowTile = this.scrollY2 / 8 + 13;
						for (int col = this.scrollX2 / 8; col < this.scrollX2 / 8 + 16; col++) {
							if (this.scrollY2 / 8 % 14 == 0) {
								if ((this.imageBuffer[((col + rowTile * this.bonusScore) * 2)] & 0x80) == 0)
								{
									if ((this.imageBuffer[((col + rowTile * this.bonusScore) * 2)] & 0x40) == 0) {
										TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, this.imageBuffer[((col + rowTile * this.bonusScore) * 2 + 1)] & 
												0xFF), 
												(short)(col % 16), 
												(short)15);
									}
									else {
										TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, true, this.imageBuffer[((col + rowTile * this.bonusScore) * 2 + 1)] & 
												0xFF), 
												(short)(col % 16), 
												(short)15);
									}
								} else {
									this.graphics.setColor(0);
									this.graphics.fillRect(col % 16 * 8 + (col % 16 * 8 >> 1), 180, 12, 12);
								}
							}
							else if ((this.imageBuffer[((col + rowTile * this.bonusScore) * 2)] & 0x80) == 0) {
								if ((this.imageBuffer[((col + rowTile * this.bonusScore) * 2)] & 0x40) == 0) {
									TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, this.imageBuffer[((col + rowTile * this.bonusScore) * 2 + 1)] & 
											0xFF), 
											(short)(col % 16), 
											(short)(this.scrollY2 % 112 / 8 - 1 + 2));
								}
								else {
									TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, true, this.imageBuffer[((col + rowTile * this.bonusScore) * 2 + 1)] & 
											0xFF), 
											(short)(col % 16), 
											(short)(this.scrollY2 % 112 / 8 - 1 + 2));
								}
							} else {
								this.graphics.setColor(0);
								this.graphics.fillRect(col % 16 * 8 + (col % 16 * 8 >> 1), 
										(this.scrollY2 % 112 / 8 - 1 + 2) * 8 + ((this.scrollY2 % 112 / 8 - 1 + 2) * 8 >> 1), 
										12, 12);
							}
						}
					} else {
						// Scrolling up, the new top map row goes into its own wrapped buffer row,
						// scrollY2 mod 112 divided by 8, plus 2.
						int rowTile = this.scrollY2 / 8;
						for (int col = this.scrollX2 / 8; col < this.scrollX2 / 8 + 16; col++) {
							if ((this.imageBuffer[((col + rowTile * this.bonusScore) * 2)] & 0x80) == 0) {
								if ((this.imageBuffer[((col + rowTile * this.bonusScore) * 2)] & 0x40) == 0) {
									TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, false, this.imageBuffer[((col + rowTile * this.bonusScore) * 2 + 1)] & 
											0xFF), 
											(short)(col % 16), 
											(short)(this.scrollY2 % 112 / 8 + 2));
								}
								else {
									TileCanvas.drawCell(TileCanvas.packTile(0, false, 0, false, true, this.imageBuffer[((col + rowTile * this.bonusScore) * 2 + 1)] & 
											0xFF), 
											(short)(col % 16), 
											(short)(this.scrollY2 % 112 / 8 + 2));
								}
							} else {
								this.graphics.setColor(0);
								this.graphics.fillRect(col % 16 * 8 + (col % 16 * 8 >> 1), 
										(this.scrollY2 % 112 / 8 + 2) * 8 + ((this.scrollY2 % 112 / 8 + 2) * 8 >> 1), 
										12, 12);
							}
						}
					}
				}
				this.lastPlayerY = this.scrollY2;
			}
			// Copy the wrapped tile buffer to the screen in up to four pieces
			if (this.scrollX2 % 128 <= 8) {
				// The buffer is 128 pixels wide and 112 tall, starting at y 16, and the view is
				// 120 by 104. An offset of up to 8 on an axis therefore fits without wrapping;
				// beyond that, the part past the buffer edge is taken from its start.
				if (this.scrollY2 % 112 <= 8) {
					TileCanvas.drawBlockArea(this.scrollX2 % 128, 16 + this.scrollY2 % 112, 120, 104, 0, 16);
				} else {
					TileCanvas.drawBlockArea(this.scrollX2 % 128, 16 + this.scrollY2 % 112, 120, 112 - this.scrollY2 % 112, 0, 16);
					TileCanvas.drawBlockArea(this.scrollX2 % 128, 16, 120, 104 - (112 - this.scrollY2 % 112), 0, 128 - this.scrollY2 % 112);
				}
			}
			else if (this.scrollY2 % 112 <= 8) {
				TileCanvas.drawBlockArea(this.scrollX2 % 128, 16 + this.scrollY2 % 112, 128 - this.scrollX2 % 128, 104, 0, 16);
				// Example: with scrollX2 mod 128 = 40, buffer x 40 to 127 (88 wide) goes to screen
				// x 0, then buffer x 0 to 31 goes to screen x 88, filling all 120 pixels.
				TileCanvas.drawBlockArea(0, 16 + this.scrollY2 % 112, 120 - (128 - this.scrollX2 % 128), 104, 128 - this.scrollX2 % 128, 16);
			} else {
				// Both axes wrap, so four corner pieces together make up the 120-by-104 view.
				TileCanvas.drawBlockArea(this.scrollX2 % 128, 16 + this.scrollY2 % 112, 128 - this.scrollX2 % 128, 112 - this.scrollY2 % 112, 0, 16);
				TileCanvas.drawBlockArea(this.scrollX2 % 128, 16, 128 - this.scrollX2 % 128, 104 - (112 - this.scrollY2 % 112), 0, 128 - this.scrollY2 % 112);

				TileCanvas.drawBlockArea(0, 16 + this.scrollY2 % 112, 120 - (128 - this.scrollX2 % 128), 112 - this.scrollY2 % 112, 128 - this.scrollX2 % 128, 16);
				TileCanvas.drawBlockArea(0, 16, 120 - (128 - this.scrollX2 % 128), 104 - (112 - this.scrollY2 % 112), 128 - this.scrollX2 % 128, 128 - this.scrollY2 % 112);
			}
			drawScene();
		}
		// The HUD is drawn only while lastAction is 0. Digits are 8-pixel glyphs from row 128 of
		// the tile source, digit d at x 32 + 8d.
		if (this.lastAction == 0) {
			TileCanvas.drawBlockArea(104, 0, 16, 16, 104, 0);
			TileCanvas.drawBlockArea(0, 128, 8, 8, 72, 0);
			// timeLeft is shown divided by 20 as three digits; for example, 4680 shows 234.
			TileCanvas.drawBlockArea(this.timeLeft / 20 / 100 * 8 + 32, 128, 8, 8, 80, 0);
			TileCanvas.drawBlockArea(this.timeLeft / 20 % 100 / 10 * 8 + 32, 128, 8, 8, 88, 0);
			TileCanvas.drawBlockArea(this.timeLeft / 20 % 10 * 8 + 32, 128, 8, 8, 96, 0);

			// With no boss health left, the top line shows six score digits, the score taken
			// modulo a million; otherwise it shows the orange boss bar.
			if (this.bossHealth <= 0) {
				TileCanvas.drawBlockArea(24, 128, 8, 8, 0, 0);
				TileCanvas.drawBlockArea(64, 0, 8, 8, 8, 0);
				TileCanvas.drawBlockArea(this.score % 1000000 / 100000 * 8 + 32, 128, 8, 8, 16, 0);
				TileCanvas.drawBlockArea(this.score % 100000 / 10000 * 8 + 32, 128, 8, 8, 24, 0);
				TileCanvas.drawBlockArea(this.score % 10000 / 1000 * 8 + 32, 128, 8, 8, 32, 0);
				TileCanvas.drawBlockArea(this.score % 1000 / 100 * 8 + 32, 128, 8, 8, 40, 0);
				TileCanvas.drawBlockArea(this.score % 100 / 10 * 8 + 32, 128, 8, 8, 48, 0);
				TileCanvas.drawBlockArea(this.score % 10 * 8 + 32, 128, 8, 8, 56, 0);
				this.graphics.setColor(0);
				this.graphics.fillRect(96, 0, 12, 12);
				TileCanvas.drawBlockArea(64, 0, 8, 8, 64, 0);
			} else {
				TileCanvas.drawBlockArea(8, 128, 8, 8, 0, 0);
				this.graphics.setColor(0);
				this.graphics.fillRect(12, 0, 96, 12);
				this.graphics.setColor(16744448);
				// The bar is health times 6 screen pixels wide, so 16 points fill the 96-pixel
				// black background at x 12.
				this.graphics.fillRect(12, 1, this.bossHealth * 4 + (this.bossHealth * 4 >> 1), 9);
				TileCanvas.drawBlockArea(8, 0, 64, 8, 8, 0);
			}

			this.graphics.setColor(0);
			TileCanvas.drawBlockArea(80, 8, 8, 8, 80, 8);
			// Only the last two digits of coins are shown; 123 shows 23.
			TileCanvas.drawBlockArea(this.coins % 100 / 10 * 8 + 32, 128, 8, 8, 88, 8);
			TileCanvas.drawBlockArea(this.coins % 10 * 8 + 32, 128, 8, 8, 96, 8);

			TileCanvas.drawBlockArea(16, 128, 8, 8, 0, 8);
			this.graphics.setColor(0);
			this.graphics.fillRect(12, 12, 96, 12);
			this.graphics.setColor(16711680);
			// The player health bar uses the same 6 pixels per point as the boss bar, one line
			// lower.
			this.graphics.fillRect(12, 13, this.healthBarValue * 4 + (this.healthBarValue * 4 >> 1), 9);
			TileCanvas.drawBlockArea(8, 8, 72, 8, 8, 8);
			this.graphics.setColor(0);
		}
		renderFrame(this.cameraX, this.cameraY);
	}

	/**
	 * Draws a white outline and a red fill n plus half of n pixels wide; for example, n = 60 gives
	 * 90.
	 */
	private void drawProgressBar(int n) {
		this.graphics.setColor(16777215);
		this.graphics.drawRect(30, 129, 120, 12);
		this.graphics.setColor(16711680);
		this.graphics.fillRect(33, 132, n + (n >> 1), 7);
		TileCanvas.drawBlockArea(20, 86, 86, 12, 20, 80);
		this.graphics.setColor(0);
	}

	/**
	 * Clears to black, writes three help lines at the top and the fourth near the bottom, spaced
	 * by the renderer's font height, then adds the progress bar for n and presents the frame.
	 * helpLines needs at least four entries.
	 */
	private void drawOverlay(int n) {
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 180, 180);
		this.graphics.setColor(16777215);
		int lineHeight = this.textRenderer.getFontHeight();
		drawCenteredText(this.helpLines[0], 12);
		drawCenteredText(this.helpLines[1], 12 + lineHeight);
		drawCenteredText(this.helpLines[2], 12 + lineHeight * 2);
		drawCenteredText(this.helpLines[3], 123 - lineHeight - 5);
		TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
		drawProgressBar(n);
		renderFrame(this.cameraX, this.cameraY);
	}

	/**
	 * Centres s at x 90, the middle of the 180-pixel screen, with n the top of the text.
	 */
	private void drawCenteredText(String s, int n) {
		this.textRenderer.drawString(s, 90, n, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * A pending clear happens at once only when the game is not running, or is busy or paused.
	 * During play it is deferred by setting fadeAlpha to 1, and clearPending stays set.
	 */
	private void renderFrame(int x, int y) {
		if (this.clearPending) {
			if ((!this.running) || (this.busy) || (this.paused2) || (this.busy2))
			{
				this.clearPending = false;
				this.graphics.setColor(16777215);
				this.graphics.fillRect(0, 0, 180, 180);
				TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
			} else {
				this.fadeAlpha = 1;
			}
		}
		// Throttle to at most one frame per frameDelayMs
		this.frameStartTime = System.currentTimeMillis();
		// Sleeps for the time left until nextFrameTime, never more than frameDelayMs; for example,
		// now 1000 and nextFrameTime 1050 sleeps 50 ms. An interrupted sleep is ignored.
		if (this.frameStartTime < this.nextFrameTime) {
			try {
				Thread.sleep(this.nextFrameTime - this.frameStartTime > this.frameDelayMs ? this.frameDelayMs : this.nextFrameTime - this.frameStartTime);
			} catch (Exception e) {
			}
		}
		// The next deadline is measured from after the sleep, so time spent building the next
		// frame counts toward its delay.
		this.nextFrameTime = (System.currentTimeMillis() + this.frameDelayMs);
		setScroll(x, y);
		// suspend runs unless needsUpdate is set; key states are refreshed either way.
		if (!this.needsUpdate)
			suspend();
		updateKeyStates();
	}

	/**
	 * Keeps commands in local slots instead of passing them to the Displayable. Only priorities 1
	 * and 2 are recorded, a new command replaces the old one in its slot, and null or other
	 * priorities are ignored.
	 */
	public void addCommand(Command cmd) {
		if (cmd != null)
			if (cmd.getPriority() == 1)
				this.commands[0] = cmd;
			else if (cmd.getPriority() == 2)
				this.commands[1] = cmd;
	}

	/**
	 * Matches by identity; a command in neither slot changes nothing.
	 */
	public void removeCommand(Command cmd) {
		if (cmd == this.commands[0])
			this.commands[0] = null;
		else if (cmd == this.commands[1])
			this.commands[1] = null;
	}

	/**
	 * Paints a soft-key strip one label-font line high along the bottom of g: a black background,
	 * the left label from x 2 and the right label right-aligned, each clipped to its half. An
	 * empty label leaves its half black. The clip is reset at the end so later drawing is not
	 * confined to the strip.
	 */
	public void drawSoftKeys(Graphics g)
	{
		g.setFont(this.labelFont);

		g.setClip(0, getHeight() - this.labelFont.getHeight(), getWidth(), this.labelFont.getHeight());

		g.setColor(-1);

		g.setColor(-16777216);
		g.fillRect(0, getHeight() - this.labelFont.getHeight(), getWidth(), this.labelFont.getHeight());

		g.setClip(0, getHeight() - this.labelFont.getHeight(), (getWidth() >> 1) - 2, this.labelFont.getHeight());

		if (this.commands[0] != null) {
			if (this.commands[0].getLabel().length() == 0) {
				g.setColor(-16777216);
				g.fillRect(0, getHeight() - this.labelFont.getHeight(), (getWidth() >> 1) - 2, this.labelFont.getHeight());
			}
			else {
				g.setColor(-4469505);
				g.drawString(this.commands[0].getLabel(), 2, getHeight() - this.labelFont.getHeight() + 1, 0);
			}
		}

		g.setClip((getWidth() >> 1) - 2, getHeight() - this.labelFont.getHeight(), (getWidth() >> 1) + 2, this.labelFont.getHeight());

		if (this.commands[1] != null) {
			int labelWidth = this.labelFont.stringWidth(this.commands[1].getLabel());
			if (this.commands[1].getLabel().length() == 0) {
				g.setColor(-16777216);
				g.fillRect((getWidth() >> 1) - 2, getHeight() - this.labelFont.getHeight(), (getWidth() >> 1) - 2, this.labelFont.getHeight());
			}
			else {
				g.setColor(-4469505);
				// Right alignment: the label starts its own width plus 1 pixel left of the right
				// edge.
				g.drawString(this.commands[1].getLabel(), getWidth() - labelWidth - 1, getHeight() - this.labelFont.getHeight() + 1, 0);
			}
		}

		g.setClip(0, 0, getWidth(), 208);
	}
}
