/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): draws an image flipped and
 * rotated, handing the manipulation on to MIDP 2.0's drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 8192;
  public static final int FLIP_VERTICAL = 16384;

  /** Sprite transforms by clockwise quarter turns, plain and mirrored. */
  private static final int[][] TRANSFORMS = {
    { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
    { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 }
  };

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  /**
   * manipulation: a counter-clockwise rotation in degrees (0, 90, 180, 270) plus the flip flags;
   * the flips are applied before the rotation.
   */
  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
    boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
    int quarterTurns = (flipV ? 2 : 0) + 4 - (manipulation & 0x1FFF) / 90 % 4;
    int transform = TRANSFORMS[flipH != flipV ? 1 : 0][quarterTurns % 4];
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }
}
