package com.telridor.ministers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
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
    try {
        waitUntilAtLeastOneExists(hasText(text, substring = substring), timeoutMillis)
    } catch (timeout: ComposeTimeoutException) {
        // Shows what was on screen instead, for the test report.
        println(onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        throw timeout
    }
}

/** Signs in through the sign-in screen and waits for [thenShows], by default the home screen. */
fun AppRule.signIn(email: String = MINISTER_EMAIL, password: String = MINISTER_PASSWORD, thenShows: String = "Search Documents") {
    waitForText("Sign In")
    onNode(emailField()).performTextInput(email)
    onNode(passwordField()).performTextInput(password)
    onNodeWithText("Sign In").performClick()
    waitForText(thenShows)
    // Signing in ends by loading the media library behind a card that takes taps: wait it out.
    // waitUntil alone does not run the main looper, so the loading would never finish.
    val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
    waitUntil(20_000) { waitForIdle(); viewModel.roleBasedMediaCategories.isNotEmpty() && !viewModel.isMediaBootstrapLoading }
}

/**
 * Starts each test as a new install on a working network; put it before the app's rule:
 * `@get:Rule(order = 0) val cleanStart = CleanStartRule()`. Robolectric's network has no validated
 * internet, so the app would show its offline banner over the top bar (`online = false` keeps it so).
 */
class CleanStartRule(private val online: Boolean = true) : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The view-model factory is a process-wide singleton that keeps the first test's
        // Application, and so that test's preferences; each test gets a new one.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // So are the Firebase stand-ins: stores of earlier tests, each with that test's
        // preferences, would go on syncing through them like other devices.
        listOf(FirebaseAuth::class.java, FirebaseFirestore::class.java).forEach { type ->
            type.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        }
        if (!online) return
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}

/** The text field whose label is [label] (a field's label is merged into the field). */
fun fieldLabelled(label: String) = hasSetTextAction() and hasText(label)

fun emailField() = fieldLabelled("Email")

fun passwordField() = fieldLabelled("Password")
