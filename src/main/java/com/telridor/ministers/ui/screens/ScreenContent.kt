/*
 * Holds the fixed text and icon content that the screens pass into Compose slot parameters, each
 * as a composable lambda stored in a singleton. The lambda types match the slots they fill. Plain
 * `() -> Unit` is used for labels, placeholders and icons. `RowScope` receivers are used for
 * button content. `LazyItemScope` receivers are used for single lazy-list items. Because the
 * lambdas are created once, when the object initializes, every screen that uses one passes the
 * same instance on each recomposition instead of building a new lambda each time.
 */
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
 * Every member is a read-only val with no inputs, so the text shown is fixed here and cannot vary
 * by caller or state.
 */
internal object ScreenContent {

    /**
     * Renders the same text as signUpEmailLabel but is a separate instance, so either form's label
     * can be changed without affecting the other.
     */
    val signInEmailLabel: @Composable () -> Unit = {
        Text("Email")
    }

    val signInPasswordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    /**
     * The RowScope receiver lets this be passed directly as a Material 3 Button's content, whose
     * children are laid out in a row.
     */
    val createAccountButtonContent: @Composable RowScope.() -> Unit = {
        Text("Create Account")
    }

    val fullNameLabel: @Composable () -> Unit = {
        Text("Full Name")
    }

    val signUpEmailLabel: @Composable () -> Unit = {
        Text("Email")
    }

    val phoneLabel: @Composable () -> Unit = {
        Text("Phone")
    }

    val addressLabel: @Composable () -> Unit = {
        Text("Address")
    }

    val signUpPasswordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    val confirmPasswordLabel: @Composable () -> Unit = {
        Text("Confirm Password")
    }

    val backToSignInButtonContent: @Composable RowScope.() -> Unit = {
        Text("Back To Sign In")
    }

    /**
     * The tint reads the theme when composed, so it follows theme changes. The "Sign out"
     * description is the accessibility label, since this icon has no text beside it. The
     * auto-mirrored icon flips in right-to-left layouts.
     */
    val signOutIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, "Sign out", tint = MaterialTheme.colorScheme.onPrimary)
    }

    val seeAllButtonContent: @Composable RowScope.() -> Unit = {
        Text("See All")
    }

    val howToGuideButtonContent: @Composable RowScope.() -> Unit = {
        Text("How-To Guide")
    }

    val supportButtonContent: @Composable RowScope.() -> Unit = {
        Text("Support")
    }

    val websiteButtonContent: @Composable RowScope.() -> Unit = {
        Text("Open TELRIDOR Website")
    }

    val searchMinistersLabel: @Composable () -> Unit = {
        Text("Search ministers")
    }

    /**
     * The icon's description is null because the "Call" text beside it already labels the button,
     * so assistive services do not announce it twice. The 8 dp spacer keeps the icon and text
     * apart inside the button's row. The email and message buttons below follow the same layout.
     */
    val callButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Call, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Call")
    }

    val emailButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Email, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Email")
    }

    val messageMinisterButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ChatBubble, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Message Minister")
    }

    val messagePlaceholder: @Composable () -> Unit = {
        Text("Type a message")
    }

    val sendIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
    }

    val searchChurchesLabel: @Composable () -> Unit = {
        Text("Search churches")
    }

    val openMapButtonContent: @Composable RowScope.() -> Unit = {
        Text("Open Map")
    }

    val searchMediaLabel: @Composable () -> Unit = {
        Text("Search approved media")
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    val clearHistoryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    /**
     * The icon has no visible text, so its description is the only label that assistive services
     * can announce for the removal action.
     */
    val removeFromHistoryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "Remove from listening history")
    }

    /**
     * The LazyItemScope receiver matches the content parameter of LazyListScope.item, so a list
     * can show this as a single row while loading. The item builders below follow the same pattern
     * for empty and informational rows.
     */
    val loadingMediaItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState("Loading media...")
    }

    val noMediaItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No media is available for this role right now.")
    }

    val browseBySectionItem: @Composable LazyItemScope.() -> Unit = {
        InfoCard("Browse By Section", "Use the top bar to jump straight into sermons, songs, videos, documents, and special collections.")
    }

    val loadingAnnouncementsItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState("Loading announcements...")
    }

    val noAnnouncementsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No announcements are available right now.")
    }

    val loadingFolderItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState("Loading folder...")
    }

    val emptyFolderItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No files are available in this folder right now.")
    }

    val donateButtonContent: @Composable RowScope.() -> Unit = {
        Text("Donate")
    }

    /**
     * Auto-mirrored, so the arrow points the other way in right-to-left layouts, and "Back" is its
     * accessibility label.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}
