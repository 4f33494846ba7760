package com.telridor.ministers

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import com.telridor.ministers.data.model.AnnouncementItem
import com.telridor.ministers.data.model.ChatroomMessage
import com.telridor.ministers.data.model.Church
import com.telridor.ministers.data.model.TelridorEvent
import com.telridor.ministers.data.model.DocumentLinks
import com.telridor.ministers.data.model.FileExchangeBreadcrumb
import com.telridor.ministers.data.model.FileExchangeFile
import com.telridor.ministers.data.model.FileExchangeFolder
import com.telridor.ministers.data.model.FileItem
import com.telridor.ministers.data.model.MessageConversation
import com.telridor.ministers.data.model.MessageItem
import com.telridor.ministers.data.model.MinisterProfile
import com.telridor.ministers.data.model.MinistersMessage
import com.telridor.ministers.data.model.OnlineUser
import com.telridor.ministers.data.model.RoleBasedMediaCategorySummary
import com.telridor.ministers.data.model.RoleBasedMediaItem
import com.telridor.ministers.data.model.SermonProcessingJob
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.data.session.SessionStore

// Shared state of the view model: the session, profile, loading flags, and the lists and
// caches for churches, events, messages, file exchange, and media. Each piece of
// state is backed by a Compose state holder and exposed through a property.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api = TelridorApi(application)
    private val sessionStore = SessionStore(application)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this call runs
     * after api and sessionStore are set but before session, myProfile and every state holder
     * declared below are initialized.
     */
    init {
        refreshPushTokenIfPossible()
    }

    /**
     * Session and profile are read from the store once, when the view model is built; the private
     * setter leaves this class as the only writer.
     */
    var session by mutableStateOf(sessionStore.readSession())
        private set
    var myProfile by mutableStateOf(sessionStore.readProfile())
        private set

    var globalMessage by mutableStateOf<String?>(null)
        private set
    var pendingApprovalMessage by mutableStateOf<String?>(null)
        private set

    var isRestoringSession by mutableStateOf(false)
        private set
    var isSigningIn by mutableStateOf(false)
        private set
    var isCreatingAccount by mutableStateOf(false)
        private set
    var isSigningOut by mutableStateOf(false)
        private set
    var isChurchesLoading by mutableStateOf(false)
        private set
    var isEventsLoading by mutableStateOf(false)
        private set
    var isDirectoryLoading by mutableStateOf(false)
        private set
    var isConversationsLoading by mutableStateOf(false)
        private set
    var isMessagesLoading by mutableStateOf(false)
        private set
    var isSendingMessage by mutableStateOf(false)
        private set
    var isFileExchangeLoading by mutableStateOf(false)
        private set
    var isUploadingMedia by mutableStateOf(false)
        private set
    var isRoleBasedMediaLoading by mutableStateOf(false)
        private set
    var isAnnouncementsLoading by mutableStateOf(false)
        private set
    var isMinistersMessageLoading by mutableStateOf(false)
        private set
    var isMediaBootstrapLoading by mutableStateOf(false)
        private set
    var mediaBootstrapProgress by mutableStateOf(0f)
        private set
    var mediaBootstrapLabel by mutableStateOf("Preparing media library...")
        private set
    var selectedRoleBasedMediaCategory by mutableStateOf("all")
        private set
    /**
     * Unlike the var properties with private setters, the state lists and maps are exposed as val,
     * so callers can read and also mutate their contents directly.
     */
    val sermonJobs = mutableStateListOf<SermonProcessingJob>()
    var isSermonStudioLoading by mutableStateOf(false)
        private set
    var activeSermonJob by mutableStateOf<SermonProcessingJob?>(null)
        private set

    val onlineUsers = mutableStateListOf<OnlineUser>()
    val chatroomMessages = mutableStateListOf<ChatroomMessage>()
    var isChatLoading by mutableStateOf(false)
        private set
    var pendingNavigation by mutableStateOf<String?>(null)
        private set

    val churches = mutableStateListOf<Church>()
    val events = mutableStateListOf<TelridorEvent>()
    val ministers = mutableStateListOf<MinisterProfile>()
    val conversations = mutableStateListOf<MessageConversation>()
    val messages = mutableStateListOf<MessageItem>()
    /**
     * Each folder's items and its loading flag sit in separate maps with String keys.
     */
    val folderItems = mutableStateMapOf<String, List<FileItem>>()
    val folderLoading = mutableStateMapOf<String, Boolean>()
    val fileExchangeFolders = mutableStateListOf<FileExchangeFolder>()
    val fileExchangeFiles = mutableStateListOf<FileExchangeFile>()
    val fileExchangeBreadcrumbs = mutableStateListOf<FileExchangeBreadcrumb>()
    val roleBasedMediaItems = mutableStateListOf<RoleBasedMediaItem>()
    val roleBasedMediaCategories = mutableStateListOf<RoleBasedMediaCategorySummary>()
    val announcements = mutableStateListOf<AnnouncementItem>()
    var activeAnnouncement by mutableStateOf<AnnouncementItem?>(null)
        private set
    var ministersMessage by mutableStateOf<MinistersMessage?>(null)
        private set
    /**
     * Private cache of media lists keyed by String; only roleBasedMediaItems is exposed to the UI.
     */
    private val roleBasedMediaCache = mutableStateMapOf<String, List<RoleBasedMediaItem>>()
    var fileExchangePath by mutableStateOf("")
        private set
    var canUploadToFileExchange by mutableStateOf(false)
        private set
    var isFileExchangeSuperAdmin by mutableStateOf(false)
        private set
    var myFileExchangeFolderPath by mutableStateOf("")
        private set
    /**
     * Both counters start at zero until a load sets them.
     */
    var unreadCount by mutableStateOf(0)
        private set
    var announcementUnseenCount by mutableStateOf(0)
        private set

    val documentLinks = DocumentLinks.documents

}
