/*
 * Holds the app's signed-in state and each screen's data as Compose state, and moves data between
 * the UI, the api object and SessionStore. Most loaders read the current session and return early
 * without one, set a loading flag, and run the network call on Dispatchers.IO inside runCatching.
 * Back on the caller's context they replace a list or value on success, or set globalMessage on
 * failure. Sign-in and session restore both end in refreshSignedInData, which force-reloads the
 * signed-in data. Sign-out and failed restores go through clearSession. Media lists are cached per
 * category and reused only while their links stay fresh.
 */
package com.telridor.ministers

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.telridor.ministers.data.model.AnnouncementItem
import com.telridor.ministers.data.model.ChatroomMessage
import com.telridor.ministers.data.model.Church
import com.telridor.ministers.data.model.TelridorEvent
import com.telridor.ministers.data.model.DocumentLink
import com.telridor.ministers.data.model.DocumentLinks
import com.telridor.ministers.data.model.DocumentSearchResult
import com.telridor.ministers.data.model.FileExchangeBreadcrumb
import com.telridor.ministers.data.model.FileExchangeFile
import com.telridor.ministers.data.model.FileExchangeFolder
import com.telridor.ministers.data.model.FileExchangeListingResponse
import com.telridor.ministers.data.model.FileItem
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.MessageConversation
import com.telridor.ministers.data.model.MessageItem
import com.telridor.ministers.data.model.MessagingSendMessageResponse
import com.telridor.ministers.data.model.MinisterProfile
import com.telridor.ministers.data.model.MinistersMessage
import com.telridor.ministers.data.model.OnlineUser
import com.telridor.ministers.data.model.RoleBasedMediaCategorySummary
import com.telridor.ministers.data.model.RoleBasedMediaItem
import com.telridor.ministers.data.model.RoleBasedMediaSummaryResponse
import com.telridor.ministers.data.model.SermonProcessingJob
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.data.session.SessionStore
import com.telridor.ministers.push.FirebasePushManager
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

