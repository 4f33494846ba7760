/*
 * Wraps the app's backend calls in blocking OkHttp requests. Each method builds a URL and body,
 * usually attaches the session's bearer token and email headers, runs the call and decodes the
 * JSON reply into model types. signIn and refreshSession call the Firebase identity endpoints and
 * return a FirebaseSession, whose idToken, email and role (read from the ID token's payload) feed
 * the headers of later calls. Most methods go through execute, which reads the whole body, throws
 * ApiException on a non-2xx status and otherwise passes the body to a decoding lambda. Every call
 * blocks, so callers must stay off the main thread.
 */
package com.telridor.ministers.data.remote

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import com.telridor.ministers.data.model.AnnouncementItem
import com.telridor.ministers.data.model.AnnouncementResponse
import com.telridor.ministers.data.model.ChatroomMessage
import com.telridor.ministers.data.model.ChatroomMessagesResponse
import com.telridor.ministers.data.model.Church
import com.telridor.ministers.data.model.TelridorEvent
import com.telridor.ministers.data.model.DeviceAccessResponse
import com.telridor.ministers.data.model.DirectoryResponse
import com.telridor.ministers.data.model.DocumentSearchResult
import com.telridor.ministers.data.model.FileExchangeListingResponse
import com.telridor.ministers.data.model.FileItem
import com.telridor.ministers.data.model.FirebaseRefreshResponse
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.FirebaseSignInResponse
import com.telridor.ministers.data.model.MessageConversation
import com.telridor.ministers.data.model.MessageItem
import com.telridor.ministers.data.model.MessagePerson
import com.telridor.ministers.data.model.MessagingConversationResponse
import com.telridor.ministers.data.model.MessagingConversationsResponse
import com.telridor.ministers.data.model.MessagingMessagesResponse
import com.telridor.ministers.data.model.MessagingProfileResponse
import com.telridor.ministers.data.model.MessagingSendMessageResponse
import com.telridor.ministers.data.model.MinistersDirectoryResponse
import com.telridor.ministers.data.model.MinistersMessage
import com.telridor.ministers.data.model.OnlineUser
import com.telridor.ministers.data.model.OnlineUsersResponse
import com.telridor.ministers.data.model.PendingSignUpResponse
import com.telridor.ministers.data.model.RoleBasedMediaResponse
import com.telridor.ministers.data.model.RoleBasedMediaSummaryResponse
import com.telridor.ministers.data.model.SermonJobResponse
import com.telridor.ministers.data.model.SermonJobsResponse
import com.telridor.ministers.data.model.SermonProcessingJob
import com.telridor.ministers.data.model.ServerFileResponse
import java.io.File
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Synchronous OkHttp client for the backend services (call from an IO thread). */
class TelridorApi(private val context: Context) {

    /**
     * One client is shared by every method. The interceptor adds device and app-version headers
     * only to requests for the backend host, so the Firebase and public-site requests go out
     * without the device id. callTimeout limits the whole call to 90 seconds even when each
     * connect, read or write stays inside its own limit.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            // This is a suffix match on the host, so subdomains of the backend host get the
            // headers too.
            if (request.url.host.endsWith("api-server.example")) {
                // header() replaces any value with the same name already on the request, so these
                // four values always win over ones a caller set.
                val authorizedRequest = request.newBuilder()
                    .header("X-Device-ID", deviceId())
                    .header("X-App-Version", "1.2")
                    .header("X-App-Build", "8")
                    .header("X-App-Platform", "android")
                    .build()
                chain.proceed(authorizedRequest)
            } else {
                chain.proceed(request)
            }
        }
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys lets replies carry fields the models lack without failing. With
     * explicitNulls off, null properties are left out when encoding, and a missing field for a
     * nullable property decodes as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val formMediaType = "application/x-www-form-urlencoded; charset=utf-8".toMediaType()
    /**
     * Sent as the key query parameter on both Firebase identity requests, the sign-in and the
     * token refresh.
     */
    private val firebaseApiKey = ""

