/*
 * Runs the game's main canvas. The constructor fixes the buffer and target sizes and opens the
 * music, data and level resources. startGame loads the labels for a chosen mode and starts a
 * minimum-priority thread on this object, and loadAssets loads the title images, centres the play
 * area and reads preferences, options and tile data in stages. showNotify clears the midlet's
 * ready flag, and hideNotify shuts play down only while that flag is still false. suspend and
 * resume pair on this object's monitor, with fireHeld marking a waiting caller, and both end by
 * clearing all held input.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen
  extends TileCanvas
  implements Runnable, CommandListener
{
  public int selection;
  public Test6 midlet;
  public RecordStore recordStore = null;
  public String titleText;
  public String exitLabel;
  public String helpLabel;
  public String buttonLeft;
  public String buttonRight;
  public String buttonCenter;
  public String backText;
  public String buttonOther;
  private int drawScreen;
  private int activeKind = -1;
  private int activeCount2;
  private int[] activeSlots = new int[16];
  private int hitIndex = -1;
  private int nextCount;
  private int[] actionQueue = new int[16];
  private int menuState;
  private byte[] codeBuffer = new byte[5];
  private int deathCount;
  private int bankedPoints;
  private int playerX;
  private int playerY;
  private int climbState;
  private int hitIndex2;
  private int[] enemyX2 = new int[20];
  private int[] enemyY3 = new int[20];
  private int[] enemyType3 = new int[20];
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
  private byte[] enemyFrame = new byte[10];
  private byte[] enemyFacing = new byte[10];
  private byte[] effectIds = new byte[10];
  private byte[] enemyLives = new byte[10];
  private byte[] itemVariants = new byte[10];
  private int[] enemyFallSpeed = new int[10];
  private byte[] enemyAnimFrame = new byte[10];
  private byte[] enemyCooldown = new byte[10];
  private byte[] enemyHits = new byte[10];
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
  private int[] slotX = new int[10];
  private int[] slotY = new int[10];
  private int cameraX;
  private int cameraY;
  private int scrollX2;
  private int scrollY2;
  private int lastPlayerX;
  private int lastPlayerY;
  private int drawX;
  private int spawnCount;
  private int bonusScore;
  private int highScore;
  private byte[] imageBuffer = new byte[4500];
  private byte[] audioBuffer = new byte[2048];
  private int layoutType;
  private int frameTick;
  private int menuIndex;
  private int bulletCount;
  private int demoMode;
  private int cameraX2;
  private int cameraY2;
  private int scrollDir;
  private boolean finished;
  /**
   * One flag per tracked key; resetState sets all 19 back to false.
   */
  private boolean[] keyHeld = new boolean[19];
  private boolean paused2;
  private int difficulty;
  private int jumpDir;
  private boolean paused;
  private boolean jumping;
  private boolean falling;
  private boolean crouching2;
  private boolean gameOver;
  private boolean crouching;
  private boolean landed;
  private int fadeAlpha;
  private int frameTimer;
  private int nextLevelIndex;
  private int hitLeft;
  private int hitTop;
  private int hitRight;
  private int hitBottom;
  private int ammo;
  private int deathStage;
  private int coinCount;
  private int invulnerableTimer;
  private int healthBarValue;
  private int bossHealth;
  private int extraLives;
  private int coins;
  private int score;
  private int bossPhase2;
  private int bossHealth2;
  private int activeCount;
  private int bossX;
  private int bossDir;
  private int[] weaponLevels = new int[3];
  private int[] itemPhase = new int[3];
  private int[] enemyTimer = new int[3];
  private int[] enemyType = new int[3];
  private int[] enemyCenterX = new int[3];
  private int[] enemyY = new int[3];
  private int bossPhase;
  private int levelIndex;
  private int[] noteTable = { 0, 472, 96, 392, 96, 9, 0, 1, 744, 64, 744, 80, 9, 1, 2, 280, 96, 208, 96, 13, 2, 3, 472, 88, 472, 64, 18, 3, 5, 520, 80, 520, 96, 12, 5, 6, 168, 48, 104, 96, 15, 6, 7, 296, 78, 296, 48, 12, 7, 8, 232, 48, 296, 64, 14, 8, 9, 480, 56, 472, 32, 13, 9, 10, 552, 120, 552, 96, 13, 10, 10, 56, 144, 56, 128, 12, 10, 11, 216, 88, 216, 64, 18, 11 };
  private int[] noteLengths = { 458, 0, 1096, 0, 72, 0, 392, 80, 504, 392, 0, 0, 80, 0, 24, 320, 56, 0, 20, 48, 568, 0, 0, 456 };
  private int[] noteVelocities = { 112, 0, 48, 0, 120, 0, 24, 32, 48, 120, 0, 0, 32, 0, 64, 128, 24, 0, 112, 176, 24, 0, 0, 120 };
  private Random random = new Random();
  private int exitMode;
  private Graphics graphics = null;
  /**
   * Offsets ascend, and the last one equals the length 9849 passed when /a.dat is opened in the
   * constructor.
   */
  public int[] levelOffsets = { 253, 1003, 1914, 2510, 3035, 3701, 4015, 4523, 5028, 5869, 6704, 7557, 7633, 7905, 8181, 8389, 8589, 8745, 8985, 9177, 9433, 9677, 9849 };
  
  public byte[] readBuffer = new byte[1];
  private int frameIndex = 0;
  private boolean initialized = false;
  private Image backgroundImage;
  private Image overlayImage;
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
  private RichTextBox scroller;
  private SoundControl musicPlayer;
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
  public boolean cheatActivated;
  public boolean godMode;
  private boolean clearPending;
  private boolean expired;
  private boolean anyKeyDown;
  private ResourceInputStream dataFile;
  private ResourceInputStream mapStream;
  private String[] labels2;
  private String[] helpLines;
  private String[] labels;
  private String[] menuLabels;
  private String fontFile;
  private int lastAction;
  private int clickCount;
  private int keyRepeat;
  private byte[] paletteBuffer = new byte[64];
  private byte[] playerSpriteData = new byte[4672];
  private byte[] spriteSheet = new byte[6208];
  private int[] moveDeltas =
          {
    4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, -1, 2, 4, 4, 2, -1, -1, 4, 4
  };
  private int[] itemFrameCounts =
          {
    -1, 4, 4, 3, 4
  };
  private int[] fireRates =
          {
    -1, 4, 8, 64, 16
  };
  private int[] frameDurations =
          {
    0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 40, 44, 46, 50, 54, 54, 54, 56, 60, 64
  };
  private byte[] spriteIds = new byte[46];
  private byte[] spriteSlots = new byte[46];
  private byte[] sortedIds = new byte[46];
  private byte[] spriteCounts = new byte[46];
  private int[] tileDelays =
          {
    -1, -1, 12, 22, 21, 10, 17, 22, 7, 12, 13, 8, 9, 8, 1, 4, 9, 13, 9, 10, 17, 10, 7, 16, 14, 3, 28, 7, 3, 1, 12, 6, 13, 6, 10,
    5, 9, 4, 4, 14, 9, 12, 6, 2, 9, 11, 41, 17
  };
  private int bodyOffsetX;
  private int altOffsetX;
  private int chunkCount;
  private int chunkIndex;
  private String errorMessage = null;
  private String savedLabel2 = null;
  private long frameStartTime;
  private long lastSaveTime;
  private long frameDelayMs = 77L;
  /**
   * Proportional, bold, large MIDP font; loadAssets uses its height when centring the play area
   * vertically.
   */
  private Font labelFont = Font.getFont(64, 1, 16);
  private Command[] commands = new Command[2];
  
  public GameScreen(Test6 paramTest6)
  {
    // The drawing buffer is 246 by 256, larger than the 176 by 180 target that loadAssets centres
    // on screen.
    super(246, 256);
    TileCanvas.setTargetSize(176, 180);
    // A proportional, plain, small font is set on the shared buffer graphics before the
    // TextPainter is built on that same graphics object, so text drawn through it starts in this
    // font.
    Font localFont = Font.getFont(64, 0, 8);
    TileCanvas.bufferGraphics.setFont(localFont);
    this.textRenderer = new TextPainter(TileCanvas.bufferGraphics);
    // Marks the build expired before a fixed start time or more than 60 days after it
    if ((System.currentTimeMillis() <= 1099304985000L) || (System.currentTimeMillis() - 1099304985000L > 5184000000L)) {
      this.expired = true;
    }
    this.midlet = paramTest6;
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
      catch (Exception localException) {}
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
    catch (Exception localException) {}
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
  
  public void startGame(int newMode)
  {
    // The mode is stored before the strings are loaded, and the loader is built from the same
    // value.
    mode = newMode;
    StringTableLoader loader = new StringTableLoader(newMode);
    this.labels2 = loader.strings.buttonLabels;
    this.helpLines = loader.strings.letterStrings;
    this.labels = loader.strings.dayStrings;
    this.menuLabels = loader.strings.hourStrings;
    this.fontFile = loader.strings.title;
    // Indices 0 to 7 of buttonLabels are read, so that array needs at least eight entries or an
    // ArrayIndexOutOfBoundsException is thrown here.
    this.titleText = this.labels2[5];
    this.exitLabel = this.labels2[0];
    this.helpLabel = this.labels2[1];
    this.buttonLeft = this.labels2[6];
    this.buttonRight = this.labels2[4];
    this.buttonCenter = this.labels2[2];
    this.backText = this.labels2[3];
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
      this.backgroundImage = Image.createImage("/title.png");
      this.overlayImage = Image.createImage("/title_back.png");
    }
    catch (IOException localIOException)
    {
      // If either image fails to load, the stack trace is printed, the fields stay null and
      // loading carries on.
      localIOException.printStackTrace();
    }
    // Centres the 176-pixel-wide area horizontally. For example, a 240-pixel-wide screen gives
    // (240 - 176) / 2 = 32.
    this.cameraX = ((getWidth() - 176) / 2);
    // Centres the 180-pixel area plus one line of label text vertically. For example, a height of
    // 320 and a font height of 22 give (320 - 202) / 2 = 59.
    this.cameraY = ((getHeight() - (180 + this.labelFont.getHeight())) / 2);
    loadPreferences();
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
}
