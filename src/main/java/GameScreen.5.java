/*
 * Draws one frame of the game world from parallel arrays, and advances their per-frame state as it
 * goes: platforms move, animation counters tick, and the two boss types run their movement state
 * machine inside drawScene. Every screen position is a world position minus scrollX2 and scrollY2.
 * Items are handled first, then enemies, the player, bullets and slots. Because state changes only
 * happen while an entity is drawn, anything outside the visible window neither moves nor animates,
 * except enemy types 11 and 12, which are always processed. The boss keeps all its counters,
 * fixed-point position and velocity in scoreDigits, which enemy type 20 also reads.
 */
import java.util.Random;
import javax.microedition.lcdui.CommandListener;

// Game canvas. This part draws the scene: items, enemies, the boss, the player sprite,
// bullets and slots, and steps their animation counters.
public class GameScreen extends TileCanvas implements Runnable, CommandListener {
	/**
	 * Public loop counter of the enemy pass. It stays set to the current enemy while
	 * drawIndexedSprite, allocSlot and updateEntities run, and drawScene leaves it at 10.
	 */
	public int activeIndex;
	
	public String titleText;
	public String buttonLeft;
	public String buttonCenter;
	
	/**
	 * Compared with itemGroup - 1 to pick the highlighted tile block. The starting value -1
	 * matches only an item whose itemGroup is 0.
	 */
	private int activeKind = -1;
	/**
	 * While positive and bulletCount is non-zero, boss movement is frozen; drawing and clamping
	 * still run.
	 */
	private int deathCount;
	/**
	 * playerX is compared with enemyX - scrollX2, and scrollY2 is added to playerY, so both hold
	 * screen coordinates, not world ones.
	 */
	private int playerX;
	private int playerY;
	/**
	 * 0 means not climbing. Values 1 to 4 select the two climbing leg poses; any other non-zero
	 * value draws no climbing legs.
	 */
	private int climbState;
	
	/**
	 * Parallel per-enemy arrays for 10 enemies. An enemy is processed only when both bits of 0xc0
	 * are set in enemyFlags, and enemyFrame counts 0 to 15.
	 */
	private int[] enemyX = new int[10];
	private int[] enemyY2 = new int[10];
	private byte[] enemyType2 = new byte[10];
	private byte[] enemyFlags = new byte[10];
	private byte[] enemyFrame = new byte[10];
	
	/**
	 * Parallel per-item arrays for 60 items. An item is drawn only when both 0xc0 bits of
	 * itemFlags are set. itemPhase2 is its animation step and blockFlags the cycle counter of
	 * moving platforms.
	 */
	private int[] itemX = new int[60];
	private int[] itemY = new int[60];
	private byte[] itemKind = new byte[60];
	private byte[] itemFlags = new byte[60];
	private byte[] itemPhase2 = new byte[60];
	private byte[] blockFlags = new byte[60];
	private byte[] itemGroup = new byte[60];
	/**
	 * Filters drawing: an item shows when its mark is 0, 20 or more, or odd, so even values 2 to
	 * 18 hide it.
	 */
	private byte[] tileMarks = new byte[60];
	
	/**
	 * Used by the boss rather than as digits: [0] animation counter, [1] frame count within a
	 * state, [2] state, [3]/[4] x/y in hundredths of a pixel, [5]/[6] velocity in hundredths per
	 * frame, [7] deceleration or combat frame count, [8] aim counter, [9] dive timer, [10] combat
	 * started, [11] set once the defeat explosion ends.
	 */
	private int[] scoreDigits = new int[12];
	
	/**
	 * Slot i is drawn at slotX[i], slotY[i] while slotActive[i] is positive.
	 */
	private byte[] slotActive = new byte[10];
	private int[] slotX = new int[10];
	private int[] slotY = new int[10];
	
	/**
	 * World position of the screen's top-left corner. Culling accepts x from scrollX2 - 16 to
	 * scrollX2 + 136, and y from scrollY2 + 16 to scrollY2 + 120.
	 */
	private int scrollX2;
	private int scrollY2;
	/**
	 * Chooses the upper-body tiles of the player; the standing branch resets any value other than
	 * 1, 2 or 3 back to 0.
	 */
	private int layoutType;
	
