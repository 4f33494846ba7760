/*
 * Posts a uniquely stamped message from the admin to the seeded minister through TelridorApi, then
 * launches MainActivity with that conversation's id as the "conversation_id" extra. The test signs
 * in through the UI and waits for the message. The API seeding runs in the property initializers
 * when JUnit constructs the instance, so it happens before either rule applies.
 */
package com.telridor.ministers

import android.content.Intent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telridor.ministers.data.remote.TelridorApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A notification's conversation_id opens that conversation once the user has signed in. */
@RunWith(AndroidJUnit4::class)
class ConversationNotificationTest {
    /**
     * The nanosecond stamp makes the text unique on each run, so waiting for it cannot match a
     * message left by an earlier run.
     */
    private val text = "Notified ${System.nanoTime()}"

    /** The admin's direct conversation with the seeded minister, holding [text]. */
    private val conversationId = TelridorApi(ApplicationProvider.getApplicationContext()).run {
        val admin = signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        createOrOpenDirectConversation(admin, "u1").id.also { sendMessage(admin, it, text) }
    }

    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    /**
     * The activity is taken from the scenario's onActivity callback, so the compose rule drives
     * the activity that the intent started. Order 1 launches it inside the clean-start rule.
     */
    @get:Rule(order = 1)
    val rule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("conversation_id", "$conversationId"),
        ),
    ) { scenarioRule -> var activity: MainActivity? = null; scenarioRule.scenario.onActivity { activity = it }; activity!! }

    @Test
    fun theConversationOpensAfterSignIn() {
        rule.signIn(thenShows = "Type a message")
        rule.waitForText(text)
    }
}
