/*
 * Drives the Bible reader and the My Subjects & Notes library through the UI after a real sign-in.
 * The tests cover picking a book and chapter, red-letter styling, search and reference jumps,
 * highlights, notes, subjects, backup export and import, and cloud sync. Several tests seed data
 * straight into BibleLocalStore before opening a card, then check both the screen and the store.
 * Subject names carry nanoTime so data left by other tests in the shared stores cannot match.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.telridor.ministers.CleanStartRule
import com.telridor.ministers.MainActivity
import com.telridor.ministers.fieldLabelled
import com.telridor.ministers.signIn
import com.telridor.ministers.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BibleScreensTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Home cards sit in a scrolling list, so the card is scrolled into view before it is clicked.
     */
    private fun openCard(card: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(card))
        rule.onNodeWithText(card).performClick()
    }

    /**
     * Reads a text's colour from its layout: GetTextLayoutResult fills the list, and single()
     * requires exactly one layout for that unmerged node.
     */
    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNode(hasText(text), useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.color
    }

    /**
     * A field's label is merged into the field, so fields are found by label.
     */
    private fun field(label: String) = rule.onNode(fieldLabelled(label))

    @Test
    fun readsTheChapterPickedWithRedLettersAndRemembersIt() {
        rule.signIn()
        openCard("Preacher's Companion Bible")
        // Taps the current book and chapter to change them, choosing John and then chapter 3.
        rule.onNodeWithText("Genesis").performClick()
        rule.onNodeWithText("John").performClick()
        rule.onNodeWithText("Chapter 1").performClick()
        rule.onNodeWithText("Chapter 3").performClick()
        // John 3:3 must be drawn in RedLetter while John 3:1 is not, so the colour depends on the
        // verse, not the whole chapter.
        assertEquals(RedLetter, colorOf("Sample line for John 3:3."))
        assertNotEquals(RedLetter, colorOf("Sample line for John 3:1."))
        // Leaving and reopening the reader checks that it comes back at John 3 instead of the
        // start.
        rule.onNodeWithContentDescription("Back").performClick()
        openCard("Preacher's Companion Bible")
        rule.waitForText("Sample line for John 3:1.")
        rule.onNodeWithText("Chapter 3").assertExists()
    }

    @Test
    fun searchesVersesAndJumpsToReferences() {
        rule.signIn()
        openCard("Preacher's Companion Bible")
        // The search for romans 2: must report four verses, and tapping a result opens that verse.
        field("Search or reference").performTextInput("romans 2:")
        rule.onNodeWithContentDescription("Search verses").performClick()
        rule.onNodeWithText("4 verses found").assertExists()
        rule.onNodeWithText("Romans 2:3").performClick()
        rule.onNodeWithText("Sample line for Romans 2:3.").assertExists()
        // Go jumps straight to a reference; jn is accepted for John.
        field("Search or reference").performTextReplacement("jn 3:16")
        rule.onNodeWithText("Go").performClick()
        rule.onNodeWithText("Sample line for John 3:16.").assertExists()
        // John has no chapter 30, so Go reports the unknown reference instead of moving.
        field("Search or reference").performTextReplacement("John 30:1")
        rule.onNodeWithText("Go").performClick()
        rule.onNodeWithText("Unknown reference: John 30:1").assertExists()
    }

    @Test
    fun highlightsNotesAndAddsAVerseToASubject() {
        rule.signIn()
        val subject = "Faith ${System.nanoTime()}"
        openCard("Preacher's Companion Bible")
        // Tapping a verse opens its actions, where a highlight, a note and a subject are each
        // added in turn.
        rule.onNodeWithText("Sample line for Genesis 1:2.").performClick()
        rule.onNodeWithText("Highlight").performClick()
        rule.onNodeWithText("Note").performClick()
        field("Note").performTextInput("Note on $subject")
        rule.onNodeWithText("Save note").performClick()
        rule.onNodeWithText("Add to subject").performClick()
        field("Subject name").performTextInput(subject)
        rule.onNodeWithText("Add to $subject").performClick()
        rule.onNodeWithText("Added Genesis 1:2 to $subject").assertExists()
        // All three are kept: the reader shows them again when reopened.
        rule.onNodeWithContentDescription("Back").performClick()
        openCard("Preacher's Companion Bible")
        // After reopening, the note shows under its verse, the verse now offers Remove highlight,
        // and the subject is listed for it.
        rule.onNodeWithText("Note on $subject").assertExists()
        rule.onNodeWithText("Sample line for Genesis 1:2.").performClick()
        rule.onNodeWithText("Remove highlight").assertExists()
        rule.onNodeWithText("Add to subject").performClick()
        rule.onNodeWithText(subject).assertExists()
    }

    @Test
    fun libraryReordersRenamesRemovesDeletesAndListsNotesAndHighlights() {
        rule.signIn()
        // Offline: the stand-ins outlive each test's app, and stores left by other tests would
        // push the deleted subject back from the cloud as another device would.
        FirebaseAuth.getInstance().signOut()
        val subject = "Study ${System.nanoTime()}"
        // Seeds the store directly with three verse keys in one subject, a note whose text cites a
        // range, and one highlight.
        BibleLocalStore(rule.activity).run {
            listOf("4:3:16", "5:1:1", "0:1:1").forEach { addToSubject(subject, it) }
            saveNote("2:1:1", "Compare: John 3:16-17")
            toggleHighlight("7:1:3")
        }
        openCard("My Subjects & Notes")
        // Moving Romans 1:1 up puts 5:1:1 before 4:3:16, removing Genesis 1:1 drops 0:1:1, and the
        // rename keeps that order, as read back from the store below.
        rule.onNodeWithContentDescription("Move Romans 1:1 up").performClick()
        rule.onNodeWithContentDescription("Remove Genesis 1:1").performClick()
        rule.onNodeWithContentDescription("Rename $subject").performClick()
        field("New name").performTextReplacement("$subject renamed")
        rule.onNodeWithText("Save").performClick()
        assertEquals(listOf("5:1:1", "4:3:16"), BibleLocalStore(rule.activity).orderedSubjectKeys("$subject renamed"))
        // The note is listed along with the verses it cites; John 3:17, the end of its range,
        // appears on its own.
        rule.onNodeWithText("Compare: John 3:16-17").assertExists()
        rule.onNodeWithText("John 3:17").assertExists()
        // Deleting the only subject leaves the empty message, while the highlight on Revelation
        // 1:3 is still found further down the list.
        rule.onNodeWithContentDescription("Delete $subject renamed").performClick()
        rule.onNodeWithText("No subjects yet.").assertExists()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Revelation 1:3"))
        // Renamed onto an existing subject: the target keeps its order, and the renamed verses follow.
        BibleLocalStore(rule.activity).run {
            // Worked case: the target holds 1:1:1 then 0:2:1, and merging in the old subject's
            // 4:3:16 appends it as the third key.
            listOf("1:1:1", "0:2:1").forEach { addToSubject(subject, it) }
            addToSubject("$subject old", "4:3:16")
            renameSubject("$subject old", subject)
            assertEquals(listOf("1:1:1", "0:2:1", "4:3:16"), orderedSubjectKeys(subject))
        }
    }

    @Test
    fun exportsABackupAndImportsOne() {
        rule.signIn()
        val subject = "Backup ${System.nanoTime()}"
        // The seeded subject makes the exported text checkable for its name.
        BibleLocalStore(rule.activity).addToSubject(subject, "1:1:1")
        openCard("My Subjects & Notes")
        rule.onNodeWithText("Export backup").performClick()
        // Export starts a chooser whose wrapped EXTRA_INTENT carries the backup JSON as
        // EXTRA_TEXT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val backup = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(subject in backup)
        rule.onNodeWithText("Import backup").performClick()
        // Importing the same backup with the subject renamed must produce a subject under the new
        // name, which the last scroll has to find.
        field("Backup JSON").performTextInput(backup.replace(subject, "$subject copy"))
        rule.onNodeWithText("Import").performClick()
        rule.onNodeWithText("Backup imported.").assertExists()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("$subject copy"))
    }

    @Test
    fun subjectsComeBackFromTheCloudAndTheirDeletionReachesIt() {
        rule.signIn()
        val subject = "Sync ${System.nanoTime()}"
        // Each snapshot of this user's subject documents appends whether the subject is present,
        // giving a true/false timeline of its cloud state.
        val inCloud = mutableListOf<Boolean>()
        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .collection("appData").whereEqualTo("dataType", "bibleSubject")
            .addSnapshotListener { snapshot, _ -> inCloud += snapshot!!.documents.any { it.get("name") == subject } }
        // The local add also writes the subject to the cloud, so the listener records true.
        BibleLocalStore(rule.activity).addToSubject(subject, "4:1:1")
        // A fresh install: nothing local, so the library gets the subject from the cloud.
        rule.activity.getSharedPreferences("bible_reader", Context.MODE_PRIVATE).edit().clear().commit()
        openCard("My Subjects & Notes")
        rule.waitForText(subject)
        rule.onNodeWithText("John 1:1").assertExists()
        rule.onNodeWithContentDescription("Delete $subject").performClick()
        // The first true must come before a later false: the subject reached the cloud and the
        // deletion then removed it there.
        rule.waitForIdle()
        // Other tests' stores may push it back afterwards, as another device would.
        assertTrue(inCloud.indexOf(true) in 0 until inCloud.lastIndexOf(false))
    }
}
