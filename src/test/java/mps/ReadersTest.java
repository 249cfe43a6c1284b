/*
 * Checks what the MP3, WAV and AAC readers put into a Track: tags, format, length in seconds and
 * where the audio data starts, and that a file without audio throws IOException. ID3v2 tags are
 * built by hand with id3v2 and text; the first test reads them through the playing canvas instead
 * of calling a reader directly.
 */
package mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.AacReader;
import unnamed.Mp3Reader;
import unnamed.MusicPlayerCanvas;
import unnamed.Track;
import unnamed.WavReader;

public class ReadersTest {
  /**
   * An ID3v2.3 tag of text frames, each given as its id and body.
   */
  private static byte[] id3v2(final Object... frames) throws IOException {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < frames.length; i += 2) {
      final byte[] text = (byte[])frames[i + 1];
      body.write(((String)frames[i]).getBytes("ISO-8859-1"));
      // A frame header after the id: a four-byte big-endian size with only the lowest byte set,
      // then two flag bytes, so each body must stay under 256 bytes.
      body.write(new byte[] { 0, 0, 0, (byte)text.length, 0, 0 });
      body.write(text);
    }
    final ByteArrayOutputStream tag = new ByteArrayOutputStream();
    // Version 3, no flags, and a synchsafe size of seven bits a byte held in the last byte alone,
    // so all frames together must stay under 128 bytes.
    tag.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)body.size() });
    body.writeTo(tag);
    return tag.toByteArray();
  }

  /**
   * The first byte is the ID3v2 text encoding: 0 for a single-byte charset, 1 for UTF-16, whose
   * Java encoder writes a byte-order mark, and 3 for UTF-8.
   */
  private static byte[] text(final int encoding, final String text, final String charset) throws IOException {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(encoding);
    body.write(text.getBytes(charset));
    return body.toByteArray();
  }

  @Test
  public void canvasShowsTheId3v2TagsOfThePlayingMp3() throws Exception {
    // The artist is windows-1251 under encoding 0, so reading "Артист" back means encoding 0 is
    // decoded as windows-1251.
    final byte[] tag = id3v2("TPE1", text(0, "Артист", "windows-1251"), "TIT2", text(1, "Песня", "UTF-16"), "TALB", text(3, "Альбом", "UTF-8"));
    Phone.start();
    Phone.mp3("0:/Tags/a.mp3", 10, tag, null);
    Phone.newPlaylist("Tags");
    Phone.awaitTrack("a.mp3");
    final Track track = MusicPlayerCanvas.getCurrentTrack(Phone.canvas());
    assertEquals("Артист - Песня", MusicPlayerCanvas.displayName(track));
    assertEquals("Альбом", track.album);
    assertEquals(128, track.bitrate);
    assertEquals(44100, track.sampleRate);
    assertEquals("stereo", track.channels);
    assertEquals(10, track.duration, 1);
    // The audio begins right after the ID3v2 tag.
    assertEquals(tag.length, track.dataOffset);
    assertEquals(10, MusicPlayerCanvas.getDuration(Phone.canvas()), 1);
  }

  @Test
  public void mp3WithOnlyAnId3v1TagTakesItsTexts() throws Exception {
    final byte[] tag = new byte[128];
    System.arraycopy("TAGTitle".getBytes("ISO-8859-1"), 0, tag, 0, 8);
    System.arraycopy("Artist".getBytes("ISO-8859-1"), 0, tag, 33, 6);
    Phone.mp3("0:/V1/a.mp3", 2, null, tag);
    final Track track = new Track("0:/V1/", "a.mp3", 1);
    Mp3Reader.readInfo(track);
    assertEquals("Artist", track.artist);
    assertEquals("Title", track.title);
    // Without an album in the ID3v1 tag the album is an empty string, and the offset stays 0 as
    // that tag sits at the end.
    assertEquals("", track.album);
    assertEquals(0, track.dataOffset);
  }

  @Test
  public void wavGivesFormatAndDataOffsetWithoutTags() throws Exception {
    Phone.wav("0:/Wav/a.wav", 3);
    final Track track = new Track("0:/Wav/", "a.wav", 2);
    WavReader.readInfo(track);
    assertEquals(8000, track.sampleRate);
    // 64 = 8000 × 8 / 1000, the kilobits per second of mono at 8 bits a sample; 44 is the size of
    // the plain RIFF header before the data.
    assertEquals(64, track.bitrate);
    assertEquals("mono", track.channels);
    assertEquals(3, track.duration);
    assertEquals(44, track.dataOffset);
    assertNull(track.artist);
    // A successful read sets infoState to 1; a failed one leaves it at 0.
    assertEquals(1, track.infoState);
  }

  @Test
  public void aacIsMeasuredByItsAdtsFrames() throws Exception {
    Phone.aac("0:/Aac/a.aac", 4);
    final Track track = new Track("0:/Aac/", "a.aac", 3);
    AacReader.readInfo(track);
    assertEquals(8000, track.sampleRate);
    assertEquals("stereo", track.channels);
    assertEquals(4, track.duration);
    assertEquals(2, track.bitrate);
    assertNull(track.title);
  }

  @Test
  public void eachReaderRefusesAFileWithoutItsAudio() throws Exception {
    for (String name : new String[] { "a.mp3", "a.wav", "a.aac" }) {
      Files.write(Phone.file("0:/Text/" + name).toPath(), "not audio, only text".getBytes());
      final Track track = new Track("0:/Text/", name, 0);
      // Each reader must throw IOException on text and leave infoState at 0.
      try {
        if (name.endsWith("mp3")) {
          Mp3Reader.readInfo(track);
        }
        else if (name.endsWith("wav")) {
          WavReader.readInfo(track);
        }
        else {
          AacReader.readInfo(track);
        }
        fail(name + " was read");
      }
      catch (IOException expected) {
        assertEquals(0, track.infoState);
      }
    }
  }
}
