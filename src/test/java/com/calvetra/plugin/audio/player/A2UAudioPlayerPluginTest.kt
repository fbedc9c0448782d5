/*
 * Drives the audio plugin through the web bridge under Robolectric and checks the foreground
 * service that playAudio starts. Each test plays through play(). That helper asserts the bridge's
 * success answer, takes the service intent Robolectric recorded, builds and starts that service
 * itself, then drains the main looper. The shadow player's create listener records every
 * MediaPlayer in players, so state() can read the one in use. A notification tap is simulated by
 * passing the saved intent of the chosen PendingIntent back into onStartCommand.
 */
package com.calvetra.plugin.audio.player

import android.app.Notification
import android.media.MediaPlayer
import android.os.Looper
import androidx.core.content.ContextCompat
import com.cymevio.fzns.AppHarness
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

class A2UAudioPlayerPluginTest : AppHarness() {
    private val url = "https://example.com/rain.mp3"
    /**
     * Filled by the create listener in creation order; a test that plays twice reads this list
     * directly, because state() needs exactly one player.
     */
    private val players = ArrayList<MediaPlayer>()

    /** The host's part: the app's icon for the package manager, and the media that the player knows. */
    @Before
    fun host() {
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ContextCompat.getDrawable(app, R.mipmap.ic_launcher))
        // Every MediaPlayer the code under test creates is appended here, so tests can inspect the
        // player without a handle from the service.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Registers the URL as a 60 000 ms source with a preparation delay of 0, so prepare
        // completes at once; a test that needs a slow stream registers it again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), MediaInfo(60_000, 0))
    }

    /** Plays through the bridge, then runs the service that playAudio started, as the system would. */
    private fun play(options: String): ServiceController<AudioPlayerForegroundService> {
        // The bridge answers playAudio before the service has run, and its data must be exactly
        // the success object.
        assertEquals("""{"status":"success"}""", call("A2UAudioPlayer", "playAudio", options)!!.getJSONObject("data").toString())
        // Robolectric records startService but runs no service, so the test builds one from the
        // recorded intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals("play", intent.action)
        // Starts the service with startId 1; the later taps use startId 2.
        val service = Robolectric.buildService(AudioPlayerForegroundService::class.java, intent).create().startCommand(0, 1)
        // Runs the posted work, such as preparing and starting the player, before the test reads
        // its state.
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    private fun notification(service: ServiceController<AudioPlayerForegroundService>) =
        shadowOf(service.get()).lastForegroundNotification

    private fun tap(service: ServiceController<AudioPlayerForegroundService>, pressed: Notification.() -> android.app.PendingIntent) {
        // Delivers a notification tap by calling onStartCommand directly with the intent that the
        // selected PendingIntent wraps.
        service.get().onStartCommand(shadowOf(notification(service).pressed()).savedIntent, 0, 2)
    }

    /**
     * single() fails unless exactly one player was created.
     */
    private fun state() = shadowOf(players.single()).state

    @Test
    fun playsAUrlUnderItsMediaNotification() {
        val service = play("""{"path":"$url","title":"Rain","description":"Calm","playTime":60}""")
        val notification = notification(service)
        assertEquals("Rain", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Calm", notification.extras.getString(Notification.EXTRA_TEXT))
        // While the sound plays, the notification has one action, and it shows the pause icon.
        assertEquals(R.drawable.ic_pause, notification.actions.single().getIcon().resId)
        assertEquals(State.STARTED, state())
        assertEquals(DataSource.toDataSource(url), shadowOf(players.single()).dataSource)
    }

    @Test
    fun copiesAnAssetIntoTheCacheAndPlaysTheCopy() {
        // Any asset of the app serves: Robolectric's player reads no sound.
        val copy = File(app.cacheDir.canonicalFile, "bridge.mp3")
        // Registers the path the copied asset will have; the cache dir is canonicalised because
        // the data source is compared as an exact string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.absolutePath), MediaInfo(60_000, 0))
        // The asset read is assetPath followed by path, native-bridge.js, and the test expects its
        // bytes in cacheDir/bridge.mp3.
        play("""{"assetPath":"native-","path":"bridge.js","title":"bridge","playTime":60}""")
        assertArrayEquals(app.assets.open("native-bridge.js").readBytes(), copy.readBytes())
        assertEquals(DataSource.toDataSource(copy.absolutePath), shadowOf(players.single()).dataSource)
        assertEquals(State.STARTED, state())
    }

    @Test
    fun anEmptyPathAnswersAnErrorAndStartsNothing() {
        val answer = call("A2UAudioPlayer", "playAudio", """{"path":"","title":"Rain"}""")!!.getJSONObject("data")
        assertEquals("error", answer.getString("status"))
        assertEquals("Path is empty", answer.getString("message"))
        // A rejected path is answered over the bridge with no service start recorded.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun notificationPausesResumesAndItsDismissalStops() {
        val service = play("""{"path":"$url","title":"Rain","playTime":60}""")
        // The single action toggles: the first tap pauses the player and swaps the icon to play,
        // and the second tap resumes.
        tap(service) { actions.single().actionIntent }
        assertEquals(State.PAUSED, state())
        assertEquals(R.drawable.ic_play, notification(service).actions.single().getIcon().resId)
        tap(service) { actions.single().actionIntent }
        assertEquals(State.STARTED, state())
        // The delete intent is what dismissing the notification sends; it must release the player
        // (END) and make the service stop itself.
        tap(service) { deleteIntent }
        assertEquals(State.END, state())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun aStreamStillPreparingHeedsStopAndPause() {
        // Registers the URL again with a preparation delay of 1 000 ms, so each player is still
        // preparing when its tap arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), MediaInfo(60_000, 1_000))
        tap(play("""{"path":"$url","playTime":60}""")) { deleteIntent }
        tap(play("""{"path":"$url","playTime":60}""")) { actions.single().actionIntent }
        // Two seconds let both preparations finish; the dismissed player must stay released, and
        // the paused one must end PREPARED, not STARTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(State.END, State.PREPARED), players.map { shadowOf(it).state })
    }

    @Test
    fun loopsUntilThePlayTimeRunsOut() {
        // With loop 1 the player loops, and playTime is counted in seconds: with 5, the service
        // must still run at 4 s and have stopped itself by 6 s.
        val service = play("""{"path":"$url","loop":1,"playTime":5}""")
        assertTrue(players.single().isLooping)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(State.END, state())
    }

    @Test
    fun stopAudioStopsTheServiceAndSoThePlayer() {
        val service = play("""{"path":"$url","playTime":60}""")
        assertEquals("""{"status":"success"}""", call("A2UAudioPlayer", "stopAudio")!!.getJSONObject("data").toString())
        // stopAudio only asks the system to stop the service; the test destroys the service
        // itself, and that destruction is what releases the player.
        assertEquals(AudioPlayerForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertEquals(State.END, state())
    }
}
