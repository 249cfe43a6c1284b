/*
 * Advances the owner's playback position by one second each run and repaints the progress bar and
 * time areas; the constructor also stores the track's duration in the owner.
 */
package unnamed;

import java.util.TimerTask;

public final class ProgressTask extends TimerTask {
  public final MusicPlayerCanvas owner;

  public ProgressTask(final MusicPlayerCanvas owner, final int duration) {
    this.owner = owner;
    MusicPlayerCanvas.setDuration(owner, duration);
  }

  public final void run() {
    MusicPlayerCanvas.setPosition(this.owner, MusicPlayerCanvas.getPosition(this.owner) + 1);
    // Passing the duration cancels the owner's timer, except for type 4 tracks, which keep
    // counting and repaint only the time area.
    if (MusicPlayerCanvas.getCurrentTrack(this.owner) != null && MusicPlayerCanvas.getCurrentTrack(this.owner).type != 4 && MusicPlayerCanvas.getPosition(this.owner) > MusicPlayerCanvas.getDuration(this.owner)) {
      this.owner.timer.cancel();
      return;
    }
    if (MusicPlayerCanvas.getCurrentTrack(this.owner) != null && MusicPlayerCanvas.getCurrentTrack(this.owner).type != 4) {
      this.owner.repaint(this.owner.getWidth() / 2 - 63, this.owner.getHeight() / 2 - 41, 127, 10);
    }
    this.owner.repaint(this.owner.getWidth() / 2 - 63, this.owner.getHeight() / 2 - 58, 65, 10);
  }
}
