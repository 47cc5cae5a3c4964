package audio;

import android.media.MediaPlayer;
import android.util.Log;

/** Frees the player when playback fails; the error counts as handled. */
final class ErrorListener implements MediaPlayer.OnErrorListener {
  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    Log.w("BeepPlayer", "Failed to beep " + what + ", " + extra);
    player.stop();
    player.reset();
    player.release();
    return true;
  }
}