	private int bulletCount;

	private boolean paused;
	private boolean jumping;
	private boolean crouching2;
	private boolean gameOver;
	private boolean crouching;

	/**
	 * Odd positive values hide the player for that frame.
	 */
	private int ammo;
	private int deathStage;
	/**
	 * While positive, the player is drawn in the lower pose set.
	 */
	private int invulnerableTimer;
	/**
	 * Set to 16 when combat starts. At 0 or below, once combat has begun, either boss type takes
	 * the defeat branch.
	 */
	private int bossHealth;
	
	/**
	 * Per-bullet arrays for three bullets. weaponLevels picks the shape (0 draws none),
	 * enemyCenterX/enemyY hold the world position, enemyType the orientation or growth step, and
	 * itemPhase whether the shape is mirrored.
	 */
	private int[] weaponLevels = new int[3];
	private int[] itemPhase = new int[3];
	private int[] enemyType = new int[3];
	private int[] enemyCenterX = new int[3];
	private int[] enemyY = new int[3];

	/**
	 * Counts allocSlot calls made by type 12; none are made once it reaches 3.
	 */
	private int bossPhase;
	
	/**
	 * Supplies the random part of the boss's horizontal aim.
	 */
	private Random random = new Random();
	
	/**
	 * Asked to play track 1 when boss combat starts.
	 */
	private SoundControl musicPlayer;
	
