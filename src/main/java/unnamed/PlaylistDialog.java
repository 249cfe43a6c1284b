package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import mps.MmpsPlayer;

/**
 * Browses the phone's file system for the canvas's playlist options. Mode 0 picks the tracks of a
 * new playlist, 1 adds tracks, 2 loads a playlist file and 3 saves the playlist, under the
 * canvas's playlistName, in the folder chosen.
 */
public final class PlaylistDialog implements CommandListener {
  /**
   * Ending of the playlist files the player writes. Mode 2 also reads .m3u files.
   */
  public static String extension = ".plt";
  private MmpsPlayer host;
  private MusicPlayerCanvas canvas;
  private int mode;
  /**
   * Phone path of the folder shown, such as "0:/Music/"; empty while the disks are shown.
   */
  private String folder;
  /**
   * Entry names as the folder lists them, in the order of the List.
   */
  private Vector names;
  /**
   * Full phone paths of the tracks marked in modes 0 and 1.
   */
  private Vector marked;
  private List list;
  private Command okCommand;
  private Command backCommand;

  public PlaylistDialog(final MmpsPlayer host, final int mode) {
    this.host = host;
    this.canvas = host.canvas;
    this.mode = mode;
    this.marked = new Vector();
    // Mode 2 has no OK: choosing a file loads it.
    this.okCommand = (mode == 2) ? null : new Command((mode == 3) ? "Сохранить" : "Готово", Command.OK, 1);
    this.backCommand = new Command("Назад", Command.BACK, 1);
    this.showFolder("");
  }

