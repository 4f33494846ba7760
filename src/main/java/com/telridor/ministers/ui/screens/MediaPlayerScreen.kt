/*
 * Plays one audio or video item through the background playback service and mirrors its state into
 * Compose. On entry, it sends the service the URL, title, session email and token, and media kind.
 * It then builds a MediaController for the service asynchronously; until the controller arrives,
 * the screen shows only the title and a connecting line. Once connected, a listener copies player
 * state on every event, a one-second loop updates the position while playing, and the slider and
 * button act on the controller directly.
 */
package com.telridor.ministers.ui.screens

import android.content.ComponentName
import android.content.Intent
import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.media.BackgroundPlaybackService
import kotlinx.coroutines.delay

/**
 * Plays [url] in BackgroundPlaybackService, which keeps playing after the screen is left, and
 * controls it through a MediaController. Video is drawn on a plain SurfaceView handed to the
 * controller.
 */
@Composable
fun MediaPlayerScreen(navController: NavHostController, viewModel: MainViewModel, title: String, url: String, mediaType: String) {
    val context = LocalContext.current
    // Held in a state object so the future's callback can set it later and trigger a
    // recomposition.
    val controllerState = remember { mutableStateOf<MediaController?>(null) }
    val controller = controllerState.value
    var playWhenReady by remember { mutableStateOf(false) }
    var isPlaying by remember { mutableStateOf(false) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }

    LaunchedEffect(url) {
        // The session is read when the effect starts; with no session, the service receives empty
        // email and token strings.
        val session = viewModel.session
        context.startService(
            Intent(context, BackgroundPlaybackService::class.java)
                .putExtra(BackgroundPlaybackService.EXTRA_URL, url)
                .putExtra(BackgroundPlaybackService.EXTRA_TITLE, title)
                .putExtra(BackgroundPlaybackService.EXTRA_EMAIL, session?.email.orEmpty())
                .putExtra(BackgroundPlaybackService.EXTRA_ID_TOKEN, session?.idToken.orEmpty())
                .putExtra(BackgroundPlaybackService.EXTRA_KIND, mediaType),
        )
    }
    // Keyed on Unit, so one controller is built per visit. The callback runs on the main thread,
    // and a failed connection leaves the controller null and the screen on its connecting message.
    DisposableEffect(Unit) {
        val token = SessionToken(context, ComponentName(context, BackgroundPlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener(
            { controllerState.value = runCatching { future.get() }.getOrNull() },
            ContextCompat.getMainExecutor(context),
        )
        MediaPlayerDispose(controllerState)
    }
    // Keyed on the controller, so the listener is attached once the controller arrives and removed
    // from the old one if it changes.
    DisposableEffect(controller) {
        val read = { player: Player ->
            playWhenReady = player.playWhenReady
            isPlaying = player.isPlaying
            positionMs = player.currentPosition
            durationMs = player.duration.coerceAtLeast(0L)
        }
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = read(player)
        }
        // Reading once before adding the listener fills the state without waiting for the first
        // event.
        controller?.let { read(it); it.addListener(listener) }
        onDispose { controller?.removeListener(listener) }
    }
    // The position moves without events while playing, so it is read once a second.
    LaunchedEffect(controller, isPlaying) {
        // The loop ends when playback stops; the effect restarts it when isPlaying turns true
        // again.
        while (isPlaying && controller != null) {
            positionMs = controller.currentPosition
            delay(1_000)
        }
    }

    ScreenScaffold(title, navController) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (mediaType == "video") {
                // The update step hands the surface to the controller and does nothing while the
                // controller is null.
                AndroidView(
                    factory = { SurfaceView(it) },
                    update = { view -> controller?.setVideoSurfaceView(view) },
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                )
            }
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            if (controller == null) {
                Text("Connecting to the player...", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Leaves the column early, so no control is drawn while there is no controller to
                // act on.
                return@Column
            }
            if (durationMs > 0) {
                // The value is clamped into 0..durationMs so a position past the reported end
                // stays inside the slider range; each drag step seeks at once.
                Slider(
                    value = positionMs.coerceIn(0L, durationMs).toFloat(),
                    onValueChange = { controller.seekTo(it.toLong()) },
                    valueRange = 0f..durationMs.toFloat(),
                )
            }
            Text(playbackProgressLabel(positionMs, durationMs), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The button follows playWhenReady rather than isPlaying, so a player that is asked to
            // play but still buffering shows Pause, and a tap pauses it.
            FilledIconButton(
                onClick = { if (playWhenReady) controller.pause() else controller.play() },
                modifier = Modifier.size(64.dp),
            ) {
                Icon(
                    if (playWhenReady) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (playWhenReady) "Pause" else "Play",
                )
            }
        }
    }
}