	/**
	 * Horizontal shifts for the player's upper-body tiles when layoutType is 0, 1, or any other
	 * value, respectively.
	 */
	private int bodyOffsetX;
	private int altOffsetX;
	private int chunkCount;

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
				(tileMarks[i] == 0 || tileMarks[i] >= 20 || 
				 tileMarks[i] % 2 != 0) ) {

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
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 59), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2 - 8));
					} else {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 59), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2 - 8));
					}
					TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 60), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2));
					break;
					
				case -3:
					// The tile pair advances every two phases: phases 0 and 1 use 62/63, 2 and 3
					// use 64/65, 4 and 5 use 66/67.
					TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 62 + itemPhase2[i] / 2 * 2), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2 - 8));
					TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 63 + itemPhase2[i] / 2 * 2), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2));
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
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 56), (short)(itemX[i] - scrollX2 - 4), (short)(itemY[i] - scrollY2 - 8));
					} else if (itemGroup[i] == 21) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 57), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 57), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 58), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 58), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 8));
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
							TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, temp), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 16));
							TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, temp), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 16));
							TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, temp + 1), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 8));
							TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, temp + 1), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 8));
							break;
						}
						// All other groups use four distinct tiles, temp to temp + 3, in reading
						// order.
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, temp), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, temp + 1), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, temp + 2), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, temp + 3), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 8));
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
					TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 225), (short)(itemX[i] - scrollX2 - 16), (short)(itemY[i] - scrollY2 - 8));
					// Four 8 px tiles from x - 16 to x + 8 make the platform 32 px wide around
					// itemX.
					TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 225), (short)(itemX[i] - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 8));
					TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 225), (short)(itemX[i] - scrollX2), (short)(itemY[i] - scrollY2 - 8));
					TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 225), (short)(itemX[i] - scrollX2 + 8), (short)(itemY[i] - scrollY2 - 8));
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
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 228), (short)(itemX[i] - scrollX2 + j), (short)(itemY[i] - scrollY2 - 8));
					}
					// (itemY - 104) / 8 rows of the 226/227 pair are stacked toward smaller y,
					// starting 16 px above itemY. At itemY 128 that is 3 rows; at 111 or less,
					// none. The count uses itemY alone, not scrollY2.
					for (int j = 0; j < (itemY[i] - 104) / 8; j++) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 226), (short)(temp - scrollX2 - 8), (short)(itemY[i] - scrollY2 - 16 - j * 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 227), (short)(temp - scrollX2), (short)(itemY[i] - scrollY2 - 16 - j * 8));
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
							
							if (!(deathCount > 0 && bulletCount != 0)) {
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
							if (!(deathCount > 0 && bulletCount != 0)) {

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
		// No player tiles are drawn while ammo is odd and positive, so alternating values make the
		// sprite blink. A negative odd value gives -1 here and is drawn.
		if ((ammo % 2) != 1) {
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
		
			} else if (!crouching && invulnerableTimer <= 0 && !paused) {
				// Upright and not invulnerable. crouching2 selects the form drawn with drawLayout,
				// which is skipped once gameOver is set.
				if (crouching2) {
					if (!gameOver) {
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
					if (!gameOver) {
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
		}// end if((ammo % 2) != 1)
		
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
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
					} else {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
					}
					break;
				case 3:
					// enemyType % 4 picks one of four orientations. Steps 1 and 3 are drawn by the
					// same two forms, and itemPhase decides which one each gets, so mirroring
					// swaps them.
					if (enemyType[i] % 4 == 0) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
					} else if ((enemyType[i] % 4 == 1 && itemPhase[i] == 0) || 
						(enemyType[i] % 4 == 3 && itemPhase[i] != 0)) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
					}  else if (enemyType[i] % 4 == 2) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, true, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, true, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));

						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, true, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));

					} else {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
					}
					break;
				case 4:
					// Growth steps: 0 is one tile, 1 to 2 tiles 66/67, 5, 6 and 9 or more a
					// mirrored 2x2 of 78/79, and 3, 4, 7 and 8 tiles 64/65.
					if (enemyType[i] == 0) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 8));
					} else if (enemyType[i] <= 2) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 66), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 67), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 8));
					} else if (enemyType[i] > 4 && (enemyType[i] < 7 || enemyType[i] > 8)) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
					} else {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 64), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 16));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 65), (short)(enemyCenterX[i] - scrollX2 - 4), (short)(enemyY[i] - scrollY2 - 8));
					}
					break;
				case 5:
					// Eight rotation steps, mirrored by itemPhase
					if (enemyType[i] % 8 == 0) {
						// Steps pass 0 to 3 as the third spriteAttr argument, together with the
						// flip flags. itemPhase swaps step 1 with 7, 2 with 6, and 3 with 5, while
						// 0 and 4 look the same either way. The final else covers step 7
						// unmirrored and step 1 mirrored.
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
					} else if ((enemyType[i] % 8 == 1 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 7 && itemPhase[i] != 0)) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 3, false, true, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 3, false, true, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 3, false, true, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 3, false, true, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
					} else if ((enemyType[i] % 8 == 2 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 6 && itemPhase[i] != 0)){
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 3, false, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 3, false, false, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 3, false, false, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 3, false, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
					} else if ((enemyType[i] % 8 == 3 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 5 && itemPhase[i] != 0)){
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 2, true, false, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 2, true, false, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 2, true, false, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 2, true, false, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						
					} else if (enemyType[i] % 8 == 4) {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 2, false, false, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 2, false, false, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 2, false, false, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 2, false, false, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						
					} else if ((enemyType[i] % 8 == 5 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 3 && itemPhase[i] != 0)){
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 1, false, true, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 1, false, true, 78), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 1, false, true, 79), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 1, false, true, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
					} else if ((enemyType[i] % 8 == 6 && itemPhase[i] == 0) || 
						(enemyType[i] % 8 == 2 && itemPhase[i] != 0)){
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 1, false, false, 77), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 1, false, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 1, false, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 1, false, false, 80), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						
					} else {
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, false, 77), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, false, 78), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2));
						
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, false, 79), (short)(enemyCenterX[i] - scrollX2 - 8), (short)(enemyY[i] - scrollY2 - 8));
						TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, false, 80), (short)(enemyCenterX[i] - scrollX2), (short)(enemyY[i] - scrollY2 - 8));
						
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
			if (slotActive[i] > 0) {
				TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, false, false, 61), (short)(slotX[i] - scrollX2 - 4), (short)(slotY[i] - scrollY2 - 8));
				TileCanvas.drawSprite(TileCanvas.spriteAttr(0, true, 0, true, true, 61), (short)(slotX[i] - scrollX2 - 4), (short)(slotY[i] - scrollY2));
			}
		}
		
	}
	
}
