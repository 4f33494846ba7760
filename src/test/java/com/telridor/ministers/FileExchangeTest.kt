/*
 * Exercises the file-exchange browser through the UI. It covers browsing and searching, opening a
 * file as a download link, and a super-admin creating and deleting folders. It also uploads a file
 * through a faked picker result and then deletes it. Minister tests use the default sign-in and
 * admin tests use ADMIN_EMAIL. Each created folder or file carries a nanosecond id, so searching
 * for that id singles it out from earlier runs' leftovers.
 */
package com.telridor.ministers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FileExchangeTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Home's cards are in a scrolling list, so the card is scrolled into the composed range before
     * it is clicked.
     */
    private fun openFromHome(card: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(card))
        rule.onNodeWithText(card).performClick()
    }

    /** Creates [name] as the super-admin, then keeps only it in the listing by searching for [id]. */
    private fun createFolder(name: String, id: String) {
        rule.waitForText("New folder")
        rule.onNodeWithText("New folder").performTextInput(name)
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("Folder created.")
        // Searching for the id alone hides every other entry, so the single Delete folder button
        // found later belongs to this folder.
        rule.onNodeWithText("Search folders and files").performTextInput(id)
        rule.waitForText(name)
    }

    @Test
    fun browsesFoldersSearchesAndOpensAFile() {
        rule.signIn()
        openFromHome("Finance Reports")
        rule.waitForText("2025 Budget Summary.txt")
        val search = rule.onNode(hasSetTextAction())
        search.performTextInput("nothing like this")
        rule.waitForText("Nothing here matches your search.")
        // Clearing the search brings the listing back so the file can be clicked.
        search.performTextClearance()
        rule.onNodeWithText("2025 Budget Summary.txt").performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The path travels as a query parameter with "/" encoded as %2F, and only the prefix up to
        // the year is checked.
        assertTrue(opened.dataString!!.startsWith("https://api-server.example/api/file-exchange/download?path=Finance%20Reports%2F2025"))
        rule.onNodeWithText("Root").performClick()
        rule.waitForText("Ministers")
        rule.onNodeWithText("My Folder").performClick()
        rule.waitForText("Grace Minister")
        // Only a super-admin gets the new-folder field, and the view model refuses anyone else.
        rule.onNodeWithText("New folder").assertDoesNotExist()
        // The suspend call is made on the view model directly, since the UI offers no field to
        // reach it. runBlocking waits for it to return.
        runBlocking { ViewModelProvider(rule.activity)[MainViewModel::class.java].createFileExchangeFolder("Mine") }
        rule.waitForText("Only super-admin accounts can create File Exchange folders.")
    }

    @Test
    fun superAdminCreatesAFolder() {
        rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        openFromHome("File Exchange")
        rule.waitForText("New folder")
        // Create with the field still empty must give the validation message instead of a folder.
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("Enter a folder name first.")
        val id = System.nanoTime().toString()
        createFolder("Reports $id", id)
    }

    @Test
    fun deletesAFolderAfterConfirming() {
        rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        openFromHome("File Exchange")
        val id = System.nanoTime().toString()
        createFolder("Old $id", id)
        rule.onNodeWithContentDescription("Delete folder").performClick()
        // Cancel must leave the folder in place.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Old $id").assertExists()
        rule.onNodeWithContentDescription("Delete folder").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("Folder deleted.")
        rule.onNodeWithText("Old $id").assertDoesNotExist()
    }

    @Test
    fun uploadsAChosenFileToMyFolderAndDeletesIt() {
        rule.signIn()
        openFromHome("File Exchange")
        rule.waitForText("My Folder")
        rule.onNodeWithText("My Folder").performClick()
        val id = System.nanoTime().toString()
        // The file is written under the cache directory, so Uri.fromFile gives the picker result a
        // file URI the app can read.
        val file = File(rule.activity.cacheDir, "notes-$id.txt").apply { writeText("Sermon notes") }
        rule.waitForText("Upload File")
        rule.onNodeWithText("Upload File").performClick()
        val picker = shadowOf(rule.activity)
        // receiveResult answers the intent that Upload File started, as if the user had chosen
        // this file.
        picker.receiveResult(picker.nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForText(file.name)
        // Filtering by the id leaves a single Delete file button.
        rule.onNodeWithText("Search folders and files").performTextInput(id)
        rule.onNodeWithContentDescription("Delete file").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("File deleted.")
        rule.onNodeWithText(file.name).assertDoesNotExist()
    }
}
