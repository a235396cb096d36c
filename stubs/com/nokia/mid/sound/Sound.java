/*
 * Stand-in for the phone's sound device (Nokia UI API, not served by any registry): it keeps the
 * tune and whether it is playing, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;

  private final byte[] data;
  private final int type;
  private boolean playing;

  public Sound(byte[] data, int type) {
    this.data = data;
    this.type = type;
  }

  /** loop: how many times the tune plays, 0 for ever. */
  public void play(int loop) {
    playing = true;
  }

  public void stop() {
    playing = false;
  }
}
