package com.telridor.ministers

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import com.telridor.ministers.data.model.ChatroomMessage
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.OnlineUser
import com.telridor.ministers.data.model.SermonProcessingJob
import com.telridor.ministers.data.remote.TelridorApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api = TelridorApi()
    private val chatroomMessages = mutableStateListOf<ChatroomMessage>()
    private val onlineUsers = mutableStateListOf<OnlineUser>()
    private val sermonJobs = mutableStateListOf<SermonProcessingJob>()

    suspend fun refreshSermonJob(jobId: String) {
        val currentSession = session ?: return
        val fetched = runCatching {
            withContext(Dispatchers.IO) { api.fetchSermonJob(currentSession, jobId) }
        }
        fetched.onSuccess { job ->
            setActiveSermonJob(job)
            // Only a job already listed is replaced; an unlisted job still becomes active but is
            // never appended.
            val existingIndex = sermonJobs.indexOfFirst { it.jobId == job.jobId }
            if (existingIndex >= 0) {
                sermonJobs[existingIndex] = job
            }
        }
    }

    fun queueNavigation(route: String) {
        setPendingNavigation(route)
    }

    fun consumePendingNavigation() {
        setPendingNavigation(null)
    }

    suspend fun loadOnlineUsers() {
        val loaded = runCatching {
            withContext(Dispatchers.IO) { api.fetchOnlineUsers() }
        }
        // A failed fetch keeps the previous list.
        loaded.onSuccess { users ->
            onlineUsers.clear()
            onlineUsers.addAll(users)
        }
    }

    suspend fun loadChatroom(chatroomId: String, silent: Boolean = false) {
        // Returning before the loading flag is set means a missing session never leaves chat
        // loading on.
        val currentSession = session ?: return
        // Silent reloads change neither the loading flag nor the global message, so their failures
        // go unreported.
        if (!silent) {
            setChatLoading(true)
        }
        val loaded = runCatching {
            withContext(Dispatchers.IO) { api.fetchChatroomMessages(currentSession, chatroomId) }
        }
        loaded.onSuccess { messages ->
            chatroomMessages.clear()
            chatroomMessages.addAll(messages)
        }.onFailure { error ->
            if (!silent) {
                setGlobalMessage(error.message ?: "Unable to load chatroom.")
            }
        }
        if (!silent) {
            setChatLoading(false)
        }
    }
}
