package mps;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.MusicPlayerCanvas;

/**
 * The MIDlet. It loads the kept settings, builds the player canvas once and shows it.
 */
public final class MmpsPlayer extends MIDlet {
  /**
   * Read by the canvas's hideNotify and showNotify: while either is set, hiding the canvas does
   * not pause playback. playTrack clears both.
   */
  public boolean busy;
  public boolean locked;
  /**
   * Position in seconds saved by hideNotify, where showNotify resumes.
   */
  public int savedPosition;
  public MusicPlayerCanvas canvas;

  protected final void startApp() {
    if (this.canvas == null) {
      // Record 1 of the "settings" store holds the skin name; empty means the bundled skin.
      try {
        final RecordStore store = RecordStore.openRecordStore("settings", true);
        if (store.getNumRecords() > 0) {
          final byte[] skin = store.getRecord(1);
          MusicPlayerCanvas.skinName = (skin == null || skin.length == 0) ? null : new String(skin, "UTF-8");
        }
        store.closeRecordStore();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      this.canvas = new MusicPlayerCanvas(this);
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(final boolean unconditional) {
    if (this.canvas != null) {
      this.canvas.stopPlayback();
    }
  }

  /**
   * Stops playback and ends the MIDlet.
   */
  public final void exit() {
    this.destroyApp(true);
    this.notifyDestroyed();
  }
}
