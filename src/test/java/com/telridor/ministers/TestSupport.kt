package com.telridor.ministers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Accounts seeded in the stand-in server (stubs/server/seed/accounts.json). */
const val MINISTER_EMAIL = "minister@telridor.example"
const val MINISTER_PASSWORD = "minister123"
const val ADMIN_EMAIL = "admin@telridor.example"
const val ADMIN_PASSWORD = "admin123"

/** Waits (real time, for the stand-in server) until [text] is shown. */
@OptIn(ExperimentalTestApi::class)
fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) {
    waitUntilAtLeastOneExists(hasText(text, substring = substring), timeoutMillis)
}

/** Signs in through the sign-in screen and waits for the home screen. */
fun AppRule.signIn(email: String = MINISTER_EMAIL, password: String = MINISTER_PASSWORD) {
    waitForText("Sign In")
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign In").performClick()
    waitForText("Search Documents")
}

/**
 * Robolectric's network has no validated internet, so the app would show its offline banner over
 * the top bar. Put this rule before the app's rule: `@get:Rule(order = 0) val online = OnlineRule()`.
 */
class OnlineRule : ExternalResource() {
    override fun before() {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}
