/*
 * Checks the ministers directory's order and search, a minister's call, email and message actions,
 * and unread counts in the messages list. It also covers opening a conversation, which marks it
 * read, refuses an empty send and sends a message. Seed messages are sent by the admin through
 * TelridorApi after the minister has marked the conversation read, so the unread count covers only
 * those messages. Screen positions are read from semantics bounds in root coordinates.
 */
package com.telridor.ministers

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telridor.ministers.data.remote.TelridorApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The ministers directory, a minister's page, messages and a conversation. */
@RunWith(AndroidJUnit4::class)
class MessagingTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A smaller top is higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Leaving out text fields keeps text still in the input from matching in place of the sent
     * message.
     */
    private fun left(text: String) = rule.onNode(hasText(text) and !hasSetTextAction()).fetchSemanticsNode().boundsInRoot.left

    private fun openDirectory() {
        rule.signIn()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Ministers Directory"))
        // Home still loads above the cards, so a tap could land after a card has moved.
        rule.onNodeWithText("Ministers Directory").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Paul Admin")
    }

    private fun openMessages() {
        rule.signIn()
        // Requiring a click action picks the Messages card out of other nodes with that word, and
        // substring lets its label carry more text.
        rule.onNode(hasText("Messages", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun startedActivity(): Intent = shadowOf(rule.activity.application).nextStartedActivity

    @Test
    fun directoryIsSortedByNameAndSearchable() {
        openDirectory()
        // The names are listed in alphabetical order, so their tops must already be sorted.
        val tops = listOf("Ezra Elder", "Grace Minister", "Paul Admin").map(::top)
        assertEquals(tops.sorted(), tops)
        // "elder" keeps Samuel Elder, so the search ignores case, and it drops Grace Minister.
        rule.onNode(hasSetTextAction()).performTextInput("elder")
        rule.onNodeWithText("Grace Minister").assertDoesNotExist()
        rule.onNodeWithText("Samuel Elder").assertExists()
    }

    @Test
    fun ministerPageCallsEmailsAndOpensTheConversation() {
        openDirectory()
        rule.onNodeWithText("Paul Admin").performClick()
        rule.onNodeWithText("Call").performClick()
        // Pairs compare the action and the data in one assertion, and each click's intent is
        // popped once.
        startedActivity().let { assertEquals(Intent.ACTION_VIEW to "tel:+1 555 0102", it.action to it.dataString) }
        rule.onNodeWithText("Email").performClick()
        startedActivity().let { assertEquals(Intent.ACTION_VIEW to "mailto:admin@telridor.example", it.action to it.dataString) }
        rule.onNodeWithText("Message Minister").performClick()
        rule.waitForText("Type a message")
    }

    @Test
    fun messagesListConversationsWithUnreadCounts() {
        val text = "Unread ${System.nanoTime()}"
        // Two messages are sent, so the row must show the latest text with an unread count of 2.
        adminSendsToMinister("First $text", text)
        openMessages()
        rule.waitForText(text)
        rule.onNode(hasText("Paul Admin") and hasText(text) and hasText("2")).assertExists()
    }

    @Test
    fun conversationMarksReadTellsMineFromTheirsAndSends() {
        val theirs = "Theirs ${System.nanoTime()}"
        val id = adminSendsToMinister(theirs)
        openMessages()
        rule.waitForText(theirs)
        rule.onNodeWithText(theirs).performClick()
        rule.waitForText("Type a message")
        val viewModel = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        // Opening the conversation must bring its unread count in the view model to 0 once loading
        // ends.
        rule.waitUntil(20_000) { rule.waitForIdle(); !viewModel.isMessagesLoading && viewModel.conversations.first { it.id == id }.unreadCount == 0 }

        val count = viewModel.messages.size
        // Send with an empty field must add no message.
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForIdle()
        assertEquals(count, viewModel.messages.size)

        val mine = "Mine ${System.nanoTime()}"
        rule.onNode(hasSetTextAction()).performTextInput(mine)
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(20_000) { rule.waitForIdle(); viewModel.messages.any { it.text == mine } }
        // Received messages sit further left than the user's own.
        assertTrue(left(theirs) < left(mine))
    }

    /** As the admin, sends [texts] to the seeded minister once the minister has read the rest; returns the conversation's id. */
    private fun adminSendsToMinister(vararg texts: String): Int {
        val api = TelridorApi(ApplicationProvider.getApplicationContext())
        val admin = api.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        val id = api.createOrOpenDirectConversation(admin, "u1").id
        // The minister reads the conversation first, so only the texts sent below count as unread.
        api.markConversationRead(api.signIn(MINISTER_EMAIL, MINISTER_PASSWORD), id)
        texts.forEach { api.sendMessage(admin, id, it) }
        return id
    }
}
