/*
 * Exercises MusicPlayerCanvas in real time. Each test starts the MIDlet with Phone.start, writes
 * audio files of given lengths into its own folder of the phone disk, makes a playlist of that
 * folder with Phone.newPlaylist and waits for a track to play. Keys are pressed by their MIDP
 * codes: 48 to 57 for keys 0 to 9, 42 for * and 35 for #. The checks read the live player, the
 * position in seconds and the canvas's static fields. Waits are real sleeps, so the timings assume
 * the tracks play at normal speed.
 */
package mps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import unnamed.MusicPlayerCanvas;

/**
 * The canvas's keys and player callbacks on playlists made through the options.
 */
public class PlaybackTest {
  /**
   * Read afresh on each call rather than kept, so an assertion sees whichever player the canvas
   * holds at that moment.
   */
  private static Player player() throws Exception {
    return (Player)Phone.field(Phone.canvas(), "player");
  }

  /**
   * Whole seconds into the current track, as the 2 read after a 2.5 s wait in the progress test
   * shows.
   */
  private static int position() {
    return MusicPlayerCanvas.getPosition(Phone.canvas());
  }

  @Test
  public void nextPreviousAndTheEndOfATrack() throws Exception {
    Phone.start();
    // The number is the length in seconds; the two nulls leave out the leading and trailing tags
    // that other tests pass.
    Phone.mp3("0:/Transport/a.mp3", 5, null, null);
    Phone.wav("0:/Transport/b.wav", 5);
    Phone.aac("0:/Transport/c.aac", 1);
    Phone.newPlaylist("Transport");
    Phone.awaitTrack("a.mp3");
    // Key 6 (54) moves to the next track; key 4 (52) below moves back.
    Phone.key(54);
    Phone.awaitTrack("b.wav");
    Phone.key(54);
    Phone.awaitTrack("c.aac");
    // c.aac ends after a second and the playlist wraps to its start.
    Thread.sleep(1000);
    Phone.awaitTrack("a.mp3");
    // Previous from the first track wraps to the last.
    Phone.key(52);
    Phone.awaitTrack("c.aac");
  }

  @Test
  public void pauseHoldsThePositionAndResumeGoesOn() throws Exception {
    Phone.start();
    Phone.mp3("0:/Pause/a.mp3", 10, null, null);
    Phone.newPlaylist("Pause");
    Phone.awaitTrack("a.mp3");
    // Key 5 (53) pauses by stopping the player to PREFETCHED rather than closing it, so the
    // position must stay put across the 1.2 s wait.
    Phone.key(53);
    assertEquals(Player.PREFETCHED, player().getState());
    final int paused = position();
    // Longer than a second, so a position that was still moving would have ticked at least once.
    Thread.sleep(1200);
    assertEquals(paused, position());
    Phone.key(53);
    assertEquals(Player.STARTED, player().getState());
    Thread.sleep(1200);
    assertTrue(position() > paused);
  }

  @Test
  public void volumeStepsStayWithinRangeAndMuteToggles() throws Exception {
    Phone.start();
    Phone.wav("0:/Volume/a.wav", 10);
    Phone.newPlaylist("Volume");
    Phone.awaitTrack("a.wav");
    final VolumeControl control = (VolumeControl)player().getControl("VolumeControl");
    // Volume starts at 50 and key 2 (50) adds 25 a press: 75, 100, and the third press is held at
    // 100.
    assertEquals(50, control.getLevel());
    for (int i = 0; i < 3; ++i) {
      Phone.key(50);
    }
    assertEquals(100, MusicPlayerCanvas.volume);
    assertEquals(100, control.getLevel());
    // Key 8 (56) takes 25 off a press: 75, 50, 25, 0 in four presses; the fifth checks that 0 is
    // the floor.
    for (int i = 0; i < 5; ++i) {
      Phone.key(56);
    }
    assertEquals(0, MusicPlayerCanvas.volume);
    assertEquals(0, control.getLevel());
    // Key * (42) toggles mute, and both the canvas flag and the player's control follow it.
    Phone.key(42);
    assertTrue(MusicPlayerCanvas.muted);
    assertTrue(control.isMuted());
    Phone.key(42);
    assertFalse(control.isMuted());
    // Muted once more, so the next line can check that a volume key unmutes; from level 0 one step
    // up gives 25.
    Phone.key(42);
    // A volume key unmutes.
    Phone.key(50);
    assertFalse(control.isMuted());
    assertEquals(25, control.getLevel());
  }

  @Test
  public void shufflePlaysUnplayedTracksAndGoesBackThroughHistory() throws Exception {
    Phone.start();
    Phone.mp3("0:/Shuffle/a.mp3", 5, null, null);
    Phone.mp3("0:/Shuffle/b.mp3", 5, null, null);
    Phone.mp3("0:/Shuffle/c.mp3", 5, null, null);
    Phone.newPlaylist("Shuffle");
    Phone.awaitTrack("a.mp3");
    // Key 7 (55) turns shuffle on.
    Phone.key(55);
    assertTrue(MusicPlayerCanvas.shuffle);
    Phone.key(54);
    // Track 0 has already played, so the first shuffled next is 1 or 2 and the second must be the
    // other one, which is 3 - second: for second = 2 it is 1.
    final int second = MusicPlayerCanvas.currentIndex;
    assertNotEquals(0, second);
    Phone.key(54);
    assertEquals(3 - second, MusicPlayerCanvas.currentIndex);
    // Key 4 walks the play history backwards: first the second track, then track 0.
    Phone.key(52);
    assertEquals(second, MusicPlayerCanvas.currentIndex);
    Phone.key(52);
    assertEquals(0, MusicPlayerCanvas.currentIndex);
    // Turning shuffle off empties the history.
    Phone.key(55);
    assertTrue(Phone.canvas().history.isEmpty());
  }

