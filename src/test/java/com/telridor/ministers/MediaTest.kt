/*
 * Tests the media library through the app: the preload progress shown at sign-in, category and
 * group browsing with search, and starting and controlling the playback service. It also covers
 * listening history kept in Firestore and the reuse or renewal of signed media links. Robolectric
 * starts no service on its own, so playback tests build a BackgroundPlaybackService, register its
 * binder on the application shadow and deliver its start intent by hand. That service is destroyed
 * after each test. The view model is read back from the activity so that screen state can be
 * compared with its data.
 */
package com.telridor.ministers

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.telridor.ministers.media.BackgroundPlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The media library's jobs, driven through the app against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MediaTest {
    /**
     * Used both to read started services and to register the playback binder.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read looks up the view model of the activity current at that moment.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /** Scrolls the screen's list to [text] once it is there. */
    private fun scrollTo(text: String) = rule.waitUntil(20_000) {
        // performScrollToNode throws while the item is not in the list yet, so runCatching turns
        // each try into a boolean that is polled for up to 20 seconds.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun tap(text: String) {
        scrollTo(text)
        rule.onNodeWithText(text).performClick()
    }

    /**
     * Set only by bindPlaybackService, so destroyService does nothing in tests that never bound
     * one.
     */
    private var service: ServiceController<BackgroundPlaybackService>? = null

    /** Robolectric binds nothing by itself: the player's MediaController gets a real service. */
    private fun bindPlaybackService() = Robolectric.buildService(BackgroundPlaybackService::class.java).create().also {
        service = it
        // onBind with the session service action returns the binder that a MediaController
        // connects through.
        val binder = it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        // Registering the binder under the service's component hands it to any bindService call
        // the app makes for that service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BackgroundPlaybackService::class.java), binder)
    }

    /** Media sessions are process-wide, and their ids must be unique. */
    @After
    fun destroyService() {
        service?.destroy()
    }

    /** The intent that started the playback service. */
    private fun startedPlayback(): Intent {
        var intent: Intent? = null
        rule.waitUntil(20_000) {
            rule.waitForIdle()
            // Each poll drains all started-service intents and keeps the last one with a
            // media_url. An earlier find is kept when a poll finds none.
            intent = generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.hasExtra("media_url") } ?: intent
            intent != null
        }
        return intent!!
    }

    @Test
    fun preloadThenSectionsAndSearch() {
        // The overlay comes and goes within one pass of the main loop here, so the progress and
        // labels it shows are recorded as they are written.
        val vm = viewModel
        val shown = mutableSetOf<String>()
        // The observer fires on every snapshot write, so it records each label and percentage
        // while loading is true. For example, a progress of 0.6 is recorded as "60%".
        val observer = Snapshot.registerGlobalWriteObserver {
            if (vm.isMediaBootstrapLoading) shown += "${vm.mediaBootstrapLabel} ${(vm.mediaBootstrapProgress * 100).toInt()}%"
        }
        try {
            rule.signIn()
        } finally {
            // Disposing in finally keeps a failed sign-in from leaving the global observer
            // registered.
            observer.dispose()
        }
        // The recorded set becomes the failure message, showing which steps were actually seen.
        assertTrue(shown.toString(), shown.containsAll(listOf("Loaded all media 20%", "Loaded songs 60%", "Loaded documents 100%")))

        tap("Listen & Watch")
        scrollTo("Sermon Audio")
        scrollTo("Search approved media")
        // The query is in capitals while the title is not, so a match shows the search ignores
        // case.
        rule.onNodeWithText("Search approved media").performTextInput("HYMN")
        rule.waitForText("Morning Hymn")
        rule.onNodeWithText("Amazing Grace (Choir)").assertDoesNotExist()
        rule.onNodeWithText("Sermon Audio").assertDoesNotExist()
    }

    @Test
    fun mediaFolderShowsItsCategory() {
        rule.signIn()
        tap("Listen & Watch")
        tap("Songs")
        rule.waitForText("Amazing Grace (Choir)")
        // An item from another category must be absent from the Songs folder.
        rule.onNodeWithText("Sunday Sermon: Living Hope").assertDoesNotExist()
    }

    @Test
    fun mediaGroupsOpenTheirFolders() {
        rule.signIn()
        tap("Listen & Watch")
        tap("Media Groups")
        rule.waitForText("Conference Video")
        tap("Youth Ministry Media")
        rule.waitForText("Youth Worship Night.wav")
        rule.onNodeWithText("Youth Bible Study.wav").assertExists()
    }

    @Test
    fun playerStartsTheServiceAndControlsIt() {
        val service = bindPlaybackService()
        rule.signIn()
        tap("Listen & Watch")
        tap("Sermon Audio")
        tap("Sunday Sermon: Living Hope")
        val started = startedPlayback()
        val vm = viewModel
        // Every extra is read as a string and the whole map is compared, so a missing key or an
        // unexpected one fails the test.
        val extras = started.extras!!.let { extras -> extras.keySet().associateWith { extras.getString(it) } }
        val sermon = vm.roleBasedMediaItemsForCategory("sermonAudio").single()
        val expected = listOf(sermon.url, sermon.title, MINISTER_EMAIL, vm.session!!.idToken, "audio")
        assertEquals(listOf("media_url", "media_title", "user_email", "id_token", "media_kind").zip(expected).toMap(), extras)

        // The started intent is delivered to the bound service by hand, with flags 0 and start id
        // 1.
        service.withIntent(started).startCommand(0, 1)
        rule.waitUntilAtLeastOneExists(hasContentDescription("Pause"), 20_000)
        rule.onNodeWithContentDescription("Pause").performClick()
        rule.waitUntilAtLeastOneExists(hasContentDescription("Play"), 20_000)
        // Pause in the UI must reach the service's only session and clear its player's
        // playWhenReady.
        assertFalse(service.get().sessions.single().player.playWhenReady)
    }

    @Test
    fun listeningHistoryComesFromTheCloudReopensFreshAndClears() {
        bindPlaybackService()
        rule.signIn()
        val talk = "Talk ${System.nanoTime()}"
        // A link with an old signature, so the test can tell whether playback used it or the
        // catalogue's current link.
        val stale = "https://media-server.example/media/morning-hymn.wav?expires=1&sig=old"
        fun entry(url: String, title: String) =
            mapOf("songURL" to url, "title" to title, "position" to 30.0, "duration" to 120.0, "lastPlayedAt" to Timestamp.now())
        // History is stored in the user's appData/listeningHistory document, and the merge keeps
        // that document's other fields.
        val document = FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .collection("appData").document("listeningHistory")
        // The second entry shares the stale link with an extra query part, and its title is unique
        // to this run.
        document.set(mapOf("items" to listOf(entry(stale, "Morning Hymn"), entry("$stale&talk", talk))), SetOptions.merge())

        // Home's "continue listening" reopens the entry with the catalogue's fresh link.
        tap("Morning Hymn")
        // single fails unless exactly one catalogue item has this title.
        val fresh = viewModel.roleBasedMediaItemsForCategory("all").single { it.title == "Morning Hymn" }.url
        assertEquals(fresh, startedPlayback().getStringExtra("media_url"))

        rule.onNodeWithContentDescription("Back").performClick()
        tap("See All")
        scrollTo(talk)
        // The remove button is matched only inside the card that holds the talk's title, not the
        // hymn's.
        rule.onNode(hasContentDescription("Quitar del progreso") and hasParent(hasText(talk, substring = true))).performClick()
        rule.waitUntil { rule.onAllNodes(hasText(talk, substring = true)).fetchSemanticsNodes().isEmpty() }
        var cloudItems: List<*>? = null
        // The listener records the document's items on every change, so the clear can be checked
        // in the cloud as well as on screen.
        document.addSnapshotListener { snapshot, _ -> cloudItems = snapshot?.get("items") as? List<*> }
        tap("Clear")
        // waitForIdle inside the poll lets the app and the listener's callback run between checks.
        rule.waitUntil { rule.waitForIdle(); cloudItems?.isEmpty() == true }
        rule.onNodeWithText("Continue Listening").assertDoesNotExist()
    }

    @Test
    fun mediaLinksAreReusedWhileFreshAndFetchedAgainNearExpiry() {
        rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        val vm = viewModel
        // Returns the cached link for the one item with this title in the category.
        fun cached(category: String, title: String) = vm.roleBasedMediaItemsForCategory(category).single { it.title == title }.url
        // The hymn is cached under "all" and "songs"; the two links differ when their fetches fell in two seconds.
        val hymns = listOf(cached("all", "Morning Hymn"), cached("songs", "Morning Hymn"))
        val live = cached("privateMedia", "Midweek Prayer (Live)")
        val songs = vm.roleBasedMediaItemsForCategory("songs")
        // Links are signed with their expiry in whole seconds, so one signed again now differs.
        Thread.sleep(1_100)

        runBlocking {
            // An hour left: the cached link. Two minutes left: a new one from the server.
            assertTrue(vm.freshPlaybackUrl(" morning hymn", "fallback") in hymns)
            val renewed = vm.freshPlaybackUrl("Midweek Prayer (Live)", "fallback")
            assertNotEquals(live, renewed)
            // The renewed link also replaces the cached one under "all".
            assertEquals(cached("all", "Midweek Prayer (Live)"), renewed)
            // An unknown title returns the given fallback unchanged.
            assertEquals("fallback", vm.freshPlaybackUrl("No Such Sermon", "fallback"))
        }
        vm.showRoleBasedMediaCategory("songs")
        // Showing a category whose links are still fresh keeps the very same list object, which
        // assertSame checks.
        assertSame(songs, vm.roleBasedMediaItemsForCategory("songs"))
        vm.showRoleBasedMediaCategory("privateMedia")
        // Showing privateMedia, whose live item is near expiry, fetches it again, so the poll
        // waits for its cached link to change.
        rule.waitUntil { rule.waitForIdle(); cached("privateMedia", "Midweek Prayer (Live)") != live }
    }
}