// Shared state of the view model: the session, profile, loading flags, and the lists and
// caches for churches, events, messages, file exchange, and media. Each piece of
// state is backed by a Compose state holder and exposed through a property.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Network client used by every loader and action below. It is also handed to
     * FirebasePushManager for syncing the push token.
     */
    private val api = TelridorApi(application)
    /**
     * Persists the session, profile and push token across launches. session and myProfile start
     * from its stored values, and clearSession wipes its stored session.
     */
    private val sessionStore = SessionStore(application)

    /**
     * Starts a push-token refresh when the view model is created. The current session reaches the
     * push manager only as a lambda, so it is read when the manager calls it.
     */
    init {
        refreshPushTokenIfPossible()
    }

    /**
     * Null means signed out; isSignedIn and most loaders test it. It is seeded from SessionStore,
     * so a stored session is visible before restoreSession finishes refreshing it.
     */
    var session by mutableStateOf(sessionStore.readSession())
        private set
    /**
     * Seeded from SessionStore. loadProfile skips the fetch while this is non-null unless forced,
     * and sendChatroomMessage uses its name as the sender.
     */
    var myProfile by mutableStateOf(sessionStore.readProfile())
        private set

    /**
     * A single user-facing notice. Loaders overwrite it on failure and a few actions set it on
     * success, so only the latest message survives until dismissMessage clears it.
     */
    var globalMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Set only on the pending-approval paths of restoreSession, signIn and createPendingAccount.
     * clearSession resets it, so those paths assign it after calling clearSession.
     */
    var pendingApprovalMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Each busy flag is set true before its call and false after it, on success and failure alike,
     * because runCatching does not rethrow.
     */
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
    /**
     * Progress of the media preload, from 0 to 1. fetchMediaBootstrap updates it once per fetched
     * list, and it goes back to 0 with the default label when the preload ends or the session is
     * cleared.
     */
    var mediaBootstrapProgress by mutableStateOf(0f)
        private set
    var mediaBootstrapLabel by mutableStateOf("Preparing media library...")
        private set
    /**
     * Category whose items roleBasedMediaItems currently shows. "all" is the default and is also
     * the cache key of the unfiltered list.
     */
    var selectedRoleBasedMediaCategory by mutableStateOf("all")
        private set
    /**
     * loadSermonJobs replaces this list in server order, and uploads put the new job at the front.
     */
    val sermonJobs = mutableStateListOf<SermonProcessingJob>()
    var isSermonStudioLoading by mutableStateOf(false)
        private set
    /**
     * Job shown in the sermon studio. loadSermonJobs sets it to the first job, while upload,
     * transcribe and refresh set it to the job the server returns.
     */
    var activeSermonJob by mutableStateOf<SermonProcessingJob?>(null)
        private set

    val onlineUsers = mutableStateListOf<OnlineUser>()
    /**
     * Holds one chatroom at a time, replaced by each successful loadChatroom.
     */
    val chatroomMessages = mutableStateListOf<ChatroomMessage>()
    var isChatLoading by mutableStateOf(false)
        private set
    /**
     * Route set by queueNavigation for the UI to act on, then cleared by consumePendingNavigation.
     * Queuing twice before consumption keeps only the second route.
     */
    var pendingNavigation by mutableStateOf<String?>(null)
        private set
    /**
     * Whether the last chat room send succeeded.
     */
    var lastChatPersistedOnServer by mutableStateOf(false)
        private set

    val churches = mutableStateListOf<Church>()
    val events = mutableStateListOf<TelridorEvent>()
    val ministers = mutableStateListOf<MinisterProfile>()
    val conversations = mutableStateListOf<MessageConversation>()
    /**
     * Messages of the open conversation. loadConversationMessages replaces the list, and
     * sendMessage appends the server's copy of each sent message.
     */
    val messages = mutableStateListOf<MessageItem>()
    /**
     * Each folder's items and its loading flag sit in separate maps with String keys.
     * Keyed by folder URL; an entry exists only after a successful fetch, so a failed load is
     * retried by the next loadFolder call.
     */
    val folderItems = mutableStateMapOf<String, List<FileItem>>()
    /**
     * True while refreshFolder runs for that URL and false afterwards, whatever the outcome. A key
     * holding false may therefore have no folderItems entry.
     */
    val folderLoading = mutableStateMapOf<String, Boolean>()
    /**
     * Contents of the folder at fileExchangePath. applyFileExchangeListing replaces these three
     * lists together.
     */
    val fileExchangeFolders = mutableStateListOf<FileExchangeFolder>()
    val fileExchangeFiles = mutableStateListOf<FileExchangeFile>()
    val fileExchangeBreadcrumbs = mutableStateListOf<FileExchangeBreadcrumb>()
    /**
     * Items displayed for selectedRoleBasedMediaCategory, copied either from the cache or from a
     * fetch.
     */
    val roleBasedMediaItems = mutableStateListOf<RoleBasedMediaItem>()
    val roleBasedMediaCategories = mutableStateListOf<RoleBasedMediaCategorySummary>()
    val announcements = mutableStateListOf<AnnouncementItem>()
    /**
     * Announcement currently presented. dismissActiveAnnouncement marks it read and clears it.
     */
    var activeAnnouncement by mutableStateOf<AnnouncementItem?>(null)
        private set
    var ministersMessage by mutableStateOf<MinistersMessage?>(null)
        private set
    /**
     * Media lists keyed by category id, with "all" holding the unfiltered list. Entries are reused
     * only while mediaUrlsAreFresh accepts them, and the preload rebuilds the whole map at once.
     */
    private val roleBasedMediaCache = mutableStateMapOf<String, List<RoleBasedMediaItem>>()
    /**
     * Path of the shown folder as reported by the last listing. Empty is the initial and
     * signed-out value, and loadFileExchange called with no path reloads this one.
     */
    var fileExchangePath by mutableStateOf("")
        private set
    /**
     * These three come from the last listing. createFileExchangeFolder refuses locally when the
     * super-admin flag is false, and openMyFileExchangeFolder needs the folder path to be
     * non-blank.
     */
    var canUploadToFileExchange by mutableStateOf(false)
        private set
    var isFileExchangeSuperAdmin by mutableStateOf(false)
        private set
    var myFileExchangeFolderPath by mutableStateOf("")
        private set
    /**
     * Sum of unreadCount across conversations. It is recomputed after loadConversations and after
     * markConversationRead; sendMessage's conversation update does not recompute it.
     */
    var unreadCount by mutableStateOf(0)
        private set
    /**
     * Number of loaded announcements with seen false, recounted after each successful fetch.
     */
    var announcementUnseenCount by mutableStateOf(0)
        private set

    /**
     * Taken from DocumentLinks when the view model is created; nothing here reloads or clears it.
     */
    val documentLinks = DocumentLinks.documents

    /**
     * Needs a session. On success it replaces the job list and selects the first job, or null when
     * the list is empty. On failure the old list stays and globalMessage is set.
     */
    suspend fun loadSermonJobs() {
        val currentSession = session ?: return
        isSermonStudioLoading = true
        runCatching {
            withContext(Dispatchers.IO) {
                api.fetchSermonJobs(currentSession)
            }
        }.onSuccess { jobs ->
            sermonJobs.clear()
            sermonJobs.addAll(jobs)
            activeSermonJob = jobs.firstOrNull()
        }.onFailure { error ->
            globalMessage = error.message ?: "Unable to load sermon projects."
        }
        isSermonStudioLoading = false
    }

    /**
     * Returns whether the upload succeeded. The returned job replaces any entry with the same
     * jobId and is placed first, so re-uploading never duplicates a job in the list.
     */
    suspend fun uploadSermonRecording(file: File, title: String, speaker: String, date: String): Boolean {
        val currentSession = session ?: return false
        isSermonStudioLoading = true
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.uploadSermonRecording(currentSession, file, title, speaker, date)
            }
        }
        result.onSuccess { job ->
            activeSermonJob = job
            sermonJobs.removeAll { existing -> existing.jobId == job.jobId }
            sermonJobs.add(0, job)
        }.onFailure { error ->
            globalMessage = error.message ?: "Sermon upload failed."
        }
        isSermonStudioLoading = false
        return result.isSuccess
    }

    /**
     * The updated job becomes active and is swapped into the list in place. A job not already in
     * the list becomes active but is not added to it.
     */
    suspend fun transcribeSermon(jobId: String): Boolean {
        val currentSession = session ?: return false
        isSermonStudioLoading = true
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.transcribeSermonJob(currentSession, jobId)
            }
        }
        result.onSuccess { job ->
            activeSermonJob = job
            val existingIndex = sermonJobs.indexOfFirst { it.jobId == job.jobId }
            if (existingIndex >= 0) {
                sermonJobs[existingIndex] = job
            }
        }.onFailure { error ->
            globalMessage = error.message ?: "Transcription could not start."
        }
        isSermonStudioLoading = false
        return result.isSuccess
    }

    /**
     * Sets no loading flag and no message, so a failed fetch leaves all state untouched.
     */
    suspend fun refreshSermonJob(jobId: String) {
        val currentSession = session ?: return
        val fetched = runCatching {
            withContext(Dispatchers.IO) { api.fetchSermonJob(currentSession, jobId) }
        }
        fetched.onSuccess { job ->
            activeSermonJob = job
            val existingIndex = sermonJobs.indexOfFirst { it.jobId == job.jobId }
            if (existingIndex >= 0) {
                sermonJobs[existingIndex] = job
            }
        }
    }

    fun queueNavigation(route: String) {
        pendingNavigation = route
    }

    fun consumePendingNavigation() {
        pendingNavigation = null
    }

    /**
     * Needs no session. A failure is silent and keeps the previous list.
     */
    suspend fun loadOnlineUsers() {
        val loaded = runCatching {
            withContext(Dispatchers.IO) { api.fetchOnlineUsers() }
        }
        loaded.onSuccess { users ->
            onlineUsers.clear()
            onlineUsers.addAll(users)
        }
    }

    /**
     * With silent set, neither isChatLoading nor globalMessage changes, but the message list is
     * still replaced on success. sendChatroomMessage uses this for its reload after a send.
     */
    suspend fun loadChatroom(chatroomId: String, silent: Boolean = false) {
        val currentSession = session ?: return
        if (!silent) {
            isChatLoading = true
        }
        val loaded = runCatching {
            withContext(Dispatchers.IO) { api.fetchChatroomMessages(currentSession, chatroomId) }
        }
        loaded.onSuccess { messages ->
            chatroomMessages.clear()
            chatroomMessages.addAll(messages)
        }.onFailure { error ->
            if (!silent) {
                globalMessage = error.message ?: "Unable to load chatroom."
            }
        }
        if (!silent) {
            isChatLoading = false
        }
    }

    /**
     * Blank content returns false without a call. The sender name is the profile name when it is
     * non-blank, otherwise the session email.
     */
    suspend fun sendChatroomMessage(chatroomId: String, title: String, content: String): Boolean {
        val current = session ?: return false
        if (content.isBlank()) return false
        val result = runCatching {
            withContext(Dispatchers.IO) {
                val name = myProfile?.name?.takeIf { it.isNotBlank() } ?: current.email
                api.sendChatroomMessage(current, chatroomId, title, name, content)
            }
        }
        lastChatPersistedOnServer = result.isSuccess
        // The silent reload is awaited, so the list already reflects the server when true is
        // returned.
        if (result.isSuccess) loadChatroom(chatroomId, silent = true)
        // Only a failure writes globalMessage; a success leaves any earlier notice in place.
        result.exceptionOrNull()?.let { globalMessage = it.message ?: "Unable to send message." }
        return result.isSuccess
    }

    /**
     * Returns the Result instead of changing state. The length check runs on the trimmed text, so
     * " a " fails through require with the prompt text as its message, while the untrimmed query
     * is what gets sent.
     */
    suspend fun searchDocuments(query: String): Result<List<DocumentSearchResult>> = runCatching {
        require(query.trim().length >= 2) { "Enter at least two characters." }
        withContext(Dispatchers.IO) {
            api.searchDocuments(query)
        }
    }

    fun isSignedIn(): Boolean = session != null

    /**
     * Launches restoreSession in viewModelScope for callers that are not coroutines.
     */
    fun loadInitialData() {
        viewModelScope.launch {
            restoreSession()
        }
    }

    /**
     * Reads from SessionStore, not from the session property, and returns when nothing is stored.
     * The refreshed session is accepted only after the pending check and device registration both
     * pass. A success saves it and reloads all signed-in data.
     */
    suspend fun restoreSession() {
        val stored = sessionStore.readSession() ?: return
        isRestoringSession = true
        runCatching {
            withContext(Dispatchers.IO) {
                val refreshed = api.refreshSession(stored)
                // Accounts still awaiting approval cannot resume their session
                if (refreshed.role.trim().lowercase() == "pending") {
                    // The private sentinel message is what the onFailure branch below compares
                    // against to tell this case apart.
                    throw IllegalStateException(PENDING_APPROVAL_MESSAGE)
                }
                api.registerCurrentDevice(refreshed, deviceName(), sessionStore.readPushToken())
                refreshed
            }
        }.onSuccess { fresh ->
            session = fresh
            sessionStore.saveSession(fresh)
            // refreshSignedInData runs its loaders one after another in this coroutine, so
            // isRestoringSession stays true until they finish. Only the media preload runs on past
            // this point.
            refreshSignedInData()
            refreshPushTokenIfPossible()
        }.onFailure { e ->
            clearSession()
            // Any other failure, network errors included, is treated as an expired session.
            if (e.message == PENDING_APPROVAL_MESSAGE) {
                pendingApprovalMessage = "Your account is pending approval."
            } else {
                globalMessage = "Your saved session expired. Please sign in again."
            }
        }
        isRestoringSession = false
    }

    /**
     * Sentinel message shared by restoreSession and signIn to mark a pending-approval rejection.
     */
    companion object {
        private const val PENDING_APPROVAL_MESSAGE = "PENDING_APPROVAL"
    }

    /**
     * The email is trimmed and lower-cased with Locale.ROOT; the password is used as given. The
     * api sign-in, the pending check, device registration and the FirebaseAuth sign-in run in that
     * order on IO, and a failure at any step fails the whole call.
     */
    suspend fun signIn(email: String, password: String): Boolean {
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        if (normalizedEmail.isBlank() || password.isBlank()) {
            globalMessage = "Enter your email and password."
            return false
        }

        isSigningIn = true
        val result = runCatching {
            withContext(Dispatchers.IO) {
                val firebaseSession = api.signIn(normalizedEmail, password)

                // Accounts still awaiting approval are rejected before the device is registered.
                if (firebaseSession.role.trim().lowercase(Locale.ROOT) == "pending") {
                    throw IllegalStateException(PENDING_APPROVAL_MESSAGE)
                }

                api.registerCurrentDevice(
                    firebaseSession,
                    deviceName(),
                    sessionStore.readPushToken()
                )

                // The FirebaseAuth sign-in is awaited last, after the api accepted the credentials
                // and the device was registered.
                FirebaseAuth.getInstance()
                    .signInWithEmailAndPassword(normalizedEmail, password)
                    .await()

                firebaseSession
            }
        }

        // State is updated on the caller's context, after withContext has returned.
        result.getOrNull()?.let { firebaseSession ->
            session = firebaseSession
            sessionStore.saveSession(firebaseSession)
            refreshSignedInData()
            refreshPushTokenIfPossible()
        }

        result.exceptionOrNull()?.let { throwable ->
            when {
                throwable.message == PENDING_APPROVAL_MESSAGE -> {
                    clearSession()
                    pendingApprovalMessage = "Your account has been created and is pending approval."
                }

                else -> {
                    // Errors whose text contains "pending approval" in any letter case get the
                    // same handling as the sentinel: the session is cleared and the approval
                    // notice is shown.
                    if (throwable.message?.contains("pending approval", ignoreCase = true) == true) {
                        clearSession()
                        pendingApprovalMessage = "Your account has been created and is pending approval."
                    } else {
                        globalMessage = throwable.message ?: "We could not sign you in."
                    }
                }
            }
        }

        isSigningIn = false
        return result.isSuccess
    }

    /**
     * Fields are checked in order (name, email, password length, confirmation), and only the first
     * problem is reported. For example, a blank name with mismatched passwords yields only "Name
     * is required.". The password length is checked without trimming. A success signs nothing in;
     * the server's message, or a default, goes to pendingApprovalMessage.
     */
    suspend fun createPendingAccount(
        name: String,
        email: String,
        phone: String,
        address: String,
        password: String,
        confirmPassword: String
    ): Boolean {
        val cleanedName = name.trim()
        val cleanedEmail = email.trim().lowercase(Locale.ROOT)
        val cleanedPhone = phone.trim()
        val cleanedAddress = address.trim()

        when {
            cleanedName.isBlank() -> {
                globalMessage = "Name is required."
                return false
            }
            cleanedEmail.isBlank() -> {
                globalMessage = "Email is required."
                return false
            }
            password.length < 6 -> {
                globalMessage = "Password must be at least 6 characters."
                return false
            }
            password != confirmPassword -> {
                globalMessage = "Passwords do not match."
                return false
            }
        }

        isCreatingAccount = true
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.createPendingAccount(
                    cleanedName,
                    cleanedEmail,
                    password,
                    cleanedPhone,
                    cleanedAddress
                )
            }
        }

        result.getOrNull()?.let { response ->
            pendingApprovalMessage = response.message ?: "Your account is pending approval."
        }

        result.exceptionOrNull()?.let { throwable ->
            globalMessage = throwable.message ?: "Signup failed. Please try again."
        }

        isCreatingAccount = false
        return result.isSuccess
    }

    /**
     * Local state is cleared synchronously, so the UI shows signed-out at once. The captured
     * session is still used to release this device in the background, and isSigningOut covers only
     * that release.
     */
    fun signOut() {
        val currentSession = session
        FirebaseAuth.getInstance().signOut()
        clearSession()

        if (currentSession != null) {
            isSigningOut = true
            // Server-side cleanup of the old session; failures are ignored.
            viewModelScope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        api.releaseCurrentDevice(currentSession)
                    }
                }
                isSigningOut = false
            }
        }
    }

    /**
     * Cached until forced: a non-empty list returns early. Results are sorted by lower-cased name,
     * so the order ignores letter case.
     */
    suspend fun loadChurches(force: Boolean = false) {
        val activeSession = session ?: return
        if (churches.isNotEmpty() && !force) return
        isChurchesLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchChurches(activeSession) } }
            .onSuccess { loaded ->
                churches.clear()
                churches += loaded.sortedBy { it.name.lowercase() }
            }
            .onFailure { globalMessage = "Church directory: ${it.message ?: "Unable to load churches."}" }
        isChurchesLoading = false
    }

    // Keeps only events that have not ended yet, ordered by their first date.
    suspend fun loadEvents(force: Boolean = false) {
        // Needs no session, unlike the other directory loaders.
        if (events.isNotEmpty() && !force) return
        isEventsLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchEvents() } }
            .onSuccess { loaded ->
                events.clear()
                val today = LocalDate.now()
                // An event is kept when its latest date is today or later, or when none of its
                // dates parses. Sorting uses the earliest date, puts undated events last through
                // LocalDate.MAX, and breaks ties by name. An event with service dates yesterday
                // and tomorrow is kept and sorts by yesterday.
                events += loaded
                    .filter { event -> latestEventDate(event)?.let { !it.isBefore(today) } ?: true }
                    .sortedWith(compareBy<TelridorEvent> { earliestEventDate(it) ?: LocalDate.MAX }.thenBy { it.name.lowercase() })
            }
            .onFailure { globalMessage = "Events: ${it.message ?: "Unable to load events."}" }
        isEventsLoading = false
    }

    /**
     * Uses the directory field of the response, with the same cache-until-forced rule and
     * case-insensitive name sort as loadChurches.
     */
    suspend fun loadMinisters(force: Boolean = false) {
        val activeSession = session ?: return
        if (ministers.isNotEmpty() && !force) return
        isDirectoryLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchDirectory(activeSession).directory } }
            .onSuccess { loaded ->
                ministers.clear()
                ministers += loaded.sortedBy { it.name.lowercase() }
            }
            .onFailure { globalMessage = "Ministers directory: ${it.message ?: "Unable to load the directory."}" }
        isDirectoryLoading = false
    }

    /**
     * Also recomputes unreadCount from the loaded list; conversations with 2, 0 and 3 unread give
     * 5.
     */
    suspend fun loadConversations(force: Boolean = false) {
        val currentSession: FirebaseSession = session ?: return
        if (conversations.isNotEmpty() && !force) return
        isConversationsLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchConversations(currentSession) } }
            .onSuccess {
                conversations.clear()
                conversations.addAll(it)
                unreadCount = conversations.sumOf { conversation -> conversation.unreadCount }
            }
            .onFailure { globalMessage = "Messages: ${it.message ?: "Unable to load conversations."}" }
        isConversationsLoading = false
    }

    /**
     * Not cached: each call replaces messages. A successful load marks the conversation read in a
     * separate coroutine, which isMessagesLoading does not wait for.
     */
    suspend fun loadConversationMessages(conversationId: Int) {
        val currentSession: FirebaseSession = session ?: return
        isMessagesLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchMessages(currentSession, conversationId) } }
            .onSuccess {
                messages.clear()
                messages.addAll(it)
                markConversationRead(conversationId)
            }
            .onFailure { globalMessage = it.message ?: "Unable to load messages." }
        isMessagesLoading = false
    }

    /**
     * Text is trimmed and sent trimmed, and whitespace-only input returns false without a call. On
     * success the server's message is appended, and the conversation summary it returns replaces
     * the listed entry if one exists.
     */
    suspend fun sendMessage(conversationId: Int, text: String): Boolean {
        val currentSession: FirebaseSession = session ?: return false
        val cleanText = text.trim()
        if (cleanText.isEmpty()) return false
        isSendingMessage = true
        val result: Result<MessagingSendMessageResponse> = runCatching {
            withContext(Dispatchers.IO) { api.sendMessage(currentSession, conversationId, cleanText) }
        }
        result.onSuccess {
            messages.add(it.message)
            val index = conversations.indexOfFirst { conversation -> conversation.id == conversationId }
            if (index >= 0) conversations[index] = it.conversation
        }.onFailure {
            globalMessage = it.message ?: "Unable to send your message."
        }
        isSendingMessage = false
        return result.isSuccess
    }

    /**
     * Returns the conversation id for navigation, or null without a session or on failure.
     */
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
            globalMessage = it.message ?: "Unable to open a conversation."
        }
        return result.getOrNull()?.id
    }

    /**
     * Fetches only when the URL has no entry yet; refreshFolder bypasses this check.
     */
    suspend fun loadFolder(url: String) {
        if (!folderItems.containsKey(url)) {
            refreshFolder(url)
        }
    }

    /**
     * Needs no session. On failure any previous items for the URL stay in place.
     */
    suspend fun refreshFolder(url: String) {
        folderLoading[url] = true
        runCatching {
            withContext(Dispatchers.IO) { api.fetchFolderItems(url) }
        }.onSuccess { items ->
            folderItems[url] = items
        }.onFailure { error ->
            globalMessage = error.message ?: "Unable to load this folder."
        }
        folderLoading[url] = false
    }

    /**
     * A null path means the current fileExchangePath. The local val session shadows the property
     * with its non-null value. The skip check treats an empty listing as not shown, so an empty
     * folder is fetched again on every call.
     */
    suspend fun loadFileExchange(path: String? = null, force: Boolean = false) {
        val session = session ?: return
        val targetPath = path ?: fileExchangePath
        // Skip reloading a listing that is already shown, unless forced.
        if (!force && fileExchangePath == targetPath &&
            (fileExchangeFolders.isNotEmpty() || fileExchangeFiles.isNotEmpty())
        ) {
            return
        }
        isFileExchangeLoading = true
        runCatching {
            withContext(Dispatchers.IO) { api.fetchFileExchange(session, targetPath) }
        }.onSuccess { listing ->
            applyFileExchangeListing(listing)
        }.onFailure { error ->
            globalMessage = error.message ?: "Unable to load File Exchange."
        }
        isFileExchangeLoading = false
    }

    suspend fun openFileExchangeFolder(path: String) {
        loadFileExchange(path = path)
    }

    /**
     * Does nothing until a listing has supplied the user's folder path.
     */
    suspend fun openMyFileExchangeFolder() {
        if (myFileExchangeFolderPath.isNotBlank()) {
            loadFileExchange(path = myFileExchangeFolderPath)
        }
    }

    /**
     * The super-admin flag from the last listing is checked before the name. The folder is created
     * inside fileExchangePath, and the returned listing replaces the view.
     */
    suspend fun createFileExchangeFolder(name: String): Boolean {
        val session = session ?: return false
        if (!isFileExchangeSuperAdmin) {
            globalMessage = "Only super-admin accounts can create File Exchange folders."
            return false
        }
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            globalMessage = "Enter a folder name first."
            return false
        }
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.createFileExchangeFolder(session, fileExchangePath, trimmedName)
            }
        }.onSuccess { listing ->
            applyFileExchangeListing(listing)
            globalMessage = "Folder created."
        }.onFailure { error ->
            globalMessage = error.message ?: "Unable to create the folder."
        }
        return result.isSuccess
    }

    /**
     * Uploads to the user's own folder, whichever folder is shown. isUploadingMedia is reset in
     * also, which runs after either branch.
     */
    suspend fun uploadMediaToMyFolder(fileName: String, bytes: ByteArray): Boolean {
        val session = session ?: return false
        val normalizedName = fileName.trim()
        if (normalizedName.isEmpty() || bytes.isEmpty()) {
            globalMessage = "Choose a valid file first."
            return false
        }

        isUploadingMedia = true
        return runCatching {
            withContext(Dispatchers.IO) {
                api.uploadFileExchangeToMyFolder(session, normalizedName, bytes)
            }
        }.onSuccess {
            globalMessage = "Uploaded $normalizedName to your media folder."
            val currentPath = fileExchangePath
            val myFolderPath = myFileExchangeFolderPath
            // Refresh the listing only when the user is looking at their own folder.
            if (currentPath == myFolderPath && myFolderPath.isNotBlank()) {
                // Runs in its own coroutine with force set, so this call returns before the reload
                // finishes.
                viewModelScope.launch {
                    loadFileExchange(myFileExchangeFolderPath, force = true)
                }
            }
        }.onFailure {
            globalMessage = it.message ?: "Unable to upload the selected file."
        }.also {
            isUploadingMedia = false
        }.isSuccess
    }

    /**
     * The server returns the listing to show after the delete, and it is applied as a fresh load
     * would be. No loading flag is set.
     */
    suspend fun deleteFileExchangeFolder(path: String): Boolean {
        val session = session ?: return false
        return runCatching {
            withContext(Dispatchers.IO) {
                api.deleteFileExchangeFolder(session, path)
            }
        }.onSuccess { listing ->
            applyFileExchangeListing(listing)
            globalMessage = "Folder deleted."
        }.onFailure {
            globalMessage = it.message ?: "Unable to delete the folder."
        }.isSuccess
    }

    /**
     * Same flow as deleteFileExchangeFolder: the returned listing replaces the view, and no
     * loading flag is set.
     */
    suspend fun deleteFileExchangeFile(path: String): Boolean {
        val session = session ?: return false
        return runCatching {
            withContext(Dispatchers.IO) {
                api.deleteFileExchangeFile(session, path)
            }
        }.onSuccess { listing ->
            applyFileExchangeListing(listing)
            globalMessage = "File deleted."
        }.onFailure {
            globalMessage = it.message ?: "Unable to delete the file."
        }.isSuccess
    }

    // The functions below are the loaders that fetch the
    // user's profile, the media group list and the role-based media summary and category
    // lists, with their caches.

    suspend fun loadProfile(force: Boolean = false) {
        // Cached until forced. The fetched profile is also saved to SessionStore, so it seeds
        // myProfile at the next start.
        val activeSession = session ?: return
        if (myProfile != null && !force) return

        runCatching { withContext(Dispatchers.IO) { api.fetchMyMessageProfile(activeSession) } }
            .onSuccess {
                myProfile = it
                sessionStore.saveProfile(it)
            }
            .onFailure { globalMessage = "Profile: ${it.message ?: "Unable to load your profile."}" }
    }

    /**
     * Dashes and underscores become spaces, then each space-separated word gets a title-cased
     * first letter. Folder "youth-choir_2" gives the label "Youth Choir 2" and the URL rootUrl
     * plus "/youth-choir_2/". A name that trims to blank keeps the raw folder name. Errors
     * propagate to the caller.
     */
    suspend fun fetchMediaGroups(rootUrl: String): List<DocumentLink> = withContext(Dispatchers.IO) {
        api.fetchSubdirectories(rootUrl).map { folder ->
            val label = folder.replace("-", " ").replace("_", " ").trim()
                .ifBlank { folder }
                .split(" ")
                .joinToString(" ") { word ->
                    word.replaceFirstChar { character ->
                        if (character.isLowerCase()) character.titlecase() else character.toString()
                    }
                }
            DocumentLink(label, "$rootUrl/$folder/")
        }
    }

    /**
     * Fills only the category list, and is cached until forced.
     */
    suspend fun loadRoleBasedMediaSummary(force: Boolean = false) {
        val activeSession = session ?: return
        if (roleBasedMediaCategories.isNotEmpty() && !force) return

        isRoleBasedMediaLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchRoleBasedMediaSummary(activeSession) } }
            .onSuccess {
                roleBasedMediaCategories.clear()
                roleBasedMediaCategories.addAll(it.categories)
            }
            .onFailure { globalMessage = "Media summary: ${it.message ?: "Unable to load media."}" }
        isRoleBasedMediaLoading = false
    }

    /**
     * The selection changes before any fetch, so it moves even when the fetch fails. A cached list
     * is reused only while its links are fresh. Otherwise the id maps to the server filters;
     * "songs" requests type "audio" with category "song".
     */
    suspend fun loadRoleBasedMedia(categoryId: String = "all", force: Boolean = false) {
        val activeSession = session ?: return
        selectedRoleBasedMediaCategory = categoryId
        val cached = if (force) null else roleBasedMediaCache[categoryId]?.takeIf { mediaUrlsAreFresh(it) }
        if (!force && cached != null) {
            roleBasedMediaItems.clear()
            roleBasedMediaItems.addAll(cached)
            return
        }

        isRoleBasedMediaLoading = true
        runCatching {
            withContext(Dispatchers.IO) {
                api.fetchRoleBasedMedia(activeSession, mediaRequestType(categoryId), mediaRequestCategory(categoryId))
            }
        }
            .onSuccess {
                roleBasedMediaCache[categoryId] = it.items
                roleBasedMediaItems.clear()
                roleBasedMediaItems.addAll(it.items)
            }
            .onFailure { globalMessage = "Media category: ${it.message ?: "Unable to load media."}" }
        isRoleBasedMediaLoading = false
    }

    // Media library: preloading, showing a category, looking up items by category or
    // title, checking whether media links are still fresh, and fetching a fresh
    // playback URL.

    fun ensureRoleBasedMediaPreloaded(force: Boolean = false) {
        // Not suspend: it returns at once. It skips while a preload is running. It serves from
        // cache when the "all" list is fresh and non-empty and categories are loaded. Otherwise
        // one preload fetches the summary and every category, then replaces the categories and the
        // whole cache together.
        val current = session ?: return
        if (isMediaBootstrapLoading) return

        val allCachedFresh =
            if (force) null
            else roleBasedMediaCache["all"]?.takeIf { mediaUrlsAreFresh(it) }

        if (allCachedFresh != null && allCachedFresh.isNotEmpty() && roleBasedMediaCategories.isNotEmpty()) {
            selectedRoleBasedMediaCategory = "all"
            roleBasedMediaItems.clear()
            roleBasedMediaItems.addAll(roleBasedMediaCache["all"].orEmpty())
            return
        }

        viewModelScope.launch {
            isMediaBootstrapLoading = true
            mediaBootstrapProgress = 0f
            mediaBootstrapLabel = "Preparing media library..."
            runCatching {
                // The whole bootstrap runs on IO; its progress updates switch to Main on their
                // own.
                withContext(Dispatchers.IO) { fetchMediaBootstrap(current) }
            }.onSuccess { (catalog, items) ->
                roleBasedMediaCategories.clear()
                roleBasedMediaCategories.addAll(catalog.categories)
                roleBasedMediaCache.clear()
                roleBasedMediaCache.putAll(items)
                selectedRoleBasedMediaCategory = "all"
                roleBasedMediaItems.clear()
                roleBasedMediaItems.addAll(items["all"].orEmpty())
            }.onFailure { error ->
                globalMessage = "Media library: ${error.message ?: "Unable to load media."}"
            }
            // Progress and label return to their defaults after success or failure, so the bar
            // shows only while a preload runs.
            isMediaBootstrapLoading = false
            mediaBootstrapProgress = 0f
            mediaBootstrapLabel = "Preparing media library..."
        }
    }

    /**
     * Returns early when this category is already shown with items. Fresh cached items are shown
     * synchronously; a stale or missing entry starts a forced fetch in the background.
     */
    fun showRoleBasedMediaCategory(categoryId: String) {
        if (selectedRoleBasedMediaCategory == categoryId && roleBasedMediaItems.isNotEmpty()) return
        selectedRoleBasedMediaCategory = categoryId
        roleBasedMediaCache[categoryId]
            ?.takeIf { mediaUrlsAreFresh(it) }
            ?.let { cached ->
                roleBasedMediaItems.clear()
                roleBasedMediaItems.addAll(cached)
                // Because let is inline, this return leaves showRoleBasedMediaCategory itself and
                // skips the fetch below.
                return
            }
        viewModelScope.launch { loadRoleBasedMedia(categoryId, force = true) }
    }

    /**
     * Reads the cache without a freshness check or fetch. For an uncached category it falls back
     * to the shown list only when that category is selected, and otherwise returns an empty list.
     */
    fun roleBasedMediaItemsForCategory(categoryId: String): List<RoleBasedMediaItem> =
        roleBasedMediaCache[categoryId]
            ?: if (selectedRoleBasedMediaCategory == categoryId) roleBasedMediaItems.toList() else emptyList()

    /**
     * Finds the first title match across all cached lists, comparing the trimmed title
     * case-insensitively, and returns its URL if that item is fresh. Otherwise it refetches the
     * unfiltered list, stores it as "all", and looks again. It returns fallbackUrl without a
     * session, on fetch failure, or when no title matches.
     */
    suspend fun freshPlaybackUrl(title: String, fallbackUrl: String): String {
        val current = session ?: return fallbackUrl
        val titleKey = title.trim()
        val cached = roleBasedMediaCache.values
            .asSequence()
            .flatten()
            .firstOrNull { it.title.equals(titleKey, ignoreCase = true) }
            ?.takeIf { mediaUrlsAreFresh(listOf(it)) }
        if (cached != null) return cached.url

        runCatching {
            withContext(Dispatchers.IO) { api.fetchRoleBasedMedia(current).items }
        }.onSuccess { items ->
            roleBasedMediaCache["all"] = items
            if (selectedRoleBasedMediaCategory == "all") {
                roleBasedMediaItems.clear()
                roleBasedMediaItems.addAll(items)
            }
        }.getOrNull()?.firstOrNull { it.title.equals(titleKey, ignoreCase = true) }?.url?.let {
            // A non-local return out of freshPlaybackUrl from inside let.
            return it
        }

        return fallbackUrl
    }

    // Links count as fresh when none expires within the next five minutes;
    // an unparseable expiry counts as stale.
    private fun mediaUrlsAreFresh(items: List<RoleBasedMediaItem>): Boolean {
        // A link expiring in 10 minutes is fresh and one expiring in 4 minutes is stale. An item
        // with no expiresAt counts as fresh, and an empty list is fresh because all is true for no
        // items.
        val freshUntil = Instant.now().plusSeconds(300)
        return items.all { item ->
            val expiresAt = item.expiresAt ?: return@all true
            runCatching { !Instant.parse(expiresAt).isBefore(freshUntil) }.getOrDefault(false)
        }
    }

    /**
     * With a cached list and no force, it only picks an announcement to present. A fetch sorts
     * newest first by createdAtMillis, recounts unseen items and, when asked, presents the newest
     * unseen one. An already active announcement is never replaced.
     */
    suspend fun loadAnnouncements(force: Boolean = false, presentIfNeeded: Boolean = false) {
        val current = session ?: return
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
            announcements.addAll(items.sortedByDescending { it.createdAtMillis })
            announcementUnseenCount = announcements.count { !it.seen }
            if (presentIfNeeded && activeAnnouncement == null) {
                activeAnnouncement = announcements.firstOrNull { !it.seen }
            }
        }.onFailure { error ->
            globalMessage = "Announcements: ${error.message ?: "Unable to load announcements."}"
        }
        isAnnouncementsLoading = false
    }

    /**
     * Without a session it only clears the active announcement. Otherwise an unseen one is marked
     * read on the server, ignoring failures. The list is then force-reloaded without presenting
     * another, which refreshes seen flags and announcementUnseenCount.
     */
    suspend fun dismissActiveAnnouncement() {
        val current = session
        if (current == null) {
            activeAnnouncement = null
            return
        }

        val announcement = activeAnnouncement ?: return
        if (!announcement.seen) {
            runCatching {
                withContext(Dispatchers.IO) {
                    api.markAnnouncementRead(current, announcement.id)
                }
            }
        }

        activeAnnouncement = null
        loadAnnouncements(force = true, presentIfNeeded = false)
    }

    /**
     * Cached until forced; a failure keeps any earlier message.
     */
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

    /**
     * Forces each loader in turn. Each loader catches its own failure, so one failure does not
     * stop the rest, but each failure overwrites globalMessage and only the last one remains. The
     * media preload is launched, not awaited.
     */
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

    /**
     * Each File Exchange call that returns a listing ends here, so path, contents, breadcrumbs and
     * permission flags all come from one server response.
     */
    private fun applyFileExchangeListing(listing: FileExchangeListingResponse) {
        fileExchangePath = listing.currentPath
        fileExchangeFolders.clear()
        fileExchangeFolders.addAll(listing.folders)
        fileExchangeFiles.clear()
        fileExchangeFiles.addAll(listing.files)
        fileExchangeBreadcrumbs.clear()
        fileExchangeBreadcrumbs.addAll(listing.breadcrumbs)
        canUploadToFileExchange = listing.canUploadHere
        isFileExchangeSuperAdmin = listing.isSuperAdmin
        myFileExchangeFolderPath = listing.myFolderPath
    }

    /**
     * Launched separately so callers do not wait on the server call.
     */
    private fun markConversationRead(conversationId: Int) {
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
            unreadCount = conversations.sumOf { it.unreadCount }
        }
    }

    /**
     * Resets the session, profile, directory, messaging, File Exchange, media and announcement
     * state, and the stored session. Churches, events, chatroom messages, online users, sermon
     * jobs, folder caches, pending navigation and globalMessage are left as they are.
     */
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
        // Resetting this flag lets ensureRoleBasedMediaPreloaded start again after the next
        // sign-in.
        isMediaBootstrapLoading = false
        mediaBootstrapProgress = 0f
        mediaBootstrapLabel = "Preparing media library..."
        selectedRoleBasedMediaCategory = "all"
        fileExchangePath = ""
        canUploadToFileExchange = false
        isFileExchangeSuperAdmin = false
        myFileExchangeFolderPath = ""
        unreadCount = 0
        sessionStore.clearSession()
    }

    /**
     * Session and device name are passed as lambdas, so the manager reads their values at the
     * moment it calls them.
     */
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
     * Maps a category id to the server's type filter; "sermonAudio" gives "audio", while "all",
     * "privateMedia" and unknown ids give null.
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
     * Paired with mediaRequestType, "privateMedia" becomes (null, "private"), "video" becomes
     * ("video", null), and "all" sends no filters.
     */
    private fun mediaRequestCategory(categoryId: String): String? {
        return when (categoryId) {
            "songs" -> "song"
            "sermonAudio" -> "sermon_audio"
            "privateMedia" -> "private"
            else -> null
        }
    }

    /**
     * Known ids come first in a fixed order, then unknown ids in summary order, and "all" is
     * dropped. Summary ids all, video, extras, songs give songs, video, extras.
     */
    private fun mediaCategoryLoadOrder(categories: List<RoleBasedMediaCategorySummary>): List<String> {
        val preferred = listOf("sermonAudio", "songs", "video", "document", "privateMedia")
        val available = categories
            .map { it.id }
            .filter { it != "all" }
        return preferred.filter { it in available} + available.filter { it !in preferred}
    }

    /**
     * Text used only in the preload progress label, such as "Loaded sermon audio".
     */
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

    /**
     * Called from IO work in fetchMediaBootstrap. The state writes are switched to Main, and
     * progress is clamped to 0..1.
     */
    private suspend fun updateMediaBootstrapState(progress: Float, label: String) {
        withContext(Dispatchers.Main) {
            mediaBootstrapProgress = progress.coerceIn(0f, 1f)
            mediaBootstrapLabel = label
        }
    }

    /**
     * Prefers the earliest parseable service date, then startDate, then endDate, and returns null
     * when none parses.
     */
    private fun earliestEventDate(event: TelridorEvent): LocalDate? {
        val serviceDate = event.serviceTimes.mapNotNull { parseIsoDate(it.date) }.minOrNull()
        return serviceDate ?: parseIsoDate(event.startDate) ?: parseIsoDate(event.endDate)
    }

    /**
     * Prefers the latest parseable service date, then endDate, then startDate. loadEvents uses it
     * to drop finished events.
     */
    private fun latestEventDate(event: TelridorEvent): LocalDate? {
        val serviceDate = event.serviceTimes.mapNotNull { parseIsoDate(it.date) }.maxOrNull()
        return serviceDate ?: parseIsoDate(event.endDate) ?: parseIsoDate(event.startDate)
    }

    /**
     * Accepts only what LocalDate.parse accepts (ISO year-month-day). Null, blank or unparseable
     * text gives null instead of throwing.
     */
    private fun parseIsoDate(value: String?): LocalDate? {
        if (value.isNullOrBlank()) return null
        return try {
            LocalDate.parse(value)
        } catch (_: Throwable) {
            null
        }
    }

    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Runs on the caller's dispatcher and throws at the first failed call, so the caller keeps
     * none of a partial load. The summary is not a progress step; the unfiltered list is step 1 of
     * categories plus one. With 3 categories totalSteps is 4, and progress goes 0.25, 0.5, 0.75,
     * 1.0.
     */
    private suspend fun fetchMediaBootstrap(
        session: FirebaseSession
    ): Pair<RoleBasedMediaSummaryResponse, LinkedHashMap<String, List<RoleBasedMediaItem>>> {
        val summary = api.fetchRoleBasedMediaSummary(session)
        val categoryIds = mediaCategoryLoadOrder(summary.categories)
        val loadedItemsByCategory = linkedMapOf<String, List<RoleBasedMediaItem>>()
        val totalSteps = (categoryIds.size + 1).coerceAtLeast(1)

        loadedItemsByCategory["all"] = api.fetchRoleBasedMedia(session).items
        updateMediaBootstrapState(
            1f / totalSteps,
            "Loaded all media"
        )

        // Index plus 2, because step 1 was the unfiltered list.
        categoryIds.forEachIndexed { index, categoryId ->
            val response = api.fetchRoleBasedMedia(
                session,
                mediaRequestType(categoryId),
                mediaRequestCategory(categoryId)
            )
            loadedItemsByCategory[categoryId] = response.items
            updateMediaBootstrapState(
                (index + 2).toFloat() / totalSteps,
                "Loaded ${mediaCategoryLabel(categoryId)}"
            )
        }

        return summary to loadedItemsByCategory
    }
}
