/*
 * Runs a game canvas that turns key events into per-frame input flags, tests collisions, moves
 * between levels and loads sprite data into tile image slots. keyPressed and keyReleased keep a
 * bitmask of keys that are down. updateKeyStates turns that mask into the keyHeld flags the game
 * reads, comparing it with the previous call's mask to find the first frame of each press.
 * checkHit records hit effects in a shared ten-slot pool, and updateState saves progress before
 * advancing the level. loadResources must run before the loadTiles and sprite methods, because
 * they slice 64-byte frames out of the buffers it fills.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends TileCanvas implements Runnable, CommandListener
{
	public String titleText;
	public String buttonLeft;
	public String buttonRight;
	public String buttonCenter;
	public String backText;
	public String buttonOther;
	/**
	 * A value of -1 means none; loadItemSprites loads animation frames for this index and hitIndex
	 * only when they are 0 or more.
	 */
	private int activeKind = -1;
	private int hitIndex = -1;
	private byte[] extraBytes = new byte[5];
	private int playerY2;
	private int playerX;
	private int[] xs = new int[20];
	private byte[] slotBytes = new byte[10];
	private int[] aShot = new int[60];
	private byte[] bullet = new byte[60];
	// hit effect slots: state, x and y
	private byte[] spellSlotActive = new byte[10];
	private int[] spellSlotX = new int[10];
	private int[] spellSlotY = new int[10];
	private int cameraX;
	private int playerY;
	private int playerFrame;
	private int frameTick;
	private int loadingPhase;
	private int animationTimer;
	private int demoMode;
	/**
	 * Indices 0 to 9 follow digit keys 0 to 9, 10 is pound, 11 is star, 12 to 16 are up, down,
	 * left, right and fire, and 17 and 18 are set only while PlayerDirection is true.
	 */
	private boolean[] keyHeld = new boolean[19];
	private boolean aspRan;
	private int difficulty;
	private boolean attacking;
	private boolean gameOver;
	private int height;
	// player hit rectangle
	private int hitLeft;
	private int hitTop;
	private int hitRight;
	private int hitBottom;
	private int passThrough;
	private int healthBarValue;
	private int special;
	private int score;
	private int activeCount;
	private int[] enemyState = new int[3];
	private int[] enemyAux = new int[3];
	private int[] enemyType = new int[3];
	private int[] cx = new int[3];
	private int[] ay1 = new int[3];
	private int level;
	private int specialCount;
	private Graphics bufferGraphics = null;
	public byte[] readBuffer = new byte[1];
	private boolean PlayerDirection;
	private boolean musicPending;
	private boolean paintSuspended;
	private boolean musicReady;
	private boolean needClear;
	private boolean inputLocked;
	// when set, most keys only register on the first frame they are pressed
	private boolean singlePressMode;
	private TextRenderer textRenderer;
	private SoundControl sound;
	/**
	 * Both sequences are compared with the raw key codes keyPressed receives, one key per press.
	 */
	private int[] cheatKeys = {55, 53, 52, 55, 53, 51, 56, 51, 53};
	private int[] secretKeys = {52, 54, 56, 52, 54, 50, 52, 50, 53, 51};
	private int cheatIndex;
	private int secretIndex;
	public boolean cheatUnlocked;
	public boolean cheatAlternation;
	private boolean cheatToggled;
	private boolean cheatsDisabled;
	private boolean anyKeyPressed;
	private String[] messages;
	private String[] labels;
	private int last_keys;
	/**
	 * One bit per key that is down: keyPressed sets it and keyReleased clears it, and the bits
	 * outlast the frame until release.
	 */
	private int keyMask;
	/**
	 * Holds keyMask as it was at the end of the previous updateKeyStates call, so a bit that is
	 * set in keyMask but clear here marks a newly pressed key.
	 */
	private int mouseState;
	/**
	 * Scratch area for a single 64-byte frame, refilled before each loadImage or loadImageAt call.
	 */
	private byte[] paletteBuffer = new byte[64];
	// player sprite data, 64 bytes per frame
	private byte[] pb = new byte[4672];
	// item sprite data, 64 bytes per frame
	private byte[] rd = new byte[6208];
	/**
	 * The left and right soft keys (-6 and -7) dispatch to commands[0] and commands[1].
	 */
	private Command commands[] = new Command[2];

	/**
	 * Tests the rectangle wx..xs0 by wy..xs1 (which expects wx <= xs0 and wy <= xs1) against the
	 * player hit box first and then each live enemy. On each axis the boxes overlap if either end
	 * of the tested span lies inside the target span or the target's first edge lies inside it.
	 * For example, target 10..20 and span 5..25 match through the third clause, since 5 <= 10 <=
	 * 25. If the player box matches, the enemies are not tested at all.
	 */
	private boolean checkHit(int wx, int wy, int xs0, int xs1) {
		// A zero-width box (hitLeft equal to hitRight) counts as no player hit box.
		if (attacking && !gameOver && hitLeft != hitRight
				&& ((hitLeft <= wx && wx <= hitRight) || (hitLeft <= xs0 && xs0 <= hitRight) || (wx <= hitRight && hitRight <= xs0))
				&& ((hitTop <= wy && wy <= hitBottom) || (hitTop <= xs1 && xs1 <= hitBottom) || (wy <= hitTop && hitTop <= xs1))) {
			int slot = 0;
			while (slot < 10 && this.spellSlotActive[slot] != 0) slot++;
			if (slot < 10) {
				this.spellSlotActive[slot] = 4;
				this.spellSlotX[slot] = (wx + xs0) / 2;
				this.spellSlotY[slot] = (hitTop + hitBottom) / 2;
			}
			return true;
		}

		for (int i = 0; i < 3; i++) {
			if (this.enemyState[i] != 0) {
				int rx1, ry1, rx2, ry2;
				// Enemies in state 4 use a box whose bottom edge is ay1: 8 by 8 for type 0,
				// otherwise 32 wide and 16 tall. Other states use a 16 by 16 box centred on cx and
				// ay1.
				if (this.enemyState[i] == 4) {
					if (this.enemyType[i] == 0) {
						rx1 = this.cx[i] - 4;
						rx2 = this.cx[i] + 4;
						ry1 = this.ay1[i] - 8;
						ry2 = this.ay1[i];
					} else {
						rx1 = this.cx[i] - 16;
						rx2 = this.cx[i] + 16;
						ry1 = this.ay1[i] - 16;
						ry2 = this.ay1[i];
					}
				} else {
					rx1 = this.cx[i] - 8;
					rx2 = this.cx[i] + 8;
					ry1 = this.ay1[i] - 8;
					ry2 = this.ay1[i] + 8;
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
						// Only an enemy in state 2 is removed and uncounted; enemies in other
						// states still produce the effect and the true result but stay active.
						if (this.enemyState[i] == 2) {
							this.enemyState[i] = 0;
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
		switch (level) {
			case 0:
				// Plays 20 animation steps, moving playerX one unit per step; playerFrame advances
				// every third step and wraps after 3, and it is reset to 0 at the end.
				for (int i = 0; i < 20; i++) {
					animationTimer = 0;
					if (++frameTick >= 3) {
						frameTick = 0;
						if (++playerFrame >= 4) {
							playerFrame = 0;
						}
					}
					++playerX;
					TileCanvas.drawBlockArea(0, 16, 80, 104, 8, 16);
					drawScene();
					TileCanvas.drawBlockArea(80, 16, 32, 104, 88, 16);
					renderFrame(cameraX, playerY);
				}
				playerFrame = 0;
				break;
			case 1:
				// Cases 1, 4, 5, 7 and 9 only raise readBuffer[0] to 1, 2, 3, 4 or 5 and never
				// lower it, so the saved value keeps the highest level reached.
				if (this.readBuffer[0] < 1) {
					this.readBuffer[0] = 1;
				}
				break;
			case 4:
				if (this.readBuffer[0] < 2) {
					this.readBuffer[0] = 2;
				}
				break;
			case 5:
				playerY2 = 8000;
				healthBarValue = 16;
				if (demoMode == 0) {
					// demoMode decides the starting special value: 30 when it is 0, otherwise 50.
					special = 30;
				} else {
					special = 50;
				}
				specialCount = 8;
				if (this.readBuffer[0] < 3) {
					this.readBuffer[0] = 3;
				}
				break;
			case 7:
				if (this.readBuffer[0] < 4) {
					this.readBuffer[0] = 4;
				}
				break;
			case 9:
				if (this.readBuffer[0] < 5) {
					this.readBuffer[0] = 5;
				}
				break;
			case 11: {
				sound.reset();
				PlayerDirection = false;
				SoftKeyBar.setSoftKeys(this, " ", " ");
				bufferGraphics.setColor(0x000000);
				bufferGraphics.fillRect(0, 0, 180, 180);
				int top = 12, lineHeight = textRenderer.getFontHeight();
				bufferGraphics.setColor(0xFFFFFF);
				drawCenteredText(labels[0], top);
				drawCenteredText(labels[5], top + lineHeight);
				// The parentheses make the sum numeric before it is joined to the label; a score
				// of 12 shows as the label followed by 15.
				drawCenteredText(labels[1] + (3 + score), top + lineHeight * 2);
				drawCenteredText(labels[2], top + lineHeight * 3);
				TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
				renderFrame(cameraX, playerY);
				long var = System.currentTimeMillis();
				// wait up to 7 seconds or until a key skips the screen
				while (System.currentTimeMillis() - var < 7000L && !this.keyHeld[5] && !this.keyHeld[16]) {
				}
				PlayerDirection = false;
				aspRan = false;
				break;
			}
			default:
				break;
		}
		saveProgress();
		loadingPhase = 1;
		// When PlayerDirection is false, level is forced to -2, so the increment below gives -1
		// and loadLevel is skipped. Otherwise the level goes up by one and is loaded.
		if (!PlayerDirection) {
			level = -2;
		}
		level++;
		if (level >= 0) {
			loadLevel(level);
			if (level == 6) {
				try {
					// At level 6 the track is 4 when specialCount is 0 and 5 otherwise; any
					// exception from playback is ignored.
					sound.playTrack((specialCount == 0) ? 4 : 5, true, 0);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Moves through secretKeys one matching key at a time. Any mismatch restarts at index 0, and
	 * the wrong key is not counted as the first key of a new try. Each full match flips
	 * cheatAlternation and sets cheatToggled.
	 */
	private void checkSecretKey(int secretKey) {
		if (this.cheatsDisabled) {
			return;
		}
		if (this.secretKeys[secretIndex] == secretKey) {
			if (secretIndex == (this.secretKeys.length - 1)) {
				this.cheatAlternation = !this.cheatAlternation;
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
	 * Works like checkSecretKey, but a full match of cheatKeys only ever sets cheatUnlocked to
	 * true and never clears it.
	 */
	private void checkCheatKey(int cheatKey) {
		if (this.cheatsDisabled) {
			return;
		}
		if (cheatKeys[cheatIndex] == cheatKey) {
			if (cheatIndex == (cheatKeys.length - 1)) {
				this.cheatUnlocked = true;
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
			if (this.singlePressMode && ((mouseState & 8) == 0)) {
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
			// return playerFrame and frameTick to 0 on release, but only while not attacking.
			if (!this.attacking && ((mouseState & 32) == 0)) {
				playerFrame = 1;
				passThrough = 0;
			}
			if (this.singlePressMode && ((mouseState & 32) == 0)) {
				this.keyHeld[4] = true;
			} else {
				this.keyHeld[4] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[4] = true;
			}
		} else {
			if ((mouseState & 32) != 0 && !this.attacking) {
				playerFrame = 0;
				frameTick = 0;
			}
			this.keyHeld[4] = false;
		}
		if ((keyMask & 128) != 0) {
			if (!this.attacking && ((mouseState & 128) == 0)) {
				playerFrame = 1;
				passThrough = 0;
			}
			if (this.singlePressMode && ((mouseState & 128) == 0)) {
				this.keyHeld[6] = true;
			} else {
				this.keyHeld[6] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[6] = true;
			}
		} else {
			if ((mouseState & 128) != 0 && !this.attacking) {
				playerFrame = 0;
				frameTick = 0;
			}
			this.keyHeld[6] = false;
		}
		if ((keyMask & 512) != 0) {
			if (this.singlePressMode && ((mouseState & 512) == 0)) {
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
			// register only while PlayerDirection is false.
			if (!PlayerDirection && ((mouseState & 64) == 0)) {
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
			if (this.musicPending) {
				this.musicPending = false;
				this.sound.play();
			}
			// Star leaves the state with aspRan and PlayerDirection both true: it clears aspRan,
			// restores the soft keys and calls ResetState.
			if (PlayerDirection && aspRan) {
				aspRan = !aspRan;
				SoftKeyBar.setSoftKeys(this, titleText, " ");
				this.last_keys = 1;
				ResetState();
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
			if (this.singlePressMode && ((mouseState & 8192) == 0)) {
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
			if (!this.attacking && ((mouseState & 65536) == 0)) {
				playerFrame = 1;
				passThrough = 0;
			}
			if (this.singlePressMode && ((mouseState & 65536) == 0)) {
				this.keyHeld[15] = true;
			} else {
				this.keyHeld[15] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[15] = true;
			}
		} else {
			if ((mouseState & 65536) != 0 && !this.attacking) {
				playerFrame = 0;
				frameTick = 0;
			}
			this.keyHeld[15] = false;
		}
		if ((keyMask & 32768) != 0) {
			if (!this.attacking && ((mouseState & 32768) == 0)) {
				playerFrame = 1;
				passThrough = 0;
			}
			if (this.singlePressMode && ((mouseState & 32768) == 0)) {
				this.keyHeld[14] = true;
			} else {
				this.keyHeld[14] = false;
			}
			if (!this.singlePressMode) {
				this.keyHeld[14] = true;
			}
		} else {
			if ((mouseState & 32768) != 0 && !this.attacking) {
				playerFrame = 0;
				frameTick = 0;
			}
			this.keyHeld[14] = false;
		}
		if ((keyMask & 16384) != 0) {
			if (this.singlePressMode && ((mouseState & 16384) == 0)) {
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
			if (!PlayerDirection && ((mouseState & 131072) == 0)) {
				this.keyHeld[16] = true;
			} else {
				this.keyHeld[16] = false;
			}
		} else {
			this.keyHeld[16] = false;
		}
		// While PlayerDirection is true, the first frame of star sets index 18 and pound sets
		// index 17; a nonzero demoMode swaps the two.
		if ((keyMask & 2048) != 0 && PlayerDirection && ((mouseState & 2048) == 0)) {
			if (demoMode == 0) {
				this.keyHeld[18] = true;
			} else {
				this.keyHeld[17] = true;
			}
		}
		if ((keyMask & 4096) != 0 && PlayerDirection && ((mouseState & 4096) == 0)) {
			if (demoMode == 0) {
				this.keyHeld[17] = true;
			} else {
				this.keyHeld[18] = true;
			}
		}
		// This must come after every edge test above, so that all of them compare against the
		// previous call's mask.
		mouseState = keyMask;
	}

	public void keyPressed(int key) {
		// This flag is set even while input is locked, and every release clears it even if other
		// keys are still down.
		anyKeyPressed = true;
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
				// Music starts from here only when both musicPending and musicReady are set.
				if (musicPending && musicReady) {
					startMusic();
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
		anyKeyPressed = false;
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
		TileCanvas.setClip(cameraX, playerY, 180, 180);
		super.paint(gg);
		drawSoftKeys(gg);
		gg.setFont(textRenderer.getFont());
		// Draws labels[6] centred on point 90,90 of the 180 by 180 view, shifted by the same
		// camera offset as the clip. The box is the text width plus 3 wide and starts 2 pixels
		// left of the text. For example, a 40-pixel label gives a box at x 69 plus cameraX, 43
		// pixels wide, with the text at 71.
		if (aspRan && PlayerDirection && !inputLocked) {
			gg.setColor(0x000000);
			gg.fillRect(
				90 - gg.getFont().stringWidth(labels[6]) / 2 - 1 + cameraX,
				90 - gg.getFont().getHeight() / 2 + playerY,
				gg.getFont().stringWidth(labels[6]) + 3,
				gg.getFont().getHeight() + 2
			);
			gg.setColor(255, 255, 255);
			gg.drawRect(
				90 - gg.getFont().stringWidth(labels[6]) / 2 - 1 + cameraX,
				90 - gg.getFont().getHeight() / 2 + playerY,
				gg.getFont().stringWidth(labels[6]) + 3,
				gg.getFont().getHeight() + 2
			);
			gg.drawString(
				labels[6],
				90 - gg.getFont().stringWidth(labels[6]) / 2 + 1 + cameraX,
				90 - gg.getFont().getHeight() / 2 + 1 + playerY,
				Graphics.TOP | Graphics.LEFT
			);
		}
	}

	public void drawOverlay(Graphics gg) {
		// Only stores the Graphics; updateState draws through it for level 11, so it must be set
		// before that level ends.
		this.bufferGraphics = gg;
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
	 * Reads 246 big-endian ints into the palette, then fills pb and rd completely. A short or
	 * missing resource throws, is printed, and skips every later load.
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
			readStreamInto(loadDIS, pb);
			loadDIS.close();
			loadDIS = null;
			System.gc();
			loadDIS = new DataInputStream(getClass().getResourceAsStream("/items.spr"));
			System.out.println("Reading item sprite data");
			readStreamInto(loadDIS, rd);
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

	private void fillFromSource(ByteReader source, byte[] target) {
		for (int i = 0; i < target.length; ++i) {
			target[i] = source.readByte();
		}
	}

	public void loadTilesBlock() {
		// Copies frames 8 to 44 of pb (37 frames) into image slots with the same index.
		for (int j = 8; j < 45; ++j) {
			copyBytes(pb, j * 64, paletteBuffer, 0, 64);
			loadImage(j, paletteBuffer);
		}
	}

	public void loadTilesB() {
		for (int k = 0; k < 8; ++k) {
			copyBytes(pb, k * 64, paletteBuffer, 0, 64);
			loadImageAt(k, paletteBuffer, 26, k);
		}
	}

	public void loadTilesC() {
		for (int l = 0; l < 6; ++l) {
			// An offset of 4288 is frame 67, so this loads frames 67 to 72, the last six of the 73
			// in pb.
			copyBytes(pb, 4288 + l * 64, paletteBuffer, 0, 64);
			loadImageAt(l, paletteBuffer, 27, l);
		}
	}

	public void loadFlashFrames() {
		System.out.println("FL " + System.currentTimeMillis());
		for (int i = 0; i < 11; ++i) {
			// The source frame is 45 when difficulty is 0 and 56 otherwise. Either way 11 frames
			// go to slots 45 to 55, with 23 or 24 as the third argument. The 56 to 66 range ends
			// just before the frames loadTilesC uses.
			copyBytes(pb, (45 + ((difficulty > 0) ? 11 : 0)) * 64 + i * 64, paletteBuffer, 0, 64);
			if (difficulty == 0)
				loadImageAt(45 + i, paletteBuffer, 23, i);
			else
				loadImageAt(45 + i, paletteBuffer, 24, i);
		}
		System.out.println("FL end " + System.currentTimeMillis());
	}

	public void loadItemSprites() {
		for (int j = 0; j < 14; ++j) {
			// An offset of 768 is rd frame 12, so frames 12 to 25 go to slots 56 to 69, and each
			// one is also placed with drawCell at j, 16.
			copyBytes(rd, 768 + j * 64, paletteBuffer, 0, 64);
			loadImageAt(56 + j, paletteBuffer, 20, j);
			int packed = TileCanvas.packTile(0, false, 0, false, false, 56 + j);
			TileCanvas.drawCell(packed, (short) j, (short) 16);
		}
		for (int k = 0; k < 12; ++k) {
			// Frames 0 to 11 of rd are loaded again under indices 56 to 67, this time with 21 as
			// the third argument.
			copyBytes(rd, 0 + k * 64, paletteBuffer, 0, 64);
			loadImageAt(56 + k, paletteBuffer, 21, k);
		}
		int packed11 = TileCanvas.packTile(0, false, 0, false, false, 56);
		TileCanvas.drawCell(packed11, (short) 10, (short) 1);
		for (int l = 0; l < 4; ++l) {
			// An offset of 1664 is rd frame 26, so frames 26 to 29 go to indices 225 to 228.
			copyBytes(rd, 1664 + l * 64, paletteBuffer, 0, 64);
			loadImageAt(225 + l, paletteBuffer, 22, l);
		}
		if (activeKind >= 0) {
			loadAnimFrames(0, activeKind);
		}
		if (hitIndex >= 0) {
			loadAnimFrames(1, hitIndex);
		}
	}
}
