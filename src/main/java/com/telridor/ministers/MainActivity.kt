/*
 * Hosts the Compose UI and turns notification extras into navigation routes queued on the view
 * model. onCreate asks for notification permission on Android 13 and later, routes the launching
 * intent only on a fresh start, then sets the content. onNewIntent routes intents that reach the
 * activity while it is already running.
 */
package com.telridor.ministers

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.telridor.ministers.ui.TelridorApp
import com.telridor.ministers.ui.theme.TelridorTheme
import java.net.URLEncoder

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }

        // A recreated activity (after rotation, say) has routed its notification already.
        if (savedInstanceState == null) routeNotification(intent)

        setContent {
            TelridorTheme {
                TelridorApp(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent rather than the one that first
        // launched the activity.
        setIntent(intent)
        routeNotification(intent)
    }

    private fun routeNotification(intent: Intent?) {
        // conversation_id takes priority over chatroom_id, and a non-numeric value becomes null
        // and falls through to the chatroom check.
        val conversationId = intent?.getStringExtra("conversation_id")?.toIntOrNull()
        if (conversationId != null) {
            viewModel.queueNavigation("conversation/$conversationId")
            return
        }

        // A missing or whitespace-only extra queues no route at all.
        val chatroomId = intent?.getStringExtra("chatroom_id")?.trim().orEmpty()
        if (chatroomId.isNotBlank()) {
            // Without a title extra, known rooms get their fixed names
            val chatroomTitle = intent?.getStringExtra("chatroom_title")?.takeIf { it.isNotBlank() }
                ?: when (chatroomId.uppercase()) {
                    "4E35FB9E-AF7F-4A95-891D-4BB5A434DE7F" -> "General App Chat"
                    "A4D1A8F2-5DF0-4C7D-9F7A-8E2E6B2C4D11" -> "Doctrine / Bible Questions"
                    else -> "Chat Room"
                }
            val encodedId = URLEncoder.encode(chatroomId, Charsets.UTF_8.name())
            // URLEncoder turns spaces into "+", which a path segment would keep literally, so they
            // become %20, for example "Chat Room" becomes "Chat%20Room".
            val encodedTitle = URLEncoder.encode(chatroomTitle, Charsets.UTF_8.name()).replace("+", "%20")
            viewModel.queueNavigation("chatroom/$encodedId/$encodedTitle")
        }
    }
}
