package com.telridor.ministers

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.data.session.SessionStore
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith

/** A session saved by an earlier start is refreshed on start, or dropped when it has expired. */
@RunWith(AndroidJUnit4::class)
class RestoreSessionTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    /** Saves the session before the app starts; an "expired" test's refresh token is unknown to the server. */
    @get:Rule(order = 1)
    val savedSession = object : TestWatcher() {
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val session = TelridorApi(context).signIn(MINISTER_EMAIL, MINISTER_PASSWORD)
            val expired = description.methodName.contains("expired", ignoreCase = true)
            SessionStore(context).saveSession(if (expired) session.copy(refreshToken = "expired") else session)
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aSavedSessionOpensHomeWithItsData() {
        rule.waitForText("Search Documents")
        rule.waitForText("A word to our ministers")
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        rule.waitForText("Your saved session expired. Please sign in again.")
        rule.waitForText("Sign In")
    }
}