  /**
   * Lists the folders of folder, and the files that this mode works with.
   */
  private void showFolder(final String folder) {
    this.folder = folder;
    this.names = new Vector();
    this.list = new List((folder.length() == 0) ? "Диски" : folder, List.IMPLICIT);
    try {
      final FileConnection connection = (FileConnection)Connector.open(new StringBuffer("file:///").append(folder).toString(), Connector.READ);
      final Enumeration entries = connection.list();
      connection.close();
      while (entries.hasMoreElements()) {
        final String name = (String)entries.nextElement();
        final String lower = name.toLowerCase();
        Image image = null;
        if (name.endsWith("/")) {
          image = (folder.length() == 0) ? MusicPlayerCanvas.diskIcon : MusicPlayerCanvas.folderIcon;
        }
        else if (this.mode == 2 && lower.endsWith(".m3u")) {
          image = MusicPlayerCanvas.m3uIcon;
        }
        else if (this.mode == 2 && lower.endsWith(PlaylistDialog.extension)) {
          image = MusicPlayerCanvas.playlistIcon;
        }
        else if (this.mode < 2 && PlaylistDialog.typeOf(name) != 0) {
          image = this.marked.contains(folder + name) ? MusicPlayerCanvas.selectIcon : PlaylistDialog.iconOf(PlaylistDialog.typeOf(name));
        }
        else {
          continue;
        }
        this.names.addElement(name);
        this.list.append(name, image);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    if (this.okCommand != null) {
      this.list.addCommand(this.okCommand);
    }
    this.list.addCommand(this.backCommand);
    this.list.setCommandListener(this);
    Display.getDisplay(this.host).setCurrent(this.list);
  }

  /**
   * Select opens a disk or folder, loads a playlist file in mode 2 and marks or unmarks a track
   * in modes 0 and 1. Back goes to the folder above, and from the disks to the canvas.
   */
  public final void commandAction(final Command command, final Displayable displayable) {
    if (command == this.backCommand) {
      if (this.folder.length() == 0) {
        Display.getDisplay(this.host).setCurrent(this.canvas);
        return;
      }
      // "0:/Music/" goes up to "0:/", and "0:/" to the disks.
      this.showFolder(this.folder.substring(0, this.folder.lastIndexOf('/', this.folder.length() - 2) + 1));
      return;
    }
    if (command == this.okCommand) {
      this.confirm();
      return;
    }
    final int index = this.list.getSelectedIndex();
    if (index < 0) {
      return;
    }
    final String name = (String)this.names.elementAt(index);
    final String path = new StringBuffer(this.folder).append(name).toString();
    if (name.endsWith("/")) {
      this.showFolder(path);
    }
    else if (this.mode == 2) {
      this.load(path);
    }
    else if (this.marked.removeElement(path)) {
      this.list.set(index, name, PlaylistDialog.iconOf(PlaylistDialog.typeOf(name)));
    }
    else {
      this.marked.addElement(path);
      this.list.set(index, name, MusicPlayerCanvas.selectIcon);
    }
  }

  /**
   * OK: mode 3 saves the playlist in the folder shown; modes 0 and 1 hand over the marked tracks,
   * or every track of the folder when none is marked.
   */
  private void confirm() {
    if (this.mode == 3) {
      // The list of disks is no folder to save in.
      if (this.folder.length() > 0) {
        final String path = new StringBuffer(this.folder).append(this.canvas.playlistName).toString();
        PlaylistDialog.savePlaylist(path, this.canvas.playlist, true);
        MusicPlayerCanvas.playlistPath = path;
        Display.getDisplay(this.host).setCurrent(this.canvas);
      }
      return;
    }
    if (this.marked.isEmpty()) {
      final Enumeration names = this.names.elements();
      while (names.hasMoreElements()) {
        final String name = (String)names.nextElement();
        if (!name.endsWith("/")) {
          this.marked.addElement(new StringBuffer(this.folder).append(name).toString());
        }
      }
    }
    final Vector tracks = new Vector();
    final Enumeration paths = this.marked.elements();
    while (paths.hasMoreElements()) {
      tracks.addElement(PlaylistDialog.trackOf((String)paths.nextElement()));
    }
    if (this.mode == 0) {
      MusicPlayerCanvas.playlistPath = null;
    }
    this.handOver(tracks);
  }

  /**
   * Reads a playlist file: one track path a line; lines starting with "#" are comments, and a path
   * without a disk is taken from the playlist's folder.
   */
  private void load(final String path) {
    final Vector tracks = new Vector();
    try {
      final FileConnection connection = (FileConnection)Connector.open(new StringBuffer("file:///").append(path).toString(), Connector.READ);
      final byte[] bytes = new byte[(int)connection.fileSize()];
      final DataInputStream input = connection.openDataInputStream();
      input.readFully(bytes);
      input.close();
      connection.close();
      final String text = new String(bytes, "UTF-8");
      for (int start = 0, end; start < text.length(); start = end + 1) {
        end = text.indexOf('\n', start);
        if (end < 0) {
          end = text.length();
        }
        final String line = text.substring(start, end).trim();
        if (line.length() > 0 && line.charAt(0) != '#') {
          final Track track = PlaylistDialog.trackOf((line.indexOf(":/") < 0) ? new StringBuffer(this.folder).append(line).toString() : line);
          if (track.type != 0) {
            tracks.addElement(track);
          }
        }
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      return;
    }
    MusicPlayerCanvas.playlistPath = path;
    this.handOver(tracks);
  }

  /**
   * Shows the canvas with the tracks: appended in mode 1, as the new playlist otherwise. No tracks
   * leave the dialog as it is.
   */
  private void handOver(final Vector tracks) {
    if (tracks.isEmpty()) {
      return;
    }
    Display.getDisplay(this.host).setCurrent(this.canvas);
    if (this.mode == 1) {
      this.canvas.appendTracks(tracks);
    }
    else {
      this.canvas.setPlaylist(tracks, 0);
    }
  }

  private static Track trackOf(final String path) {
    final int slash = path.lastIndexOf('/') + 1;
    return new Track(path.substring(0, slash), path.substring(slash), PlaylistDialog.typeOf(path));
  }

  /**
   * 1 for .mp3, 2 for .wav, 3 for .aac and 0 for any other file.
   */
  private static int typeOf(final String name) {
    final String lower = name.toLowerCase();
    return lower.endsWith(".mp3") ? 1 : (lower.endsWith(".wav") ? 2 : (lower.endsWith(".aac") ? 3 : 0));
  }

  private static Image iconOf(final int type) {
    return (type == 1) ? MusicPlayerCanvas.mp3Icon : ((type == 2) ? MusicPlayerCanvas.wavIcon : MusicPlayerCanvas.aacIcon);
  }

  public static boolean isNamed(final String name) {
    return name.toLowerCase().endsWith(PlaylistDialog.extension);
  }

  /**
   * Writes the tracks' paths to the playlist file at path, one a line: anew when anew is true,
   * after what the file holds when it is false.
   */
  public static void savePlaylist(final String path, final Vector tracks, final boolean anew) {
    try {
      final FileConnection connection = (FileConnection)Connector.open(new StringBuffer("file:///").append(path).toString(), Connector.READ_WRITE);
      if (!connection.exists()) {
        connection.create();
      }
      else if (anew) {
        connection.truncate(0);
      }
      final OutputStream output = connection.openOutputStream(connection.fileSize());
      final Enumeration elements = tracks.elements();
      while (elements.hasMoreElements()) {
        final Track track = (Track)elements.nextElement();
        output.write(new StringBuffer(track.folder).append(track.fileName).append("\r\n").toString().getBytes("UTF-8"));
      }
      output.close();
      connection.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
