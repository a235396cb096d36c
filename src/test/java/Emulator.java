import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs a MIDlet inside MicroEmulator in this JVM, without a window, and sends it keys. */
public final class Emulator {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  /** The last frame the display painted, and how many it has painted. */
  public static volatile BufferedImage frame;
  public static volatile int frames;
  /** When set, sees each frame as the display paints it. */
  public static volatile java.util.function.Consumer<BufferedImage> onFrame;

  private Emulator() {}

  /** Starts the MIDlet class by name, with its RecordStores kept in memory. */
  public static void start(String midlet) {
    start(midlet, null);
  }

  /** Stops the MIDlet and starts it again with the RecordStores it had, as a phone keeps them. */
  public static void restart(String midlet) throws Exception {
    RecordStoreManager records = MIDletBridge.getRecordStoreManager();
    stop();
    start(midlet, records);
  }

  private static void start(String midlet, RecordStoreManager records) {
    final NoUiDisplayComponent display = new NoUiDisplayComponent();
    final InputMethod input = new J2SEInputMethod();
    final FontManager fonts = new J2SEFontManager();
    final DeviceDisplay[] device = new DeviceDisplay[1];
    EmulatorContext context = new EmulatorContext() {
      public DisplayComponent getDisplayComponent() { return display; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return device[0]; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      public boolean platformRequest(String url) { return false; }
    };
    device[0] = new J2SEDeviceDisplay(context);
    display.addDisplayRepaintListener(image -> {
      frame = (BufferedImage) ((J2SEMutableImage) image).getImage();
      frames++;
      if (onFrame != null) {
        onFrame.accept(frame);
      }
    });
    Common common = new Common(context);
    common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", midlet)),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    if (records != null) {
      common.setRecordStoreManager(records);
    }
    common.initMIDlet(true);
  }

  public static void stop() throws Exception {
    MIDletBridge.getMIDletAccess().destroyApp(true);
    MIDletBridge.notifyDestroyed();
  }

  /** Presses a key, by its raw key code, holds it over a few frames and releases it. */
  public static void key(int code) throws InterruptedException {
    press(code);
    Thread.sleep(300);
    release(code);
  }

  public static void press(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
  }

  public static void release(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  /** Waits up to the given time for the condition; true when it held. */
  public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
      if (condition.call()) {
        return true;
      }
    }
    return condition.call();
  }

  /** The colour (0xRRGGBB) at a point of the last frame. */
  public static int pixel(int x, int y) {
    return frame.getRGB(x, y) & 0xFFFFFF;
  }

  /** A field of an object, private ones included. */
  public static Object get(Object object, String name) throws Exception {
    java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }

  /** Sets a field of an object, private ones included. */
  public static void set(Object object, String name, Object value) throws Exception {
    java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(object, value);
  }

  /** The running MIDlet's screen. */
  public static Object screen() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }
}
