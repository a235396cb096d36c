/*
 * MIDlet entry point: each startApp shows the GameCanvas, and only the first starts a thread
 * running it, since the platform may call startApp again after a pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Start extends MIDlet {
  private GameCanvas canvas;
  private boolean started;

  public Display display = Display.getDisplay(this);

  public Start() {
    canvas  = new GameCanvas(this);
  }

  public void startApp() {
    display.setCurrent(canvas);
    if (!started) {
      started = true;
      new Thread(canvas).start();
    }
  }

  public void pauseApp(){}
  public void destroyApp(boolean unconditional){}
}
