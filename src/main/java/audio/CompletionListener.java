package audio;

import android.media.MediaPlayer;

/** Frees the player once the beep has played. */
final class CompletionListener implements MediaPlayer.OnCompletionListener {
  @Override
  public void onCompletion(MediaPlayer player) {
    player.stop();
    player.reset();
    player.release();
  }
}
