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
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Game state lives in parallel arrays: one index across a group of equal-length arrays (the 10-,
 * 20- and 60-entry groups) describes one entity, and loadLevel fills each group up to a count held
 * in codeBuffer.
 */
public class GameScreen extends TileCanvas implements Runnable, CommandListener {
    public String helpLabel;
    public String buttonLeft;
    public String buttonRight;
    public String buttonCenter;
    public String backText;
    public String buttonOther;

    private int drawScreen;
    /**
     * Counts read from the object section: index 0 counts itemX records, 1 enemyX records, 2
     * enemyX2 records, 3 bulletX records and 4 bulletSpeed records.
     */
    private byte[] codeBuffer = new byte[5];
    private int deathCount;

    private int playerX;
    private int playerY;
    private int climbState;

    /**
     * Filled from codeBuffer[2] records; these three arrays hold 20 entries, so that count must
     * not exceed 20.
     */
    private int[] enemyX2 = new int[20];
    private int[] enemyY3 = new int[20];
    private int[] enemyType3 = new int[20];
    /**
     * doorOpen, bulletX, bulletY and bulletLife are filled together from codeBuffer[3] records,
     * and doorOpen holds the top bit of each X value.
     */
    private boolean[] doorOpen = new boolean[10];
    private int[] bulletX = new int[10];
    private int[] bulletY = new int[10];
    private int[] bulletLife = new int[10];
    private int[] bulletSpeed = new int[10];
    private int[] enemySpawnY = new int[10];
    private int[] enemyTypes = new int[10];
    private int[] enemyParams = new int[10];
    private int[] enemyX = new int[10];
    private int[] enemyY2 = new int[10];
    private byte[] enemyType2 = new byte[10];
    private byte[] enemyFlags = new byte[10];
    private byte[] activeCount = new byte[10];
    private byte[] enemyFacing = new byte[10];
    private byte[] effectIds = new byte[10];
    private byte[] enemyLives = new byte[10];
    private byte[] itemVariants = new byte[10];
    private int[] enemyFallSpeed = new int[10];
    private byte[] enemyCooldown = new byte[10];
    private byte[] enemyHits = new byte[10];

    /**
     * Item tables of 60 entries; loadLevel fills the first codeBuffer[0] entries and clears
     * itemFlags, itemGroup and tileMarks for all 60.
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
    private int[] scoreDigits = new int[12];
    private byte[] effectActive = new byte[10];

    private int cameraX;
    private int cameraY;

    private int scrollX2;
    private int scrollY2;

    private int lastPlayerX;
    private int lastPlayerY;
    private int bonusScore;
    private int highScore;
    /**
     * Expanded block map: 2 bytes per block (attribute bits, then tile slot), with rows of
     * bonusScore blocks, so bonusScore * highScore * 2 must fit in 4500 bytes.
     */
    private byte[] imageBuffer = new byte[4500];
    /**
     * Block definitions read by loadLevel: 8 bytes each, four (id, attribute) pairs, the first two
     * for the top row of a map cell and the last two for the bottom row, rewritten in place into
     * the pair layout imageBuffer uses.
     */
    private byte[] audioBuffer = new byte[2048];

    private int menuIndex;
    private int demoMode;
    private int cameraX2;
    private int difficulty;
    private boolean paused;
    private boolean jumping;
    private boolean falling;
    private boolean crouching2;
    private boolean gameOver;
    private boolean crouching;
    private int frameTimer;
    private int ammo;
    private int deathStage;
    private int coinCount;
    private int invulnerableTimer;
    private int bossHealth;
    private int extraLives;
    private int bossPhase2;
    private int activeCount2;

    private int bossY;
    private int bossDir;
    private int[] weaponLevels = new int[3];
    private int[] enemyTimer = new int[3];
    private int bossPhase;
    private int levelIndex;
    private Graphics graphics = null;

    /**
     * Byte positions in dataFile: loadLevel skips to entries 0 to 11 to begin a map section and
     * reaches entries 11 to 21 for the object sections by relative skips.
     */
    public int[] levelOffsets = new int[]{253, 1003, 1914, 2510, 3035, 3701, 4015, 4523, 5028, 5869, 6704, 7557, 7633, 7905, 8181, 8389, 8589, 8745, 8985, 9177, 9433, 9677, 9849};

