/*
 * Keeps every link inside the WebView and clears the shared loading flag when a page finishes.
 */
package com.telridor.ministers.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class EventsWebViewClient internal constructor(
    private val isLoading: MutableState<Boolean>
) : WebViewClient() {
    /**
     * Returning false lets the WebView load the request itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

    override fun onPageFinished(view: WebView?, url: String?) {
        // Nothing here sets the flag back to true.
        isLoading.value = false
    }
}
