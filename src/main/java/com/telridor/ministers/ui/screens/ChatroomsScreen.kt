/*
 * Two composable screens driven by a shared MainViewModel: a room list, and a single room that
 * reads and posts messages. ChatroomsScreen shows the fixed rooms in appChatrooms and loads the
 * online-user list once. ChatroomScreen loads a room's messages, reloads them silently every 30
 * seconds and whenever its realtime client calls back, and sends typed text through the view
 * model. Both screens read the view model's lists while composing, so changes to those lists
 * appear here.
 */
package com.telridor.ministers.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.realtime.TelridorRealtimeClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fixed rooms shown in ChatroomsScreen, in this order; each entry's first value is the room id
 * used to load and send messages.
 */
val appChatrooms = listOf(
    AppChatroom("4E35FB9E-AF7F-4A95-891D-4BB5A434DE7F", "General App Chat"),
    AppChatroom("A4D1A8F2-5DF0-4C7D-9F7A-8E2E6B2C4D11", "Doctrine / Bible Questions"),
)

@Composable
fun ChatroomsScreen(navController: NavHostController, viewModel: MainViewModel) {
    // Keyed on Unit, so the fetch runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadOnlineUsers() }

    ScreenScaffold("Chat Rooms", navController) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text("General App Chat Rooms", style = MaterialTheme.typography.titleMedium, color = Color(0xFF007AFF))
            }
            // Each row gets the whole list plus its index rather than the single room.
            items(appChatrooms.size) { index ->
                AppChatroomItem(appChatrooms, navController, index)
            }
            item {
                Text("Online Users", style = MaterialTheme.typography.titleMedium, color = Color(0xFF007AFF), modifier = Modifier.padding(top = 8.dp))
            }
            // items with a size of zero adds no rows, so this placeholder is the only thing shown
            // under the header when the list is empty.
            if (viewModel.onlineUsers.isEmpty()) {
                item {
                    Text(
                        "No online users found yet",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                    )
                }
            }
            // The key falls back to email when id is null; LazyColumn requires keys to be unique,
            // so two users with the same key would fail.
            items(viewModel.onlineUsers.size, key = { index -> viewModel.onlineUsers[index].id?.toString() ?: viewModel.onlineUsers[index].email }) { index ->
                OnlineUserItem(viewModel.onlineUsers, index)
            }
        }
    }
}

@Composable
fun ChatroomScreen(
    navController: NavHostController,
    viewModel: MainViewModel,
    chatroomId: String,
    title: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps a draft across configuration changes, while the plain remember below
    // resets the sending flag.
    var input by rememberSaveable { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    // Keyed on the session token and room id: a new token or room builds a new client, and with no
    // session there is no client.
    val realtimeClient = remember(viewModel.session?.idToken, chatroomId) {
        // The callback given to the client reloads the room silently in this composition's scope,
        // so the reload stops when the screen leaves composition.
        viewModel.session?.let { TelridorRealtimeClient(context, it, chatroomId) { scope.launch { viewModel.loadChatroom(chatroomId, silent = true) } } }
    }
    // When the client changes, onDispose disconnects the old one before the effect connects the
    // new one, so only one client stays connected.
    DisposableEffect(realtimeClient) {
        realtimeClient?.connect()
        onDispose { realtimeClient?.disconnect() }
    }

    // The first load is not silent; after it, the loop reloads silently every 30 seconds. Changing
    // chatroomId or leaving composition cancels the loop at delay.
    LaunchedEffect(chatroomId) {
        viewModel.loadChatroom(chatroomId)
        while (true) {
            delay(30_000)
            viewModel.loadChatroom(chatroomId, silent = true)
        }
    }

    ScreenScaffold(title, navController) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The spinner replaces the list only while loading with no messages yet, so reloads of
            // a room that already has messages keep the list on screen.
            if (viewModel.isChatLoading && viewModel.chatroomMessages.isEmpty()) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // stableId keys keep each row's identity when a reload swaps in a new list.
                    items(viewModel.chatroomMessages.size, key = { index -> viewModel.chatroomMessages[index].stableId }) { index ->
                        ChatroomMessageItem(viewModel.chatroomMessages, viewModel, index)
                    }
                }
            }

            Surface(shadowElevation = 8.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Message $title") },
                        maxLines = 4,
                    )
                    // Disabling the button for blank input or while a send is running blocks
                    // double sends.
                    IconButton(
                        enabled = input.isNotBlank() && !isSending.value,
                        onClick = {
                            isSending.value = true
                            // The view model's scope keeps the send and what it writes on the main thread.
                            viewModel.viewModelScope.launch {
                                // The draft is read when the coroutine starts and sent trimmed;
                                // for example, "  hi " is sent as "hi".
                                val text = input.trim()
                                if (text.isBlank()) return@launch

                                // Only the text length is logged, not the message itself.
                                Log.d("ChatroomSend", "sending message roomId=$chatroomId room=$title textCount=${text.length}")
                                val ok = viewModel.sendChatroomMessage(chatroomId, title, text)
                                Log.d("ChatroomSend", "send result roomId=$chatroomId ok=$ok persisted=${viewModel.lastChatPersistedOnServer}")

                                // A successful send empties the box and reloads silently so the new
                                // message appears without showing the spinner; a failed one keeps the draft.
                                if (ok) {
                                    input = ""
                                    viewModel.loadChatroom(chatroomId, silent = true)
                                } else {
                                    viewModel.showMessage("Message failed to send.")
                                }
                                // Cleared after both outcomes so the button re-enables and shows
                                // the icon again.
                                isSending.value = false
                            }
                        },
                    ) {
                        // While sending, the button content becomes a 22 dp spinner in place of
                        // the send icon.
                        if (isSending.value) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                        }
                    }
                }
            }
        }
    }
}