    private boolean running;
    private boolean busy2;
    private boolean busy;
    private boolean backgroundLoaded;
    private TextPainter textRenderer;
    private ResourceInputStream dataFile;
    private ResourceInputStream mapStream;
    private String[] labels;

    /**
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
    private int[] moveDeltas = new int[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, -1, 2, 4, 4, 2, -1, -1, 4, 4};

    /**
     * Frame counts for the second pass of loadSpriteSet, indexed by id 0 to 4; entry 0 is never
     * read because that pass skips id 0.
     */
    private int[] itemFrameCounts = new int[]{-1, 4, 4, 3, 4};

    /**
     * First frame index, counted from byte 1920 of spriteSheet, for each id in the second pass of
     * loadSpriteSet.
     */
    private int[] fireRates = new int[]{-1, 4, 8, 64, 16};

    /**
     * First 64-byte frame index, counted from byte 1920, for each animation type; loadAnimFrames
     * and the first pass of loadSpriteSet read the entry for their type.
     */
    private int[] frameDurations = new int[]{0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 40, 44, 46, 50, 54, 54, 54, 56, 60, 64};

    /**
     * Per-distinct-block work tables of at most 46 entries: spriteIds collects ids, sortedIds
     * holds them ascending, spriteCounts holds the matching tile counts, and spriteSlots holds
     * first the counts, then each block's first tile slot offset.
     */
    private byte[] spriteIds = new byte[46];
    private byte[] spriteSlots = new byte[46];
    private byte[] sortedIds = new byte[46];
    private byte[] spriteCounts = new byte[46];

    /**
     * Soft key labels saved on entry to loadLevel and put back at its end unless busy2 is set.
     */
    private String errorMessage = null;
    private String savedLabel2 = null;

