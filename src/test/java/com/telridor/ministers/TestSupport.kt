package com.telridor.ministers

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule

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
