/*
 * Runs one game session on its own thread. run() loads assets once, then repeats a per-frame
 * update. Each frame moves the player in world coordinates (screen position plus scroll offsets),
 * resolves platforms, stairs and barriers, and advances up to three thrown projectiles, ten enemy
 * slots and sixty item slots before calling refreshView(). Nearly all state lives in parallel
 * arrays indexed by slot, and bit 0x80 of a slot's flag byte marks it live. The loop reaches
 * renderFrame() and repaint() only while paused2 is set, and leaving it restarts the game at level
 * 0 through a nested run() call.
 */
import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as both the game thread body and the command listener. All per-frame state sits in the
 * private fields and parallel arrays below, so the frame update in run() reads and writes them
 * directly.
 */
public class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Used at the very end of run() to call notifyDestroyed() once the session is over.
     */
    public Test6 midlet;
    public String buttonLeft;
    public String buttonOther;
    public String buttonCenter;
    public String backText;
    public String exitLabel;
    /**
     * Level-clear tally clock. It is 0 during play and set to 1 when the defeated boss is touched.
     * It then rises by one per frame, with payouts from 40 on, and is set to -20 when nothing is
     * left to pay.
     */
    private int drawScreen;
    /**
     * When 0 or more, a sprite refresh also calls loadAnimFrames(0, activeKind); -1 skips that
     * call.
     */
    private int activeKind = -1;
    /**
     * When 0 or more, a sprite refresh also calls loadAnimFrames(1, hitIndex); -1 skips that call.
     */
    private int hitIndex = -1;
    /**
     * Per-level counts read by run(): index 2 is the number of platforms, 3 the number of barriers
     * and 4 the number of stairs.
     */
    private byte[] codeBuffer = new byte[5];
    /**
     * Enemy freeze timer. Weapon 1 sets it to 100 and it drops by one per frame; enemy movement
     * and spawners act only while it is 0.
     */
    private int deathCount;
    /**
     * Time left on the level. It drops by 1 per frame of play and the player dies when it reaches
     * 0; the tally later turns what remains into score, 2 units per point, in chunks of 20 or
     * more.
     */
    private int bankedPoints;
    /**
     * Player position on screen, with playerY at the feet. World position is playerX + scrollX2
     * and playerY + scrollY2, and every collision test uses the world values.
     */
    private int playerX;
    private int playerY;
    /**
     * 0 when not on stairs; otherwise 1 climbs up-right, 2 down-right, 3 up-left and 4 down-left,
     * each moving 2 px on both axes per frame.
     */
    private int climbState;
    /**
     * Index of the stair being climbed; its far end decides when climbState returns to 0.
     */
    private int hitIndex2;
    /**
     * Platforms: enemyX2 is the surface y, enemyY3 the left end and enemyType3 the right end, in
     * world pixels. Only the first codeBuffer[2] entries are read.
     */
    private int[] enemyX2 = new int[20];
    private int[] enemyY3 = new int[20];
    private int[] enemyType3 = new int[20];
    /**
     * Vertical barriers: x at bulletX, y span from bulletY to bulletLife. doorOpen true stops
     * rightward crossing and false stops leftward crossing; codeBuffer[3] entries are read.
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
     */
    private int[] enemyX = new int[10];
    private int[] enemyY2 = new int[10];
    private byte[] enemyType2 = new byte[10];
    /**
     * Bit 0x80 marks a live slot and bit 0x10 turns gravity off. With both low bits clear the
     * attack can hurt the enemy; with both set it cannot hurt the player.
     */
    private byte[] enemyFlags = new byte[10];
    private byte[] enemyFacing = new byte[10];
    /**
     * For enemy types -1 and -2, a non-negative value makes the slot release its drop; the kill
     * path sets it to 0.
     */
    private byte[] effectIds = new byte[10];
    private byte[] enemyTags = new byte[10];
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
     */
    private int[] itemX = new int[60];
    private int[] itemY = new int[60];
    private byte[] itemKind = new byte[60];
    /**
     * Bit 0x80 marks a live slot, bit 0x10 turns gravity off, and low bits 01 make the item
     * collectible by touch.
     */
    private byte[] itemFlags = new byte[60];
    /**
     * -1 means idle. 0 or more means armed, and spawners count frames in it.
     */
    private byte[] itemTarget = new byte[60];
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
     * Lifetime in frames. 0 means unlimited; any other value removes the item when it counts down
     * to 0.
     */
    private byte[] itemTimer = new byte[60];
    /**
     * Mixed counters. Index 10 turns 1 when the boss fight starts. While index 11 is 0 the boss
     * has a larger contact box; once it is set, touching the defeated boss ends the level. Index 8
     * counts boss hits.
     */
    private int[] scoreDigits = new int[12];
    /**
     * Each entry is lowered by one per gameplay frame until it reaches 0.
     */
    private byte[] hitTimers = new byte[10];
    /**
     * Passed to renderFrame() on frames where paused2 is set.
     */
    private int cameraY;
    private int cameraX;
    /**
     * Camera offsets in world pixels; adding them to the player's screen position gives its world
     * position.
     */
    private int scrollX2;
    private int scrollY2;
    /**
     * Bounds rightward scrolling: scrollX2 stops at (bonusScore - 15) * 8.
     */
    private int bonusScore;
    /**
     * Level height in run(). Values above 14 enable vertical scrolling with scrollY2 capped at
     * highScore * 8 - 104, and enemies that fall below highScore * 8 + 80 are removed.
     */
    private int highScore;
    /**
     * Player animation frame: the walk cycle 0..3, advancing every second frame, or the attack
     * frame 0..4.
     */
    private int layoutType;
    /**
     * Frame divider that makes layoutType advance on every second walking frame.
     */
    private int frameTick;
    private int menuIndex;
    /**
     * When non-zero, attack frames 0 and 1 use a short box around the player. A contact hit with
     * health above 2 then costs health without knockback.
     */
    private int bulletCount;
    /**
     * Non-zero makes key 18 cycle the selected weapon instead of starting a melee attack.
     */
    private int demoMode;
    /**
     * Facing: 0 for right, 1 for left. It decides the attack box side and the projectile
     * direction.
     */
    private int cameraX2;
    /**
     * 0 after a step to the right, 1 after a step to the left.
     */
    private int walkDir;
    /**
     * 1 after the view scrolls up, 0 after it scrolls down.
     */
    private int scrollDir;
    /**
     * Checked after renderLoop(); when set, run() skips play and ends the session.
     */
    private boolean finished;
    /**
     * Indexed key states. run() reads entries 1-4, 6-9, 12-15, 17 and 18, and clears 17 and 18
     * after acting so that a held key acts once.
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
    private boolean gameOver;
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
     */
    private int fadeAlpha;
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
    private int attackTop;
    private int hitBottom;
    private int hitBackground;
    /**
     * Frames of immunity to contact; contact damage is checked only while this is 0.
     */
    private int ammo;
    /**
     * 0 during the knockback flight and counted up after landing. With health 0, the death starts
     * at 5 and advanceLevel() runs at 65.
     */
    private int deathStage;
    /**
     * Frames since the player fell below the screen or ran out of time; at 60, advanceLevel()
     * runs.
     */
    private int coinCount;
    /**
     * Set to 4 when a fall ends on a platform. While positive, the hit point sits as low as when
     * ducking.
     */
    private int invulnerableTimer;
    /**
     * Player health. Each contact costs 2 and item group 14 refills it to 16; at 0, the knockback
     * ends in death.
     */
    private int healthBarValue;
    /**
     * Boss hit points: 16 when the fight starts, minus 2 per hit.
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
    /**
     * Countdown from 3 after a throw starts; the projectile launches on the frame it reaches 0.
     */
    private int bossY;
    /**
     * Pending weapon switch, applied once activeCount is 0; while non-zero it blocks new throws.
     */
    private int bossDir;
    /**
     * Three projectile slots. weaponLevels holds the type (0 = free), itemPhase the direction,
     * enemyCenterX and enemyY the world position, enemyTimer a speed in hundredths, and enemyType
     * a frame counter.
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
     */
    private int bossPhase;
    /**
     * Current level; the exit tables are read at levelIndex * 2 and levelIndex * 2 + 1.
     */
    private int levelIndex;
    /**
     * Per-level pairs of world x values. Entry levelIndex * 2 is matched within 8 px for the
     * forward exit; entry levelIndex * 2 + 1 must match exactly for the way back.
     */
    private int[] noteLengths = {458, 0, 1096, 0, 72, 0, 392, 80, 504, 392, 0, 0, 80, 0, 24, 320, 56, 0, 20, 48, 568, 0, 0, 456};
    /**
     * World y values paired with noteLengths; exits require an exact y match.
     */
    private int[] noteVelocities = {112, 0, 48, 0, 120, 0, 24, 32, 48, 120, 0, 0, 32, 0, 64, 128, 24, 0, 112, 176, 24, 0, 0, 120};
    /**
     * Source of the random horizontal offsets for kind -8 spawns.
     */
    private Random random = new Random();
    /**
     * 0 up to level 5 and 8 above it; it picks looping music track 4 or 5.
     */
    private int exitMode;
    private Graphics graphics = null;
    /**
     * Raised on the first run() call so that loadAssets() is skipped by the nested restart call.
     */
    private int frameIndex = 0;
    /**
     * The frame loop runs while this is true; run() itself only sets it to true.
     */
    private boolean running;
    /**
     * Most of its calls here sit inside try blocks with empty handlers, so a sound exception does
     * not end the frame.
     */
    private SoundPlayer musicPlayer;
    /**
     * When set, the next gameplay frame calls updateState() once and then clears it.
     */
    public boolean cheatActivated;
    /**
     * When set, enemy contact costs no health, though knockback and immunity still apply.
     */
    public boolean godMode;
    /**
     * Frames left of forced sprite reloading at the top of the loop.
     */
    private int lastAction;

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
                // calls refreshView(). This runs even while paused2 is set.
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
                    refreshView();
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
                            if (this.bankedPoints >= 2000) {
                                this.bankedPoints -= 2000;
                                this.score += 1000;
                            } else if (this.bankedPoints >= 200) {
                                this.bankedPoints -= 200;
                                this.score += 100;
                            } else if (this.bankedPoints >= 20) {
                                this.bankedPoints -= 20;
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
                    if (!this.paused && this.noteLengths[this.levelIndex * 2 + 1] == this.playerX + this.scrollX2
                            && this.noteVelocities[this.levelIndex * 2 + 1] == this.playerY + this.scrollY2) {
                        this.menuIndex = 3;
                        this.levelIndex--;
                        loadLevel(this.levelIndex);
                    }
                    // Forward exit: world x within 8 of the even entry with an exact y match, or
                    // the tally reaching -1. On level 4, the even entry of level 2 also counts, as
                    // an exact point.
                    if (!this.paused && (this.noteLengths[this.levelIndex * 2] - 8 <= this.playerX + this.scrollX2
                            && this.noteLengths[this.levelIndex * 2] + 8 >= this.playerX + this.scrollX2
                            && this.noteVelocities[this.levelIndex * 2] == this.playerY + this.scrollY2
                            || this.drawScreen == -1
                            || this.levelIndex == 4 && this.noteLengths[this.levelIndex * 2 - 4] == this.playerX + this.scrollX2
                            && this.noteVelocities[this.levelIndex * 2 - 4] == this.playerY + this.scrollY2)) {
                        // At that alternate point levelIndex drops by 2 before updateState(), so
                        // updateState() sees level 2. The normal exit leaves levelIndex unchanged
                        // here.
                        if (this.levelIndex == 4 && this.noteLengths[this.levelIndex * 2 - 4] == this.playerX + this.scrollX2) {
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
                        if (this.hitTimers[i] > 0) {
                            this.hitTimers[i]--;
                        }
                    }
                    // Starting a climb takes keys 2 or 12 while standing on the ground. A stair
                    // qualifies when world y equals its bottom y and world x is within 8 of its
                    // bottom x, and the player snaps to that x. If several stairs match, the last
                    // one in the table wins.
                    if (!this.paused && (this.keyHeld[2] || this.keyHeld[12]) && !this.falling && !this.jumping
                            && this.climbState == 0) {
                        this.invulnerableTimer = 0;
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
                                this.hitIndex2 = i;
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
                                this.hitIndex2 = i;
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
                    if (!this.crouching && this.invulnerableTimer <= 0) {
                        if (this.jumping) {
                            this.hitTop = this.playerY + this.scrollY2 - 18;
                        } else {
                            this.hitTop = this.playerY + this.scrollY2 - 14;
                        }
                    } else {
                        this.hitTop = this.playerY + this.scrollY2 - 10;
                    }
                    // attack box in front of the player
                    if (this.crouching2 && !this.gameOver) {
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
                    if (this.invulnerableTimer > 0) {
                        this.invulnerableTimer--;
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
                                this.ammo = 40;
                            } else if (this.deathStage == 5) {
                                this.ammo = 0;
                                loadTilesC();
                                try {
                                    this.musicPlayer.playTrackOnce(3, 0);
                                } catch (Exception e) {}
                            } else if (this.deathStage >= 65) {
                                advanceLevel();
                                // continue skips the rest of this frame, including refreshView(),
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
                        this.invulnerableTimer = 0;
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
                        if (this.bankedPoints > 0) {
                            this.bankedPoints--;
                        }
                        // Falling below screen y 152 or running out of time starts the death once
                        // (while coinCount is 0) and stops horizontal motion. coinCount then
                        // counts frames until advanceLevel() at 60.
                        if (this.playerY > 152 || this.bankedPoints <= 0) {
                            tx = 0;
                            if (this.coinCount == 0) {
                                this.paused = true;
                                this.deathStage = 5;
                                this.healthBarValue = 0;
                                loadTilesC();
                                try {
                                    this.musicPlayer.playTrackOnce(3, 0);
                                } catch (Exception e) {}
                            }
                            if (++this.coinCount == 60) {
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
                        // through deathCount.
                        if (this.bossPhase2 == 1 && this.coins >= 5 && this.bossDir == 0 && !this.keyHeld[18]) {
                            this.coins -= 5;
                            this.deathCount = 100;
                        } else if (this.bossPhase2 > 1 && this.coins > 0 && this.bossDir == 0 && !this.keyHeld[18]
                                && this.bossHealth2 > this.activeCount) {
                            // Other weapons cost 1 coin and need fewer projectiles active than
                            // bossHealth2. activeCount counts the throw at once, and the
                            // projectile appears 3 frames later when bossY runs out.
                            this.coins--;
                            this.gameOver = true;
                            this.crouching2 = true;
                            this.frameTick = 0;
                            this.layoutType = 0;
                            this.activeCount++;
                            this.bossY = 3;
                        }
                    }
                    // launch a projectile into the first free slot
                    if (this.bossY > 0 && --this.bossY == 0) {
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
                    // Key 18 without demoMode starts a melee attack (gameOver false), so the
                    // attack box is built on the following frames.
                    if (this.keyHeld[18] && !this.crouching2 && !this.paused && this.demoMode == 0
                            && this.drawScreen == 0) {
                        this.keyHeld[18] = false;
                        try {
                            this.musicPlayer.playTrack(6, false, 1);
                        } catch (Exception e) {}
                        this.gameOver = false;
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
                                this.invulnerableTimer = 4;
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
                    if ((this.climbState == 1 || this.climbState == 3) && this.enemyParams[this.hitIndex2] == this.playerY + this.scrollY2
                            || (this.climbState == 2 || this.climbState == 4)
                            && this.enemySpawnY[this.hitIndex2] == this.playerY + this.scrollY2) {
                        this.climbState = 0;
                    }
                    // Contact immunity and the enemy freeze timer each run down once per frame.
                    if (this.ammo > 0) {
                        this.ammo--;
                    }
                    if (this.deathCount > 0) {
                        this.deathCount--;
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
                                // Falling past the level's bottom (highScore * 8 + 80) removes the
                                // enemy. The listed types are the ones counted in bossPhase, so
                                // the count drops.
                                if (this.enemyY2[i] > this.highScore * 8 + 80) {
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
                                    if (hitTest(this.enemyX[i] - 12, this.enemyY2[i] - 12 - yOffset, this.enemyX[i] + 12,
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
                                            // spawnRandom(250, -3, ...) near the enemy. Types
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
                                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                                        break;
                                                    case 2:
                                                    case 3:
                                                    case 15:
                                                        this.score += 200;
                                                        this.enemyFlags[i] = 0;
                                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i] - 8);
                                                        break;
                                                    case 4:
                                                    case 5:
                                                        this.score += 200;
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i]);
                                                        break;
                                                    case 6:
                                                    case 7:
                                                    case 8:
                                                        this.score += 300;
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                                        break;
                                                    case 9:
                                                        this.score += 300;
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i]);
                                                        break;
                                                    case 10:
                                                        this.score += 400;
                                                        this.enemyFlags[i] = 0;
                                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                                        break;
                                                    case 13:
                                                    case 21:
                                                        this.enemyFlags[i] = 0;
                                                        break;
                                                    case 14:
                                                        this.score += 300;
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i]);
                                                        break;
                                                    case 16:
                                                        this.score += 400;
                                                        this.enemyFlags[i] = 0;
                                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                                        break;
                                                    case 20:
                                                        this.enemyFlags[i] = 0;
                                                        this.bossPhase--;
                                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i] - 4);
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
                            // free the slot. -2 queues item group 1; -1 calls spawnBonus().
                            if (this.effectIds[i] >= 0) {
                                switch (this.enemyType2[i]) {
                                    case -2:
                                    case -1:
                                        spawnRandom(250, -3, this.enemyX[i], this.enemyY2[i] - 16);
                                        this.enemyFlags[i] = 0;
                                        if (this.enemyType2[i] == -2) {
                                            queueItem(this.enemyX[i], this.enemyY2[i], 1);
                                        } else {
                                            spawnBonus(this.enemyX[i], this.enemyY2[i], 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // contact between the player and this enemy
                            if (!this.paused && this.ammo == 0 && this.enemyType2[i] >= 0 && (this.enemyFlags[i] & 3) != 3) {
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
                                    this.gameOver = false;
                                    // A throw still winding up is cancelled, and its reserved
                                    // activeCount is released.
                                    if (this.bossY > 0) {
                                        this.bossY = 0;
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
                                            this.ammo = 40;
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
                            // Movement per type runs only while the freeze timer deathCount is 0.
                            // speed is a horizontal step applied after the switch, in the enemy's
                            // facing direction.
                            int speed = 0;
                            if (this.deathCount == 0) {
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
                    for (int i = 0; i < this.noteTable.length / 7; i++) {
                        // Each row fires at most once. When its level matches and hitTest accepts
                        // the 24 by 24 box around its point, queueItem() runs and the level field
                        // becomes -2, so the row stops matching.
                        if (this.noteTable[i * 7] == this.levelIndex
                                && hitTest(this.noteTable[i * 7 + 1] - 12, this.noteTable[i * 7 + 2] - 12,
                                this.noteTable[i * 7 + 1] + 12, this.noteTable[i * 7 + 2] + 12)) {
                            queueItem(this.noteTable[i * 7 + 3], this.noteTable[i * 7 + 4], this.noteTable[i * 7 + 5]);
                            this.noteTable[i * 7] = -2;
                        }
                    }
                    // Item update for each live slot, in order: lifetime, gravity, pickup or
                    // arming, kind-specific actions, then motion.
                    for (int i = 0; i < 60; i++) {
                        if ((this.itemFlags[i] & 0x80) == 128) {
                            // A non-zero itemTimer counts down and removes the item when it
                            // reaches 0, clearing bits 0x80 and 0x08.
                            if (this.itemTimer[i] != 0 && --this.itemTimer[i] == 0) {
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
                                                this.ammo = 60;
                                                break;
                                            case 8:
                                                if (this.difficulty < 2) {
                                                    this.difficulty++;
                                                }
                                                loadFlashFrames();
                                                this.ammo += 10;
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
                                    && hitTest(this.itemX[i] - 12, this.itemY[i] - 12, this.itemX[i] + 12, this.itemY[i] + 12)
                                    && this.itemTarget[i] == -1) {
                                // An untouchable item idle at -1 is armed instead when hitTest
                                // accepts its 24 by 24 box, with a sound.
                                this.itemTarget[i] = 0;
                                try {
                                    this.musicPlayer.playTrack(7, false, 2);
                                } catch (Exception e) {}
                            }
                            // spawners
                            if (this.itemTarget[i] >= 0) {
                                // Armed items (itemTarget 0 or more) act by kind; itemTarget is a
                                // byte, so its frame count is limited to the byte range.
                                switch (this.itemKind[i]) {
                                    case -11:
                                    case -10:
                                    case -7:
                                    case -6:
                                    case -5:
                                        // Enemy spawners pause while deathCount runs. Kinds -5 and
                                        // -6 use a 24-frame interval and kinds -7, -10 and -11 a
                                        // 48-frame one. An enemy appears at counts 0, interval and
                                        // twice interval (for example 0, 24 and 48), and only
                                        // while bossPhase is below 3, capping spawned enemies at
                                        // three.
                                        if (this.deathCount == 0) {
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
                                        if (this.deathCount == 0) {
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
                                    // calls spawnBonus() for group 0 or queues item group - 1
                                    // otherwise.
                                    case -4:
                                        this.itemFlags[i] = -6;
                                        this.itemKind[i] = -3;
                                        if (this.itemGroup[i] == 0) {
                                            spawnBonus(this.itemX[i], this.itemY[i], 0);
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
                    if (this.highScore > 14) {
                        // Tall levels (highScore above 14) scroll vertically to keep the feet
                        // between screen y 48 and 112. scrollY2 stays between 0 and highScore * 8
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
                            // Example: highScore 30 caps scrollY2 at 136. From scrollY2 130 with
                            // the player at 120, the scroll would reach 138, so it stops at 136
                            // and the player ends at screen y 114, keeping the same world y.
                            if (this.highScore * 8 - 104 < this.scrollY2 + this.playerY - 112) {
                                this.playerY -= this.highScore * 8 - 104 - this.scrollY2;
                                this.scrollY2 = this.highScore * 8 - 104;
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
                    // Gameplay frames are shown through refreshView(); continue skips the
                    // renderFrame() path below.
                    refreshView();
                    continue;
                }
                // Reached only with paused2 set: draws at cameraY and cameraX, and
                // serviceRepaints() waits for the paint to finish.
                renderFrame(this.cameraY, this.cameraX);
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
}
