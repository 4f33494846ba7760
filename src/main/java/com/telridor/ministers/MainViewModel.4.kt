package com.telridor.ministers

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telridor.ministers.data.model.DocumentSearchResult
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.data.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api = TelridorApi()
    private val sessionStore = SessionStore(application)

    suspend fun sendChatroomMessage(chatroomId: String, title: String, content: String): Boolean {
        val current = session ?: return false
        if (content.isBlank()) return false
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // A missing or blank profile name falls back to the account email.
                val name = myProfile?.name?.takeIf { it.isNotBlank() } ?: current.email
                api.sendChatroomMessage(current, chatroomId, title, name, content)
            }
        }
        // Reload only after a successful send, without a loading indicator.
        if (result.isSuccess) loadChatroom(chatroomId, silent = true)
        result.exceptionOrNull()?.let { setGlobalMessage(it.message ?: "Unable to send message.") }
        return result.isSuccess
    }

    suspend fun searchDocuments(query: String): Result<List<DocumentSearchResult>> = runCatching {
        // Fails inside runCatching, so a short query comes back as a failed Result rather than an
        // exception. Length is checked after trimming, but the untrimmed query is sent.
        require(query.trim().length >= 2) { "Enter at least two characters." }
        withContext(Dispatchers.IO) {
            api.searchDocuments(query)
        }
    }

    fun isSignedIn(): Boolean = session != null

    fun loadInitialData() {
        viewModelScope.launch {
            restoreSession()
        }
    }

    suspend fun restoreSession() {
        // With nothing stored, the restoring flag is never set.
        val stored = sessionStore.readSession() ?: return
        setRestoringSession(true)
        runCatching {
            withContext(Dispatchers.IO) {
                val refreshed = api.refreshSession(stored)
                // Accounts still awaiting approval cannot resume their session
                if (refreshed.role.trim().lowercase() == "pending") {
                    throw IllegalStateException("PENDING_APPROVAL")
                }
                api.registerCurrentDevice(refreshed, deviceName(), sessionStore.readPushToken())
                refreshed
            }
        }.onSuccess { fresh ->
            setSession(fresh)
            sessionStore.saveSession(fresh)
            refreshSignedInData()
            refreshPushTokenIfPossible()
        }.onFailure { e ->
            clearSession()
            // Must match the message thrown above; any other failure, network errors included, is
            // treated as an expired session.
            if (e.message == "PENDING_APPROVAL") {
                setPendingApprovalMessage("Your account is pending approval.")
            } else {
                setGlobalMessage("Your saved session expired. Please sign in again.")
            }
        }
        // Reached after both success and failure, so the restoring flag is always cleared once
        // set.
        setRestoringSession(false)
    }

}
