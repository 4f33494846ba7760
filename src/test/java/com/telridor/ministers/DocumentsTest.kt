/*
 * Drives the documents screens through the UI. It browses folders and opens a file as a view
 * intent, and it searches with a phrase toggle and a retry after an error. It also runs the in-app
 * PDF viewer through its download-failure and retry paths. Under Robolectric, started activities
 * are only recorded on the application shadow and read back from there. Page rendering fails
 * there, so the viewer tests assert on the page error text.
 */
package com.telridor.ministers

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DocumentsTest {
    /**
     * Order 0 wraps the compose rule at order 1, so the clean start is in place before the
     * activity launches.
     */
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun documentsFoldersListTheirFilesAndOpenThem() {
        rule.signIn()
        rule.onNodeWithText("Documents").performClick()
        rule.waitForText("Ministers Handbook")
        rule.onNodeWithText("Minutes").performClick()
        // An empty folder shows this message instead of a list.
        rule.waitForText("No files are available in this folder right now.")
        pressBack()
        // Waiting for another folder's label confirms that back returned to the folder list.
        rule.waitForText("Documents in Forms")
        rule.onNodeWithText("Forms").performClick()
        rule.waitForText("Baptism Record Instructions.txt")
        rule.onNodeWithText("Baptism Record Instructions.txt").performClick()
        // nextStartedActivity pops the intent the click sent. The folder listing's link has its
        // spaces percent-encoded as %20, unlike the search result's Open link further down.
        val opened = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals("https://api-server.example/files/static/documents/forms/Baptism%20Record%20Instructions.txt", opened.dataString)
    }

    @Test
    fun documentSearchShowsPagesFiltersRetriesAndOpensTheViewer() {
        rule.signIn()
        rule.onNodeWithText("Search Documents").performClick()
        val field = rule.onNode(hasSetTextAction())
        val search = rule.onNodeWithContentDescription("Search")
        field.performTextInput("p")
        // One letter leaves the search button disabled.
        search.assertIsNotEnabled()
        // A request line longer than the server takes fails with the app's message for an empty error.
        field.performTextReplacement("pastoral ".repeat(2000))
        search.performClick()
        rule.waitForText("The server returned an invalid response.")
        // The field is replaced before Retry, and the results that follow match "care pastoral",
        // so the retry runs the current text.
        field.performTextReplacement("care pastoral")
        rule.onNodeWithText("Retry").performClick()
        rule.waitForText("Ministers Handbook 2025.pdf")
        rule.onNodeWithText("page 2").assertExists()
        rule.onNodeWithText("Chapter 2: Pastoral care.", substring = true).assertExists()
        // Both words are on the page, but not as the phrase.
        rule.onNode(isToggleable()).performClick()
        search.performClick()
        rule.waitForText("No matching documents found.")
        // Switching the toggle back restores the match for both words.
        rule.onNode(isToggleable()).performClick()
        search.performClick()
        rule.waitForText("Ministers Handbook 2025.pdf")
        rule.onNodeWithText("Open").performClick()
        val url = "https://server.example/files/static/documents/ministers-handbook/Ministers Handbook 2025.pdf"
        // This is the activity's own application, so its shadow holds the intent sent by Open.
        assertEquals(url, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        rule.onNodeWithText("Ministers Handbook 2025.pdf").performClick()
        // The viewer downloads the file; PdfRenderer has no PDF library under Robolectric, so page 2 fails.
        rule.waitForText("Page 2 of this document could not be displayed.")
    }

    @Test
    fun pdfViewerRetriesAfterAFailedDownload() {
        rule.signIn()
        val url = "https://api-server.example/files/static/documents/forms/Expense%20Claim%20Form.pdf"
        // A folder in the place of the viewer's download file makes the first download fail.
        val blocker = File(rule.activity.cacheDir, "document-${url.hashCode()}.pdf").apply { mkdirs() }
        rule.onNodeWithText("Documents").performClick()
        rule.waitForText("Forms")
        rule.onNodeWithText("Forms").performClick()
        rule.waitForText("Expense Claim Form.pdf")
        rule.onNodeWithText("Expense Claim Form.pdf").performClick()
        rule.waitForText("The document could not be downloaded.")
        // With the directory gone, the retry's download can be written, and then rendering fails
        // as it does in the search test.
        blocker.delete()
        rule.onNodeWithText("Retry", substring = true).performClick()
        rule.waitForText("Page 1 of this document could not be displayed.")

        // A Retry whose download ends before the next frame (the clock is held) renders again.
        val download = File(rule.activity.cacheDir, "document-${url.hashCode()}.pdf")
        // The finished download's length, kept so the next wait can tell when the deleted file has
        // been written in full again.
        val size = download.length()
        download.delete()
        // With auto-advance off, no frame is drawn unless the test advances the clock. The retry's
        // download can therefore finish before any frame shows its loading state.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Retry", substring = true).performClick()
        rule.mainClock.advanceTimeByFrame()
        // Only one frame has passed since the click, so the whole download completes before any
        // further frame.
        rule.waitUntil(20_000) { download.length() == size }
        // Each poll draws one frame and looks for the loading text, proving the retry still goes
        // through loading after its download has already finished.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeByFrame(); rule.onAllNodesWithText("Loading document...").fetchSemanticsNodes().isNotEmpty() }
        // Restoring auto-advance lets rendering run on to the page error.
        rule.mainClock.autoAdvance = true
        rule.waitForText("Page 1 of this document could not be displayed.")
    }
}
