package com.telridor.ministers

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.MessageConversation
import com.telridor.ministers.data.model.MessageItem
import com.telridor.ministers.data.model.MessagingSendMessageResponse
import com.telridor.ministers.data.model.MinisterProfile
import com.telridor.ministers.data.remote.TelridorApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val api = TelridorApi(TelridorFirebase.firestore(application))

    private val conversations = mutableStateListOf<MessageConversation>()
    private val messages = mutableStateListOf<MessageItem>()

    suspend fun loadConversations(force: Boolean = false) {
        val currentSession: FirebaseSession = session ?: return
        // A loaded list is reused unless force is set; an empty list is always fetched again.
        if (conversations.isNotEmpty() && !force) return
        setConversationsLoading(true)
        runCatching { withContext(Dispatchers.IO) { api.fetchConversations(currentSession) } }
            .onSuccess {
                conversations.clear()
                conversations.addAll(it)
                // The unread total is summed over the fresh list, replacing any earlier count.
                setUnreadCount(conversations.sumOf { conversation -> conversation.unreadCount })
            }
            .onFailure { setGlobalMessage("Messages: ${it.message ?: "Unable to load conversations."}") }
        // runCatching catches the failure, so the loading flag is cleared on both outcomes.
        setConversationsLoading(false)
    }

    suspend fun loadConversationMessages(conversationId: Int) {
        val currentSession: FirebaseSession = session ?: return
        setMessagesLoading(true)
        runCatching { withContext(Dispatchers.IO) { api.fetchMessages(currentSession, conversationId) } }
            .onSuccess {
                // The list holds one conversation's messages; loading another replaces them.
                messages.clear()
                messages.addAll(it)
                // Marked read only after its messages load; a failed fetch leaves unread counts
                // unchanged.
                markConversationRead(conversationId)
            }
            .onFailure { setGlobalMessage(it.message ?: "Unable to load messages.") }
        setMessagesLoading(false)
    }

    suspend fun sendMessage(conversationId: Int, text: String): Boolean {
        val currentSession: FirebaseSession = session ?: return false
        // Only trimmed text is sent; blank input returns false before any request or sending flag.
        val cleanText = text.trim()
        if (cleanText.isEmpty()) return false
        setSendingMessage(true)
        val result: Result<MessagingSendMessageResponse> = runCatching {
            withContext(Dispatchers.IO) { api.sendMessage(currentSession, conversationId, cleanText) }
        }
        result.onSuccess {
            messages.add(it.message)
            val index = conversations.indexOfFirst { conversation -> conversation.id == conversationId }
            // A conversation missing from the list is not added here, unlike openConversationWith,
            // which inserts it first.
            if (index >= 0) conversations[index] = it.conversation
        }.onFailure {
            setGlobalMessage(it.message ?: "Unable to send your message.")
        }
        setSendingMessage(false)
        return result.isSuccess
    }

    suspend fun openConversationWith(minister: MinisterProfile): Int? {
        val currentSession: FirebaseSession = session ?: return null
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.createOrOpenDirectConversation(currentSession, minister.id)
            }
        }
        result.onSuccess { conversation ->
            // Replace the conversation if it is already listed, otherwise put it first.
            val existing = conversations.indexOfFirst { it.id == conversation.id }
            if (existing >= 0) conversations[existing] = conversation
            else conversations.add(0, conversation)
        }.onFailure {
            setGlobalMessage(it.message ?: "Unable to open a conversation.")
        }
        // Null means no session or a failed call, whose message is already shown.
        return result.getOrNull()?.id
    }

}
