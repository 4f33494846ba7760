/*
 * Checks the home screen after sign-in: each card opens its screen and back returns home. An
 * unseen announcement pops up, and OK lowers the unread count from 2 to 1 while the announcement
 * stays in the list.
 */
package com.telridor.ministers

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Home: its cards, the ministers message, announcements and their pop-up. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The first wait proves the card's screen opened, and the second proves back reached home
     * before the next card is tried.
     */
    private fun openCard(title: String, shows: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        rule.onNodeWithText(title).performClick()
        rule.waitForText(shows)
        pressBack()
        rule.waitForText("Telridor Ministers")
    }

    @Test
    fun cardsOpenTheirScreens() {
        rule.signIn()
        rule.waitForText("A word to our ministers")
        openCard("Chat Rooms", "General App Chat")
        openCard("Sermon Studio", "Date (YYYY-MM-DD)")
    }

    @Test
    fun unseenAnnouncementPopsUpAndOkMarksItRead() {
        // In this run the elder account has two unread announcements, with the conference one
        // still unseen.
        rule.signIn("elder@telridor.example", "elder123")
        rule.waitForText("Conference registration open")
        rule.waitForText("Announcements (2)")
        rule.onNodeWithText("OK").performClick()
        rule.waitForText("Announcements (1)")
        rule.onNodeWithText("Conference registration open").assertDoesNotExist()

        rule.onNodeWithText("Announcements (1)").performClick()
        rule.waitForText("Welcome to the Telridor Ministers app")
        rule.onNodeWithText("Conference registration open").assertExists()
    }
}
