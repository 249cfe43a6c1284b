/*
 * Walks the options menu's dialogs by their Russian labels: Phone.choose picks list entries,
 * Phone.command fires commands, and the checks look at the canvas's playlist, the file it came
 * from or went to, and that file's text on disk. New and Add browse folders from the disk list and
 * mark audio files; Load browses list files; Save asks for a name and then a folder.
 */
package mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.MusicPlayerCanvas;
import unnamed.Track;

public class PlaylistDialogTest {
  /**
   * Joins each track's folder and file name, so expectations read as full phone paths such as
   * "0:/New/c.aac".
   */
  private static java.util.List<String> paths() {
    final java.util.List<String> paths = new java.util.ArrayList<String>();
    for (Object track : Phone.canvas().playlist) {
      paths.add(((Track)track).folder + ((Track)track).fileName);
    }
    return paths;
  }

  private static String text(final String phonePath) throws Exception {
    return new String(Files.readAllBytes(Phone.file(phonePath).toPath()), "UTF-8");
  }

  @Test
  public void newPlaylistTakesTheMarkedTracksAndPlaysTheFirst() throws Exception {
    Phone.start();
    Phone.mp3("0:/New/a.mp3", 5, null, null);
    Phone.wav("0:/New/b.wav", 5);
    Phone.aac("0:/New/c.aac", 5);
    // The text file and the sub-folder show that the browser lists folders first and audio files
    // only.
    Files.write(Phone.file("0:/New/notes.txt").toPath(), "text".getBytes());
    Phone.file("0:/New/Sub/x").mkdirs();
    Phone.key(-4);
    Phone.choose("Новый...");
    // Only the first entry is checked, as the disk list may hold more disks after "0:/".
    assertEquals(Arrays.asList("0:/"), Phone.labels((List)Phone.current()).subList(0, 1));
    Phone.choose("0:/");
    Phone.choose("New/");
    assertEquals(Arrays.asList("Sub/", "a.mp3", "b.wav", "c.aac"), Phone.labels((List)Phone.current()));
    // Choosing toggles a mark: c, a, b, then a again unmarks a, so the playlist is c then b, in
    // marking order, and c plays first.
    Phone.choose("c.aac");
    Phone.choose("a.mp3");
    Phone.choose("b.wav");
    Phone.choose("a.mp3");
    Phone.command("Готово");
    assertSame(Phone.canvas(), Phone.current());
    Phone.awaitTrack("c.aac");
    assertEquals(Arrays.asList("0:/New/c.aac", "0:/New/b.wav"), paths());
    // A new playlist has no file behind it yet.
    assertNull(MusicPlayerCanvas.playlistPath);
    // With tracks in the playlist, the options gain Добавить, Сохранить and Плейлист, which are
    // missing once the playlist is emptied below.
    assertEquals(Arrays.asList("Новый...", "Загрузить...", "Добавить", "Сохранить", "Плейлист", "Настройки", "О Программе", "Выход"), Phone.labels(Phone.canvas().optionsList));
  }

  @Test
  public void addedTracksGoToTheLoadedPlaylistFile() throws Exception {
    Phone.start();
    Phone.mp3("0:/Add/a.mp3", 5, null, null);
    Phone.wav("0:/Add/b.wav", 5);
    // The list holds a path relative to its own folder, which the loader resolves to
    // "0:/Add/a.mp3".
    Files.write(Phone.file("0:/Add/list.m3u").toPath(), "#EXTM3U\r\na.mp3\r\n".getBytes("UTF-8"));
    Phone.key(-4);
    Phone.choose("Загрузить...");
    Phone.choose("0:/");
    Phone.choose("Add/");
    // The load browser shows list files only, not the audio beside them.
    assertEquals(Arrays.asList("list.m3u"), Phone.labels((List)Phone.current()));
    Phone.choose("list.m3u");
    Phone.awaitTrack("a.mp3");
    assertEquals("0:/Add/list.m3u", MusicPlayerCanvas.playlistPath);
    Phone.key(-4);
    Phone.choose("Добавить");
    Phone.choose("0:/");
    Phone.choose("Add/");
    Phone.choose("b.wav");
    Phone.command("Готово");
    // Adding finishes in the background, hence the wait for the size to reach 2.
    Phone.await("b.wav added", () -> Phone.canvas().playlist.size() == 2);
    assertEquals(Arrays.asList("0:/Add/a.mp3", "0:/Add/b.wav"), paths());
    // The new track is appended to the loaded file as a full path with CRLF, after the lines
    // already there.
    assertEquals("#EXTM3U\r\na.mp3\r\n0:/Add/b.wav\r\n", text("0:/Add/list.m3u"));
  }

