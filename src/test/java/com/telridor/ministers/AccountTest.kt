/*
 * Drives the sign-in and sign-up screens of MainActivity with Compose test rules. It checks the
 * error dialogs, the pending-approval message, and that signing out clears the stored session. The
 * rule orders make CleanStartRule the outer rule, so it applies before the activity launches.
 */
package com.telridor.ministers

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telridor.ministers.data.session.SessionStore
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign-in, sign-up and sign-out through the account screens. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Text is replaced rather than typed, so a value left from an earlier attempt is not appended
     * to. The scroll brings the button on screen before the click.
     */
    private fun submit(email: String, password: String, button: String = "Sign In") {
        rule.onNode(emailField()).performTextReplacement(email)
        rule.onNode(passwordField()).performTextReplacement(password)
        rule.onNodeWithText(button).performScrollTo().performClick()
    }

    @Test
    fun signInRefusesEmptyWrongAndPendingAccounts() {
        // The first tap is made with both fields empty, which should raise the missing-fields
        // dialog.
        rule.waitForText("Sign In")
        rule.onNodeWithText("Sign In").performClick()
        rule.waitForText("Enter your email and password.")
        rule.onNodeWithText("OK").performClick()

        submit(MINISTER_EMAIL, "wrong-password")
        // The wrong-password error is shown with the server's code as it arrives.
        rule.waitForText("INVALID_LOGIN_CREDENTIALS")
        rule.onNodeWithText("OK").performClick()

        submit("pending@telridor.example", "pending123")
        rule.waitForText("pending approval", substring = true)
        // The home card being absent shows a pending account never reaches the home screen.
        rule.onNodeWithText("Search Documents").assertDoesNotExist()
    }

    @Test
    fun signInThenSignOut() {
        rule.signIn()
        rule.onNodeWithContentDescription("Sign out").performClick()
        rule.waitForText("Sign In")
        // Reads the stored session directly, confirming sign-out removed it and did not just
        // change screens.
        assertNull(SessionStore(ApplicationProvider.getApplicationContext()).readSession())
    }

    @Test
    fun signUpChecksTheFormThenAwaitsApproval() {
        rule.waitForText("Create Account")
        rule.onNodeWithText("Create Account").performClick()
        rule.waitForText("Full Name")
        rule.onNode(fieldLabelled("Full Name")).performTextInput("New Minister")
        rule.onNode(fieldLabelled("Confirm Password")).performTextInput("abc")
        // The nanoTime suffix gives each run a fresh email. Password and confirmation are both
        // "abc", so only the minimum-length rule fails.
        submit("new-${System.nanoTime()}@telridor.example", "abc", button = "Create Account")
        rule.waitForText("Password must be at least 6 characters.")
        rule.onNodeWithText("OK").performClick()

        // "abcdef" meets the six-character minimum, but the confirmation differs in its last
        // character, so only the match rule fails.
        rule.onNode(passwordField()).performTextReplacement("abcdef")
        rule.onNode(fieldLabelled("Confirm Password")).performTextReplacement("abcdeg")
        rule.onNodeWithText("Create Account").performScrollTo().performClick()
        rule.waitForText("Passwords do not match.")
        rule.onNodeWithText("OK").performClick()

        rule.onNode(fieldLabelled("Confirm Password")).performTextReplacement("abcdef")
        rule.onNodeWithText("Create Account").performScrollTo().performClick()
        rule.waitForText("pending approval", substring = true)
    }
}
