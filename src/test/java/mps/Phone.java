package mps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertTrue;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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

import unnamed.MusicPlayerCanvas;

/**
 * The phone for the tests: MicroEmulator started headless as its Headless class does, the
 * MIDlet's manifest as its application properties, and a temporary folder as the phone's disks,
 * with small media files made on demand.
 */
final class Phone {
  static final File ROOT;

  static {
    try {
      ROOT = Files.createTempDirectory("phone").toFile();
      System.setProperty("phone.root", ROOT.getPath());
      final EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent display = new NoUiDisplayComponent();
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
          return this.display;
        }

        public InputMethod getDeviceInputMethod() {
          return this.input;
        }

        public DeviceDisplay getDeviceDisplay() {
          return this.deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
          return this.fonts;
        }

        public java.io.InputStream getResourceAsStream(final String name) {
          return Phone.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        }

        public boolean platformRequest(final String url) {
          return false;
        }
      };
      new Common(context) {
        {
          this.initParams(new java.util.ArrayList<String>(Arrays.asList("--rms", "memory")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
          this.jad.read(new FileInputStream("target/classes/META-INF/MANIFEST.MF"));
        }
      };
    }
    catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  static MmpsPlayer midlet;

  /**
   * Starts a new MmpsPlayer as the phone does, with the canvas's statics as a new VM has them,
   * and waits until its canvas is shown. The one before stops playing.
   */
  static MmpsPlayer start() throws Exception {
    if (midlet != null && midlet.canvas != null) {
      midlet.canvas.stopPlayback();
    }
    MIDletBridge.setThreadMIDletContext(null);
    midlet = new MmpsPlayer();
    MIDletBridge.setCurrentMIDlet(midlet);
    // Set once the MIDlet is current, which the canvas's images are loaded through.
    MusicPlayerCanvas.currentIndex = 0;
    MusicPlayerCanvas.volume = 50;
    MusicPlayerCanvas.shuffle = false;
    MusicPlayerCanvas.muted = false;
    MusicPlayerCanvas.skinName = null;
    MusicPlayerCanvas.playlistPath = null;
    MusicPlayerCanvas.timeDisplayMode = 0;
    MIDletBridge.getMIDletAccess(midlet).startApp();
    current();
    return midlet;
  }

  /**
   * A new playlist of every track in the folder, made through the options as a user does.
   */
  static void newPlaylist(final String folder) throws Exception {
    key(-4);
    choose("Новый...");
    choose("0:/");
    choose(folder + "/");
    command("Готово");
  }

  static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /**
   * The screen shown, once the display has carried out what was asked of it.
   */
  static Displayable current() throws InterruptedException {
    final Display display = Display.getDisplay(midlet);
    final Object done = new Object();
    synchronized (done) {
      display.callSerially(new Runnable() {
        public void run() {
          synchronized (done) {
            done.notifyAll();
          }
        }
      });
      done.wait(5000);
    }
    return display.getCurrent();
  }

  static void key(final int code) throws InterruptedException {
    access().keyPressed(code);
    access().keyReleased(code);
    current();
  }

  /**
   * Holds a key: pressed, repeated, held for millis, released.
   */
  static void hold(final int code, final long millis) throws InterruptedException {
    access().keyPressed(code);
    access().keyRepeated(code);
    Thread.sleep(millis);
    access().keyReleased(code);
    current();
  }

  /**
   * Chooses the entry labelled label in the List shown, as its select key does.
   */
  static void choose(final String label) throws InterruptedException {
    final List list = (List)current();
    for (int i = 0; i < list.size(); ++i) {
      if (list.getString(i).equals(label)) {
        list.setSelectedIndex(i, true);
        access().commandAction(List.SELECT_COMMAND, list);
        current();
        return;
      }
    }
    throw new AssertionError(label + " is not in " + labels(list));
  }

  /**
   * Gives the command labelled label of the screen shown, as its soft key does.
   */
  static void command(final String label) throws Exception {
    final Displayable screen = current();
    final Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    for (Object command : (Vector)commands.invoke(screen)) {
      if (((Command)command).getLabel().equals(label)) {
        access().commandAction((Command)command, screen);
        current();
        return;
      }
    }
    throw new AssertionError("no command " + label);
  }

  static java.util.List<String> labels(final List list) {
    final java.util.List<String> labels = new java.util.ArrayList<String>();
    for (int i = 0; i < list.size(); ++i) {
      labels.add(list.getString(i));
    }
    return labels;
  }

  static MusicPlayerCanvas canvas() {
    return midlet.canvas;
  }

  /**
   * A private field of the canvas, such as its player.
   */
  static Object field(final Object owner, final String name) throws Exception {
    final Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /**
   * Waits up to five seconds for condition, which the display's and the players' threads bring
   * about.
   */
  static void await(final String what, final Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100 && !condition.call(); ++i) {
      Thread.sleep(50);
    }
    assertTrue(what, condition.call());
  }

  static void awaitTrack(final String fileName) throws Exception {
    await(fileName + " plays", () -> MusicPlayerCanvas.getCurrentTrack(canvas()) != null && MusicPlayerCanvas.getCurrentTrack(canvas()).fileName.equals(fileName));
  }

  static File file(final String phonePath) {
    final File file = new File(ROOT, phonePath.replaceFirst(":", ""));
    file.getParentFile().mkdirs();
    return file;
  }

  /**
   * An MP3 of the given seconds: MPEG-1 layer III frames at 128 kbit/s and 44100 Hz (417 bytes,
   * 26 ms each) of silence, behind the given ID3v2 tag bytes and before the ID3v1 tag, either may
   * be null.
   */
  static File mp3(final String phonePath, final double seconds, final byte[] id3v2, final byte[] id3v1) throws IOException {
    final File file = file(phonePath);
    final OutputStream output = new FileOutputStream(file);
    if (id3v2 != null) {
      output.write(id3v2);
    }
    final byte[] frame = new byte[417];
    frame[0] = (byte)0xFF;
    frame[1] = (byte)0xFB;
    frame[2] = (byte)0x90;
    for (int i = 0; i < seconds * 44100 / 1152; ++i) {
      output.write(frame);
    }
    if (id3v1 != null) {
      output.write(id3v1);
    }
    output.close();
    return file;
  }

  /**
   * A WAV of the given seconds: 8000 Hz, 8 bits, mono.
   */
  static File wav(final String phonePath, final double seconds) throws IOException {
    final File file = file(phonePath);
    final AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
    final byte[] data = new byte[(int)(seconds * 8000)];
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length), AudioFileFormat.Type.WAVE, file);
    return file;
  }

  /**
   * An AAC (ADTS) file of the given seconds: 32-byte frames of 1024 samples at 8000 Hz, stereo.
   */
  static File aac(final String phonePath, final double seconds) throws IOException {
    final File file = file(phonePath);
    final OutputStream output = new FileOutputStream(file);
    final byte[] frame = new byte[32];
    final byte[] header = { (byte)0xFF, (byte)0xF1, (byte)(1 << 6 | 11 << 2), (byte)(2 << 6), (byte)(32 >> 3), (byte)((32 & 7) << 5 | 0x1F), (byte)0xFC };
    System.arraycopy(header, 0, frame, 0, 7);
    for (int i = 0; i < seconds * 8000 / 1024; ++i) {
      output.write(frame);
    }
    output.close();
    return file;
  }
}
