package javax.microedition.media;

import java.io.IOException;

/**
 * Stand-in for the phone's media engine, placed ahead of MicroEmulator's own Manager, whose
 * createPlayer(String) gives no player. Only the member the MIDlet calls.
 */
public final class Manager {
  /**
   * A player for a "file:///..." locator of an MP3, WAV or AAC file; fails for media it cannot
   * read.
   */
  public static Player createPlayer(final String locator) throws IOException, MediaException {
    return new TimedPlayer(locator);
  }
}
