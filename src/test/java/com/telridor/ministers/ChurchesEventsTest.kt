/*
 * Walks the churches screen: the list order, search filtering, a church's detail and the map
 * intent it launches. It also checks that events hide ended items and embed the public events page
 * in a WebView with a loading indicator. A last test calls the view model's loadEvents directly to
 * check which events it keeps and in what order.
 */
package com.telridor.ministers

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telridor.ministers.ui.screens.EventsWebViewClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Churches, a church's page and its map, and events. */
@RunWith(AndroidJUnit4::class)
class ChurchesEventsTest {
    @get:Rule(order = 0)
    val cleanStart = CleanStartRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Signs in, scrolls home to the named card, and sends the click as a semantics action so it
     * does not depend on the card's position.
     */
    private fun openFromHome(card: String) {
        rule.signIn()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(card))
        // Home still loads above the cards, so a tap could land after a card has moved.
        rule.onNodeWithText(card).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * A depth-first search of the view tree that returns the first WebView found, or null when
     * there is none.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    @Test
    fun churchesAreSortedSearchableAndOpenOnTheMap() {
        openFromHome("Churches")
        rule.waitForText("Bayview Chapel")
        // Sorting the top edges and comparing them to the list checks that the three names appear
        // top to bottom in this order.
        val tops = listOf("Bayview Chapel", "Hillcrest Fellowship", "Telridor Central Church")
            .map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)

        // Typing lowercase "chapel" still keeps "Bayview Chapel", so the search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("chapel")
        rule.onNodeWithText("Hillcrest Fellowship").assertDoesNotExist()
        rule.onNodeWithText("Bayview Chapel").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        // "riverside" is not part of the name "Bayview Chapel", yet the search removes it.
        rule.onNode(hasSetTextAction()).performTextInput("riverside")
        rule.onNodeWithText("Bayview Chapel").assertDoesNotExist()

        rule.onNodeWithText("Telridor Central Church").performClick()
        rule.waitForText("Sunday 09:00", substring = true)
        rule.onNodeWithText("Open Map").performClick()
        // The map button is expected to start ACTION_VIEW on a geo:0,0 URI, with the church's
        // address URL-encoded as q (spaces as %20, the comma as %2C).
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "geo:0,0?q=12%20Harbour%20Road%2C%20Riverside", intent.action to intent.dataString)
    }

    @Test
    fun eventsShowWhatHasNotEndedAndThePublicEventsPage() {
        openFromHome("Events")
        rule.waitForText("Youth Camp")
        // This event has already ended, so it must not be listed.
        rule.onNodeWithText("Winter Prayer Week").assertDoesNotExist()

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("On the public site"))
        // Letting the UI settle ensures the view hosting the WebView is attached before the decor
        // view is searched.
        rule.waitForIdle()
        val webView = rule.activity.window.decorView.findWebView()!!
        assertEquals("https://public-site.example/events", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.webViewClient is EventsWebViewClient)
        // The indeterminate progress bar stays until the client reports the page finished.
        // Robolectric's WebView never finishes loading on its own, so the test calls
        // onPageFinished on the UI thread.
        val pageLoading = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        rule.onNode(pageLoading).assertExists()
        rule.runOnUiThread { webView.webViewClient.onPageFinished(webView, "https://public-site.example/events") }
        rule.onNode(pageLoading).assertDoesNotExist()
    }

    @Test
    fun loadEventsKeepsEventsNotEndedOrderedByFirstDateThenName() {
        // The seeded events, dated relative to today: Winter Prayer Week ended 8 days ago, Youth Camp
        // ends today, Healing Services has service dates in 3 and 5 days, Ministers Conference starts
        // in 14 days, Community Outreach has no date.
        val viewModel = MainViewModel(ApplicationProvider.getApplicationContext())
        // Blocks until the suspend load completes. The expected order runs from the earliest date:
        // Youth Camp (today), then Healing Services (3 days), then Ministers Conference (14 days),
        // with the undated event last.
        runBlocking { viewModel.loadEvents() }
        assertEquals(
            listOf("Youth Camp", "Healing Services", "Ministers Conference", "Community Outreach"),
            viewModel.events.map { it.name },
        )
    }
}
