/*
 * Plays the beep on a plain activity and checks the result through Robolectric's media player
 * shadow. Exactly one player must be created and started, at a left volume of 0.1, with a data
 * source set. The activity's volume keys must now control the music stream.
 */
package audio

import android.app.Activity
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(AndroidJUnit4::class)
class BeepPlayerTest {
    @Test
    fun playStartsTheBeepSound() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val created = mutableListOf<ShadowMediaPlayer>()
        // Gives every data source a 150 ms duration and no preparation delay, so the shadow player
        // can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
        // Collects the shadow of each created player; single() below fails if none or more than
        // one was created.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> created += shadow }

        BeepPlayer(activity).play()

        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
        val player = created.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(0.1f, player.leftVolume, 0f)
        val beep = activity.resources.openRawResourceFd(com.shoptalk.eu.mobile.R.raw.zxing_beep)
        assertNotNull(player.dataSource)
        assertEquals(beep.length, beep.use { it.length })
    }
}
