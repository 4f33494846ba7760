/*
 * Exercises Sermon Studio through the UI against the app's server. The tests cover recording,
 * sorting and filtering the library of recordings and jobs, storing a recording once as a sermon,
 * and transcribing a job and opening its outputs. Jobs are created beforehand through TelridorApi
 * with a signed-in session, then the app is signed in through its screens. The studio's lazy list
 * is scrolled to the needed card, and on-screen positions, texts and started intents are checked.
 * A nanoTime-based title per run keeps jobs from other runs from matching.
 */
package com.telridor.ministers

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telridor.ministers.data.remote.TelridorApi
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Sermon Studio: recording, the library, storing a recording as a sermon, transcribing it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SermonStudioTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = TelridorApi(app)
    /**
     * The session is lazy, so only tests that upload or query jobs sign in through the API.
     */
    private val session by lazy { api.signIn(MINISTER_EMAIL, MINISTER_PASSWORD) }
    /**
     * The title is unique per run, so the single() lookup by title below finds only this run's
     * job.
     */
    private val title = "Sermon ${System.nanoTime()}"

    /** A recording where SermonRecorder saves them. */
    private fun recording(name: String) =
        File(app.filesDir, "sermon_recordings").apply { mkdirs() }.resolve("$name.m4a").apply { writeBytes(ByteArray(2048)) }

    /**
     * Writes a fresh local recording and uploads it; the returned jobId is the key the studio's
     * list gives that job's row.
     */
    private fun upload(title: String) =
        api.uploadSermonRecording(session, recording(title), title, "Grace Minister", "${LocalDate.now()}")

    private fun openStudio() {
        // Signs in first, then scrolls the home list to the Sermon Studio card, because the card
        // may be off-screen.
        rule.signIn()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Sermon Studio"))
        rule.onNodeWithText("Sermon Studio").performClick()
        rule.waitForText("Sermon Details")
    }

    /**
     * The studio's lazy list is found as the node that offers scroll-to-index.
     */
    private fun list() = rule.onNode(hasScrollToIndexAction())

    private fun scrollTo(text: String) = list().performScrollToNode(hasText(text))

    /** Whether [text] is anywhere in the list (the whole list is searched). */
    private fun listed(text: String) = runCatching { scrollTo(text) }.isSuccess

    /**
     * The top edge in root coordinates, so a smaller value means the row sits higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun recordingRunsUntilStopFindsNoAudioFromRobolectricsMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openStudio()
        scrollTo("Start Recording")
        rule.onNodeWithText("Start Recording").performClick()
        // The timer text starting with Recording 0:0 shows that recording began; stopping then
        // reports that nothing could be saved.
        rule.waitForText("Recording 0:0", substring = true)
        rule.onNodeWithText("Stop and Save").performClick()
        rule.waitForText("The recording could not be saved. Please try again.")
    }

    @Test
    fun libraryListsRecordingsAndJobsFilteredAndSorted() {
        // Made B, C, A, then Z, which is the active job and so also shown in the processing card.
        val jobs = listOf("B", "C", "A", "Z").associateWith { upload("$title $it").jobId }
        openStudio()
        // Checks each adjacent pair: it scrolls the upper job's row into view by its key and
        // requires its top to lie above the lower one's.
        fun assertOrder(vararg names: String) = names.toList().zipWithNext { upper, lower ->
            list().performScrollToKey(jobs.getValue(upper))
            assertTrue("$upper above $lower", top("$title $upper") < top("$title $lower"))
        }
        // Waits for Z's row after scrolling down, so the uploaded jobs are loaded before the order
        // is checked.
        list().performScrollToIndex(4)
        rule.waitForText("$title Z")
        // The default order is newest first: A was made after C, and C after B.
        assertOrder("A", "C", "B")
        // Oldest reverses the creation order (B, C, A); Name sorts alphabetically (A, B, C).
        for ((choice, order) in listOf("Oldest" to arrayOf("B", "C", "A"), "Name" to arrayOf("A", "B", "C"))) {
            scrollTo(choice)
            rule.onNodeWithText(choice).performClick()
            assertOrder(*order)
        }
        // Uploaded shows only the job, Local only the A.m4a file the upload wrote, and
        // Transcriptions neither, since nothing here has been transcribed.
        for ((filter, shown) in listOf("Uploaded" to "$title A", "Local" to "$title A.m4a", "Transcriptions" to null)) {
            scrollTo(filter)
            rule.onNodeWithText(filter).performClick()
            // listed searches the whole list for each candidate, so the result must equal exactly
            // the entries expected for that filter.
            assertEquals(filter, listOfNotNull(shown), listOf("$title A", "$title A.m4a").filter(::listed))
        }
    }

    @Test
    fun storingTheSelectedRecordingOnceAndRefusingTheSameAgain() {
        // Puts store.m4a in the recordings folder, so the studio has a local recording selected to
        // store.
        recording("store")
        openStudio()
        rule.onNode(fieldLabelled("Title")).performTextInput(title)
        rule.onNode(fieldLabelled("Speaker")).performTextReplacement("Grace Minister")
        // The actions card at the top, the processing card below it.
        list().performScrollToIndex(3)
        rule.onNodeWithText("Store as Sermon").performClick()
        rule.waitForText("Processing • ", substring = true)
        // The server must hold exactly one job with this run's title; its speaker, today's date
        // and the file name are checked together.
        val stored = api.fetchSermonJobs(session).single { it.sermonTitle == title }
        assertEquals("Grace Minister ${LocalDate.now()} store.m4a", "${stored.speakerName} ${stored.sermonDate} ${stored.originalFilename}")

        // A second store with the same title, speaker and date is refused with the duplicate
        // message instead of making another job.
        rule.onNodeWithText("Store as Sermon").performClick()
        rule.waitForText("A sermon with this title, speaker, and date is already uploaded.")
    }

    @Test
    fun transcribingTheActiveJobAndOpeningItsOutputs() {
        val job = upload(title)
        openStudio()
        list().performScrollToIndex(3)
        // Polling brings the job from processing to completed with its audio.
        rule.waitUntilAtLeastOneExists(hasText("Transcribe") and isEnabled(), 20_000)
        // Transcribe becomes enabled only once polling shows the job completed; clicking it puts
        // the job back into processing for the transcribe step.
        rule.onNodeWithText("Transcribe").performClick()
        rule.waitForText("Processing • transcribe")
        // Scrolls to this job's row by its key and waits until the transcript action shows there.
        list().performScrollToKey(job.jobId)
        rule.waitForText("Open Transcript")
        for ((label, kind) in listOf("Play Audio" to "audio", "Open Transcript" to "transcript")) {
            // Picks the button in the row that also holds this run's title, because other rows
            // carry the same labels.
            rule.onNode(hasText(label) and hasParent(hasAnyChild(hasText(title)))).performClick()
            // Each click starts an ACTION_VIEW intent whose URL names this job's output of that
            // kind with a sig query parameter.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertTrue(intent.dataString!!.contains("/api/sermons/jobs/${job.jobId}/outputs/$kind?sig="))
        }
    }
}
