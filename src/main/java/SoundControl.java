/**
 * Declares indexed sound playback, looped or once, plus stop, two pause and resume pairs, a paused
 * check and reset.
 */
public interface SoundControl {
  public void setPaused(boolean paused);
  public void playLooped(int index, boolean looped);
  public void playOnce(int index);
  public void stopSound();
  public void pause();
  public void resume();

  public void pauseSound();
  public void resumeSound();
  public boolean isPaused();
  public void reset();
}
