/*
 * Exercises the chat rooms against the API. It covers the room list and online presence, which
 * another account's realtime connection provides, plus sending and receiving messages. It also
 * follows the push path: an FCM data message becomes a notification whose tap intent carries the
 * room. ChatNotificationTest launches MainActivity with a chatroom_id extra and checks that room
 * opens once sign-in finishes. In both classes CleanStartRule is the outer rule.
 */
package com.telridor.ministers

import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.push.TelridorMessagingService
import com.telridor.ministers.realtime.TelridorRealtimeClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The id of the room titled "General App Chat". It is shared by the API calls, the push payload
 * and the notification intent checks.
 */
private const val GENERAL_CHAT = "4E35FB9E-AF7F-4A95-891D-4BB5A434DE7F"

/** Chat rooms: the rooms, online users, live messages; a notification opens its room. */
@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val api = TelridorApi(ApplicationProvider.getApplicationContext())

    /**
     * Signs in, scrolls home's scrollable container to the Chat Rooms card, opens it, and waits
     * until the room list has loaded.
     */
    private fun openChatRooms() {
        rule.signIn()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Chat Rooms"))
        rule.onNodeWithText("Chat Rooms").performClick()
        rule.waitForText("General App Chat")
    }

    @Test
    fun roomsAndTheUsersOnline() {
        // Another minister is in a room: the realtime client marks them online.
        val admin = TelridorRealtimeClient(ApplicationProvider.getApplicationContext(), api.signIn(ADMIN_EMAIL, ADMIN_PASSWORD), GENERAL_CHAT) {}
        // A second account connects to the room before the screen opens. The one-second sleep
        // gives that connection time to register before the list is fetched.
        admin.connect()
        Thread.sleep(1_000)
        openChatRooms()
        rule.waitForText("Doctrine / Bible Questions")
        rule.waitForText("Paul Admin", substring = true)
        // Closing the connection keeps that account from staying online after the test.
        admin.disconnect()
    }

    @Test
    fun sendingAndReceivingInARoom() {
        openChatRooms()
        rule.onNodeWithText("General App Chat").performClick()
        rule.waitForText("Welcome to the General App Chat.")
        // The nanoTime suffix makes the text unique, so waitForText cannot match a message left by
        // an earlier run.
        val mine = "Hello from Grace ${System.nanoTime()}"
        rule.onNode(hasSetTextAction()).performTextInput(mine)
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText(mine)

        // Posted by someone else: the server's receive_message reloads the room without a tap.
        val theirs = "Hello from Paul ${System.nanoTime()}"
        val admin = api.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        // Posted through the API as the other account, not through the UI. Its appearance shows
        // the screen updates without any user action.
        api.sendChatroomMessage(admin, GENERAL_CHAT, "General App Chat", "Paul Admin", theirs)
        rule.waitForText(theirs)

        // A send empties the box, so the next message goes alone, not run on after the first.
        rule.waitUntil(20_000) { rule.onAllNodes(hasSetTextAction() and hasText("")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Send").fetchSemanticsNodes().isNotEmpty() }
        val next = "And again ${System.nanoTime()}"
        rule.onNode(hasSetTextAction()).performTextInput(next)
        rule.onNodeWithContentDescription("Send").performClick()
        // Checks on the server that the newest message is exactly the second text, which proves it
        // was sent on its own.
        rule.waitUntil(20_000) { api.fetchChatroomMessages(admin, GENERAL_CHAT).last().content == next }
    }

    @Test
    fun aPushNotificationIsPostedWithTheRoomToOpen() {
        // The service is built by Robolectric and fed a data-only RemoteMessage made from a
        // Bundle.
        val service = Robolectric.buildService(TelridorMessagingService::class.java).create().get()
        val data = Bundle().apply {
            putString("chatroom_id", GENERAL_CHAT)
            putString("chatroom_title", "General App Chat")
            putString("body", "New message in General App Chat")
        }
        service.onMessageReceived(RemoteMessage(data))
        // A token refresh follows the message. The single() below then also confirms the refresh
        // posts no further notification.
        service.onNewToken("token-from-fcm")

        val notification = shadowOf(service.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("General App Chat", shadowOf(notification).contentTitle)
        assertEquals("New message in General App Chat", shadowOf(notification).contentText)
        // savedIntent is the Intent wrapped in the notification's PendingIntent, which is what a
        // tap would deliver.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(GENERAL_CHAT, intent.getStringExtra("chatroom_id"))
        assertEquals("General App Chat", intent.getStringExtra("chatroom_title"))
    }
}

/** A notification's chatroom_id opens that room once the user has signed in. */
@RunWith(AndroidJUnit4::class)
class ChatNotificationTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("chatroom_id", GENERAL_CHAT),
        ),
    ) { scenarioRule -> var activity: MainActivity? = null; scenarioRule.scenario.onActivity { activity = it }; activity!! }

    @Test
    fun theRoomOpensAfterSignIn() {
        // Waits for the room's welcome text instead of home, showing sign-in leads straight to the
        // room named in the launch intent.
        rule.signIn(thenShows = "Welcome to the General App Chat.")
        rule.onNodeWithText("General App Chat").assertExists()
    }
}
