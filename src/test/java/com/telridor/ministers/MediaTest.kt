package com.telridor.ministers

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.telridor.ministers.media.BackgroundPlaybackService
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telridor.ministers.data.session.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The media library's jobs, driven through the app against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class MediaTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val online = OnlineRule()

    @get:Rule(order = 1)
    val signedOut = object : ExternalResource() {
        override fun before() {
            println("STORED SESSION " + SessionStore(app).readSession() + " " + app.filesDir + " " + System.identityHashCode(app.getSharedPreferences("telridor_session", 0)))
            SessionStore(app).clearSession()
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Scrolls the screen's list to [text] once it is there, and taps it. */
    private fun tap(text: String) {
        rule.waitUntil(20_000) {
            runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun preloadThenSectionsAndSearch() {
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        val shown = mutableListOf<String>()
        val observer = Snapshot.registerApplyObserver { _, _ ->
            if (vm.isMediaBootstrapLoading) shown += "${vm.mediaBootstrapLabel} ${(vm.mediaBootstrapProgress * 100).toInt()}%"
        }
        rule.signIn()
        observer.dispose()
        println("SHOWN $shown")
        tap("Listen & Watch")
        rule.waitForText("Sermon Audio")
        rule.waitForText("Songs")
        rule.onNodeWithText("Search approved media").performTextInput("hymn")
        rule.waitForText("Morning Hymn")
        rule.onNodeWithText("Amazing Grace (Choir)").assertDoesNotExist()
    }

    @Test
    fun playerStartsTheService() {
        val service = Robolectric.buildService(BackgroundPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BackgroundPlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        rule.signIn()
        tap("Listen & Watch")
        tap("Songs")
        tap("Morning Hymn")
        rule.waitUntil { shadowOf(app).peekNextStartedService() != null }
        var started: Intent? = null
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            println("STARTED $i " + i.extras?.keySet()?.associateWith { i.extras?.get(it) })
            if (i.hasExtra("media_url")) started = i
        }
        service.withIntent(started).startCommand(0, 1)
        rule.waitUntilAtLeastOneExists(hasContentDescription("Pause"), 20_000)
        val player = service.get().sessions.single().player
        println("PLAYER ${player.playbackState} ${player.isPlaying} ${player.currentPosition} ${player.duration} ${player.playerError}")
        Thread.sleep(2000)
        rule.waitForIdle()
        println("PLAYER ${player.playbackState} ${player.isPlaying} ${player.currentPosition} ${player.duration} ${player.playerError}")
        rule.onNodeWithContentDescription("Pause").performClick()
        rule.waitUntilAtLeastOneExists(hasContentDescription("Play"), 20_000)
        println("PLAYER ${player.playbackState} ${player.playWhenReady}")
    }
}