    /**
     * Signs in with email and password and builds a session from the reply. returnSecureToken asks
     * for both an ID token and a refresh token. Any non-2xx reply becomes an ApiException carrying
     * the service's error message or a fixed fallback text.
     */
    fun signIn(email: String, password: String): FirebaseSession {
        val payload = json.encodeToString(
            buildJsonObject {
                put("email", JsonPrimitive(email))
                put("password", JsonPrimitive(password))
                put("returnSecureToken", JsonPrimitive(true))
            }
        )
        val response = postRawJson(
            url = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key=$firebaseApiKey",
            payload = payload,
            decode = { json.decodeFromString<FirebaseSignInResponse>(it) },
            decodeError = {
                runCatching {
                    // Example: a body of {"error":{"message":"M"}} yields "M". A body that is not
                    // JSON, or that lacks that path, throws inside runCatching or ends in null,
                    // and both cases fall back to the default sentence.
                    json.parseToJsonElement(it)
                        .jsonObject["error"]
                        ?.jsonObject
                        ?.get("message")
                        ?.jsonPrimitive
                        ?.contentOrNull
                }.getOrNull() ?: "The sign-in request failed."
            }
        )
        // The email comes from the service's reply, not from what the user typed, and is trimmed
        // and lowercased. role is an empty string when the token carries no readable role claim.
        return FirebaseSession(
            email = response.email.trim().lowercase(),
            role = decodeRole(response.idToken),
            idToken = response.idToken,
            refreshToken = response.refreshToken,
            userId = response.localId
        )
    }

    /**
     * Registers a sign-up with the backend. Name, phone and address are trimmed and the email is
     * trimmed and lowercased, but the password is sent exactly as given. Server errors reach the
     * caller as ApiException through execute.
     */
    fun createPendingAccount(
        name: String,
        email: String,
        password: String,
        phone: String,
        address: String
    ): PendingSignUpResponse {
        val request = Request.Builder()
            .url("https://api-server.example/api/auth/signup")
            .post(
                json.encodeToString(
                    mapOf(
                        "name" to name.trim(),
                        "email" to email.trim().lowercase(),
                        "password" to password,
                        "phone" to phone.trim(),
                        "address" to address.trim()
                    )
                ).toRequestBody(jsonMediaType)
            )
            .build()
        return execute(request) { json.decodeFromString<PendingSignUpResponse>(it) }
    }

