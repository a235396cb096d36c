/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): wraps a Graphics in a
 * DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(Graphics graphics) {
    return new DirectGraphics(graphics);
  }
}
