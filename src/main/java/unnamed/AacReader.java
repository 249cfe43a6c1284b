package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AAC (ADTS) file: an ID3v2 tag if there is one, then every frame header, 1024 samples a
 * frame, for the length.
 */
public final class AacReader {
  private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

  public static void readInfo(final Track track) throws IOException {
    final FileConnection connection = Mp3Reader.open(track);
    try {
      final long size = connection.fileSize();
      final InputStream input = connection.openInputStream();
      byte[] header = Mp3Reader.readStart(track, input, 10);
      // The first read takes 10 bytes, some of them past the first header.
      int ahead = header.length - 7;
      int frames = 0;
      // A header is a 12-bit sync with layer 0, then the sample rate index, the channel
      // configuration and the 13-bit frame length, headers included.
      while (header.length >= 7 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xF6) == 0xF0) {
        final int rateIndex = header[2] >> 2 & 0x0F;
        final int length = (header[3] & 3) << 11 | (header[4] & 0xFF) << 3 | (header[5] & 0xFF) >> 5;
        if (rateIndex >= SAMPLE_RATES.length || length < 7) {
          break;
        }
        track.sampleRate = SAMPLE_RATES[rateIndex];
        track.channels = ((header[2] & 1) << 2 | header[3] >> 6 & 3) == 1 ? "mono" : "stereo";
        ++frames;
        for (long skipped = ahead; skipped < length - 7; ) {
          final long n = input.skip(length - 7 - skipped);
          if (n <= 0) {
            break;
          }
          skipped += n;
        }
        ahead = 0;
        header = new byte[7];
        header = Mp3Reader.fill(input, header, 0) == 7 ? header : new byte[0];
      }
      input.close();
      if (frames == 0) {
        throw new IOException(new StringBuffer("no ADTS frame in ").append(track.fileName).toString());
      }
      track.duration = (int)((long)frames * 1024 / track.sampleRate);
      track.bitrate = (int)((size - track.dataOffset) * 8 * track.sampleRate / ((long)frames * 1024 * 1000));
      track.infoState = 1;
    }
    finally {
      connection.close();
    }
  }
}
