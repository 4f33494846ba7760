/*
 * Starts the app with no validated internet and waits for the offline banner to appear.
 */
package com.telridor.ministers

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OfflineBannerTest {
    /**
     * online = false leaves Robolectric's network unvalidated, which is what brings up the banner.
     */
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule(online = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutValidatedInternetTheOfflineBannerShows() {
        rule.waitForText("Offline")
    }
}
