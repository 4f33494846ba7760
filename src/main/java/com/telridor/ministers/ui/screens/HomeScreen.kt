/*
 * Draws the signed-in home screen and the announcements list. HomeScreen reacts to the view
 * model's session through two effects: one loads announcements while signed in, and the other
 * leaves for sign-in once signed out. It reads listening history from a PlaybackHistoryStore as
 * state. From top to bottom, its list shows an optional message to ministers, quick-link buttons
 * with unread counts, Continue Listening rows when there is history, one card per homeCards entry,
 * and links to the public website. AnnouncementsScreen forces a reload on entry and shows a
 * loading or empty row only while its list is empty.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Church
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.media.PlaybackHistoryStore

/** One card per section; each title is one that HomeCardClickAction opens. */
internal val homeCards = listOf(
    HomeCardSpec("Ministers Directory", "Find and message ministers", Icons.Default.People),
    HomeCardSpec("Chat Rooms", "Live community conversation", Icons.Default.Forum),
    HomeCardSpec("Listen & Watch", "Sermons, songs, videos and documents", Icons.Default.Headphones),
    HomeCardSpec("Sermon Studio", "Record, store and transcribe sermons", Icons.Default.Mic),
    HomeCardSpec("Preacher's Companion Bible", "Read, search, highlight and take notes", Icons.Default.Book),
    HomeCardSpec("My Subjects & Notes", "Your subjects, notes and highlights", Icons.Default.StickyNote2),
    HomeCardSpec("File Exchange", "Share files with the network", Icons.Default.Folder),
    HomeCardSpec("Finance Reports", "Reports in the File Exchange", Icons.Default.AccountBalance),
    HomeCardSpec("Churches", "Churches and their service times", Icons.Default.Church),
    HomeCardSpec("Events", "Upcoming events", Icons.Default.Event),
)

/**
 * Base address of the footer links; the how-to, support and donate buttons append their paths to
 * it.
 */
private const val WEBSITE = "https://public-site.example"

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(navController: NavHostController, viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so one store serves every recomposition of this screen; collecting its items as
    // state redraws the Continue Listening rows whenever history changes.
    val playbackHistoryStore = remember { PlaybackHistoryStore(context) }
    val history by playbackHistoryStore.items.collectAsState()

    // Home is where unseen announcements pop up.
    LaunchedEffect(viewModel.session) {
        // Keyed on session, so this runs again each time the session changes, and it loads only
        // while signed in.
        if (viewModel.isSignedIn()) viewModel.loadAnnouncements(presentIfNeeded = true)
    }
    // Signing out, here or anywhere, returns to sign-in.
    LaunchedEffect(viewModel.session) {
        if (!viewModel.isSignedIn()) {
            // popUpTo(0) with inclusive pops every destination off the back stack, so Back cannot
            // return to home after sign-out.
            navController.navigate("sign_in") { popUpTo(0) { inclusive = true } }
        }
    }

    // The sign-out action only calls signOut; the move to sign-in then relies on the session
    // effect above seeing the changed session.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Telridor Ministers") },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                actions = {
                    IconButton(onClick = { viewModel.signOut() }, content = ScreenContent.signOutIcon)
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shown only when the title or the body has text; a blank title falls back to a fixed
            // heading, so a message with only a body still gets one.
            viewModel.ministersMessage?.takeIf { it.title.isNotBlank() || it.message.isNotBlank() }?.let { message ->
                item { InfoCard(message.title.ifBlank { "Message to Ministers" }, message.message) }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { navController.navigate("messages") }) {
                        // The count appears only above zero: 3 unread shows "Messages (3)", and 0
                        // shows plain "Messages".
                        Text(if (viewModel.unreadCount > 0) "Messages (${viewModel.unreadCount})" else "Messages")
                    }
                    OutlinedButton(onClick = { navController.navigate("announcements") }) {
                        Text(if (viewModel.announcementUnseenCount > 0) "Announcements (${viewModel.announcementUnseenCount})" else "Announcements")
                    }
                    OutlinedButton(onClick = { navController.navigate("documents") }) { Text("Documents") }
                    OutlinedButton(onClick = { navController.navigate("document_search") }) { Text("Search Documents") }
                }
            }
            // With empty history, the heading and the rows are left out rather than shown empty.
            if (history.isNotEmpty()) {
                item {
                    Row {
                        Text("Continue Listening", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        TextButton(onClick = { navController.navigate("media") }, content = ScreenContent.seeAllButtonContent)
                    }
                }
                // One row per history entry, each built from the whole list and its index.
                items(history.size) { index -> UnifiedHomeItem(history, scope, viewModel, navController)(this, index) }
            }
            // Cards appear in homeCards order, each looked up by index.
            items(homeCards.size) { index -> UnifiedHomeItemContent(homeCards, navController)(this, index) }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // openUrl shows a toast instead of failing when no app can open the link.
                    TextButton(onClick = { context.openUrl("$WEBSITE/how-to-guide") }, content = ScreenContent.howToGuideButtonContent)
                    TextButton(onClick = { context.openUrl("$WEBSITE/support") }, content = ScreenContent.supportButtonContent)
                    TextButton(onClick = { context.openUrl(WEBSITE) }, content = ScreenContent.websiteButtonContent)
                    TextButton(onClick = { context.openUrl("$WEBSITE/donate") }, content = ScreenContent.donateButtonContent)
                }
            }
        }
    }
}

@Composable
fun AnnouncementsScreen(navController: NavHostController, viewModel: MainViewModel) {
    // Keyed on Unit, so it forces one reload each time this screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadAnnouncements(force = true) }
    ScreenScaffold("Announcements", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                // The loading row shows only while the list is empty, so announcements already
                // held stay visible during the forced reload.
                viewModel.isAnnouncementsLoading && viewModel.announcements.isEmpty() ->
                    item(content = ScreenContent.loadingAnnouncementsItem)
                // Reached when no load is running and the list is still empty; otherwise rows are
                // keyed by id, so each keeps its identity when the list changes.
                viewModel.announcements.isEmpty() -> item(content = ScreenContent.noAnnouncementsItem)
                else -> items(viewModel.announcements.size, key = AnnouncementsKeyAt({ it.id }, viewModel.announcements)) { index ->
                    AnnouncementsItemContent(viewModel.announcements)(this, index)
                }
            }
        }
    }
}
