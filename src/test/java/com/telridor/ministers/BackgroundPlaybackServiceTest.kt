package com.telridor.ministers

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telridor.ministers.data.model.RoleBasedMediaItem
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.media.BackgroundPlaybackService
import com.telridor.ministers.media.PlaybackHistoryStore
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The playback service plays a 10-minute sermon from the stand-in server on Robolectric's clock. */
@RunWith(AndroidJUnit4::class)
class BackgroundPlaybackServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val serverLog = File("target/stub-server.log")

    private var service: ServiceController<BackgroundPlaybackService>? = null

    /** Media sessions are process-wide, and their ids must be unique. */
    @After
    fun destroyService() {
        service?.destroy()
    }

    private fun heartbeats() = serverLog.readLines().count { it.startsWith("POST media-server.example/api/playback_heartbeat -> 200") }

    @Test
    fun resumesSavesEveryFiveSecondsAndSendsTheHeartbeat() {
        val api = TelridorApi(app)
        val session = api.signIn(MINISTER_EMAIL, MINISTER_PASSWORD)
        val sermon = api.fetchRoleBasedMedia(session, "audio", "sermon_audio").items.single()
        // Stored as a video entry, so the service's own (audio) save is told apart from it.
        PlaybackHistoryStore(app).update(sermon.url, sermon.title, 20_000, 0, isVideo = true)
        val intent = Intent(app, BackgroundPlaybackService::class.java)
            .putExtra(BackgroundPlaybackService.EXTRA_URL, sermon.url)
            .putExtra(BackgroundPlaybackService.EXTRA_TITLE, sermon.title)
            .putExtra(BackgroundPlaybackService.EXTRA_EMAIL, session.email)
            .putExtra(BackgroundPlaybackService.EXTRA_ID_TOKEN, session.idToken)
        service = Robolectric.buildService(BackgroundPlaybackService::class.java, intent).create().startCommand(0, 1)
        val looper = shadowOf(Looper.getMainLooper())

        // A save 5 s on, before ExoPlayer has loaded anything: it keeps the resumed position. A
        // start from 0 would have saved nothing (under 3 s).
        looper.idleFor(Duration.ofSeconds(5))
        val saved = PlaybackHistoryStore(app).items.value.first { it.url == sermon.url }
        assertEquals(20_000L, saved.positionMs)
        assertFalse(saved.isVideo)

        // ExoPlayer loads and plays on its own threads in real time, and on Robolectric's audio track
        // it runs through the sermon in about a second. So its playback thread runs only during small
        // steps of the clock until it plays, and is then held, playing, while 30 s pass, in which
        // one tick in six sends the heartbeat.
        val info = MediaSession.ControllerInfo.createTestOnlyControllerInfo(app.packageName, 0, 0, 0, 0, false, Bundle.EMPTY)
        val player = service!!.get().onGetSession(info).player as ExoPlayer
        val playback = shadowOf(player.playbackLooper)
        try {
            repeat(1_000) {
                if (!player.isPlaying) {
                    playback.unPause()
                    Thread.sleep(5)
                    looper.idleFor(Duration.ofMillis(100))
                    playback.pause()
                    looper.idle()
                }
            }
            assertTrue(player.isPlaying)
            val before = heartbeats()
            looper.idleFor(Duration.ofSeconds(30))
            repeat(50) { if (heartbeats() == before) Thread.sleep(100) }
            assertEquals(before + 1, heartbeats())
        } finally {
            playback.unPause()
        }
    }

    @Test
    fun anotherItemSavesTheOutgoingOneUnderItsOwnKind() {
        val api = TelridorApi(app)
        val session = api.signIn(MINISTER_EMAIL, MINISTER_PASSWORD)
        val video = api.fetchRoleBasedMedia(session, "video").items.single()
        val song = api.fetchRoleBasedMedia(session, "audio", "song").items.first()
        PlaybackHistoryStore(app).update(video.url, video.title, 20_000, 0, isVideo = false)
        fun play(item: RoleBasedMediaItem) = Intent(app, BackgroundPlaybackService::class.java)
            .putExtra(BackgroundPlaybackService.EXTRA_URL, item.url)
            .putExtra(BackgroundPlaybackService.EXTRA_TITLE, item.title)
            .putExtra(BackgroundPlaybackService.EXTRA_KIND, item.type)
        service = Robolectric.buildService(BackgroundPlaybackService::class.java, play(video)).create().startCommand(0, 1)
        service!!.withIntent(play(song)).startCommand(0, 2)
        assertTrue(PlaybackHistoryStore(app).items.value.first { it.url == video.url }.isVideo)
    }
}
