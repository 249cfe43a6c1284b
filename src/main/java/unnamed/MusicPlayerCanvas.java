/*
 * Runs the player screen: a skinned Canvas that draws a clock, track tags, bitrate, volume,
 * elapsed time and a playlist counter, and turns key presses into playback, volume, seek, shuffle
 * and key-lock actions. playTrack is the hub. Keys, list commands, setPlaylist, end-of-media
 * events, the seek tasks and skipBrokenTrack all pick an index and call it. It reads the track's
 * tag info, then hands off to a starter that builds a fresh Player and a fresh progress Timer.
 * ProgressTask advances position once a second, paint reads position, duration and currentTrack,
 * and background threads fill in tag info guarded by syncLock and listDirty. The starters replace
 * player and timer without closing the old ones, so the track-switching paths call stopPlayback
 * first.
 */
package unnamed;

import com.siemens.mp.game.Light;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import mps.MmpsPlayer;

public final class MusicPlayerCanvas extends Canvas implements CommandListener, PlayerListener {
  /**
   * Track length in seconds as handed to ProgressTask. Zero hides the progress bar in paint, which
   * also keeps its division safe.
   */
  private int duration;
  /**
   * Playback position in whole seconds. ProgressTask adds one per second, the seek tasks add or
   * subtract one per 25 ms tick, and playFromPosition sets it when a track starts.
   */
  private int position;
  private Player player;
  private Command playCommand;
  private Command deleteCommand;
  private Command backCommand;
  private Command saveCommand;
  private MmpsPlayer host;
  public Vector playlist;
  /**
   * Index into playlist of the current track, shared statically. playTrack wraps it into range
   * before using it, so callers may pass -1 or the list size.
   */
  public static int currentIndex;
  /**
   * Runs either ProgressTask or a seek task. A cancelled Timer cannot be scheduled again, so every
   * start and every seek creates a new one.
   */
  public Timer timer;
  /**
   * Created by hideNotify when hiding paused playback; showNotify schedules the resume on it and
   * playTrack clears it.
   */
  public Timer pausedTimer;
  public TimerTask resumeTask;
  /**
   * True after hideNotify paused playback; showNotify resumes only when it is set.
   */
  public boolean hidden;
  /**
   * Nonzero while the canvas is being left on purpose for the options menu or the playlist, so the
   * next hideNotify doesn't pause; hideNotify then resets it to 0.
   */
  public int lastKeyCode;
  private Track currentTrack;
  private VolumeControl volumeControl;
  /**
   * Ranges 0 to 100 in steps of 25; paint divides it by 25 to pick one of the five volume icons.
   */
  public static byte volume;
  private List playlistView;
  private SettingsScreen settingsScreen;
  /**
   * While true, keyPressed passes only next-track and volume codes, and paint shows the lock icon.
   */
  private boolean keysLocked;
  /**
   * When true, next-track picks come from pickRandomIndex and each started track is pushed onto
   * history.
   */
  public static boolean shuffle;
  public static boolean muted;
  public static String skinName;
  public static byte viewMode;
  public static String lastName;
  public List optionsList;
  public TextBox nameBox;
  public String playlistName;
  /**
   * When not null, appendTracks also saves the appended tracks to this path.
   */
  public static String playlistPath;
  /**
   * Integer indexes of tracks started while shuffle is on, newest on top; the previous-track key
   * pops from it.
   */
  public Stack history;
  /**
   * Cleared after one key-lock toggle and set again when the pound key is released, so holding the
   * key toggles the lock only once.
   */
  private boolean keyLockAllowed;
  /**
   * True while a seek task runs; keyReleased uses it to decide whether to restart playback at the
   * seeked position.
   */
  private boolean seeking;
  private String newLabel;
  private String addLabel;
  private String loadLabel;
  private String saveLabel;
  private String playlistLabel;
  private String settingsLabel;
  private String aboutLabel;
  private String exitLabel;
  private String aboutText;
  /**
   * 0 shows remaining time with a leading minus, 1 shows elapsed time, 2 shows elapsed/total; key
   * 9 cycles through them.
   */
  public static byte timeDisplayMode;
  public Displayable currentScreen;
  /**
   * Only selects the seek-forward icon in paint while a forward seek runs.
   */
  private boolean seekingForward;
  /**
   * False while setPlaylist's thread is reading tags; the Delete command is ignored until it is
   * true again.
   */
  private boolean deleteEnabled;
  public static int[] offsetsA;
  public static int[] offsetsB;
  public static int[] redLevels;
  public static int[] fadeLevels;
  public static Image[] digitsLarge;
  public static Image[] digitsSmall;
  public static Image[] digitsTiny;
  public static Image[] volumeIcons;
  public static Image shadowIcon;
  public static Image skinImage;
  public static Image lockIcon;
  public static Image mp3Icon;
  public static Image playlistIcon;
  public static Image wavIcon;
  public static Image aacIcon;
  public static Image selectIcon;
  public static Image diskIcon;
  public static Image stereoIcon;
  public static Image monoIcon;
  public static Image progressBar;
  public static Image m3uIcon;
  public static Image folderIcon;
  public static Image playIcon;
  public static Image pauseIcon;
  public static Image seekForwardIcon;
  public static Image idleIcon;
  /**
   * Guards listDirty and playlistView rows shared between the tag-reading thread and showPlaylist.
   */
  private Object syncLock;
  /**
   * Set by the tag-reading thread after a track's info changes; showPlaylist rebuilds its List
   * only when set, then clears it.
   */
  private boolean listDirty;

  static {
    MusicPlayerCanvas.currentIndex = 0;
    MusicPlayerCanvas.volume = 50;
    MusicPlayerCanvas.shuffle = false;
    MusicPlayerCanvas.muted = false;
    MusicPlayerCanvas.skinName = null;
    MusicPlayerCanvas.viewMode = 2;
    MusicPlayerCanvas.lastName = "";
    MusicPlayerCanvas.playlistPath = null;
    MusicPlayerCanvas.timeDisplayMode = 0;
    MusicPlayerCanvas.offsetsA = new int[] { 0, 64, 128 };
    MusicPlayerCanvas.offsetsB = new int[] { 64, 0, 67 };
    MusicPlayerCanvas.redLevels = new int[] { 255, 128, 64 };
    MusicPlayerCanvas.fadeLevels = new int[] { 211, 183, 154 };
    MusicPlayerCanvas.digitsLarge = new Image[10];
    MusicPlayerCanvas.digitsSmall = new Image[10];
    MusicPlayerCanvas.digitsTiny = new Image[10];
    try {
      final Image bigDigits = Image.createImage("/mps/d_big.png");
      final Image verySmallDigits = Image.createImage("/mps/d_vsml.png");
      final Image smallDigits = Image.createImage("/mps/d_sml.png");
      for (int i = 0; i < 10; ++i) {
        // Each digit strip holds ten glyphs side by side; glyph i is cut at x = i times the glyph
        // width, for example large digit 3 starts at x 27 and is 9 by 9 pixels.
        MusicPlayerCanvas.digitsLarge[i] = Image.createImage(bigDigits, i * 9, 0, 9, 9, 0);
        MusicPlayerCanvas.digitsSmall[i] = Image.createImage(verySmallDigits, i * 5, 0, 5, 6, 0);
        MusicPlayerCanvas.digitsTiny[i] = Image.createImage(smallDigits, i * 6, 0, 6, 7, 0);
      }
      // Icon index 0 is used for zero volume or mute, and 4 for full volume.
      MusicPlayerCanvas.volumeIcons = new Image[] { Image.createImage("/mps/vol_0.png"), Image.createImage("/mps/vol_1.png"), Image.createImage("/mps/vol_2.png"), Image.createImage("/mps/vol_3.png"), Image.createImage("/mps/vol_4.png") };
      MusicPlayerCanvas.progressBar = Image.createImage("/mps/bar.png");
      MusicPlayerCanvas.stereoIcon = Image.createImage("/mps/stereo.png");
      MusicPlayerCanvas.monoIcon = Image.createImage("/mps/mono.png");
      MusicPlayerCanvas.shadowIcon = Image.createImage("/mps/sh.png");
      MusicPlayerCanvas.folderIcon = Image.createImage("/mps/folder.png");
      MusicPlayerCanvas.mp3Icon = Image.createImage("/mps/mp3.png");
      MusicPlayerCanvas.playlistIcon = Image.createImage("/mps/plt.png");
      MusicPlayerCanvas.m3uIcon = Image.createImage("/mps/m3u.png");
      MusicPlayerCanvas.wavIcon = Image.createImage("/mps/wav.png");
      MusicPlayerCanvas.aacIcon = Image.createImage("/mps/aac.png");
      MusicPlayerCanvas.selectIcon = Image.createImage("/mps/sel.png");
      MusicPlayerCanvas.diskIcon = Image.createImage("/mps/disk.png");
      MusicPlayerCanvas.lockIcon = Image.createImage("/mps/lock.png");
      MusicPlayerCanvas.pauseIcon = Image.createImage("/mps/pause.png");
      MusicPlayerCanvas.playIcon = Image.createImage("/mps/play.png");
      MusicPlayerCanvas.seekForwardIcon = Image.createImage("/mps/rew.png");
      MusicPlayerCanvas.idleIcon = Image.createImage("/mps/wer.png");
    }
    catch (IOException e) {
      // One IOException skips every later load in this block, so those images stay null.
      e.printStackTrace();
    }
  }

