/*
 * The constructor reads the whole file once to measure its length in microseconds; start, stop and
 * getMediaTime then count wall-clock milliseconds against that length.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/**
 * Stand-in for the phone's media player. There is no sound device here, so it plays nothing aloud,
 * but it keeps the media's real time: the length is measured from the file's own frames when the
 * player is made, start and stop run and pause that clock, and "endOfMedia" goes to the listeners
 * when it runs out. close ends it quietly. Its VolumeControl keeps level and mute.
 */
final class TimedPlayer implements Player, VolumeControl {
  private static final int[] ADTS_SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
  private final long duration;
  private final Vector listeners = new Vector();
  private int state = UNREALIZED;
  private long elapsed;
  private long startedAt;
  private Timer clock;
  private int level = 100;
  private boolean muted;

  TimedPlayer(final String locator) throws IOException, MediaException {
    final InputStream input = new BufferedInputStream(Connector.openInputStream(locator));
    try {
      final String name = locator.toLowerCase();
      if (name.endsWith(".mp3")) {
        this.duration = mp3Length(input);
      }
      else if (name.endsWith(".wav")) {
        this.duration = wavLength(input);
      }
      else if (name.endsWith(".aac")) {
        this.duration = aacLength(new DataInputStream(input));
      }
      else {
        throw new MediaException("unsupported media: " + locator);
      }
    }
    finally {
      input.close();
    }
    if (this.duration <= 0) {
      throw new MediaException("no audio in " + locator);
    }
  }

  /**
   * Microseconds of all MPEG audio frames after a leading ID3v2 tag, which Bitstream skips.
   */
  private static long mp3Length(final InputStream input) throws MediaException {
    final Bitstream bitstream = new Bitstream(input);
    double milliseconds = 0;
    try {
      for (Header header = bitstream.readFrame(); header != null; header = bitstream.readFrame()) {
        milliseconds += header.ms_per_frame();
        bitstream.closeFrame();
      }
    }
    catch (BitstreamException e) {
      throw new MediaException(e.toString());
    }
    return (long)(milliseconds * 1000);
  }

  private static long wavLength(final InputStream input) throws IOException, MediaException {
    try {
      final AudioInputStream audio = AudioSystem.getAudioInputStream(input);
      return (long)(audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate());
    }
    catch (UnsupportedAudioFileException e) {
      throw new MediaException(e.toString());
    }
  }

  /**
   * Microseconds of the ADTS frames, 1024 samples each, after a leading ID3v2 tag.
   */
  private static long aacLength(final DataInputStream input) throws IOException {
    final byte[] header = new byte[7];
    long samples = 0;
    int rate = 0;
    input.mark(10);
    input.readFully(header);
    if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
      input.readFully(header, 0, 3);
      input.skipBytes((header[6] & 0x7F) << 21 | (header[0] & 0x7F) << 14 | (header[1] & 0x7F) << 7 | header[2] & 0x7F);
    }
    else {
      input.reset();
    }
    while (input.read(header) == 7 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xF6) == 0xF0) {
      final int length = (header[3] & 3) << 11 | (header[4] & 0xFF) << 3 | (header[5] & 0xFF) >> 5;
      final int index = header[2] >> 2 & 0x0F;
      if (index >= ADTS_SAMPLE_RATES.length || length < 7) {
        break;
      }
      rate = ADTS_SAMPLE_RATES[index];
      samples += 1024;
      input.skipBytes(length - 7);
    }
    return rate == 0 ? 0 : samples * 1000000L / rate;
  }

  public void realize() throws MediaException {
    this.state = Math.max(this.state, REALIZED);
  }

  public void prefetch() throws MediaException {
    this.state = Math.max(this.state, PREFETCHED);
  }

  public synchronized void start() throws MediaException {
    if (this.state == CLOSED) {
      throw new IllegalStateException("closed");
    }
    if (this.state == STARTED) {
      return;
    }
    // No STARTED event is posted here, nor a STOPPED event in stop, unlike the JSR-135 Player.
    this.state = STARTED;
    this.startedAt = System.currentTimeMillis();
    this.clock = new Timer(true);
    this.clock.schedule(new TimerTask() {
      public void run() {
        TimedPlayer.this.end();
      }
    }, Math.max(0, (this.duration - this.elapsed) / 1000));
  }

  private void end() {
    synchronized (this) {
      if (this.state != STARTED) {
        return;
      }
      this.clock.cancel();
      this.elapsed = this.duration;
      this.state = PREFETCHED;
    }
    final Object[] targets = new Object[this.listeners.size()];
    this.listeners.copyInto(targets);
    for (int i = 0; i < targets.length; ++i) {
      ((PlayerListener)targets[i]).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(this.duration));
    }
  }

  public synchronized void stop() throws MediaException {
    if (this.state == STARTED) {
      this.clock.cancel();
      this.elapsed = this.getMediaTime();
      this.state = PREFETCHED;
    }
  }

  /**
   * Leaves the state unchanged, whereas the JSR-135 Player stops a started player and drops a
   * prefetched one back to REALIZED.
   */
  public void deallocate() {
  }

  public synchronized void close() {
    if (this.clock != null) {
      this.clock.cancel();
    }
    // Listeners are dropped without the CLOSED event that the JSR-135 Player posts.
    this.state = CLOSED;
    this.listeners.removeAllElements();
  }

  public long setMediaTime(final long now) throws MediaException {
    throw new MediaException("setMediaTime is not supported");
  }

  public synchronized long getMediaTime() {
    if (this.state == STARTED) {
      return Math.min(this.duration, this.elapsed + (System.currentTimeMillis() - this.startedAt) * 1000);
    }
    return this.elapsed;
  }

  public int getState() {
    return this.state;
  }

  public long getDuration() {
    return this.duration;
  }

  public String getContentType() {
    // A fixed string, where the JSR-135 Player gives the media's MIME type, such as audio/mpeg.
    return "audio";
  }

  /**
   * The count is ignored, so media always plays once and 0 is not refused, unlike the JSR-135
   * Player, which throws IllegalArgumentException for 0.
   */
  public void setLoopCount(final int count) {
  }

  public void addPlayerListener(final PlayerListener listener) {
    this.listeners.addElement(listener);
  }

  public void removePlayerListener(final PlayerListener listener) {
    this.listeners.removeElement(listener);
  }

  public Control[] getControls() {
    return new Control[] { this };
  }

  public Control getControl(final String type) {
    return type.endsWith("VolumeControl") ? this : null;
  }

  public void setMute(final boolean mute) {
    this.muted = mute;
  }

  public boolean isMuted() {
    return this.muted;
  }

  public int setLevel(final int level) {
    this.level = Math.max(0, Math.min(100, level));
    return this.level;
  }

  public int getLevel() {
    return this.level;
  }
}
