package com.telridor.ministers

import android.app.Application
import android.os.Build
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telridor.ministers.data.model.AnnouncementItem
import com.telridor.ministers.data.model.TelridorEvent
import com.telridor.ministers.data.model.FileExchangeBreadcrumb
import com.telridor.ministers.data.model.FileExchangeFile
import com.telridor.ministers.data.model.FileExchangeFolder
import com.telridor.ministers.data.model.FileExchangeListingResponse
import com.telridor.ministers.data.model.MessageConversation
import com.telridor.ministers.data.model.MessageItem
import com.telridor.ministers.data.model.MinisterProfile
import com.telridor.ministers.data.model.RoleBasedMediaCategorySummary
import com.telridor.ministers.data.model.RoleBasedMediaItem
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.data.session.SessionStore
import com.telridor.ministers.push.FirebasePushManager
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)
    private val api = TelridorApi()

    private val ministers = mutableStateListOf<MinisterProfile>()
    val conversations = mutableStateListOf<MessageConversation>()
    private val messages = mutableStateListOf<MessageItem>()
    private val fileExchangeFolders = mutableStateListOf<FileExchangeFolder>()
    private val fileExchangeFiles = mutableStateListOf<FileExchangeFile>()
    private val fileExchangeBreadcrumbs = mutableStateListOf<FileExchangeBreadcrumb>()
    private val roleBasedMediaItems = mutableStateListOf<RoleBasedMediaItem>()
    private val roleBasedMediaCategories = mutableStateListOf<RoleBasedMediaCategorySummary>()
    private val announcements = mutableStateListOf<AnnouncementItem>()
    private val roleBasedMediaCache = mutableStateMapOf<String, List<RoleBasedMediaItem>>()

    private fun applyFileExchangeListing(listing: FileExchangeListingResponse) {
        // Each listing replaces every file-exchange field, so nothing from the previous folder
        // remains.
        fileExchangePath = listing.currentPath
        fileExchangeFolders.clear()
        fileExchangeFolders.addAll(listing.folders)
        fileExchangeFiles.clear()
        fileExchangeFiles.addAll(listing.files)
        fileExchangeBreadcrumbs.clear()
        fileExchangeBreadcrumbs.addAll(listing.breadcrumbs)
        canUploadToFileExchange = listing.canUploadHere
        fileExchangeSuperAdmin = listing.isSuperAdmin
        myFileExchangeFolderPath = listing.myFolderPath
    }

    private fun markConversationRead(conversationId: Int) {
        // Without a session, neither the remote call nor the local unread reset happens.
        val activeSession = session ?: return
        viewModelScope.launch {
            // The local unread state is cleared even if the remote call fails.
            runCatching {
                withContext(Dispatchers.IO) {
                    api.markConversationRead(activeSession, conversationId)
                }
            }
            conversations.replaceAll {
                if (it.id == conversationId) it.copy(unreadCount = 0) else it
            }
            // The total is recomputed from all conversations instead of subtracting, so it stays
            // consistent with the list.
            unreadCount = conversations.sumOf { it.unreadCount }
        }
    }

    private fun clearSession() {
        session = null
        myProfile = null
        ministers.clear()
        conversations.clear()
        messages.clear()
        fileExchangeFolders.clear()
        fileExchangeFiles.clear()
        fileExchangeBreadcrumbs.clear()
        roleBasedMediaItems.clear()
        roleBasedMediaCategories.clear()
        roleBasedMediaCache.clear()
        announcements.clear()
        activeAnnouncement = null
        ministersMessage = null
        announcementUnseenCount = 0
        pendingApprovalMessage = null
        mediaBootstrapLoading = false
        mediaBootstrapProgress = 0f
        mediaBootstrapLabel = "Preparing media library..."
        selectedRoleBasedMediaCategory = "all"
        fileExchangePath = ""
        canUploadToFileExchange = false
        fileExchangeSuperAdmin = false
        myFileExchangeFolderPath = ""
        unreadCount = 0
        // The in-memory state is reset first, then the persisted session is removed.
        sessionStore.clearSession()
    }

    private fun refreshPushTokenIfPossible() {
        FirebasePushManager.refreshAndSync(
            context = getApplication(),
            sessionStore = sessionStore,
            api = api,
            currentSession = { session },
            deviceNameResolver = { deviceName() }
        )
    }

    /**
     * Ids with no request type, such as "privateMedia", give null.
     */
    private fun mediaRequestType(categoryId: String): String? {
        return when (categoryId) {
            "songs", "sermonAudio" -> "audio"
            "video" -> "video"
            "document" -> "document"
            else -> null
        }
    }

    /**
     * Only these three ids carry a category, so "video" and "document" give null.
     */
    private fun mediaRequestCategory(categoryId: String): String? {
        return when (categoryId) {
            "songs" -> "song"
            "sermonAudio" -> "sermon_audio"
            "privateMedia" -> "private"
            else -> null
        }
    }

    private fun mediaCategoryLoadOrder(categories: List<RoleBasedMediaCategorySummary>): List<String> {
        val preferred = listOf("sermonAudio", "songs", "video", "document", "privateMedia")
        val available = categories
            .map { it.id }
            .filter { it != "all" }
        // Known ids come first in the fixed preferred order, then any other server ids in their
        // server order, and "all" is dropped. For example, categories all, video, extra, songs
        // give songs, video, extra.
        return preferred.filter { it in available} + available.filter { it !in preferred}
    }

    private fun mediaCategoryLabel(categoryId: String): String {
        return when (categoryId) {
            "songs" -> "songs"
            "video" -> "videos"
            "document" -> "documents"
            "sermonAudio" -> "sermon audio"
            "privateMedia" -> "private media"
            else -> "media"
        }
    }

    private suspend fun updateMediaBootstrapState(progress: Float, label: String) {
        // Progress is held in state the UI reads, so it is written on the main thread even when
        // the caller runs on IO.
        withContext(Dispatchers.Main) {
            // Out-of-range progress is clamped, so 1.3 shows as full.
            mediaBootstrapProgress = progress.coerceIn(0f, 1f)
            mediaBootstrapLabel = label
        }
    }

    private fun earliestEventDate(event: TelridorEvent): LocalDate? {
        val serviceDate = event.serviceTimes.mapNotNull { parseIsoDate(it.date) }.minOrNull()
        // Service-time dates win whenever any of them parses, so startDate and endDate are used
        // only when none does. The earliest date falls back to startDate before endDate.
        return serviceDate ?: parseIsoDate(event.startDate) ?: parseIsoDate(event.endDate)
    }

    private fun latestEventDate(event: TelridorEvent): LocalDate? {
        val serviceDate = event.serviceTimes.mapNotNull { parseIsoDate(it.date) }.maxOrNull()
        // This mirrors earliestEventDate but takes the latest service date and prefers endDate
        // over startDate.
        return serviceDate ?: parseIsoDate(event.endDate) ?: parseIsoDate(event.startDate)
    }

    private fun parseIsoDate(value: String?): LocalDate? {
        // Null, blank or non-ISO (yyyy-MM-dd) text all give null instead of throwing.
        if (value.isNullOrBlank()) return null
        return try {
            LocalDate.parse(value)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * trim drops the separating space when MODEL is blank.
     */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

}
