package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import mps.MmpsPlayer;

/**
 * Chooses the skin: the bundled one or a PNG file under rootPath. The choice is kept as record 1
 * of the "settings" record store, which the MIDlet reads before it builds the canvas, so it is
 * drawn from the next start on.
 */
public final class SettingsScreen implements CommandListener {
  /**
   * Phone folder, without a closing "/", where the skins are looked for.
   */
  public static String rootPath = "0:/Misc/mps";
  private MmpsPlayer host;
  private List list;
  private Command backCommand;

  public SettingsScreen(final MmpsPlayer host) {
    this.host = host;
    // Entry 0 is the bundled skin; the PNG files follow.
    this.list = new List("Скин", List.IMPLICIT, new String[] { "Стандартный" }, null);
    try {
      final FileConnection connection = (FileConnection)Connector.open(new StringBuffer("file:///").append(SettingsScreen.rootPath).append("/").toString(), Connector.READ);
      if (connection.exists()) {
        final Enumeration names = connection.list();
        while (names.hasMoreElements()) {
          final String name = (String)names.nextElement();
          if (name.toLowerCase().endsWith(".png")) {
            this.list.append(name, null);
          }
        }
      }
      connection.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    this.backCommand = new Command("Назад", Command.BACK, 1);
    this.list.addCommand(this.backCommand);
    this.list.setCommandListener(this);
  }

  public final void show() {
    Display.getDisplay(this.host).setCurrent(this.list);
  }

  /**
   * Select keeps the chosen skin; back leaves it as it was. Both return to the canvas.
   */
  public final void commandAction(final Command command, final Displayable displayable) {
    if (command == List.SELECT_COMMAND) {
      final int index = this.list.getSelectedIndex();
      MusicPlayerCanvas.skinName = (index == 0) ? null : this.list.getString(index);
      try {
        final byte[] data = ((index == 0) ? "" : MusicPlayerCanvas.skinName).getBytes("UTF-8");
        final RecordStore store = RecordStore.openRecordStore("settings", true);
        if (store.getNumRecords() == 0) {
          store.addRecord(data, 0, data.length);
        }
        else {
          store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    Display.getDisplay(this.host).setCurrent(this.host.canvas);
  }
}
