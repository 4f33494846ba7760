/*
 * Plays one media URL at a time in the background through an ExoPlayer exposed as a media session,
 * and keeps a resume position for each URL. Callers start the service with an intent carrying URL,
 * title, email, token and kind extras. A new URL replaces the current item and seeks to its stored
 * position. A main-looper runnable, posted in onCreate and removed in onDestroy, saves the
 * position to PlaybackHistoryStore every five seconds and posts a heartbeat every thirty.
 * onStartCommand writes the current* fields, and the save and heartbeat paths read them.
 */
package com.telridor.ministers.media

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BackgroundPlaybackService : MediaSessionService() {
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaSession
    private lateinit var history: PlaybackHistoryStore
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays blank until a URL is loaded, and both the save and the heartbeat skip while it is
     * blank.
     */
    private var currentUrl = ""
    private var currentTitle = ""
    private var currentEmail = ""
    private var currentIdToken = ""
    /**
     * Only the value "video" marks a history entry as video.
     */
    private var currentKind = "audio"
    private var persistTicks = 0

    // Saves the position every 5 seconds and sends a heartbeat on every sixth tick.
    private val persistPlayback = object : Runnable {
        override fun run() {
            persistCurrentPosition()
            persistTicks += 1
            // Ticks 6, 12, 18 and so on fall 30 seconds apart.
            if (persistTicks % 6 == 0) {
                sendPlaybackHeartbeat()
            }
            // Re-posting itself keeps the loop alive until onDestroy removes it.
            handler.postDelayed(this, 5_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        history = PlaybackHistoryStore(this)
        player = ExoPlayer.Builder(this).build()
        session = MediaSession.Builder(this, player).build()
        handler.post(persistPlayback)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = session

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_URL)
        // A null intent or a blank URL changes nothing and does not resume playback.
        if (intent != null && !url.isNullOrBlank()) {
            val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            // Email and token are refreshed even when the URL is unchanged, so heartbeats use the
            // latest values.
            currentEmail = intent.getStringExtra(EXTRA_EMAIL).orEmpty()
            currentIdToken = intent.getStringExtra(EXTRA_ID_TOKEN).orEmpty()
            val kind = intent.getStringExtra(EXTRA_KIND).orEmpty().ifBlank { "audio" }
            val currentPlayingUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
            // Compared with the player's loaded URI. When they match, the new title and kind are
            // ignored and playback just resumes.
            if (currentPlayingUrl != url) {
                // This runs before currentUrl and currentKind change, so the outgoing position is
                // stored under the outgoing URL and kind.
                persistCurrentPosition()
                currentUrl = url
                currentTitle = title
                currentKind = kind
                player.setMediaItem(
                    MediaItem.Builder()
                        .setUri(url)
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(title)
                                .setArtist("Example Media App")
                                .build()
                        )
                        .build()
                )
                player.prepare()
                val saved = history.savedPosition(url, title)
                // Saved positions of five seconds or less start from zero. For example, 4,000 ms
                // plays from the start and 12,000 ms seeks to 12 s.
                if (saved > 5_000L) {
                    player.seekTo(saved)
                }
            }
            // Runs for both new and repeated URLs, so re-sending the same URL resumes a paused
            // item.
            player.play()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun persistCurrentPosition() {
        if (::player.isInitialized && currentUrl.isNotBlank()) {
            history.update(
                currentUrl,
                currentTitle,
                player.currentPosition,
                player.duration.coerceAtLeast(0L),
                currentKind == "video",
            )
        }
    }

    private fun sendPlaybackHeartbeat() {
        // Paused playback sends no heartbeat.
        if (currentEmail.isBlank() || currentUrl.isBlank() || !player.isPlaying) return
        // JSONObject.quote escapes and wraps each value, which keeps the hand-built JSON valid.
        val payload = "{\"email\":${JSONObject.quote(currentEmail)},\"file\":${JSONObject.quote(currentUrl)},\"media_type\":${JSONObject.quote(currentKind)}}"
        val request = Request.Builder()
            .url("https://media-server.example/api/playback_heartbeat")
            .header("Authorization", "Bearer $currentIdToken")
            .header("X-User-Email", currentEmail)
            .header("X-Device-ID", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty())
            .header("X-App-Version", "1.2")
            .header("X-App-Build", "8")
            .header("X-App-Platform", "android")
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // execute blocks, so it runs off the main looper. runCatching drops any failure, and close
        // frees the response.
        Thread {
            runCatching {
                OkHttpClient().newCall(request).execute().close()
            }
        }.start()
    }

    override fun onDestroy() {
        // Stopping the loop first keeps ticks off the released player. The next line stores the
        // final position.
        handler.removeCallbacks(persistPlayback)
        persistCurrentPosition()
        session.release()
        player.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "media_url"
        const val EXTRA_TITLE = "media_title"
        const val EXTRA_EMAIL = "user_email"
        const val EXTRA_ID_TOKEN = "id_token"
        const val EXTRA_KIND = "media_kind"
    }
}
