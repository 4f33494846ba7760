package com.telridor.ministers

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.telridor.ministers.data.model.AnnouncementItem
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.MinistersMessage
import com.telridor.ministers.data.remote.TelridorApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api: TelridorApi = TelridorApi()

    private val announcements: SnapshotStateList<AnnouncementItem> = mutableStateListOf()

    suspend fun loadAnnouncements(force: Boolean, presentIfNeeded: Boolean = false) {
        val current = session ?: return
        // A non-empty list counts as cached; without force only the active item may be chosen,
        // with no fetch.
        if (announcements.isNotEmpty() && !force) {
            if (presentIfNeeded && activeAnnouncement == null) {
                activeAnnouncement = announcements.firstOrNull { !it.seen }
            }
            return
        }
        isAnnouncementsLoading = true
        runCatching {
            withContext(Dispatchers.IO) { api.fetchAnnouncements(current, true) }
        }.onSuccess { items ->
            announcements.clear()
            // Newest first, so firstOrNull picks the most recent unseen announcement.
            announcements.addAll(items.sortedByDescending { it.createdAtMillis })
            announcementUnseenCount = announcements.count { !it.seen }
            if (presentIfNeeded && activeAnnouncement == null) {
                activeAnnouncement = announcements.firstOrNull { !it.seen }
            }
        }.onFailure { error ->
            globalMessage = "Announcements: ${error.message ?: "Unable to load announcements."}"
        }
        // Reached after success or failure, since runCatching keeps errors from escaping.
        isAnnouncementsLoading = false
    }

    suspend fun dismissActiveAnnouncement() {
        val current = session
        // Without a session the item is cleared locally and nothing is sent.
        if (current == null) {
            activeAnnouncement = null
            return
        }

        val announcement = activeAnnouncement ?: return
        if (!announcement.seen) {
            // A failed read mark is ignored, so dismissal still clears the item and reloads.
            runCatching {
                withContext(Dispatchers.IO) {
                    api.markAnnouncementRead(current, announcement.id)
                }
            }
        }

        activeAnnouncement = null
        // Reload with force so the seen flags and unseen count reflect the read mark;
        // presentIfNeeded stays false so the next unseen item is not popped up right after a
        // dismissal.
        loadAnnouncements(force = true, presentIfNeeded = false)
    }

    suspend fun loadMinistersMessage(force: Boolean = false) {
        val current = session ?: return
        if (ministersMessage != null && !force) return

        isMinistersMessageLoading = true
        runCatching {
            withContext(Dispatchers.IO) { api.fetchMinistersMessage(current) }
        }.onSuccess { message ->
            ministersMessage = message
        }.onFailure { error ->
            globalMessage = "Ministers message: ${error.message ?: "Unable to load the ministers message."}"
        }
        isMinistersMessageLoading = false
    }

    fun dismissMessage() {
        globalMessage = null
    }

    fun clearPendingApprovalMessage() {
        pendingApprovalMessage = null
    }

    fun showMessage(message: String) {
        globalMessage = message
    }

    private suspend fun refreshSignedInData() {
        loadChurches(force = true)
        loadEvents(force = true)
        loadProfile(force = true)
        loadMinisters(force = true)
        loadConversations(force = true)
        loadAnnouncements(force = true)
        loadMinistersMessage(force = true)
        ensureRoleBasedMediaPreloaded(force = true)
    }
}
