package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda here captures no state, so one shared instance serves every composition. Passing the
 * same instance each time lets Compose skip recomposing that content. Anything that needs a
 * changing value must not be added here.
 */
internal object `ComposableSingletons$ScreensKt` {

    val `lambda$212240011`: @Composable () -> Unit = {
        Text("Email")
    }

    val `lambda$426412226`: @Composable () -> Unit = {
        Text("Password")
    }

    /**
     * RowScope receivers make these lambdas usable only as button-style content that lays its
     * children out in a row.
     */
    val `lambda$_409705501`: @Composable RowScope.() -> Unit = {
        Text("Create Account")
    }

    val `lambda$1285447046`: @Composable () -> Unit = {
        Text("Full Name")
    }

    val `lambda$789888879`: @Composable () -> Unit = {
        Text("Email")
    }

    val `lambda$1235426190`: @Composable () -> Unit = {
        Text("Phone")
    }

    val `lambda$1680963501`: @Composable () -> Unit = {
        Text("Address")
    }

    val `lambda$2126500812`: @Composable () -> Unit = {
        Text("Password")
    }

    val `lambda$_1722929173`: @Composable () -> Unit = {
        Text("Confirm Password")
    }

    val `lambda$_93744965`: @Composable RowScope.() -> Unit = {
        Text("Back To Sign In")
    }

    val `lambda$_677590181`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, "Sign out", tint = MaterialTheme.colorScheme.onPrimary)
    }

    val `lambda$_418734488`: @Composable RowScope.() -> Unit = {
        Text("See All")
    }

    val `lambda$_908187026`: @Composable RowScope.() -> Unit = {
        Text("How-To Guide")
    }

    val `lambda$1282760343`: @Composable RowScope.() -> Unit = {
        Text("Support")
    }

    val `lambda$_1055831719`: @Composable RowScope.() -> Unit = {
        Text("Open TELRIDOR Website")
    }

    val `lambda$1154336901`: @Composable () -> Unit = {
        Text("Search ministers")
    }

    /**
     * The icon has no content description because the Text beside it already labels the button.
     * The 8.dp spacer keeps the icon and label apart.
     */
    val `lambda$1119628270`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Call, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Call")
    }

    val `lambda$_1310253019`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Email, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Email")
    }

    val `lambda$_2087455379`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ChatBubble, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Message Minister")
    }

    val `lambda$_653021969`: @Composable () -> Unit = {
        Text("Type a message")
    }

    val `lambda$_2040591665`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
    }

    val `lambda$578251230`: @Composable () -> Unit = {
        Text("Search churches")
    }

    val `lambda$1072358995`: @Composable RowScope.() -> Unit = {
        Text("Open Map")
    }

    val `lambda$_1092808753`: @Composable () -> Unit = {
        Text("Search approved media")
    }

    val `lambda$293507981`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    val `lambda$_180858886`: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    /**
     * This icon carries its own description because nothing else here labels it for accessibility
     * services.
     */
    val `lambda$1523936686`: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "Remove from listening history")
    }

    /**
     * LazyItemScope receivers limit these lambdas to single item slots inside a lazy list.
     * Loading, empty and info rows are each one list item.
     */
    val `lambda$_90651722`: @Composable LazyItemScope.() -> Unit = {
        LoadingState("Loading media...")
    }

    val `lambda$_476512033`: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No media is available for this role right now.")
    }

    val `lambda$_1084531366`: @Composable LazyItemScope.() -> Unit = {
        InfoCard("Browse By Section", "Use the top bar to jump straight into sermons, songs, videos, documents, and special collections.")
    }

    /**
     * This has the same text as the earlier "How-To Guide" lambda but is a separate instance, so
     * editing one label leaves the other unchanged. The same applies to "Support" and "Email".
     */
    val `lambda$_409348010`: @Composable RowScope.() -> Unit = {
        Text("How-To Guide")
    }

    val `lambda$2000852621`: @Composable RowScope.() -> Unit = {
        Text("Support")
    }

    val `lambda$_1663938649`: @Composable LazyItemScope.() -> Unit = {
        LoadingState("Loading announcements...")
    }

    val `lambda$_1318656994`: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No announcements are available right now.")
    }

    val `lambda$1508169325`: @Composable LazyItemScope.() -> Unit = {
        LoadingState("Loading folder...")
    }

    val `lambda$_819761052`: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No files are available in this folder right now.")
    }

    val `lambda$_1173807112`: @Composable RowScope.() -> Unit = {
        Text("Donate")
    }

    val `lambda$_963847324`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}