  /**
   * Loads the skin, builds the options menu and starts the minute clock; no Player exists until
   * setPlaylist or a list command plays a track.
   */
  public MusicPlayerCanvas(final MmpsPlayer host) {
    this.duration = 0;
    this.position = 0;
    this.hidden = false;
    this.lastKeyCode = 0;
    this.keyLockAllowed = true;
    this.seeking = false;
    this.newLabel = "Новый...";
    this.addLabel = "Добавить";
    this.loadLabel = "Загрузить...";
    this.saveLabel = "Сохранить";
    this.playlistLabel = "Плейлист";
    this.settingsLabel = "Настройки";
    this.aboutLabel = "О Программе";
    this.exitLabel = "Выход";
    this.aboutText = "WinAmp\u00a9 Edition.\nМедиа-плеер для Siemens x65/x75.\nАвтор Dev\u00a9, Город.\nРеспект Alex и Max.\nСайт: http://mediaplayer.example\n";
    this.seekingForward = false;
    this.deleteEnabled = true;
    this.syncLock = new Object();
    this.listDirty = false;
    // A named skin is read from the file system under SettingsScreen.rootPath. Without a name, or
    // when that file can't be read, the bundled skin is used.
    if (MusicPlayerCanvas.skinName != null) {
      try {
        final InputStream input = Connector.openInputStream(new StringBuffer().append("file:///").append(SettingsScreen.rootPath).append("/").append(MusicPlayerCanvas.skinName).toString());
        MusicPlayerCanvas.skinImage = Image.createImage(input);
        input.close();
      }
      catch (IOException e) {
        e.printStackTrace();
        // A missing or unreadable skin file leaves the bundled skin in use.
        MusicPlayerCanvas.skinName = null;
      }
    }
    if (MusicPlayerCanvas.skinName == null) {
      try {
        MusicPlayerCanvas.skinImage = Image.createImage("/mps/skin.png");
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    this.currentScreen = this;
    this.host = host;
    this.playlist = new Vector();
    this.history = new Stack();
    this.initCommands();
    // The menu starts with five entries. setPlaylist inserts Add, Save and Playlist at positions 2
    // to 4 the first time a playlist is set, and deleting the last track removes them again.
    this.optionsList = new List("Опции", List.IMPLICIT, new String[] { this.newLabel, this.loadLabel, this.settingsLabel, this.aboutLabel, this.exitLabel }, null);
    this.optionsList.addCommand(this.backCommand);
    this.optionsList.setSelectCommand(List.SELECT_COMMAND);
    this.optionsList.setCommandListener(this);
    // First run lands on the next whole minute, then every 60000 ms: at 15000 ms past a minute the
    // delay is 45000 ms. Only the clock area is repainted.
    new Timer().scheduleAtFixedRate(new TimerTask() {
      public final void run() {
        MusicPlayerCanvas.this.repaint(MusicPlayerCanvas.this.getWidth() / 2 - 43, MusicPlayerCanvas.this.getHeight() / 2 - 72, 44, 9);
      }
    }, 60000 - System.currentTimeMillis() % 60000, 60000);
    Light.setLightOff();
  }

  private void initCommands() {
    // The back command has an empty label.
    this.playCommand = new Command("Играть", Command.ITEM, 2);
    this.deleteCommand = new Command("Удалить", Command.ITEM, 1);
    this.backCommand = new Command("", Command.BACK, 1);
    this.saveCommand = new Command("Сохранить", Command.ITEM, 2);
  }

  /**
   * Maps key codes to actions. Digits use the standard Canvas codes 48 to 57 for keys 0 to 9, 42
   * for star and 35 for pound, and several negative device codes share cases with them.
   */
  public final void keyPressed(final int n) {
    Light.setLightOff();
    // This code opens the options menu even when nothing plays; lastKeyCode marks the switch as
    // deliberate so hideNotify leaves playback running.
    if (n == -4 && !this.keysLocked) {
      this.lastKeyCode = n;
      Display.getDisplay(this.host).setCurrent(this.optionsList);
      return;
    }
    // No player yet, or state 0 (CLOSED), means nothing is playing or the last track failed, so
    // the remaining keys do nothing.
    if (this.player == null || this.player.getState() == Player.CLOSED) {
      return;
    }
    // While locked, only -39 and the four volume codes get through; pause, seek, shuffle and the
    // playlist key are ignored.
    if (this.keysLocked && n != -39 && n != -20 && n != -21 && n != -13 && n != -14) {
      return;
    }
    switch (n) {
      case -62:
      case -39:
      case 54: {
        this.stopPlayback();
        this.repaint();
        // Next track: shuffle asks pickRandomIndex for an unplayed index, otherwise currentIndex +
        // 1; playTrack wraps the end, so 4 in a four-track list becomes 0.
        MusicPlayerCanvas.currentIndex = ((this.playlist.size() == 0) ? 0 : (MusicPlayerCanvas.shuffle ? this.pickRandomIndex() : (MusicPlayerCanvas.currentIndex + 1)));
        this.playTrack(MusicPlayerCanvas.currentIndex, 0);
        return;
      }
      case -61:
      case 52: {
        this.stopPlayback();
        this.repaint();
        int index;
        if (this.playlist.size() == 0) {
          index = 0;
        }
        else if (MusicPlayerCanvas.shuffle) {
          // The top of history is the current track, so it is dropped and the one below is played.
          // With history 3, 7, 1 the track at 7 plays, and starting it pushes 7 back. A one-entry
          // history falls back to a random pick.
          if (this.history.size() > 0) {
            this.history.pop();
            index = (this.history.size() > 0) ? ((Integer)this.history.pop()).intValue() : this.pickRandomIndex();
          }
          else {
            index = this.pickRandomIndex();
          }
        }
        else {
          // From index 0 this gives -1, which playTrack turns into the last index.
          index = MusicPlayerCanvas.currentIndex - 1;
        }
        MusicPlayerCanvas.currentIndex = index;
        this.playTrack(MusicPlayerCanvas.currentIndex, 0);
        return;
      }
      case -60:
      case -21:
      case -14:
      case 56: {
        // Volume steps down by 25 and is clamped at 0, for example 25 goes to 0 and stays there.
        // Changing volume always unmutes.
        MusicPlayerCanvas.muted = false;
        this.volumeControl.setMute(MusicPlayerCanvas.muted);
        MusicPlayerCanvas.volume -= 25;
        if (MusicPlayerCanvas.volume < 0) {
          MusicPlayerCanvas.volume = 0;
        }
        this.volumeControl.setLevel(MusicPlayerCanvas.volume);
        // Repaints only the volume icon area.
        this.repaint(this.getWidth() / 2 + 20, this.getHeight() / 2 - 29, 43, 10);
        return;
      }
      case -59:
      case -20:
      case -13:
      case 50: {
        MusicPlayerCanvas.muted = false;
        this.volumeControl.setMute(false);
        // Volume steps up by 25 and is clamped at 100, so 100 stays 100.
        MusicPlayerCanvas.volume += 25;
        if (MusicPlayerCanvas.volume > 100) {
          MusicPlayerCanvas.volume = 100;
        }
        this.volumeControl.setLevel(MusicPlayerCanvas.volume);
        this.repaint(this.getWidth() / 2 + 20, this.getHeight() / 2 - 29, 43, 10);
        return;
      }
      case -26:
      case 53: {
        // A started track is paused and the progress timer stops. A paused track, in state
        // PREFETCHED, restarts on a new Timer because a cancelled Timer
        // cannot be reused.
        if (this.player.getState() == Player.STARTED) {
          try {
            this.player.stop();
            this.timer.cancel();
            this.repaint(this.getWidth() / 2 - 63, this.getHeight() / 2 - 58, 8, 10);
            return;
          }
          catch (MediaException e) {
            this.skipBrokenTrack();
          }
          return;
        }
        if (this.player.getState() == Player.PREFETCHED) {
          try {
            this.timer = new Timer();
            this.player.start();
            this.repaint(this.getWidth() / 2 - 63, this.getHeight() / 2 - 58, 8, 10);
            // The resumed progress task runs at once with delay 0, unlike the one-second delay on
            // a fresh start.
            this.timer.scheduleAtFixedRate(new ProgressTask(this, this.currentTrack.duration), 0L, 1000L);
          }
          catch (MediaException e2) {
            this.skipBrokenTrack();
          }
        }
        return;
      }
      case 42: {
        // Star flips mute from the control's current state, not from the static flag.
        MusicPlayerCanvas.muted = !this.volumeControl.isMuted();
        this.volumeControl.setMute(MusicPlayerCanvas.muted);
        this.repaint(this.getWidth() / 2 + 20, this.getHeight() / 2 - 29, 43, 10);
        return;
      }
      case 57: {
        // Key 9 cycles 0, 1, 2, 0.
        ++MusicPlayerCanvas.timeDisplayMode;
        if (MusicPlayerCanvas.timeDisplayMode > 2) {
          MusicPlayerCanvas.timeDisplayMode = 0;
        }
        this.repaint(this.getWidth() / 2 - 63, this.getHeight() / 2 - 58, 65, 10);
        return;
      }
      case 48: {
        // Marks the switch to the playlist as deliberate, as the options key does.
        this.lastKeyCode = n;
        this.showPlaylist();
        return;
      }
      case 51:
      // Keys 1 and 3 act only when held; keyRepeated and keyReleased handle them.
      case 49: {
        return;
      }
      case 55: {
        // Turning shuffle on seeds history with the current index so a later previous-track key
        // can return to it; turning it off forgets the history.
        MusicPlayerCanvas.shuffle = !MusicPlayerCanvas.shuffle;
        if (MusicPlayerCanvas.shuffle) {
          this.history.push(new Integer(MusicPlayerCanvas.currentIndex));
        }
        else {
          this.history.removeAllElements();
        }
        this.repaint(this.getWidth() / 2 - 60, this.getHeight() / 2 - 25, 3, 2);
        return;
      }
    }
  }

  /**
   * Holding 1 or 3 on a type 1 track starts a seek, and holding pound toggles the key lock once
   * per hold.
   */
  public final void keyRepeated(final int n) {
    if (this.player == null || this.player.getState() == Player.CLOSED) {
      return;
    }
    switch (n) {
      case 49:
      case 51: {
        // A seek starts only once per hold, only when unlocked, and only for type 1 tracks, the
        // ones played through playFromPosition.
        if (!this.seeking && !this.keysLocked && this.currentTrack.type == 1) {
          // The Player is closed while seeking; only the shown position moves, and keyReleased
          // restarts playback from it.
          this.stopPlayback();
          this.timer.cancel();
          this.timer = new Timer();
          TimerTask timerTask;
          if (n == 51) {
            timerTask = new TimerTask() {
              public final void run() {
                // Each 25 ms tick moves one second, so one real second of holding covers 40
                // seconds of the track.
                ++MusicPlayerCanvas.this.position;
                // Passing the end moves to the next track the same way as the next-track key,
                // reading its tag info if needed, and continues seeking from its start.
                if (MusicPlayerCanvas.this.position > MusicPlayerCanvas.this.duration) {
                  if (MusicPlayerCanvas.this.playlist.size() == 0) {
                    MusicPlayerCanvas.this.playTrack(0, 0);
                  }
                  if (MusicPlayerCanvas.shuffle) {
                    MusicPlayerCanvas.currentIndex = MusicPlayerCanvas.this.pickRandomIndex();
                  }
                  else if (++MusicPlayerCanvas.currentIndex >= MusicPlayerCanvas.this.playlist.size()) {
                    MusicPlayerCanvas.currentIndex = 0;
                  }
                  MusicPlayerCanvas.this.currentTrack = (Track)MusicPlayerCanvas.this.playlist.elementAt(MusicPlayerCanvas.currentIndex);
                  if (MusicPlayerCanvas.this.currentTrack.infoState == 0) {
                    try {
                      switch (MusicPlayerCanvas.this.currentTrack.type) {
                        case 1: {
                          Mp3Reader.readInfo(MusicPlayerCanvas.this.currentTrack);
                          break;
                        }
                        case 2: {
                          WavReader.readInfo(MusicPlayerCanvas.this.currentTrack);
                          break;
                        }
                        case 3: {
                          AacReader.readInfo(MusicPlayerCanvas.this.currentTrack);
                          break;
                        }
                      }
                    }
                    catch (Exception ex) {
                      MusicPlayerCanvas.this.skipBrokenTrack();
                    }
                  }
                  MusicPlayerCanvas.this.duration = MusicPlayerCanvas.this.currentTrack.duration;
                  MusicPlayerCanvas.this.position = 0;
                  MusicPlayerCanvas.this.repaint();
                  // A neighbour of another type cannot be started mid-file, so the seek timer
                  // stops and that track plays from its beginning.
                  if (MusicPlayerCanvas.this.currentTrack.type != 1) {
                    MusicPlayerCanvas.this.timer.cancel();
                    MusicPlayerCanvas.this.playTrack(MusicPlayerCanvas.currentIndex, 0);
                  }
                }
                else {
                  MusicPlayerCanvas.this.repaint(MusicPlayerCanvas.this.getWidth() / 2 - 63, MusicPlayerCanvas.this.getHeight() / 2 - 41, 127, 10);
                  MusicPlayerCanvas.this.repaint(MusicPlayerCanvas.this.getWidth() / 2 - 63, MusicPlayerCanvas.this.getHeight() / 2 - 59, 65, 10);
                }
              }
            };
            this.seekingForward = true;
          }
          else {
            timerTask = new TimerTask() {
              public final void run() {
                --MusicPlayerCanvas.this.position;
                // Passing the start moves to the previous track, using shuffle history the same
                // way as the previous-track key, or wrapping from 0 to the last index.
                if (MusicPlayerCanvas.this.position < 0) {
                  if (MusicPlayerCanvas.this.playlist.size() == 0) {
                    MusicPlayerCanvas.this.playTrack(0, 0);
                  }
                  if (MusicPlayerCanvas.shuffle) {
                    int index;
                    if (MusicPlayerCanvas.this.history.size() > 0) {
                      MusicPlayerCanvas.this.history.pop();
                      index = (MusicPlayerCanvas.this.history.size() > 0) ? ((Integer)MusicPlayerCanvas.this.history.pop()).intValue() : MusicPlayerCanvas.this.pickRandomIndex();
                    }
                    else {
                      index = MusicPlayerCanvas.this.pickRandomIndex();
                    }
                    MusicPlayerCanvas.currentIndex = index;
                  }
                  else if (--MusicPlayerCanvas.currentIndex < 0) {
                    MusicPlayerCanvas.currentIndex = MusicPlayerCanvas.this.playlist.size() - 1;
                  }
                  MusicPlayerCanvas.this.currentTrack = (Track)MusicPlayerCanvas.this.playlist.elementAt(MusicPlayerCanvas.currentIndex);
                  if (MusicPlayerCanvas.this.currentTrack.infoState == 0) {
                    try {
                      switch (MusicPlayerCanvas.this.currentTrack.type) {
                        case 1: {
                          Mp3Reader.readInfo(MusicPlayerCanvas.this.currentTrack);
                          break;
                        }
                        case 2: {
                          WavReader.readInfo(MusicPlayerCanvas.this.currentTrack);
                          break;
                        }
                        case 3: {
                          AacReader.readInfo(MusicPlayerCanvas.this.currentTrack);
                          break;
                        }
                      }
                    }
                    catch (Exception ex) {
                      MusicPlayerCanvas.this.skipBrokenTrack();
                    }
                  }
                  MusicPlayerCanvas.this.duration = MusicPlayerCanvas.this.currentTrack.duration;
                  // Seeking back into the previous track continues from its end.
                  MusicPlayerCanvas.this.position = MusicPlayerCanvas.this.currentTrack.duration;
                  MusicPlayerCanvas.this.repaint();
                  if (MusicPlayerCanvas.this.currentTrack.type != 1) {
                    MusicPlayerCanvas.this.timer.cancel();
                    MusicPlayerCanvas.this.playTrack(MusicPlayerCanvas.currentIndex, 0);
                  }
                }
                else {
                  MusicPlayerCanvas.this.repaint(MusicPlayerCanvas.this.getWidth() / 2 - 63, MusicPlayerCanvas.this.getHeight() / 2 - 41, 127, 10);
                  MusicPlayerCanvas.this.repaint(MusicPlayerCanvas.this.getWidth() / 2 - 63, MusicPlayerCanvas.this.getHeight() / 2 - 58, 65, 10);
                }
              }
            };
          }
          // Each seek task runs every 25 ms on the fresh timer created above.
          this.timer.scheduleAtFixedRate(timerTask, 0L, 25L);
          this.seeking = true;
        }
        return;
      }
      case 35: {
        // Pound toggles the lock only if it was released since the last toggle.
        if (!this.keyLockAllowed) {
          return;
        }
        this.keysLocked = !this.keysLocked;
        this.repaint(this.getWidth() / 2 + 46, this.getHeight() / 2 - 16, 15, 8);
        this.keyLockAllowed = false;
        return;
      }
    }
  }

  /**
   * Releasing 1 or 3 ends a seek by restarting the current track at the seeked position; releasing
   * pound allows the next lock toggle.
   */
  public final void keyReleased(final int n) {
    switch (n) {
      case 51:
      case 49: {
        if (!this.seeking) {
          return;
        }
        // The seek already switched to a track of another type and started it, so there is nothing
        // to restart.
        if (this.currentTrack.type != 1) {
          this.seeking = false;
          return;
        }
        this.timer.cancel();
        this.seeking = false;
        this.seekingForward = false;
        // playTrack passes position on to playFromPosition, which starts the MP3 at that second.
        this.playTrack(MusicPlayerCanvas.currentIndex, this.position);
        return;
      }
      case 35: {
        if (this.keyLockAllowed) {
          return;
        }
        this.keyLockAllowed = true;
      }
    }
  }

  private static int lineY(final Graphics graphics, final int n) {
    return graphics.getClipY() + 3 + n * (graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight());
  }

  /**
   * Centres s in the clip; text at least as wide as the clip starts one pixel from its left edge.
   */
  private static int centeredX(final Graphics graphics, final String s) {
    final int stringWidth = graphics.getFont().stringWidth(s);
    if (graphics.getClipWidth() > stringWidth) {
      return graphics.getClipX() + graphics.getClipWidth() / 2 - stringWidth / 2;
    }
    return graphics.getClipX() + 1;
  }

  public final void paint(final Graphics graphics) {
    // The skin is centred with anchor 3, HCENTER and VCENTER, and every other element is placed
    // relative to the screen centre.
    graphics.drawImage(MusicPlayerCanvas.skinImage, this.getWidth() / 2, this.getHeight() / 2, 3);
    // Date.toString() starts with "EEE MMM dd HH:mm:ss", so characters 11 to 16 are HH:mm.
    final String substring = new Date().toString().substring(11, 16);
    for (int i = 0; i < substring.length(); ++i) {
      // The colon is drawn as a font character; the two minute digits are shifted 5 pixels left to
      // close the gap it leaves.
      if (i == 2) {
        graphics.setColor(0, 226, 0);
        graphics.drawChar(substring.charAt(i), this.getWidth() / 2 - 39 + i * 9, this.getHeight() / 2 - 72 + 11, 36);
      }
      else {
        final byte digit = Byte.parseByte(String.valueOf(substring.charAt(i)));
        graphics.drawImage(MusicPlayerCanvas.digitsLarge[digit], this.getWidth() / 2 - 38 + i * 9 + ((i > 2) ? -5 : 0), this.getHeight() / 2 - 72, 20);
      }
    }
    if (this.currentTrack != null) {
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      graphics.setColor(0, 226, 0);
      graphics.setClip(this.getWidth() / 2 - 63, this.getHeight() / 2 + 13, 124, 63);
      // Falls back to the file name when all three tags are null or all three are empty; any other
      // mix draws the three tag lines, with null shown as empty.
      if (this.currentTrack.artist == null && this.currentTrack.title == null && this.currentTrack.album == null || "".equals(this.currentTrack.artist) && "".equals(this.currentTrack.title) && "".equals(this.currentTrack.album)) {
        // Drops the last four characters, so "song.mp3" is shown as "song".
        final String name = this.currentTrack.fileName.substring(0, this.currentTrack.fileName.length() - 4);
        graphics.drawString(name, centeredX(graphics, name), lineY(graphics, 0), 20);
      }
      else {
        final String artist = (this.currentTrack.artist != null) ? fixEncoding(this.currentTrack.artist) : "";
        graphics.drawString(artist, centeredX(graphics, artist), lineY(graphics, 0), 20);
        final String title = (this.currentTrack.title != null) ? fixEncoding(this.currentTrack.title) : "";
        graphics.drawString(title, centeredX(graphics, title), lineY(graphics, 1), 20);
        final String album = (this.currentTrack.album != null) ? fixEncoding(this.currentTrack.album) : "";
        graphics.drawString(album, centeredX(graphics, album), lineY(graphics, 2), 20);
      }
      // Resets the clip so later elements can draw anywhere.
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      if (this.currentTrack.channels != null) {
        Image image = MusicPlayerCanvas.stereoIcon;
        // Any channels text other than "mono" shows the stereo icon.
        if (this.currentTrack.channels.equals("mono")) {
          image = MusicPlayerCanvas.monoIcon;
        }
        graphics.drawImage(image, this.getWidth() / 2 - 41, this.getHeight() / 2 - 29, 20);
      }
      // Both numbers are drawn right-aligned digit by digit from the last digit leftwards, 5
      // pixels apart; the sample rate is shown in thousands, so 44100 appears as 44.
      if (this.currentTrack.bitrate > 0 && this.currentTrack.sampleRate > 0) {
        final String bitrateText = String.valueOf(this.currentTrack.bitrate);
        final String sampleRateText = String.valueOf(this.currentTrack.sampleRate / 1000);
        for (int k = bitrateText.length() - 1; k >= 0; --k) {
          graphics.drawImage(MusicPlayerCanvas.digitsSmall[Byte.parseByte(String.valueOf(bitrateText.charAt(k)))], this.getWidth() / 2 + 22 - (bitrateText.length() - 1 - k) * 5, this.getHeight() / 2 - 65, 40);
        }
        for (int l = sampleRateText.length() - 1; l >= 0; --l) {
          graphics.drawImage(MusicPlayerCanvas.digitsSmall[Byte.parseByte(String.valueOf(sampleRateText.charAt(l)))], this.getWidth() / 2 + 18 - (sampleRateText.length() - 1 - l) * 5, this.getHeight() / 2 - 48, 40);
        }
      }
      int volumeLevel;
      // For example volume 75 gives icon 3; mute or volume 0 gives icon 0.
      if (MusicPlayerCanvas.volume > 0 && !MusicPlayerCanvas.muted) {
        volumeLevel = MusicPlayerCanvas.volume / 25;
      }
      else {
        volumeLevel = 0;
      }
      graphics.drawImage(MusicPlayerCanvas.volumeIcons[volumeLevel], this.getWidth() / 2 + 20, this.getHeight() / 2 - 29, 20);
      graphics.drawImage(MusicPlayerCanvas.shadowIcon, this.getWidth() / 2 - 63, this.getHeight() / 2 - 29, 20);
      if (MusicPlayerCanvas.shuffle) {
        graphics.setColor(0, 214, 0);
        graphics.fillRect(this.getWidth() / 2 - 60, this.getHeight() / 2 - 25, 3, 2);
      }
      if (this.keysLocked) {
        graphics.drawImage(MusicPlayerCanvas.lockIcon, this.getWidth() / 2 + 46, this.getHeight() / 2 - 16, 20);
      }
      if (!this.playlist.isEmpty()) {
        // The counter is the 1-based position of currentTrack and the playlist size; for "3/12"
        // the width is 3 times 5 plus 1, or 16, so drawing starts 10 pixels into the 36-pixel
        // clip.
        final String counter = new StringBuffer(String.valueOf(this.playlist.indexOf(this.currentTrack) + 1)).append("/").append(this.playlist.size()).toString();
        final int textWidth = (counter.length() - 1) * 5 + 1;
        graphics.setClip(this.getWidth() / 2 - 19, this.getHeight() / 2 - 4, 36, 10);
        int clipX = graphics.getClipX() + graphics.getClipWidth() / 2 - textWidth / 2;
        for (int i = 0; i < counter.length(); ++i) {
          if (counter.charAt(i) == '/') {
            final int startX = clipX;
            final int bottomY = graphics.getClipY() + graphics.getClipHeight() - 2;
            clipX += 2;
            graphics.drawLine(startX, bottomY, clipX, graphics.getClipY() + 3);
            clipX += 2;
          }
          else {
            graphics.drawImage(MusicPlayerCanvas.digitsSmall[Byte.parseByte(String.valueOf(counter.charAt(i)))], clipX, graphics.getClipY() + 3, 20);
            clipX += 5;
          }
        }
      }
    }
    else {
      // Without a current track a red three-line prompt replaces the tags.
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      graphics.setColor(255, 31, 0);
      graphics.setClip(this.getWidth() / 2 - 63, this.getHeight() / 2 + 13, 124, 63);
      final String s3 = "Создайте";
      graphics.drawString(s3, centeredX(graphics, s3), lineY(graphics, 0), 20);
      final String s4 = "свой плейлист!";
      graphics.drawString(s4, centeredX(graphics, s4), lineY(graphics, 1), 20);
      final String text = "Левая софт!";
      graphics.drawString(text, centeredX(graphics, text), lineY(graphics, 2), 20);
    }
    // The bar sits at (127 - bar width) times position / duration, so it reaches the right edge
    // when position equals duration.
    if (this.duration != 0) {
      graphics.setClip(this.getWidth() / 2 - 63, this.getHeight() / 2 - 41, 127, 10);
      graphics.drawImage(MusicPlayerCanvas.progressBar, graphics.getClipX() + (graphics.getClipWidth() - MusicPlayerCanvas.progressBar.getWidth()) * this.position / this.duration, graphics.getClipY(), 20);
    }
    String newTime = "";
    // Type 4 tracks always show elapsed time, and the forced mode stays set for later tracks.
    if (this.currentTrack != null && this.currentTrack.type == 4) {
      MusicPlayerCanvas.timeDisplayMode = 1;
    }
    switch (MusicPlayerCanvas.timeDisplayMode) {
      case 0: {
        // For example duration 245 and position 30 leave 215, shown as "-3:35".
        int seconds = (this.duration - this.position) % 60;
        // A position past the duration gives a negative remainder, which is shown as 00.
        if (seconds < 0) {
          seconds = 0;
        }
        newTime = new StringBuffer("-").append((this.duration - this.position) / 60).append(":").append((seconds > 9) ? "" : "0").append(seconds).toString();
        break;
      }
      case 1: {
        int seconds = this.position % 60;
        if (seconds < 0) {
          seconds = 0;
        }
        newTime = new StringBuffer(String.valueOf(this.position / 60)).append(":").append((seconds > 9) ? "" : "0").append(seconds).toString();
        break;
      }
      case 2: {
        int seconds = this.position % 60;
        final int totalSeconds = this.duration % 60;
        if (seconds < 0) {
          seconds = 0;
        }
        // For example position 65 and duration 245 give "1:05/4:05".
        newTime = new StringBuffer(String.valueOf(this.position / 60)).append(":").append((seconds > 9) ? "" : "0").append(seconds).append("/").append(this.duration / 60).append(":").append((totalSeconds > 9) ? "" : "0").append(totalSeconds).toString();
        break;
      }
    }
    graphics.setColor(0, 226, 0);
    graphics.setClip(this.getWidth() / 2 - 58, this.getHeight() / 2 - 58, 59, 10);
    final int bottomY = graphics.getClipY() + graphics.getClipHeight() - 2;
    // Glyphs are placed right to left from one pixel past the clip's right edge: a digit takes 6
    // pixels, a minus or slash 4 and a colon 2.
    for (int l3 = newTime.length() - 1, clipX2 = graphics.getClipX() + graphics.getClipWidth() + 1; l3 >= 0; --l3) {
      final char ch = newTime.charAt(l3);
      switch (ch) {
        case '-': {
          clipX2 -= 2;
          final int startX = clipX2;
          clipX2 -= 2;
          graphics.drawLine(startX, bottomY - 4, clipX2, bottomY - 4);
          break;
        }
        case '/': {
          clipX2 -= 2;
          final int startX = clipX2;
          clipX2 -= 2;
          graphics.drawLine(startX, bottomY - 7, clipX2, bottomY - 1);
          break;
        }
        case ':': {
          graphics.drawLine(clipX2 - 2, bottomY - 2, clipX2 - 2, bottomY - 2);
          graphics.drawLine(clipX2 - 2, bottomY - 5, clipX2 - 2, bottomY - 5);
          clipX2 -= 2;
          break;
        }
        default: {
          graphics.drawImage(MusicPlayerCanvas.digitsTiny[Byte.parseByte(String.valueOf(ch))], clipX2, bottomY, 40);
          clipX2 -= 6;
          break;
        }
      }
    }
    if (this.currentTrack != null && this.player != null) {
      graphics.setClip(this.getWidth() / 2 - 62, this.getHeight() / 2 - 58, 8, 10);
      Image stateIcon;
      // STARTED shows the play icon and PREFETCHED the pause icon. The seek-forward icon shows
      // only while seekingForward is set.
      if (this.player.getState() == Player.STARTED) {
        stateIcon = MusicPlayerCanvas.playIcon;
      }
      else if (this.player.getState() == Player.PREFETCHED) {
        stateIcon = MusicPlayerCanvas.pauseIcon;
      }
      else if (this.seekingForward) {
        stateIcon = MusicPlayerCanvas.seekForwardIcon;
      }
      else {
        stateIcon = MusicPlayerCanvas.idleIcon;
      }
      graphics.drawImage(stateIcon, graphics.getClipX(), graphics.getClipY() + 2, 20);
    }
  }

  /**
   * Handles the options menu by comparing the selected entry's text with the label fields, then
   * the playlist view's select, Delete, Play, Save and Back commands.
   */
  public final void commandAction(final Command command, final Displayable displayable) {
    if (command == List.SELECT_COMMAND && displayable.equals(this.optionsList)) {
      final int selectedIndex = this.optionsList.getSelectedIndex();
      if (this.optionsList.getString(selectedIndex).equals(this.newLabel)) {
        // Each menu label opens PlaylistDialog with its own mode number: 0 here, 1 for Add, 2 for
        // Load, and 3 after a playlist name is saved.
        new PlaylistDialog(this.host, 0);
        return;
      }
      if (this.optionsList.getString(selectedIndex).equals(this.addLabel)) {
        new PlaylistDialog(this.host, 1);
        return;
      }
      if (this.optionsList.getString(selectedIndex).equals(this.playlistLabel)) {
        this.showPlaylist();
        return;
      }
      if (this.optionsList.getString(selectedIndex).equals(this.saveLabel)) {
        this.showNameBox();
        return;
      }
      if (this.optionsList.getString(selectedIndex).equals(this.exitLabel)) {
        this.host.exit();
        return;
      }
      if (this.optionsList.getString(selectedIndex).equals(this.loadLabel)) {
        new PlaylistDialog(this.host, 2);
        return;
      }
      if (this.optionsList.getString(selectedIndex).equals(this.aboutLabel)) {
        // The alert title carries the MIDlet-Version property, and passing the current screen
        // returns there when the alert closes.
        final Alert alert = new Alert(new StringBuffer("MpS\u00a9ver ").append(this.host.getAppProperty("MIDlet-Version")).toString(), this.aboutText, null, null);
        final Display display = Display.getDisplay(this.host);
        display.setCurrent(alert, display.getCurrent());
        return;
      }
      if (this.optionsList.getString(selectedIndex).equals(this.settingsLabel)) {
        this.settingsScreen = new SettingsScreen(this.host);
        this.settingsScreen.show();
      }
      return;
    }
    else {
      if (command == List.SELECT_COMMAND && displayable.equals(this.playlistView)) {
        // Selecting a row stops the current track, returns to the canvas and plays that row's
        // index; rows and playlist share indexes.
        this.stopPlayback();
        this.repaint();
        Display.getDisplay(this.host).setCurrent(this);
        this.playTrack(this.playlistView.getSelectedIndex(), 0);
        return;
      }
      // Delete is ignored while deleteEnabled is false. The row goes from both playlist and view
      // at the same index, and shuffle history is cleared because later indexes shift down.
      if (command == this.deleteCommand && this.deleteEnabled) {
        final int selectedIndex2 = this.playlistView.getSelectedIndex();
        this.playlist.removeElement(this.playlist.elementAt(selectedIndex2));
        this.playlistView.delete(selectedIndex2);
        this.history.removeAllElements();
        if (this.playlist.size() != 0) {
          return;
        }
        // Each delete at position 2 shifts the next entry into it, so three calls remove Add, Save
        // and Playlist.
        this.optionsList.delete(2);
        this.optionsList.delete(2);
        this.optionsList.delete(2);
        Display.getDisplay(this.host).setCurrent(this);
        return;
      }
      else {
        if (command == this.playCommand) {
          this.stopPlayback();
          this.repaint();
          Display.getDisplay(this.host).setCurrent(this);
          this.playTrack(this.playlistView.getSelectedIndex(), 0);
          return;
        }
        if (command == this.saveCommand) {
          final String string = this.nameBox.getString();
          // Blank names are ignored. A name for which PlaylistDialog.isNamed is false gets
          // PlaylistDialog.extension appended, and the result waits in playlistName for the mode 3
          // dialog.
          if (!string.trim().equals("")) {
            String playlistName = string;
            if (!PlaylistDialog.isNamed(string)) {
              playlistName = new StringBuffer(String.valueOf(string)).append(PlaylistDialog.extension).toString();
            }
            this.playlistName = playlistName;
            new PlaylistDialog(this.host, 3);
            return;
          }
          return;
        }
        else {
          // Back, from the playlist view, the options menu or the name box, returns to the canvas.
          if (command != this.backCommand) {
            return;
          }
          this.currentScreen = this;
          Display.getDisplay(this.host).setCurrent(this);
          return;
        }
      }
    }
  }

  /**
   * Opens a text box prefilled with a default playlist name; its Save command is handled in
   * commandAction.
   */
  private void showNameBox() {
    // Names are limited to 20 characters.
    this.nameBox = new TextBox("Имя Плейлиста", "Плейлист", 20, TextField.ANY);
    this.currentScreen = this.nameBox;
    this.nameBox.addCommand(this.saveCommand);
    this.nameBox.addCommand(this.backCommand);
    this.nameBox.setCommandListener(this);
    Display.getDisplay(this.host).setCurrent(this.nameBox);
  }

  /**
   * Makes elements the playlist and plays the track at index. Rows are refilled at once from file
   * names, then a background thread reads tag info and renames rows while the Delete command is
   * swapped for a blank-labelled one and blocked through deleteEnabled.
   */
  public final void setPlaylist(final Vector elements, final int index) {
    // The menu gets its playlist entries only when going from an empty playlist to a set one.
    if (this.playlist.size() == 0) {
      this.optionsList.insert(2, this.addLabel, null);
      this.optionsList.insert(3, this.saveLabel, null);
      this.optionsList.insert(4, this.playlistLabel, null);
    }
    // The old vector is emptied before being replaced; the caller's vector itself becomes the
    // playlist.
    this.playlist.removeAllElements();
    this.playlist = elements;
    this.history.removeAllElements();
    if (this.playlistView != null) {
      this.playlistView.deleteAll();
      final Enumeration tracks = this.playlist.elements();
      while (tracks.hasMoreElements()) {
        final Track track = (Track)tracks.nextElement();
        Image image = null;
        // Only types 1 to 3 get a row with their format icon; continue skips other types entirely.
        switch (track.type) {
          case 1: {
            image = MusicPlayerCanvas.mp3Icon;
            break;
          }
          case 2: {
            image = MusicPlayerCanvas.wavIcon;
            break;
          }
          case 3: {
            image = MusicPlayerCanvas.aacIcon;
            break;
          }
          default: {
            continue;
          }
        }
        this.playlistView.append(track.fileName.substring(0, track.fileName.length() - 4), image);
      }
    }
    new Thread() {
      public final void run() {
        // Blocks Delete while rows and tags may change underneath it.
        MusicPlayerCanvas.this.deleteEnabled = false;
        if (MusicPlayerCanvas.this.playlistView != null) {
          MusicPlayerCanvas.this.playlistView.removeCommand(MusicPlayerCanvas.this.deleteCommand);
          // The visible Delete command is replaced by a blank-labelled one for the duration of the
          // scan.
          MusicPlayerCanvas.this.deleteCommand = new Command(" ", Command.ITEM, 1);
          MusicPlayerCanvas.this.playlistView.addCommand(MusicPlayerCanvas.this.deleteCommand);
        }
        final Enumeration tracks = MusicPlayerCanvas.this.playlist.elements();
        int n = 0;
        while (tracks.hasMoreElements()) {
          final Track track = (Track)tracks.nextElement();
          if (track.infoState == 0) {
            try {
              switch (track.type) {
                case 1: {
                  Mp3Reader.readInfo(track);
                  break;
                }
                case 2: {
                  WavReader.readInfo(track);
                  break;
                }
                case 3: {
                  AacReader.readInfo(track);
                  break;
                }
                default: {
                  continue;
                }
              }
            }
            catch (Exception ex) {
              // A failed read still advances n, so the next track's row stays at its own index.
              ex.printStackTrace();
              ++n;
              continue;
            }
          }
          // listDirty makes showPlaylist rebuild later; the row is renamed in place only when the
          // list is on screen, keeping its icon.
          synchronized (MusicPlayerCanvas.this.syncLock) {
            MusicPlayerCanvas.this.listDirty = true;
            if (MusicPlayerCanvas.this.playlistView != null && MusicPlayerCanvas.this.playlistView.isShown()) {
              MusicPlayerCanvas.this.playlistView.set(n, MusicPlayerCanvas.displayName(track), MusicPlayerCanvas.this.playlistView.getImage(n));
            }
            ++n;
          }
        }
        if (MusicPlayerCanvas.this.playlistView != null) {
          MusicPlayerCanvas.this.playlistView.removeCommand(MusicPlayerCanvas.this.deleteCommand);
          // A fresh Delete command is attached once every track has been scanned.
          MusicPlayerCanvas.this.deleteCommand = new Command("Удалить", Command.ITEM, 1);
          MusicPlayerCanvas.this.playlistView.addCommand(MusicPlayerCanvas.this.deleteCommand);
        }
        MusicPlayerCanvas.this.deleteEnabled = true;
      }
    }.start();
    // The previous Player and timer are stopped before the new playlist starts at index.
    this.stopPlayback();
    MusicPlayerCanvas.currentIndex = index;
    this.playTrack(index, 0);
  }

  /**
   * Reads each track's tag info on a background thread and appends it to playlist and, when it
   * exists, playlistView; tracks whose read fails are dropped.
   */
  public final void appendTracks(final Vector vector) {
    new Thread() {
      public Enumeration enumerator = vector.elements();
      public final void run() {
        int n = 0;
        while (this.enumerator.hasMoreElements()) {
          final Track track = (Track)this.enumerator.nextElement();
          if (track.infoState == 0) {
            Image image = null;
            try {
              switch (track.type) {
                case 1: {
                  Mp3Reader.readInfo(track);
                  image = MusicPlayerCanvas.mp3Icon;
                  break;
                }
                case 2: {
                  WavReader.readInfo(track);
                  image = MusicPlayerCanvas.wavIcon;
                  break;
                }
                case 3: {
                  AacReader.readInfo(track);
                  image = MusicPlayerCanvas.aacIcon;
                  break;
                }
                default: {
                  continue;
                }
              }
            }
            catch (Exception ex) {
              ex.printStackTrace();
              continue;
            }
            MusicPlayerCanvas.this.playlist.addElement(track);
            ++n;
            // The counter area is repainted every 10 added tracks and once at the end.
            if (n == 10) {
              MusicPlayerCanvas.this.repaint(MusicPlayerCanvas.this.getWidth() / 2 - 19, MusicPlayerCanvas.this.getHeight() / 2 - 4, 36, 10);
              n = 0;
            }
            if (MusicPlayerCanvas.this.playlistView != null) {
              MusicPlayerCanvas.this.playlistView.append(MusicPlayerCanvas.displayName(track), image);
            }
          }
        }
        MusicPlayerCanvas.this.repaint(MusicPlayerCanvas.this.getWidth() / 2 - 19, MusicPlayerCanvas.this.getHeight() / 2 - 4, 36, 10);
      }
    }.start();
    // The whole appended vector is saved from the calling thread, while the reader thread is still
    // adding tracks.
    if (MusicPlayerCanvas.playlistPath != null) {
      PlaylistDialog.savePlaylist(MusicPlayerCanvas.playlistPath, vector, false);
    }
  }

  /**
   * Plays the track at currentIndex; n is the start second and only type 1 tracks use it, while
   * types 2 and 3 start at 0 and other types start nothing.
   */
  public final synchronized void playTrack(int currentIndex, final int n) {
    // Starting a track clears the pause set by hideNotify and the host's busy and locked flags.
    this.hidden = false;
    this.host.busy = false;
    this.pausedTimer = null;
    this.host.locked = false;
    // An empty playlist clears the track and time display and plays nothing.
    if (this.playlist.size() == 0) {
      this.currentTrack = null;
      this.position = 0;
      this.duration = 0;
      this.repaint();
      return;
    }
    // Only -1 and indexes past the end are wrapped: with 5 tracks, -1 becomes 4 and 5 becomes 0.
    currentIndex = ((currentIndex == -1) ? (this.playlist.size() - 1) : ((currentIndex >= this.playlist.size()) ? 0 : currentIndex));
    MusicPlayerCanvas.currentIndex = currentIndex;
    this.currentTrack = (Track)this.playlist.elementAt(currentIndex);
    switch (this.currentTrack.type) {
      case 1: {
        try {
          // infoState 0 means tag info is not yet read; a failed read drops the track through
          // skipBrokenTrack instead of playing it.
          if (this.currentTrack.infoState == 0) {
            Mp3Reader.readInfo(this.currentTrack);
          }
        }
        catch (Exception ex) {
          this.skipBrokenTrack();
          return;
        }
        this.repaint();
        this.playFromPosition(this.currentTrack, n);
        return;
      }
      case 2: {
        try {
          if (this.currentTrack.infoState == 0) {
            WavReader.readInfo(this.currentTrack);
          }
        }
        catch (Exception ex2) {
          this.skipBrokenTrack();
          return;
        }
        this.repaint();
        this.startPlayer(this.currentTrack);
        return;
      }
      case 3: {
        try {
          if (this.currentTrack.infoState == 0) {
            AacReader.readInfo(this.currentTrack);
          }
        }
        catch (Exception ex3) {
          this.skipBrokenTrack();
          return;
        }
        this.repaint();
        this.startPlayerChecked(this.currentTrack);
        break;
      }
    }
  }

  private void startPlayer(final Track track) {
    this.position = 0;
    try {
      this.timer = new Timer();
      this.player = Manager.createPlayer(new StringBuffer("file:///").append(track.folder).append(track.fileName).toString());
      this.player.realize();
      this.player.prefetch();
      // When the Player offers no VolumeControl, the stored volume and mute aren't applied.
      this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      if (this.volumeControl != null) {
        this.volumeControl.setLevel(MusicPlayerCanvas.volume);
        this.volumeControl.setMute(MusicPlayerCanvas.muted);
      }
      this.player.start();
      this.timer.scheduleAtFixedRate(new ProgressTask(this, track.duration), 1000L, 1000L);
      this.player.addPlayerListener(this);
      track.played = true;
      if (MusicPlayerCanvas.shuffle) {
        final int index = this.playlist.indexOf(track);
        if (index != -1) {
          this.history.push(new Integer(index));
        }
      }
      if (this.playlistView != null) {
        // The focused row is deselected first when the list is on screen, then currentIndex is
        // selected.
        if (this.playlistView.isShown()) {
          this.playlistView.setSelectedIndex(this.playlistView.getSelectedIndex(), false);
        }
        this.playlistView.setSelectedIndex(MusicPlayerCanvas.currentIndex, true);
      }
    }
    catch (Exception ex) {
      this.skipBrokenTrack();
    }
  }

  /**
   * Runs the same start sequence as startPlayer, but only IOException and MediaException lead to
   * skipBrokenTrack; other exceptions reach playTrack's caller.
   */
  private void startPlayerChecked(final Track track) {
    this.position = 0;
    try {
      this.timer = new Timer();
      this.player = Manager.createPlayer(new StringBuffer("file:///").append(track.folder).append(track.fileName).toString());
      this.player.realize();
      this.player.prefetch();
      this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      if (this.volumeControl != null) {
        this.volumeControl.setLevel(MusicPlayerCanvas.volume);
        this.volumeControl.setMute(MusicPlayerCanvas.muted);
      }
      this.player.start();
      this.timer.scheduleAtFixedRate(new ProgressTask(this, track.duration), 1000L, 1000L);
      this.player.addPlayerListener(this);
      track.played = true;
      if (MusicPlayerCanvas.shuffle) {
        final int index = this.playlist.indexOf(track);
        if (index != -1) {
          this.history.push(new Integer(index));
        }
      }
      if (this.playlistView != null) {
        if (this.playlistView.isShown()) {
          this.playlistView.setSelectedIndex(this.playlistView.getSelectedIndex(), false);
        }
        this.playlistView.setSelectedIndex(MusicPlayerCanvas.currentIndex, true);
      }
      return;
    }
    catch (IOException ex) {}
    catch (MediaException ex2) {}
    this.skipBrokenTrack();
  }

  // Seeks by temporarily overwriting the first 10 bytes of the file with an ID3v2 header whose
  // size makes the player skip to the wanted offset; the original bytes are written back afterwards.
  private void playFromPosition(final Track track, int n) {
    // Targets within the first six seconds play from the start: n of 6 or less becomes 0 and
    // position is then reset to 0. Otherwise position is n - 1, so 30 gives 29.
    if (n - 1 <= 5) {
      n = 0;
    }
    this.position = n - 1;
    final byte[] originalHeader = new byte[10];
    final byte[] seekHeader = new byte[10];
    FileConnection connection = null;
    OutputStream output = null;
    try {
      if (n > 0) {
        // Offset = position times bitrate / 0.008 plus dataOffset, the same as position times
        // bitrate times 125; for 29 seconds at 128 that is 464000 bytes past dataOffset.
        final int offset = (int)(this.position * track.bitrate / 0.008 + track.dataOffset);
        seekHeader[0] = 73;
        seekHeader[1] = 68;
        seekHeader[2] = 51;
        seekHeader[3] = 3;
        seekHeader[4] = 0;
        seekHeader[5] = 0;
        // The size field stores 7 bits per byte, highest first, so 464000 becomes 0, 28, 41, 0.
        seekHeader[6] = (byte)(offset >> 21 & 0x7F);
        seekHeader[7] = (byte)(offset >> 14 & 0x7F);
        seekHeader[8] = (byte)(offset >> 7 & 0x7F);
        seekHeader[9] = (byte)(offset & 0x7F);
        // The first 10 bytes are kept so they can be written back.
        if ((connection = (FileConnection)Connector.open(new StringBuffer("file:///").append(track.folder).append(track.fileName).toString(), Connector.READ_WRITE)) != null) {
          connection.setReadable(true);
          final InputStream input = connection.openInputStream();
          input.read(originalHeader);
          input.close();
        }
      }
      else {
        this.position = 0;
      }
      this.timer = new Timer();
      if (connection != null && n > 0) {
        // The seek header is written before createPlayer so the Player reads it when it opens the
        // file.
        connection.setWritable(true);
        (output = connection.openOutputStream()).write(seekHeader);
        output.flush();
        output.close();
      }
      this.player = Manager.createPlayer(new StringBuffer("file:///").append(track.folder).append(track.fileName).toString());
      this.player.realize();
      this.player.prefetch();
      this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      if (this.volumeControl != null) {
        this.volumeControl.setLevel(MusicPlayerCanvas.volume);
        this.volumeControl.setMute(MusicPlayerCanvas.muted);
      }
      this.player.start();
      this.timer.scheduleAtFixedRate(new ProgressTask(this, track.duration), 1000L, 1000L);
      this.player.addPlayerListener(this);
      track.played = true;
      if (MusicPlayerCanvas.shuffle) {
        final int index = this.playlist.indexOf(track);
        if (index != -1) {
          this.history.push(new Integer(index));
        }
      }
      if (this.playlistView != null) {
        if (this.playlistView.isShown()) {
          this.playlistView.setSelectedIndex(this.playlistView.getSelectedIndex(), false);
        }
        this.playlistView.setSelectedIndex(MusicPlayerCanvas.currentIndex, true);
      }
    }
    catch (Exception ex) {
      this.skipBrokenTrack();
    }
    finally {
      // The original bytes go back once the Player was created, whether or not it started. output
      // is set only after the header was written. The connection is closed last.
      if (output != null && n > 0) {
        try {
          final OutputStream restore = connection.openOutputStream();
          restore.write(originalHeader);
          restore.flush();
          restore.close();
        }
        catch (IOException ex2) {
          ex2.printStackTrace();
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (IOException ex3) {
          ex3.printStackTrace();
        }
      }
    }
  }

  /**
   * Removes the current track from both playlist and playlistView so their indexes stay in step,
   * then plays the track that moves into its place. playTrack can come back here, so failing
   * tracks are removed one by one until one plays or the playlist is empty.
   */
  private void skipBrokenTrack() {
    this.stopPlayback();
    this.repaint();
    // The track is removed only when currentIndex is still inside the playlist.
    if (this.playlist.size() - 1 >= MusicPlayerCanvas.currentIndex) {
      if (this.playlistView != null) {
        this.playlistView.delete(MusicPlayerCanvas.currentIndex);
      }
      this.playlist.removeElementAt(MusicPlayerCanvas.currentIndex);
    }
    // playTrack wraps an index past the end, so removing the last of three tracks at index 2
    // continues at 0.
    MusicPlayerCanvas.currentIndex = ((this.playlist.size() == 0) ? 0 : MusicPlayerCanvas.currentIndex);
    this.playTrack(MusicPlayerCanvas.currentIndex, 0);
  }

  public final void playerUpdate(final Player player, final String s, final Object o) {
    // Only END_OF_MEDIA is handled; it advances exactly like the next-track key.
    if (s.equals(PlayerListener.END_OF_MEDIA)) {
      this.stopPlayback();
      this.repaint();
      MusicPlayerCanvas.currentIndex = ((this.playlist.size() == 0) ? 0 : (MusicPlayerCanvas.shuffle ? this.pickRandomIndex() : (MusicPlayerCanvas.currentIndex + 1)));
      this.playTrack(MusicPlayerCanvas.currentIndex, 0);
    }
  }

  // Maps Windows-1251 bytes that were read as Latin-1 characters to Cyrillic letters.
  private static String fixEncoding(final String s) {
    if (s == null) {
      return null;
    }
    final char[] charArray = s.toCharArray();
    final char[] array = new char[charArray.length];
    for (int i = 0; i < charArray.length; ++i) {
      char c = charArray[i];
      // Only characters up to U+00FF change: the letter at 192 plus 848 gives 1040, 168 plus 857
      // gives 1025, 184 plus 921 gives 1105; every other character is copied unchanged.
      if (charArray[i] <= 'ÿ') {
        if (charArray[i] == '\u00a8') {
          c = (char)(charArray[i] + 857);
        }
        else if (charArray[i] == '¸') {
          c = (char)(charArray[i] + 921);
        }
        else if ('À' <= charArray[i] && charArray[i] <= 'ÿ') {
          c = (char)(charArray[i] + 848);
        }
      }
      array[i] = c;
    }
    return new String(array);
  }

  /**
   * Cancels the timer and closes the Player; with the Player in CLOSED state, keyPressed and
   * keyRepeated ignore playback keys until the next start.
   */
  public final synchronized void stopPlayback() {
    if (this.timer != null) {
      this.timer.cancel();
    }
    if (this.player != null) {
      this.player.close();
    }
  }

  /**
   * Shows the playlist List and selects the current track. The List is rebuilt under syncLock only
   * when listDirty is set; otherwise the existing view is reused. An empty playlist shows nothing.
   */
  private void showPlaylist() {
    if (this.playlist.size() == 0) {
      return;
    }
    synchronized (this.syncLock) {
      if (this.listDirty) {
        this.listDirty = false;
        final String[] array = new String[this.playlist.size()];
        final Image[] array2 = new Image[this.playlist.size()];
        final Enumeration tracks = this.playlist.elements();
        int n = 0;
        while (tracks.hasMoreElements()) {
          final Track track = (Track)tracks.nextElement();
          array[n] = displayName(track);
          Image image = null;
          switch (track.type) {
            case 1: {
              image = MusicPlayerCanvas.mp3Icon;
              break;
            }
            case 2: {
              image = MusicPlayerCanvas.wavIcon;
              break;
            }
            case 3: {
              image = MusicPlayerCanvas.aacIcon;
              break;
            }
          }
          array2[n] = image;
          ++n;
        }
        this.playlistView = new List("Плейлист", List.IMPLICIT, array, array2);
        // While tags are still being read, a fresh blank-labelled Delete command is attached
        // instead.
        if (!this.deleteEnabled) {
          this.deleteCommand = new Command(" ", Command.ITEM, 1);
        }
        this.playlistView.addCommand(this.deleteCommand);
        this.playlistView.addCommand(this.playCommand);
        this.playlistView.addCommand(this.backCommand);
        this.playlistView.setSelectCommand(List.SELECT_COMMAND);
        this.playlistView.setCommandListener(this);
      }
      // Selects currentIndex when the current track is still in the playlist, otherwise row 0.
      this.playlistView.setSelectedIndex(this.playlist.contains(this.currentTrack) ? MusicPlayerCanvas.currentIndex : 0, true);
      Display.getDisplay(this.host).setCurrent(this.playlistView);
    }
  }

  /**
   * Gives "artist - title" passed through fixEncoding, for example "A - B"; a missing or empty
   * artist or title gives the file name without its last four characters.
   */
  public static String displayName(final Track track) {
    String string = null;
    final String artist = track.artist;
    final String title = track.title;
    if (artist == null || title == null || artist.equals("") || title.equals("")) {
      string = track.fileName.substring(0, track.fileName.length() - 4);
    }
    else {
      string = fixEncoding(new StringBuffer(String.valueOf(artist)).append(" - ").append(title).toString());
    }
    return string;
  }

  /**
   * Returns a random index if that track hasn't played yet, else the first unplayed index in
   * order. When every track has played, all played flags and the shuffle history are cleared and
   * any index may be returned.
   */
  private int pickRandomIndex() {
    // A new Random seeded with the current time is made on each call.
    final int nextInt = new Random(System.currentTimeMillis()).nextInt(this.playlist.size());
    if (!((Track)this.playlist.elementAt(nextInt)).played) {
      return nextInt;
    }
    for (int i = 0; i < this.playlist.size(); ++i) {
      if (!((Track)this.playlist.elementAt(i)).played) {
        return i;
      }
    }
    for (int j = 0; j < this.playlist.size(); ++j) {
      ((Track)this.playlist.elementAt(j)).played = false;
    }
    this.history.removeAllElements();
    return new Random(System.currentTimeMillis()).nextInt(this.playlist.size());
  }

  public final void hideNotify() {
    // Pauses when the canvas is hidden without a deliberate switch recorded in lastKeyCode, when
    // already hidden, or while keys are locked, unless the host reports busy or locked. The
    // position is saved for showNotify. If a resume is already pending, only its timer is
    // cancelled and a new one waits for showNotify.
    if ((this.keysLocked || (!this.keysLocked && this.lastKeyCode == 0) || this.hidden) && !this.host.busy && !this.host.locked) {
      if (this.pausedTimer != null) {
        this.pausedTimer.cancel();
        this.pausedTimer = new Timer();
        this.hidden = true;
      }
      else {
        this.host.savedPosition = this.position;
        this.stopPlayback();
        this.hidden = true;
        this.pausedTimer = new Timer();
      }
    }
    // A deliberate switch excuses only one hide; the next unmarked hide pauses again.
    if (this.lastKeyCode != 0) {
      this.lastKeyCode = 0;
    }
  }

  /**
   * Resumes playback one second after the canvas is shown again, from host.savedPosition; only
   * type 1 tracks honour that position.
   */
  public final void showNotify() {
    if (this.hidden && !this.host.busy && !this.host.locked) {
      this.resumeTask = new TimerTask() {
        public final void run() {
          // Cancelling pausedTimer ends its background thread after this one-shot run.
          MusicPlayerCanvas.this.pausedTimer.cancel();
          MusicPlayerCanvas.this.repaint();
          MusicPlayerCanvas.this.playTrack(MusicPlayerCanvas.currentIndex, MusicPlayerCanvas.this.host.savedPosition);
        }
      };
      this.pausedTimer.schedule(this.resumeTask, 1000L);
    }
  }

  /**
   * Static accessors let ProgressTask read and write the private duration, position and
   * currentTrack.
   */
  public static void setDuration(final MusicPlayerCanvas canvas, final int duration) {
    canvas.duration = duration;
  }

  public static int getPosition(final MusicPlayerCanvas canvas) {
    return canvas.position;
  }

  public static void setPosition(final MusicPlayerCanvas canvas, final int position) {
    canvas.position = position;
  }

  public static Track getCurrentTrack(final MusicPlayerCanvas canvas) {
    return canvas.currentTrack;
  }

  public static int getDuration(final MusicPlayerCanvas canvas) {
    return canvas.duration;
  }
}
