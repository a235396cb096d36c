/*
 * Plays tone-format sounds through the Sound class and imitates looping: each start plays the
 * sound once and records the time, and a looping sound restarts only when updateLoop is called
 * after its duration in milliseconds has passed. While paused nothing starts, but the requested
 * index and loop flag are still stored, so resume plays them. pauseSound and resumeSound stop or
 * restart the current sound only when not paused.
 */
import com.nokia.mid.sound.Sound;

public class SoundPlayer implements SoundControl {

  private Sound[] sounds;
  private int[] durations;
  
  private long lastStartTime = 0;
  
  private boolean paused, playing;
  private int currentIndex = -1;
  private int loopIndex = -1;
  private boolean looping;

  private GameCanvas canvas;
  
  public SoundPlayer(GameCanvas canvas, byte[][] songs, int[] durations){
    this.canvas = canvas;
    this.sounds = new Sound[songs.length];
    for(int i=0; i<sounds.length; i++){
      this.sounds[i] = new Sound(songs[i], Sound.FORMAT_TONE);
    }
    this.durations = durations;
    
    paused = false;
  }
  
  public void playLooped(int index, boolean looped){
    this.stopSound();
    this.looping = looped;
    this.currentIndex = index;
    if(!paused && index!=-1){
      sounds[index].play(1);
      lastStartTime = System.currentTimeMillis();
      playing = true;
    }
  }

  public void setPaused(boolean paused){
    this.paused = paused;
  }
  
  public void playOnce(int index){
    playLooped(index,false);
  }
  
  public void updateLoop(){
    long ctm = System.currentTimeMillis();
    
    if(!paused && currentIndex != -1 && looping){
      // durations is indexed like songs; for example, a 3000 ms sound started at time 10000
      // restarts on the first call after 13000.
      if(ctm - lastStartTime > durations[currentIndex]){        
        playLooped(currentIndex, looping);
      }
    }
  }
  
  public void stopSound(){
    if(currentIndex!=-1 && playing){
      sounds[currentIndex].stop();
      playing = false;
    }
  }
  
  public void pause(){
    paused = true;
    stopSound();
  }
  
  public void resume(){
    paused = false;
    playLooped(currentIndex, looping);
  }
  
  public void pauseSound(){
    if(!paused)
      stopSound();
  }
  
  public void resumeSound(){
    if(!paused)
      playLooped(currentIndex, looping);
  }
  
  public boolean isPaused(){
    return paused;
  }

  public void reset(){
    stopSound();
    playing = false;
    currentIndex = -1;
    looping = false;
  }
}
