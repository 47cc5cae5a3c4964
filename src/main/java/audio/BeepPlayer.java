/*
 * Plays the raw zxing_beep sound once on each call to play. Construction ties the activity's
 * volume keys to the music stream and keeps only the application context, not the activity. Each
 * play builds a fresh MediaPlayer with music content attributes and the listeners of this class,
 * loads the sound from a raw resource descriptor, then prepares it in a blocking call and starts
 * it at low volume.
 */
package audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.shoptalk.eu.mobile.R;

import java.io.IOException;

public final class BeepPlayer {
  public final Context appContext;
  public boolean beepEnabled;

  public BeepPlayer(Activity activity) {
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    Context context = activity.getApplicationContext();
    this.appContext = context;
    this.beepEnabled = true;
  }

  public final void play() {
    MediaPlayer player = new MediaPlayer();
    player.setAudioAttributes((new AudioAttributes.Builder()).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
    CompletionListener completionListener = new CompletionListener();
    player.setOnCompletionListener(completionListener);
    ErrorListener errorListener = new ErrorListener();
    player.setOnErrorListener(errorListener);

    try {

        // The descriptor is closed in finally once setDataSource has run. The player no longer
        // needs it for later steps.
        AssetFileDescriptor file = this.appContext.getResources().openRawResourceFd(R.raw.zxing_beep);

      try {
        player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      } finally {
        file.close();
      }
      // 0.1 is applied to both the left and right channels.
      float volume = 0.1F;
      player.setVolume(volume, volume);
      // prepare() is synchronous, so the calling thread waits until the sound is ready.
      player.prepare();
      player.start();
    } catch (IOException e) {
      Log.w("e", e);
      player.reset();
      player.release();
    }
  }

}
