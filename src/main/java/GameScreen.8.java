/*
 * Draws a scrolling tile-map game view. TileCanvas helpers work in a 120-pixel logical space,
 * while direct Graphics calls use a one-and-a-half scale: 12-pixel cells on a 180-pixel screen.
 * redraw keeps a wrapped 16-by-14-cell tile buffer in step with the pixel scroll. When the scroll
 * crosses an 8-pixel boundary it loads only the newly exposed column or row, then copies the
 * visible window out, draws the scene and the HUD, and ends in renderFrame. renderFrame paces
 * frames, applies the scroll and polls keys. Commands live in two local slots that drawSoftKeys
 * paints along the bottom edge.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends TileCanvas implements Runnable, CommandListener
{
	public String helpLabel;
	public String buttonLeft;
	public String buttonCenter;
	public String backText;
	private int drawScreen;
	private int bankedPoints;
	private int[] enemyY3 = new int[20];
	private byte[] itemFlags = new byte[60];
	private int cameraX;
					private int cameraY;
	/**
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
	private int drawY;
	/**
	 * Map width in tiles: the cell at column c, row r of imageBuffer starts at byte (c + r *
	 * bonusScore) * 2.
	 */
	private int bonusScore;
	/**
	 * Map cells, two bytes each: a flag byte (0x80 paints a black 12-pixel square, 0x40 sets the
	 * fifth packTile argument) followed by the tile number, read as unsigned.
	 */
	private byte[] imageBuffer = new byte[4500];
	/**
	 * Value 1 makes redraw rebuild the whole buffer, after which redraw sets it to 2.
	 */
	private int menuIndex;
	/**
	 * Zero means a horizontal boundary crossing loads the column 15 tiles right of the left edge;
	 * any other value loads the left-edge column itself.
	 */
	private int cameraY2;
	/**
	 * Same choice for vertical crossings: zero loads the row 13 tiles below the top, any other
	 * value loads the top row.
	 */
	private int scrollDir;
	private boolean paused2;
	/**
	 * An odd value makes redraw skip the map and paint a white view instead; renderFrame sets it
	 * to 1 when a clear is requested during play.
	 */
	private int fadeAlpha;
	private int healthBarValue;
	private int bossHealth;
	private int coins;
	private int score;
	private int bossPhase2;
	private Graphics graphics = null;
	private boolean running;
	private boolean busy2;
	private boolean needsUpdate;
	private boolean busy;
	private TextPainter textRenderer;
	public boolean godMode;
	private boolean clearPending;
	private String[] helpLines;
	private int lastAction;
	private long frameStartTime;
	/**
	 * Earliest time the next frame may be shown; renderFrame sleeps until then and moves it
	 * frameDelayMs ahead.
	 */
	private long lastSaveTime;
	/**
	 * 77 ms between frames caps the rate at about 13 frames per second.
	 */
	private long frameDelayMs = 77L;
	private Font labelFont = Font.getFont(64, 1, 16);
	/**
	 * Slot 0 holds the priority-1 command shown on the left soft key, slot 1 the priority-2
	 * command shown on the right.
	 */
	private Command[] commands = new Command[2];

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
					if (this.cameraY2 == 0) {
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
			// bankedPoints is shown divided by 20 as three digits; for example, 4680 shows 234.
			TileCanvas.drawBlockArea(this.bankedPoints / 20 / 100 * 8 + 32, 128, 8, 8, 80, 0);
			TileCanvas.drawBlockArea(this.bankedPoints / 20 % 100 / 10 * 8 + 32, 128, 8, 8, 88, 0);
			TileCanvas.drawBlockArea(this.bankedPoints / 20 % 10 * 8 + 32, 128, 8, 8, 96, 0);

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
	 * Centres s at x 90, the middle of the 180-pixel screen (60 plus half of 60); anchor 17 is
	 * Graphics.HCENTER | Graphics.TOP, so n is the top of the text.
	 */
	private void drawCenteredText(String s, int n) {
		int n2 = 60;
		this.textRenderer.drawText(s, n2 + (n2 >> 1), n, 17);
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
				this.graphics.fillRect(0, 0, 120, 120);
				TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
			} else {
				this.fadeAlpha = 1;
			}
		}
		// Throttle to at most one frame per frameDelayMs
		this.frameStartTime = System.currentTimeMillis();
		// Sleeps for the time left until lastSaveTime, never more than frameDelayMs; for example,
		// now 1000 and lastSaveTime 1050 sleeps 50 ms. An interrupted sleep is ignored.
		if (this.frameStartTime < this.lastSaveTime) {
			try {
				Thread.sleep(this.lastSaveTime - this.frameStartTime > this.frameDelayMs ? this.frameDelayMs : this.lastSaveTime - this.frameStartTime);
			} catch (Exception localException) {
			}
		}
		// The next deadline is measured from after the sleep, so time spent building the next
		// frame counts toward its delay.
		this.lastSaveTime = (System.currentTimeMillis() + this.frameDelayMs);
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
