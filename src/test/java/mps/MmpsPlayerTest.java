/*
 * Tests drive MmpsPlayer end to end through Phone, which starts a fresh MIDlet on a headless
 * emulator with the canvas statics reset, then sends keys, list choices and commands and waits for
 * the display to settle. Each test starts its own MIDlet. The skin test restarts several times to
 * check what the "settings" record store carries from one start to the next.
 */
package mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.MusicPlayerCanvas;

public class MmpsPlayerTest {
  @Test
  public void startShowsTheCanvasWithoutPlaylistOptions() throws Exception {
    Phone.start();
    assertSame(Phone.canvas(), Phone.current());
    assertNull(MusicPlayerCanvas.getCurrentTrack(Phone.canvas()));
    // The bundled skin is 132 pixels wide, and the skin test uses this width to tell it from a
    // chosen one.
    assertEquals(132, MusicPlayerCanvas.skinImage.getWidth());
    // Without a player the transport keys do nothing.
    Phone.key(53);
    Phone.hold(51, 0);
    Phone.key(-4);
    assertEquals(Arrays.asList("Новый...", "Загрузить...", "Настройки", "О Программе", "Выход"), Phone.labels(Phone.canvas().optionsList));
    assertSame(Phone.canvas().optionsList, Phone.current());
  }

  @Test
  public void aboutIsTitledWithTheMidletVersion() throws Exception {
    Phone.start();
    Phone.key(-4);
    Phone.choose("О Программе");
    // The version comes from the manifest, which Phone loads as the application properties.
    assertEquals("MpS\u00a9ver 1.0.0", ((Alert)Phone.current()).getTitle());
  }

  @Test
  public void exitStopsPlaybackAndEndsTheMidlet() throws Exception {
    final MmpsPlayer midlet = Phone.start();
    Phone.mp3("0:/Exit/a.mp3", 5, null, null);
    Phone.newPlaylist("Exit");
    Phone.awaitTrack("a.mp3");
    // The canvas's private player is read by reflection.
    final Player player = (Player)Phone.field(Phone.canvas(), "player");
    assertEquals(Player.STARTED, player.getState());
    final List options = Phone.canvas().optionsList;
    options.setSelectedIndex(Phone.labels(options).indexOf("Выход"), true);
    Phone.access().commandAction(List.SELECT_COMMAND, options);
    // Exit reaches destroyApp, whose stopPlayback leaves the player closed.
    assertEquals(Player.CLOSED, player.getState());
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void chosenSkinIsKeptForTheNextStart() throws Exception {
    // A 20-pixel width tells this skin apart from the bundled one.
    ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", Phone.file("0:/Misc/mps/blue.png"));
    Phone.start();
    Phone.key(-4);
    Phone.choose("Настройки");
    Phone.choose("blue.png");
    assertSame(Phone.canvas(), Phone.current());
    // Phone.start resets skinName to null, so the name seen afterwards can only come from record 1
    // of the store.
    Phone.start();
    assertEquals("blue.png", MusicPlayerCanvas.skinName);
    assertEquals(20, MusicPlayerCanvas.skinImage.getWidth());
    // Once its file is gone, the bundled skin is drawn.
    Phone.file("0:/Misc/mps/blue.png").delete();
    Phone.start();
    assertEquals(132, MusicPlayerCanvas.skinImage.getWidth());
    Phone.key(-4);
    Phone.choose("Настройки");
    // This stores an empty record, which startApp reads back as null.
    Phone.choose("Стандартный");
    Phone.start();
    assertNull(MusicPlayerCanvas.skinName);
    assertEquals(132, MusicPlayerCanvas.skinImage.getWidth());
  }
}
