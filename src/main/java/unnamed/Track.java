package unnamed;

/**
 * One playlist entry: where the file lies on the phone, and what its reader found in it.
 */
public final class Track {
  /**
   * Phone path of the folder, ending with "/", e.g. "0:/Music/".
   */
  public String folder;
  /**
   * File name with its 4-character extension, e.g. "song.mp3".
   */
  public String fileName;
  /**
   * 1 MP3, 2 WAV, 3 AAC.
   */
  public int type;
  /**
   * 0 until a reader has filled the fields below.
   */
  public int infoState;
  public boolean played;
  /**
   * Length in seconds.
   */
  public int duration;
  /**
   * Bit rate in kbit/s.
   */
  public int bitrate;
  /**
   * Sample rate in Hz.
   */
  public int sampleRate;
  /**
   * "mono" or "stereo".
   */
  public String channels;
  /**
   * Bytes before the first audio frame.
   */
  public int dataOffset;
  /**
   * Tag texts: all null when the file has no tag, otherwise all set.
   */
  public String artist;
  public String title;
  public String album;

  public Track(final String folder, final String fileName, final int type) {
    this.folder = folder;
    this.fileName = fileName;
    this.type = type;
  }
}