    /**
     * Trades the refresh token for new tokens using a form-encoded body. The returned session
     * keeps the old email, takes the new ID and refresh tokens, and decodes the role again from
     * the new ID token. Callers should store this result in place of the old session.
     */
    fun refreshSession(session: FirebaseSession): FirebaseSession {
        val request = Request.Builder()
            .url("https://securetoken.googleapis.com/v1/token?key=$firebaseApiKey")
            .post("grant_type=refresh_token&refresh_token=${encode(session.refreshToken)}".toRequestBody(formMediaType))
            .build()
        // The body is read before the status check. On failure the body is ignored and a fixed
        // message is thrown. A 2xx body that does not decode throws the serializer's exception
        // rather than ApiException.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException("Your session could not be refreshed.")
            val refreshed = json.decodeFromString<FirebaseRefreshResponse>(body)
            return FirebaseSession(
                email = session.email,
                role = decodeRole(refreshed.idToken),
                idToken = refreshed.idToken,
                refreshToken = refreshed.refreshToken,
                userId = refreshed.userId
            )
        }
    }

    /**
     * Registers this install with the device-access service. The same deviceId() value also goes
     * into the interceptor header. The method returns normally only when the reply decodes with
     * allowed set to true.
     */
    fun registerCurrentDevice(session: FirebaseSession, deviceName: String, pushToken: String = "") {
        val request = Request.Builder()
            .url("https://api-server.example/api/device-access/register")
            .header("Authorization", "Bearer ${session.idToken}")
            .post(
                json.encodeToString(
                    mapOf(
                        "email" to session.email,
                        "device_id" to deviceId(),
                        "device_name" to deviceName,
                        "platform" to "Android",
                        "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                        "os_version" to Build.VERSION.RELEASE.orEmpty(),
                        "app_version" to "1.2",
                        "app_build" to "8",
                        "push_token" to pushToken.trim()
                    )
                ).toRequestBody(jsonMediaType)
            )
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A non-2xx status throws a fixed message and does not inspect the body.
            if (!response.isSuccessful) throw ApiException("Device verification failed.")
            val decoded = json.decodeFromString<DeviceAccessResponse>(body)
            if (!decoded.allowed) {
                // The message is chosen in this order: the reply's error, then its message, then
                // the default. For example, allowed=false with only message "X" throws "X".
                throw ApiException(decoded.error ?: decoded.message ?: "This account has reached its device limit.")
            }
        }
    }

    /**
     * The token is trimmed first. A blank token returns at once and makes no request.
     */
    fun sendDeviceToken(session: FirebaseSession, pushToken: String) {
        val token = pushToken.trim()
        if (token.isBlank()) return
        val request = Request.Builder()
            .url("https://api-server.example/api/device_token")
            .header("Authorization", "Bearer ${session.idToken}")
            .post(
                json.encodeToString(
                    mapOf(
                        "email" to session.email,
                        "device_token" to token
                    )
                ).toRequestBody(jsonMediaType)
            )
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException("Push token registration failed.")
        }
    }

    /**
     * The reply's status and body are ignored, so a server rejection passes silently. A connection
     * failure still throws the IOException from execute().
     */
    fun releaseCurrentDevice(session: FirebaseSession) {
        val request = Request.Builder()
            .url("https://api-server.example/api/device-access/logout")
            .header("Authorization", "Bearer ${session.idToken}")
            .post(json.encodeToString(mapOf("device_id" to deviceId())).toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { }
    }

    /**
     * Returns the list found in the reply's jobs wrapper.
     */
    fun fetchSermonJobs(session: FirebaseSession): List<SermonProcessingJob> {
        val request = Request.Builder()
            .url("https://api-server.example/api/sermons/jobs")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email)
            .get()
            .build()
        return execute(request) { json.decodeFromString<SermonJobsResponse>(it).jobs }
    }

    /**
     * The job id is URL-encoded before it goes into the path.
     */
    fun fetchSermonJob(session: FirebaseSession, jobId: String): SermonProcessingJob {
        val request = Request.Builder()
            .url("https://api-server.example/api/sermons/jobs/${encode(jobId)}")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email)
            .get()
            .build()
        return execute(request) { json.decodeFromString<SermonJobResponse>(it).job }
    }

    /**
     * Uploads a recording as a multipart form and returns the job the server creates. The file
     * part is always labelled audio/mp4, whatever the file's extension. speakerName is trimmed,
     * but sermonDate is sent as given.
     */
    fun uploadSermonRecording(
        session: FirebaseSession,
        file: File,
        title: String,
        speaker: String,
        date: String
    ): SermonProcessingJob {
        val requestBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("speakerName", speaker.trim())
            .addFormDataPart("sermonDate", date)
        // The sermonTitle part is sent only when the title is not blank, so the server sees no
        // title field rather than an empty one.
        if (title.isNotBlank()) requestBuilder.addFormDataPart("sermonTitle", title.trim())
        // asRequestBody streams the file from disk when the call runs. The file must still exist
        // until execute returns.
        requestBuilder.addFormDataPart("file", file.name, file.asRequestBody("audio/mp4".toMediaType()))

        val request = Request.Builder()
            .url("https://api-server.example/api/sermons/recordings")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email)
            .post(requestBuilder.build())
            .build()
        return execute(request) { json.decodeFromString<SermonJobResponse>(it).job }
    }

    /**
     * Starts transcription for an existing job and returns the job as updated by the server.
     */
    fun transcribeSermonJob(session: FirebaseSession, jobId: String): SermonProcessingJob {
        val request = Request.Builder()
            .url("https://api-server.example/api/sermons/jobs/${encode(jobId)}/transcribe")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email)
            .post("".toRequestBody(null))
            .build()
        return execute(request) { json.decodeFromString<SermonJobResponse>(it).job }
    }

    /**
     * Sends no Authorization header. Because the host matches, the interceptor still adds the
     * device headers.
     */
    fun fetchOnlineUsers(): List<OnlineUser> =
        getJson("https://api-server.example/api/online_users") {
            json.decodeFromString<OnlineUsersResponse>(it).onlineUsers
        }

    /**
     * chatroomId goes into the path without encoding, so callers must pass an id that is already
     * valid in a path.
     */
    fun fetchChatroomMessages(
        session: FirebaseSession,
        chatroomId: String
    ): List<ChatroomMessage> {
        val request = Request.Builder()
            .url("https://api-server.example/api/chatrooms/$chatroomId/messages")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email)
            .get()
            .build()

        return execute(request) { body ->
            json.decodeFromString<ChatroomMessagesResponse>(body).messages
        }
    }

    fun sendChatroomMessage(
        session: FirebaseSession,
        chatroomId: String,
        title: String,
        senderName: String,
        content: String
    ) {
        // Builds the message JSON. id is a fresh UUID on each call, so repeating a call posts a
        // second message with a different id. sent_at is the device clock as an ISO-8601 UTC
        // instant. Only content is trimmed; title is sent as given. sender_id carries the
        // senderName argument.
        val payload = buildJsonObject {
            put("chatroom_id", JsonPrimitive(chatroomId))
            put("content", JsonPrimitive(content.trim()))
            put("id", JsonPrimitive(UUID.randomUUID().toString()))
            put("sender_id", JsonPrimitive(senderName))
            put("sent_at", JsonPrimitive(Instant.now().toString()))
            put("chatroom_title", JsonPrimitive(title))
            put("send_push_notification", JsonPrimitive(true))
        }

        val request = Request.Builder()
            .url("https://api-server.example/api/chatrooms/$chatroomId/messages")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email)
            .post(json.encodeToString(payload).toRequestBody(jsonMediaType))
            .build()

        // The reply body is discarded. Only a non-2xx status has an effect, by throwing.
        execute(request) { }
    }

    /**
     * The query is trimmed and URL-encoded, and no auth header is sent. The reply is decoded as a
     * bare JSON array, not a wrapper object.
     */
    fun searchDocuments(query: String): List<DocumentSearchResult> =
        getJson("https://api-server.example/api/search?q=${encode(query.trim())}") {
            json.decodeFromString<List<DocumentSearchResult>>(it)
        }

    /**
     * Loads a static JSON file from the backend's files path. It still sends the session headers,
     * and the reply is a bare array.
     */
    fun fetchChurches(session: FirebaseSession): List<Church> {
        val request = Request.Builder()
            .url("https://api-server.example/files/static/widgets/churches_with_services.json")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email)
            .get()
            .build()
        return execute(request) { json.decodeFromString<List<Church>>(it) }
    }

    /**
     * The public-site host does not match the interceptor's suffix, so no device headers are sent.
     * Each event's imageUrl is rewritten by normalizePublicUrl, and a blank one becomes null.
     */
    fun fetchEvents(): List<TelridorEvent> =
        getJson("https://public-site.example/api/events") { body ->
            val events = json.decodeFromString<List<TelridorEvent>>(body)
            events.map { it.copy(imageUrl = normalizePublicUrl(it.imageUrl)) }
        }

    /**
     * Here the email header is trimmed and lowercased again, as in the messaging calls, while
     * several other calls send session.email unchanged.
     */
    fun fetchDirectory(session: FirebaseSession): MinistersDirectoryResponse {
        val request = Request.Builder()
            .url("https://api-server.example/api/directory")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email.trim().lowercase())
            .get()
            .build()
        return execute(request) { json.decodeFromString<MinistersDirectoryResponse>(it) }
    }

    /**
     * Sends Accept: application/json and no X-User-Email header, the same as fetchRoleBasedMedia.
     */
    fun fetchRoleBasedMediaSummary(session: FirebaseSession): RoleBasedMediaSummaryResponse {
        val request = Request.Builder()
            .url("https://api-server.example/api/app/media/summary")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("Accept", "application/json")
            .get()
            .build()
        return execute(request) { json.decodeFromString<RoleBasedMediaSummaryResponse>(it) }
    }

    fun fetchRoleBasedMedia(
        session: FirebaseSession,
        type: String? = null,
        category: String? = null,
        query: String? = null,
        limit: Int? = null
    ): RoleBasedMediaResponse {
        // Null or blank filters and a non-positive limit are left out. Example: type="video",
        // category=null, limit=0 gives only "type=video".
        val params = buildList {
            type?.takeIf { it.isNotBlank() }?.let { add("type=${encode(it)}") }
            category?.takeIf { it.isNotBlank() }?.let { add("category=${encode(it)}") }
            query?.takeIf { it.isNotBlank() }?.let { add("query=${encode(it)}") }
            limit?.takeIf { it > 0 }?.let { add("limit=$it") }
        }
        // A '?' is added only when at least one parameter survived, so no filters gives the bare
        // media path.
        val mediaUrl = buildString {
            append("https://api-server.example/api/app/media")
            if (params.isNotEmpty()) {
                append("?")
                append(params.joinToString("&"))
            }
        }
        val request = Request.Builder()
            .url(mediaUrl)
            .header("Authorization", "Bearer ${session.idToken}")
            .header("Accept", "application/json")
            .get()
            .build()
        return execute(request) { json.decodeFromString<RoleBasedMediaResponse>(it) }
    }

    /**
     * The profile field of the reply may be null, and it is returned as is.
     */
    fun fetchMyMessageProfile(session: FirebaseSession): MessagePerson? =
        execute(
            Request.Builder()
                .url("https://api-server.example/api/messages/me")
                .header("Authorization", "Bearer ${session.idToken}")
                .header("X-User-Email", session.email.trim().lowercase())
                .get()
                .build()
        ) { json.decodeFromString<MessagingProfileResponse>(it).profile }

    fun fetchConversations(session: FirebaseSession): List<MessageConversation> =
        execute(
            Request.Builder()
                .url("https://api-server.example/api/messages/conversations")
                .header("Authorization", "Bearer ${session.idToken}")
                .header("X-User-Email", session.email.trim().lowercase())
                .get()
                .build()
        ) { json.decodeFromString<MessagingConversationsResponse>(it).conversations }

    /**
     * Posts the recipient's directory user id and returns the conversation object from the reply.
     */
    fun createOrOpenDirectConversation(
        session: FirebaseSession,
        recipientDirectoryUserId: String
    ): MessageConversation =
        execute(
            Request.Builder()
                .url("https://api-server.example/api/messages/conversations/direct")
                .header("Authorization", "Bearer ${session.idToken}")
                .header("X-User-Email", session.email.trim().lowercase())
                .post(
                    json.encodeToString(
                        mapOf("recipientDirectoryUserId" to recipientDirectoryUserId)
                    ).toRequestBody(jsonMediaType)
                )
                .build()
        ) { json.decodeFromString<MessagingConversationResponse>(it).conversation }

    /**
     * conversationId is an Int, so it needs no encoding in the path.
     */
    fun fetchMessages(session: FirebaseSession, conversationId: Int): List<MessageItem> =
        execute(
            Request.Builder()
                .url("https://api-server.example/api/messages/conversations/$conversationId/messages")
                .header("Authorization", "Bearer ${session.idToken}")
                .header("X-User-Email", session.email.trim().lowercase())
                .get()
                .build()
        ) { json.decodeFromString<MessagingMessagesResponse>(it).messages }

    /**
     * The text is sent untrimmed. The whole reply is returned rather than one field of it.
     */
    fun sendMessage(session: FirebaseSession, conversationId: Int, text: String): MessagingSendMessageResponse =
        execute(
            Request.Builder()
                .url("https://api-server.example/api/messages/conversations/$conversationId/messages")
                .header("Authorization", "Bearer ${session.idToken}")
                .header("X-User-Email", session.email.trim().lowercase())
                .post(json.encodeToString(mapOf("text" to text)).toRequestBody(jsonMediaType))
                .build()
        ) { json.decodeFromString<MessagingSendMessageResponse>(it) }

    /**
     * Posts an empty JSON object, since only the path and headers identify the conversation.
     */
    fun markConversationRead(session: FirebaseSession, conversationId: Int) {
        val request = Request.Builder()
            .url("https://api-server.example/api/messages/conversations/$conversationId/read")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email.trim().lowercase())
            .post("{}".toRequestBody(jsonMediaType))
            .build()
        execute(request) { }
    }

    /**
     * The email in the query is URL-encoded but not lowercased, while the header is lowercased.
     * Example: includeSeen=true gives "?email=…&include_seen=1", and false leaves out
     * include_seen.
     */
    fun fetchAnnouncements(session: FirebaseSession, includeSeen: Boolean = true): List<AnnouncementItem> {
        val emailParam = encode(session.email)
        val query = if (includeSeen) "?email=$emailParam&include_seen=1" else "?email=$emailParam"
        val request = Request.Builder()
            .url("https://api-server.example/api/announcements$query")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email.trim().lowercase())
            .get()
            .build()
        return execute(request) { json.decodeFromString<AnnouncementResponse>(it).announcements }
    }

    /**
     * The lowercased email is sent both in the header and in the JSON body.
     */
    fun markAnnouncementRead(session: FirebaseSession, announcementId: Int) {
        val request = Request.Builder()
            .url("https://api-server.example/api/announcements/$announcementId/read")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email.trim().lowercase())
            .post(json.encodeToString(mapOf("email" to session.email.trim().lowercase())).toRequestBody(jsonMediaType))
            .build()
        execute(request) { }
    }

    /**
     * This endpoint sits outside the /api prefix.
     */
    fun fetchMinistersMessage(session: FirebaseSession): MinistersMessage {
        val request = Request.Builder()
            .url("https://api-server.example/ministers-message")
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email)
            .get()
            .build()
        return execute(request) { json.decodeFromString<MinistersMessage>(it) }
    }

    /**
     * A blank path asks for the root listing with no query parameter. Otherwise the path is
     * form-encoded, so "a b/c" becomes "a+b%2Fc".
     */
    fun fetchFileExchange(
        session: FirebaseSession,
        path: String = ""
    ): FileExchangeListingResponse {
        val url = if (path.isBlank()) {
            "https://api-server.example/api/file-exchange/tree"
        } else {
            "https://api-server.example/api/file-exchange/tree?path=${encode(path)}"
        }
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${session.idToken}")
            .header("X-User-Email", session.email)
            .get()
            .build()
        return execute(request) { json.decodeFromString<FileExchangeListingResponse>(it) }
    }

    /**
     * Creates a folder and returns the listing from the reply, so the caller can show the
     * refreshed tree without a second request.
     */
    fun createFileExchangeFolder(
        session: FirebaseSession,
        parentPath: String,
        name: String
    ): FileExchangeListingResponse =
        execute(
            Request.Builder()
                .url("https://api-server.example/api/file-exchange/folders")
                .header("Authorization", "Bearer ${session.idToken}")
                .header("X-User-Email", session.email)
                .post(
                    json.encodeToString(
                        mapOf("name" to name, "parentPath" to parentPath)
                    ).toRequestBody(jsonMediaType)
                )
                .build()
        ) { json.decodeFromString<FileExchangeListingResponse>(it) }

    /**
     * DELETE carries a JSON body naming the path. The reply is decoded as a listing, as in the
     * other folder operations.
     */
    fun deleteFileExchangeFolder(
        session: FirebaseSession,
        path: String
    ): FileExchangeListingResponse =
        execute(
            Request.Builder()
                .url("https://api-server.example/api/file-exchange/folders")
                .header("Authorization", "Bearer ${session.idToken}")
                .header("X-User-Email", session.email)
                .delete(json.encodeToString(mapOf("path" to path)).toRequestBody(jsonMediaType))
                .build()
        ) { json.decodeFromString<FileExchangeListingResponse>(it) }

    /**
     * Same shape as deleteFileExchangeFolder, but it targets the single-file endpoint.
     */
    fun deleteFileExchangeFile(
        session: FirebaseSession,
        path: String
    ): FileExchangeListingResponse =
        execute(
            Request.Builder()
                .url("https://api-server.example/api/file-exchange/file")
                .header("Authorization", "Bearer ${session.idToken}")
                .header("X-User-Email", session.email)
                .delete(json.encodeToString(mapOf("path" to path)).toRequestBody(jsonMediaType))
                .build()
        ) { json.decodeFromString<FileExchangeListingResponse>(it) }

    /**
     * Uploads in-memory bytes to the user's own folder by first writing them to a temp file in the
     * cache dir, because asRequestBody streams from a File. The file name is part of the temp
     * file's suffix.
     */
    fun uploadFileExchangeToMyFolder(
        session: FirebaseSession,
        fileName: String,
        bytes: ByteArray
    ) {
        val tempFile = File.createTempFile("app-upload-", "-$fileName", context.cacheDir)
        tempFile.writeBytes(bytes)
        try {
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    fileName,
                    tempFile.asRequestBody("application/octet-stream".toMediaType())
                )
                .build()
            val request = Request.Builder()
                .url("https://api-server.example/api/file-exchange/upload/my-folder")
                .header("Authorization", "Bearer ${session.idToken}")
                .header("X-User-Email", session.email)
                .post(requestBody)
                .build()
            // On failure the server's body text, when it is not blank, becomes the exception
            // message.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiException(if (responseBody.isBlank()) "The file upload failed." else responseBody)
                }
            }
        } finally {
            // Runs after success, failure or an exception, so the temp copy is removed once the
            // request is done.
            tempFile.delete()
        }
    }

    /**
     * Fetches an arbitrary URL with no auth header. Device headers are added only if the URL is on
     * the backend host. The reply may be either a {"files":[…]} wrapper or a bare array. The
     * wrapper is tried first, and if both forms fail to decode an ApiException is thrown.
     */
    fun fetchFolderItems(url: String): List<FileItem> {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException("The folder could not be opened.")
            return runCatching { json.decodeFromString<ServerFileResponse>(body).files }
                .recoverCatching { json.decodeFromString<List<FileItem>>(body) }
                .getOrElse { throw ApiException("The folder response could not be read.") }
        }
    }

    /**
     * Decodes the subdirs list from the given URL. Errors follow execute's rules.
     */
    fun fetchSubdirectories(url: String): List<String> =
        execute(Request.Builder().url(url).get().build()) {
            json.decodeFromString<DirectoryResponse>(it).subdirs
        }

    /**
     * Uses the secure Android id. A null or blank value falls back to a fixed literal, so every
     * such device reports the same id.
     */
    private fun deviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .ifBlank { "android-device" }

    /**
     * Reads the role claim from the ID token's middle segment without checking the signature. Any
     * failure, or a missing claim, gives an empty string.
     */
    private fun decodeRole(idToken: String): String =
        runCatching {
            val payload = idToken.split(".").getOrNull(1).orEmpty()
            // Pads to a multiple of 4 with '='. Example: a length of 10 gives (10+3)/4*4 = 12,
            // adding two '='. A length of 12 stays 12.
            val padded = payload.padEnd((payload.length + 3) / 4 * 4, '=')
            // URL_SAFE accepts the '-' and '_' characters that token segments use in place of '+'
            // and '/'.
            val bytes = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
            json.parseToJsonElement(String(bytes, Charsets.UTF_8))
                .jsonObject["role"]
                ?.jsonPrimitive
                ?.contentOrNull
        }.getOrNull().orEmpty()

    /**
     * Form encoding: spaces become '+' and '/' becomes %2F, which is why whole paths appear as
     * encoded query values.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Returns null for null or blank input and keeps absolute http(s) URLs. Anything else gets the
     * public site's origin prefixed. A leading '/' is kept as is, for example "/img/a.jpg", and
     * otherwise one is added, so "img/a.jpg" gets the same result.
     */
    private fun normalizePublicUrl(value: String?): String? {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.startsWith("/") -> "https://public-site.example$trimmed"
            else -> "https://public-site.example/$trimmed"
        }
    }

    /**
     * Sends a plain GET with no auth header, so it is used only for endpoints called without a
     * session.
     */
    private fun <T> getJson(url: String, decode: (String) -> T): T {
        val request = Request.Builder().url(url).get().build()
        return execute(request, decode)
    }

    /**
     * Called only by signIn. It differs from execute in letting the caller turn an error body into
     * the exception message.
     */
    private fun <T> postRawJson(
        url: String,
        payload: String,
        decode: (String) -> T,
        decodeError: (String) -> String
    ): T {
        val request = Request.Builder()
            .url(url)
            .post(payload.toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(decodeError(body))
            return decode(body)
        }
    }

    /**
     * The body is read in full inside use so the response is closed before decoding returns. A
     * non-2xx status throws the server's body text, or a fallback when the body is blank. Decoding
     * exceptions and IOExceptions pass through unchanged.
     */
    private fun <T> execute(request: Request, decode: (String) -> T): T {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException(body.ifBlank { "The server returned an invalid response." })
            }
            return decode(body)
        }
    }
}
