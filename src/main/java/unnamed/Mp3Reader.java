package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * Reads an MP3 file's tags (ID3v2 text frames, else ID3v1) and its first Layer III frame header.
 * Tag bytes are kept as ISO-8859-1 characters, which the canvas maps from Windows-1251.
 */
public final class Mp3Reader {
  /**
   * Layer III bit rates in kbit/s by index: MPEG-1, then MPEG-2 and 2.5.
   */
  private static final int[][] BITRATES = { { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }, { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
  private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

  public static void readInfo(final Track track) throws IOException {
    final FileConnection connection = Mp3Reader.open(track);
    try {
      final long size = connection.fileSize();
      final InputStream input = connection.openInputStream();
      final byte[] window = Mp3Reader.readStart(track, input, 8192);
      int i = 0;
      int frameLength = 0;
      // A frame header is an 11-bit sync, a valid version, layer III, a bit rate and a sample rate;
      // where the window holds it, the next frame must start right after this one.
      for (; i + 4 <= window.length; ++i) {
        final int version = window[i + 1] >> 3 & 3;
        final int bitrateIndex = window[i + 2] >> 4 & 0x0F;
        final int rateIndex = window[i + 2] >> 2 & 3;
        if ((window[i] & 0xFF) != 0xFF || (window[i + 1] & 0xE0) != 0xE0 || version == 1 || (window[i + 1] >> 1 & 3) != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
          continue;
        }
        track.bitrate = BITRATES[version == 3 ? 0 : 1][bitrateIndex];
        track.sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        frameLength = (version == 3 ? 144000 : 72000) * track.bitrate / track.sampleRate + (window[i + 2] >> 1 & 1);
        if (i + frameLength + 1 >= window.length || (window[i + frameLength] & 0xFF) == 0xFF && (window[i + frameLength + 1] & 0xE0) == 0xE0) {
          break;
        }
      }
      if (i + 4 > window.length) {
        input.close();
        throw new IOException(new StringBuffer("no MP3 frame in ").append(track.fileName).toString());
      }
      final boolean mono = (window[i + 3] >> 6 & 3) == 3;
      final boolean mpeg1 = (window[i + 1] >> 3 & 3) == 3;
      track.channels = mono ? "mono" : "stereo";
      track.dataOffset += i;
      track.duration = (int)((size - track.dataOffset) * 8 / (track.bitrate * 1000));
      // A VBR file's first frame carries a Xing header after the side information; its
      // frame count gives the length.
      final int xing = i + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
      if (xing + 12 <= window.length && "Xing".equals(new String(window, xing, 4)) && (window[xing + 7] & 1) != 0) {
        final long frames = Mp3Reader.bigEndian(window, xing + 8, 4, 8);
        track.duration = (int)(frames * (mpeg1 ? 1152 : 576) / track.sampleRate);
        // The average bit rate, which the seek in playFromPosition needs.
        if (track.duration > 0) {
          track.bitrate = (int)((size - track.dataOffset) * 8 / track.duration / 1000);
        }
      }
      input.close();
      if (track.artist == null && size >= 128) {
        final InputStream end = connection.openInputStream();
        for (long skipped = 0; skipped < size - 128; ) {
          skipped += end.skip(size - 128 - skipped);
        }
        final byte[] tag = new byte[128];
        if (Mp3Reader.fill(end, tag, 0) == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
          track.title = Mp3Reader.latin1(tag, 3, 30);
          track.artist = Mp3Reader.latin1(tag, 33, 30);
          track.album = Mp3Reader.latin1(tag, 63, 30);
        }
        end.close();
      }
      track.infoState = 1;
    }
    finally {
      connection.close();
    }
  }

  static FileConnection open(final Track track) throws IOException {
    return (FileConnection)Connector.open(new StringBuffer("file:///").append(track.folder).append(track.fileName).toString(), Connector.READ);
  }

  /**
   * Reads an ID3v2 tag at the start of input, if there is one, into the track's tag fields and
   * sets dataOffset to its length. Returns up to length bytes that follow it.
   */
  static byte[] readStart(final Track track, final InputStream input, final int length) throws IOException {
    final byte[] head = new byte[10];
    int count = Mp3Reader.fill(input, head, 0);
    track.dataOffset = 0;
    if (count == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
      final byte[] tag = new byte[(int)Mp3Reader.bigEndian(head, 6, 4, 7)];
      track.dataOffset = 10 + Mp3Reader.fill(input, tag, 0);
      Mp3Reader.readTextFrames(track, tag, head[3]);
      count = 0;
    }
    final byte[] window = new byte[length];
    System.arraycopy(head, 0, window, 0, Math.min(count, length));
    count = Mp3Reader.fill(input, window, Math.min(count, length));
    final byte[] start = new byte[count];
    System.arraycopy(window, 0, start, 0, count);
    return start;
  }

  /**
   * Fills buffer from offset on until it is full or the stream ends; returns the bytes it holds.
   */
  static int fill(final InputStream input, final byte[] buffer, int offset) throws IOException {
    for (int n = 0; offset < buffer.length && n >= 0; offset += n) {
      n = input.read(buffer, offset, buffer.length - offset);
      if (n < 0) {
        break;
      }
    }
    return offset;
  }

  /**
   * count bytes from offset, most significant first, each giving its low bits (7 for the
   * sync-safe sizes of ID3v2, 8 otherwise).
   */
  private static long bigEndian(final byte[] bytes, final int offset, final int count, final int bits) {
    long value = 0;
    for (int i = offset; i < offset + count; ++i) {
      value = value << bits | (bytes[i] & (1 << bits) - 1);
    }
    return value;
  }

  /**
   * Takes TPE1, TIT2 and TALB (TP1, TT2 and TAL in version 2.2). The three fields are all set
   * afterwards, empty where the tag lacks the frame.
   */
  private static void readTextFrames(final Track track, final byte[] tag, final int version) {
    final int idLength = version == 2 ? 3 : 4;
    final int headerLength = version == 2 ? 6 : 10;
    for (int i = 0; i + headerLength <= tag.length && tag[i] != 0; ) {
      final String id = new String(tag, i, idLength);
      final int size = (int)Mp3Reader.bigEndian(tag, i + idLength, idLength, version == 4 ? 7 : 8);
      final int start = i + headerLength;
      i = start + size;
      if (size < 1 || i > tag.length) {
        break;
      }
      final String text = Mp3Reader.text(tag, start, size);
      if (id.equals("TPE1") || id.equals("TP1")) {
        track.artist = text;
      }
      else if (id.equals("TIT2") || id.equals("TT2")) {
        track.title = text;
      }
      else if (id.equals("TALB") || id.equals("TAL")) {
        track.album = text;
      }
    }
    track.artist = track.artist == null ? "" : track.artist;
    track.title = track.title == null ? "" : track.title;
    track.album = track.album == null ? "" : track.album;
  }

  /**
   * A text frame's body: its first byte names the encoding (0 ISO-8859-1, 1 UTF-16 with byte
   * order mark, 2 UTF-16BE, 3 UTF-8).
   */
  private static String text(final byte[] tag, final int start, final int size) {
    final int encoding = tag[start];
    if (encoding == 1 || encoding == 2) {
      int i = start + 1;
      boolean little = false;
      if (encoding == 1 && size >= 3) {
        little = (tag[i] & 0xFF) == 0xFF;
        i += 2;
      }
      final StringBuffer text = new StringBuffer();
      for (; i + 1 < start + size; i += 2) {
        final char c = (char)(little ? (tag[i + 1] & 0xFF) << 8 | tag[i] & 0xFF : (tag[i] & 0xFF) << 8 | tag[i + 1] & 0xFF);
        if (c == 0) {
          break;
        }
        text.append(c);
      }
      return text.toString();
    }
    if (encoding == 3) {
      try {
        return new String(tag, start + 1, size - 1, "UTF-8").trim();
      }
      catch (IOException e) {
        return "";
      }
    }
    return Mp3Reader.latin1(tag, start + 1, size - 1);
  }

  /**
   * Bytes as ISO-8859-1 characters up to the first zero, trailing spaces cut.
   */
  private static String latin1(final byte[] bytes, final int offset, final int length) {
    final StringBuffer text = new StringBuffer();
    for (int i = offset; i < offset + length && bytes[i] != 0; ++i) {
      text.append((char)(bytes[i] & 0xFF));
    }
    return text.toString().trim();
  }
}
