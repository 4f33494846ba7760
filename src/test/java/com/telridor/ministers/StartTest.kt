/*
 * Launches the app on a clean install and checks that it opens on sign-in, with Create Account
 * offered and no offline banner. It also prints the whole semantics tree for the test report.
 */
package com.telridor.ministers

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app's start here: launches MainActivity and prints what the first screen shows. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreen() {
        rule.waitForText("Sign In")
        // The unmerged tree at unlimited depth puts every node in the printout, not only merged
        // ones.
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        rule.waitForText("Create Account")
        rule.onNodeWithText("Offline").assertDoesNotExist()
    }
}
