/*
 * Runs a game canvas that keeps enemies in ten-slot parallel arrays and items in sixty-slot
 * parallel arrays, each slot claimed by allocSlot or allocItem. A newly claimed slot carries bit
 * 0x80 without 0x04, so updateEntities gives it one-time setup such as facing, hits or fall speed.
 * queueItem spawns items and keeps up to two lists of same-kind items; removeItem takes an index
 * out of those lists. advanceLevel either restarts the current level after a lost life or shows a
 * closing message and stops the game.
 */
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends TileCanvas implements Runnable, CommandListener {
    /**
     * Kind of the first tracked item group, or -1 when it is empty; activeSlots holds its member
     * indices and activeCount2 their number.
     */
    private int activeKind = -1;
    private int activeCount2;
    private int[] activeSlots = new int[16];
    /**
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
    private int bankedPoints;
    private int playerX;
    private int[] enemyType3 = new int[20];
    /**
     * Enemy state is spread over parallel arrays of ten slots, all indexed by the value allocSlot
     * returns.
     */
    private int[] enemyX = new int[10];
    private int[] enemyY2 = new int[10];
    private byte[] enemyType2 = new byte[10];
    /**
     * Per-slot bits: 0x08 marks the slot occupied for allocSlot, 0x80 asks updateEntities for
     * setup, and 0x04 records that setup has run.
     */
    private byte[] enemyFlags = new byte[10];
    private byte[] enemyFrame = new byte[10];
    private byte[] enemyFacing = new byte[10];
    private byte[] effectIds = new byte[10];
    private byte[] enemyLives = new byte[10];
    private byte[] itemVariants = new byte[10];
    private int[] enemyFallSpeed = new int[10];
    private byte[] enemyAnimFrame = new byte[10];
    private byte[] enemyHits = new byte[10];
    /**
     * Item state uses parallel arrays of sixty slots indexed by allocItem's result, with the same
     * 0x08, 0x80 and 0x04 bits kept in itemFlags.
     */
    private int[] itemX = new int[60];
    private int[] itemY = new int[60];
    private byte[] itemKind = new byte[60];
    private byte[] itemFlags = new byte[60];
    private byte[] itemPhase2 = new byte[60];
    private byte[] itemState = new byte[60];
    private byte[] itemTarget = new byte[60];
    private byte[] itemCounter = new byte[60];
    private byte[] itemStep = new byte[60];
    private int[] itemFallSpeed = new int[60];
    private byte[] blockFlags = new byte[60];
    private byte[] itemGroup = new byte[60];
    private byte[] tileMarks = new byte[60];
    private int cameraX;
    private int cameraY;
    private int scrollX2;
    private int layoutType;
    private int menuIndex;
    private int demoMode;
    private boolean[] keyHeld = new boolean[19];
    private boolean paused2;
    private int difficulty;
    private int frameTimer;
    private int healthBarValue;
    private int extraLives;
    private int coins;
    private int bossPhase2;
    private int bossHealth2;
    private int levelIndex;
    private Random random = new Random();
    private int exitMode;
    private Graphics graphics = null;
    private boolean running;
    public String titleText;
    public String buttonLeft;
    public String buttonCenter;
    public String backText;
    public String buttonOther;
    private SoundControl musicPlayer;
    private String[] labels;
    private int bodyOffsetX;
    private int altOffsetX;
    private int chunkCount;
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
        tileMarks[index] = 0;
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
        this.tileMarks[n] = 101;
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
                this.bankedPoints = 6000;
            } else {
                this.bankedPoints = 8000;
            }
        } else {
            this.running = false;
            this.paused2 = false;
            StringTableLoader.setSoftKeys(this, " ", " ");
            try {
                musicPlayer.playTrack(0, false, 0);
            }
            catch (Exception ex2) {}
            // Blanks a 180 by 180 area in black and writes labels[4] in white, centred at y 60,
            // before the frame is rendered.
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 180, 180);
            this.graphics.setColor(0xFFFFFF);
            this.drawCenteredText(this.labels[4], 60);
            TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
            this.renderFrame(this.cameraX, this.cameraY);
            // show the message for up to ten seconds or until one of two keys is held
            long start = System.currentTimeMillis();
            // The loop has no sleep and reads keyHeld on every pass, so the wait ends as soon as
            // either flag turns true.
            while (System.currentTimeMillis() - start < 10000L) {
                if (this.keyHeld[5] || this.keyHeld[16]) {
                    break;
                }
            }
            this.musicPlayer.reset();
            // levelIndex becomes -1 only after the wait, whether it ended by a key or by the
            // timeout.
            this.levelIndex = -1;
        }
    }

}
