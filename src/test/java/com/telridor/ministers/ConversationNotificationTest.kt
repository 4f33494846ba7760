package com.telridor.ministers

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telridor.ministers.data.remote.TelridorApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Issue 9: a notification's conversation_id opens that conversation once the user has signed in. */
@RunWith(AndroidJUnit4::class)
class ConversationNotificationTest {
    @get:Rule(order = 0)
    val online = OnlineRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun notificationOpensItsConversationAfterSignIn() {
        val text = "Notified ${System.nanoTime()}"
        val api = TelridorApi(ApplicationProvider.getApplicationContext())
        val admin = api.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        val id = api.createOrOpenDirectConversation(admin, "u1").id
        api.sendMessage(admin, id, text)

        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("conversation_id", "$id")
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitUntilAtLeastOneExists(hasText("Sign In"), 20_000)
            rule.onNodeWithText("Email").performTextInput(MINISTER_EMAIL)
            rule.onNodeWithText("Password").performTextInput(MINISTER_PASSWORD)
            rule.onNodeWithText("Sign In").performClick()
            rule.waitUntilAtLeastOneExists(hasText("Type a message"), 20_000)
            rule.waitUntilAtLeastOneExists(hasText(text), 20_000)
        }
    }
}
