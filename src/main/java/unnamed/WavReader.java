package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a WAV file's format chunk and finds its data chunk. WAV files carry no tags here, so the
 * tag fields stay null.
 */
public final class WavReader {
  public static void readInfo(final Track track) throws IOException {
    final FileConnection connection = Mp3Reader.open(track);
    try {
      final DataInputStream input = connection.openDataInputStream();
      final byte[] chunk = new byte[12];
      input.readFully(chunk);
      if (!new String(chunk, 0, 4).equals("RIFF") || !new String(chunk, 8, 4).equals("WAVE")) {
        input.close();
        throw new IOException(new StringBuffer("not a WAV file: ").append(track.fileName).toString());
      }
      int offset = 12;
      int byteRate = 0;
      // Chunks are an id, a little-endian length and a body padded to an even length. A file
      // without a data chunk ends in EOFException.
      while (true) {
        input.readFully(chunk, 0, 8);
        final int length = WavReader.littleEndian(chunk, 4, 4);
        final String id = new String(chunk, 0, 4);
        offset += 8;
        if (id.equals("data") && byteRate > 0) {
          track.dataOffset = offset;
          track.duration = length / byteRate;
          break;
        }
        if (id.equals("fmt ") && length >= 16) {
          final byte[] format = new byte[length];
          input.readFully(format);
          track.channels = WavReader.littleEndian(format, 2, 2) == 1 ? "mono" : "stereo";
          track.sampleRate = WavReader.littleEndian(format, 4, 4);
          byteRate = WavReader.littleEndian(format, 8, 4);
          track.bitrate = byteRate * 8 / 1000;
          input.skipBytes(length & 1);
        }
        else {
          input.skipBytes(length + (length & 1));
        }
        offset += length + (length & 1);
      }
      input.close();
      track.infoState = 1;
    }
    finally {
      connection.close();
    }
  }

  private static int littleEndian(final byte[] bytes, final int offset, final int count) {
    int value = 0;
    for (int i = offset + count - 1; i >= offset; --i) {
      value = value << 8 | bytes[i] & 0xFF;
    }
    return value;
  }
}
