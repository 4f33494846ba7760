/*
 * Two screens read MainViewModel's messaging state: the conversation list and one conversation's
 * thread with a composer. Each starts its load in a LaunchedEffect, then reads the view model's
 * lists, counts and loading flags directly, so recompositions follow the view model. The thread
 * screen sends through sendConversationDraft, which receives the draft's MutableState itself
 * rather than its text.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import kotlinx.coroutines.launch

@Composable
fun MessagesScreen(navController: NavHostController, viewModel: MainViewModel) {
    // Fetched again on every visit, so new messages and unread counts show.
    LaunchedEffect(Unit) { viewModel.loadConversations(force = true) }
    val conversations = viewModel.conversations

    ScreenScaffold("Messages", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (viewModel.unreadCount > 0) {
                item { Text("${viewModel.unreadCount} unread", style = MaterialTheme.typography.titleSmall) }
            }
            when {
                // The loading row only replaces an empty list; on a forced reload with
                // conversations already shown, the old rows stay until the new ones arrive.
                viewModel.isConversationsLoading && conversations.isEmpty() -> item { LoadingState("Loading conversations...") }
                conversations.isEmpty() -> item { EmptyState("No conversations yet. Message a minister from the directory.") }
                else -> items(
                    conversations.size,
                    contentType = MessagesItemContentType(MessagesDefaultContentType, conversations),
                ) { index -> MessagesConversationItem(conversations, navController)(this, index) }
            }
        }
    }
}

@Composable
fun ConversationScreen(navController: NavHostController, viewModel: MainViewModel, conversationId: Int) {
    val scope = rememberCoroutineScope()
    // Held as a saveable MutableState object rather than a delegated var, so the send coroutine
    // can read and change it after this composition.
    val draft = rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Loading the messages also marks the conversation read.
    LaunchedEffect(conversationId) { viewModel.loadConversationMessages(conversationId) }
    // The newest message, at the bottom, stays in view.
    LaunchedEffect(viewModel.messages.size) {
        // Keyed on the message count, so each new message scrolls again; with 12 messages this
        // jumps to index 11. The empty check avoids scrolling to index -1.
        if (viewModel.messages.isNotEmpty()) listState.scrollToItem(viewModel.messages.size - 1)
    }
    // The title comes from the loaded conversation list; a missing conversation and a blank title
    // both give "Conversation".
    val title = viewModel.conversations.firstOrNull { it.id == conversationId }?.title?.ifBlank { null } ?: "Conversation"

    ScreenScaffold(title, navController) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The loading placeholder takes the same weight as the list would, so the composer
            // stays at the bottom.
            if (viewModel.isMessagesLoading) {
                Column(Modifier.weight(1f)) { LoadingState("Loading messages...") }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // Messages without an id are keyed by their hash code instead.
                    items(
                        viewModel.messages.size,
                        key = ConversationKeyAt({ it.id ?: it.hashCode() }, viewModel.messages),
                        contentType = ConversationContentTypeAt(ConversationDefaultContentType, viewModel.messages),
                    ) { index -> ConversationItemContent(viewModel.messages, viewModel)(this, index) }
                }
            }
            // The composer sits outside the loading switch, so a draft can be typed while messages
            // load.
            Surface(shadowElevation = 8.dp) {
                // The send button is disabled while a send runs, so repeated taps do not start
                // overlapping sends.
                Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = ScreenContent.messagePlaceholder,
                        maxLines = 4,
                    )
                    // Blank drafts are refused by sendMessage; a failed send keeps the draft.
                    IconButton(
                        onClick = { scope.launch { sendConversationDraft(viewModel, conversationId, draft) } },
                        enabled = !viewModel.isSendingMessage,
                        modifier = Modifier.semantics { contentDescription = "Send" },
                        content = ScreenContent.sendIcon,
                    )
                }
            }
        }
    }
}