  @Test
  public void seekPlaysFromTheSecondReachedAndRestoresTheFile() throws Exception {
    Phone.start();
    // A ten-byte ID3v2 header with a size of 0 sits before the audio, so the audio data does not
    // start at byte 0.
    final File file = Phone.mp3("0:/Seek/a.mp3", 30, new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 }, null);
    final byte[] start = Files.readAllBytes(file.toPath());
    Phone.newPlaylist("Seek");
    Phone.awaitTrack("a.mp3");
    // Held for 0.4 s, key 3 moves about 16 s on.
    Phone.hold(51, 400);
    final int reached = position();
    // Past 6 s shows the hold seeked well beyond what 0.4 s of play gives; below 29 keeps it
    // inside the 30 s track.
    assertTrue("seeked to " + reached, reached > 6 && reached < 29);
    assertEquals(Player.STARTED, player().getState());
    // getDuration is in microseconds and should match what is left after the seek: reaching 16
    // gives about 14 s, within 1.5 s.
    assertEquals(30 - reached, player().getDuration() / 1000000.0, 1.5);
    // The file on disk must still match its bytes from before the seek.
    assertArrayEquals(start, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void progressTicksEverySecondAndKey9ChangesTheTimeShown() throws Exception {
    Phone.start();
    Phone.aac("0:/Time/a.aac", 10);
    Phone.newPlaylist("Time");
    Phone.awaitTrack("a.aac");
    assertEquals(10, MusicPlayerCanvas.getDuration(Phone.canvas()));
    // After 2.5 s of play the position must read 2, counted in whole seconds.
    Thread.sleep(2500);
    assertEquals(2, position());
    // Key 9 (57) cycles the time shown through modes 1, 2 and back to 0.
    for (int mode : new int[] { 1, 2, 0 }) {
      Phone.key(57);
      assertEquals(mode, MusicPlayerCanvas.timeDisplayMode);
    }
  }

  @Test
  public void keyLockPassesOnlyNextAndVolumeKeys() throws Exception {
    Phone.start();
    Phone.wav("0:/Lock/a.wav", 10);
    Phone.wav("0:/Lock/b.wav", 10);
    Phone.wav("0:/Lock/c.wav", 10);
    Phone.newPlaylist("Lock");
    Phone.awaitTrack("a.wav");
    // Holding # (35) locks the keys: the next three presses change neither track, volume nor
    // screen.
    Phone.hold(35, 0);
    Phone.key(54);
    Phone.key(50);
    // In the dialog tests -4 opens the options list; while locked the canvas stays current.
    Phone.key(-4);
    assertEquals(0, MusicPlayerCanvas.currentIndex);
    assertEquals(50, MusicPlayerCanvas.volume);
    assertSame(Phone.canvas(), Phone.current());
    // While locked, -39 still moves to the next track and -13 still adds 25 to the volume, 50 to
    // 75.
    Phone.key(-39);
    Phone.awaitTrack("b.wav");
    Phone.key(-13);
    assertEquals(75, MusicPlayerCanvas.volume);
    // Holding # again unlocks, so key 6 moves on once more.
    Phone.hold(35, 0);
    Phone.key(54);
    Phone.awaitTrack("c.wav");
  }

  @Test
  public void unreadableTrackIsDroppedAndTheOneAfterPlaysOnce() throws Exception {
    Phone.start();
    // Text saved as a.mp3 cannot be read; it is dropped from the playlist and b.wav plays in its
    // place.
    Files.write(Phone.file("0:/Broken/a.mp3").toPath(), "not audio".getBytes());
    Phone.wav("0:/Broken/b.wav", 10);
    Phone.wav("0:/Broken/c.wav", 10);
    Phone.newPlaylist("Broken");
    Phone.awaitTrack("b.wav");
    assertEquals(2, Phone.canvas().playlist.size());
    Thread.sleep(2500);
    // A position of 2 after 2.5 s shows b.wav played from its start once, without being restarted.
    assertEquals(2, position());
  }

  @Test
  public void hidingPausesAndShowingResumesAtTheSavedPosition() throws Exception {
    Phone.start();
    Phone.mp3("0:/Hide/a.mp3", 30, null, null);
    Phone.newPlaylist("Hide");
    Phone.awaitTrack("a.mp3");
    // The seek takes the position well past 6 s, so the saved value can be told from a start at 0.
    Phone.hold(51, 400);
    final Display display = Display.getDisplay(Phone.midlet);
    // Showing another screen hides the canvas; the player is closed and the position stored in the
    // MIDlet's savedPosition.
    display.setCurrent(new Form("Звонок"));
    Phone.await("paused", () -> player().getState() == Player.CLOSED);
    final int saved = Phone.midlet.savedPosition;
    assertTrue("saved at " + saved, saved > 6);
    display.setCurrent(Phone.canvas());
    Phone.await("resumed", () -> player().getState() == Player.STARTED);
    // Shown again, playback picks up within a second of the saved position.
    assertEquals(saved, position(), 1);
    // Hidden again within the second before it resumes, it still resumes when shown once more.
    display.setCurrent(new Form("Звонок"));
    Phone.await("paused again", () -> player().getState() == Player.CLOSED);
    display.setCurrent(Phone.canvas());
    Phone.current();
    display.setCurrent(new Form("Звонок"));
    Phone.current();
    display.setCurrent(Phone.canvas());
    Phone.await("resumed again", () -> player().getState() == Player.STARTED);
  }
}