    /**
     * Copies frames for id 0 to 4 from spriteSheet into image slots 77 onward, one 64-byte frame
     * per slot. Ids 0 and 3 first load moveDeltas[id] frames starting at frame frameDurations[id];
     * every id but 0 then loads itemFrameCounts[id] frames starting at frame fireRates[id] into
     * the same slots. For id 3 this second pass overwrites slots 77 to 79 with frames 64 to 66 and
     * passes 25 instead of the id, so slot 80 keeps the frame from the first pass. For id 1 the
     * frames start at byte 1920 + 4 * 64 = 2176.
     */
    public void loadSpriteSet(int itemId) {
        System.out.println(new StringBuffer().append("F9 ").append(itemId).append(" - ").append(System.currentTimeMillis()).toString());

        if (itemId == 3 || itemId == 0) {
            for (int i = 0; i < moveDeltas[itemId]; ++i) {
                int offset = 1920 + frameDurations[itemId] * 64 + i * 64;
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
                int offset = 1920 + fireRates[itemId] * 64 + k * 64;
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

        System.out.println(new StringBuffer().append("F9 end ").append(System.currentTimeMillis()).toString());
    }

    /**
     * Loads moveDeltas[animType] frames for animType 0 to 19 into image slots starting at 69 +
     * categoryIndex * 4. With categoryIndex -1, which is what loadLevel passes, the frames start
     * at slot 65; for animType 12 the two frames come from byte 1920 + 44 * 64 = 4736.
     */
    public void loadAnimFrames(int categoryIndex, int animType) {
        System.out.println(new StringBuffer().append("FA ").append(animType).toString());

        if (animType == 13 || animType == 16) {
            System.out.println(new StringBuffer().append("Sprite length ").append(moveDeltas[animType]).toString());
        }

        int baseSlot = categoryIndex * 4;

        for (int i = 0; i < moveDeltas[animType]; ++i) {
            int offset = 1920 + frameDurations[animType] * 64 + i * 64;
            copyBytes(spriteSheet, offset, paletteBuffer, 0, 64);
            this.loadImageAt(69 + baseSlot + i, paletteBuffer, animType, i);
        }

        System.out.println(new StringBuffer().append("FAend ").append(System.currentTimeMillis()).toString());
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
            this.textRenderer.drawText(new StringBuffer().append(labels[3]).append(world).toString(), 90, 30, 17);
            this.textRenderer.drawText(new StringBuffer().append("x ").append(this.extraLives).toString(), 90, 90, 20);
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

        // Every stream read sits in this try: an exception, such as reaching the end of the data
        // or an index past an array's end, silently ends the reads, and the code after the catch
        // still runs.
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
            // (bonusScore) and height (highScore) in 8-pixel blocks, then one byte giving the
            // number of block definitions.
            this.bonusScore = in.read() & 255;
            this.bonusScore += (in.read() & 255) * 256;
            this.highScore = in.read() & 255;
            this.highScore += (in.read() & 255) * 256;
            int blockDefs = in.read();
            System.out.println(new StringBuffer().append("Map buffer 2 size ").append(blockDefs * 8).toString());

            // blockDefs comes from a single byte, so at most 255 * 8 = 2040 bytes go into the
            // 2048-byte audioBuffer.
            for (int i = 0; i < blockDefs * 8; ++i) {
                this.audioBuffer[i] = (byte) in.read();
            }

            // Collect the distinct block ids referenced by the block definitions
            for (int i = 0; i < blockDefs * 4; ++i) {
                // An entry whose id byte has its top bit set is left untouched here and in the
                // remap; any other id is recorded once, with tileDelays[id] as its tile count.
                if ((this.audioBuffer[i * 2] & 128) == 0) {
                    int j;
                    for (j = 0; j < usedBlocks && this.spriteIds[j] != this.audioBuffer[i * 2]; ++j) {
                    }

                    if (j == usedBlocks) {
                        this.spriteIds[usedBlocks] = this.audioBuffer[i * 2];
                        this.spriteSlots[usedBlocks] = (byte) this.tileDelays[this.audioBuffer[i * 2]];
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
            for (int i = 0; i < this.bonusScore * this.highScore / 4; ++i) {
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
                System.out.println(new StringBuffer().append("Total number of sprites = 46 useBlock ").append(usedBlocks).toString());

                // mapStream holds tileDelays[id] 64-byte tiles for each block id from 2 to 47 in
                // order, so every id must read or skip its tiles to keep the stream aligned. Used
                // ids are read in ascending order into slots from 129, the order the remap above
                // assumed.
                for (int blockId = 2; blockId < 48; ++blockId) {
                    int j;
                    for (j = 0; j < usedBlocks && this.sortedIds[j] != blockId; ++j) {
                    }

                    if (j < usedBlocks) {
                        for (int k = 0; k < this.tileDelays[blockId]; ++k) {
                            fillFromSource(mapIn, paletteBuffer);
                            this.loadTile(nextTileSlot++, paletteBuffer);
                        }
                    } else if (blockId == useBlockA && useBlockA != 0) {
                        for (int k = 0; k < this.tileDelays[blockId]; ++k) {
                            fillFromSource(mapIn, paletteBuffer);
                            this.loadTile(81 + k, paletteBuffer);
                        }
                    } else if (blockId == useBlockB && useBlockB != 0) {
                        for (int k = 0; k < this.tileDelays[blockId]; ++k) {
                            fillFromSource(mapIn, paletteBuffer);
                            this.loadTile(105 + k, paletteBuffer);
                        }
                    } else {
                        mapIn.skip(this.tileDelays[blockId] * 64);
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
                // highScore * 8 - 104. A playerY of 90 gives (90 - 96) / 8 * 8 = 0, because Java
                // division truncates toward zero.
                if (this.highScore > 14) {
                    if (this.playerY <= 84) {
                        this.scrollY2 = 0;
                    } else {
                        this.scrollY2 = (this.playerY - 96) / 8 * 8;
                        if (this.scrollY2 > this.highScore * 8 - 104) {
                            this.scrollY2 = this.highScore * 8 - 104;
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
                    this.activeCount[i] = 0;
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
                    this.tileMarks[i] = 0;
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
            this.ammo = 0;
            this.deathStage = 0;
            this.invulnerableTimer = 0;
            this.lastPlayerX = this.scrollX2;
            this.lastPlayerY = this.scrollY2;
            this.climbState = 0;
            this.paused = false;
            this.jumping = false;
            this.crouching2 = false;
            this.gameOver = false;
            this.crouching = false;
            this.falling = false;

            for (int i = 0; i < 10; ++i) {
                this.effectActive[i] = 0;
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

            this.bossY = 0;
            this.bossPhase = 0;
            this.coinCount = 0;
            this.deathCount = 0;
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
}