  @Test
  public void savedPlaylistLoadsBackAfterARestart() throws Exception {
    Phone.start();
    Phone.mp3("0:/Save/a.mp3", 5, null, null);
    Phone.wav("0:/Save/b.wav", 5);
    Phone.newPlaylist("Save");
    Phone.awaitTrack("a.mp3");
    Phone.key(-4);
    Phone.choose("Сохранить");
    final TextBox name = (TextBox)Phone.current();
    // A name of spaces only is refused and the name box stays on screen.
    name.setString("  ");
    Phone.command("Сохранить");
    assertSame(name, Phone.current());
    name.setString("Мой");
    Phone.command("Сохранить");
    // After the name comes a folder list; choosing "0:/" and saving writes Мой.plt there.
    Phone.choose("0:/");
    Phone.command("Сохранить");
    assertSame(Phone.canvas(), Phone.current());
    assertEquals("0:/Мой.plt", MusicPlayerCanvas.playlistPath);
    // A .plt holds one full path per line, each ended by CRLF, with no header.
    assertEquals("0:/Save/a.mp3\r\n0:/Save/b.wav\r\n", text("0:/Мой.plt"));
    // A fresh start, so the load below must read the playlist back from the file.
    Phone.start();
    Phone.key(-4);
    Phone.choose("Загрузить...");
    Phone.choose("0:/");
    Phone.choose("Мой.plt");
    Phone.awaitTrack("a.mp3");
    assertEquals(Arrays.asList("0:/Save/a.mp3", "0:/Save/b.wav"), paths());
    Files.delete(Phone.file("0:/Мой.plt").toPath());
  }

  @Test
  public void playlistViewPlaysTheChosenEntryAndDeletesTracks() throws Exception {
    Phone.start();
    final byte[] tag = new byte[128];
    // An ID3v1 tag: "TAG", the title from byte 3 and the artist from byte 33.
    System.arraycopy("TAGSong".getBytes("ISO-8859-1"), 0, tag, 0, 7);
    System.arraycopy("Band".getBytes("ISO-8859-1"), 0, tag, 33, 4);
    Phone.mp3("0:/View/a.mp3", 5, null, tag);
    Phone.wav("0:/View/b.wav", 5);
    Phone.newPlaylist("View");
    Phone.awaitTrack("a.mp3");
    // The names come once the background reader is through.
    Phone.await("names read", () -> Boolean.TRUE.equals(Phone.field(Phone.canvas(), "listDirty")));
    Thread.sleep(200);
    Phone.key(48);
    final List view = (List)Phone.current();
    // Entries show "artist - title" when tags were read and the file name without its extension
    // otherwise.
    assertEquals(Arrays.asList("Band - Song", "b"), Phone.labels(view));
    // Choosing an entry returns to the canvas and plays that track.
    Phone.choose("b");
    assertSame(Phone.canvas(), Phone.current());
    Phone.awaitTrack("b.wav");
    Phone.key(48);
    Phone.choose("Band - Song");
    Phone.awaitTrack("a.mp3");
    Phone.key(48);
    // After two deletes the view no longer lists b, the canvas returns and the options lose
    // Добавить, Сохранить and Плейлист.
    Phone.command("Удалить");
    Phone.command("Удалить");
    assertSame(Phone.canvas(), Phone.current());
    assertEquals(Arrays.asList("Новый...", "Загрузить...", "Настройки", "О Программе", "Выход"), Phone.labels(Phone.canvas().optionsList));
    assertFalse(Phone.labels(view).contains("b"));
  }
}
