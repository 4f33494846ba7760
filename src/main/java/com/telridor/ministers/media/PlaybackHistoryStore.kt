/*
 * Keeps a short list of recently played items with resume positions, stored as JSON in shared
 * preferences and mirrored to one Firestore document per signed-in user. Local changes go through
 * persist, which saves to preferences, publishes to the StateFlow and uploads to the cloud at most
 * once every 15 seconds unless the upload is forced. An auth listener watches the current user's
 * document and merges incoming cloud items with local ones, keeping the most recently played entry
 * for each title.
 */
package com.telridor.ministers.media

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PlaybackHistoryStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * read() runs during construction and uses preferences and json, so both must stay declared
     * above this line.
     */
    private val mutableItems = MutableStateFlow(read())
    private var cloudListener: ListenerRegistration? = null
    /**
     * persist skips its cloud upload while this is true.
     */
    private var applyingCloud = false
    /**
     * Wall-clock time in milliseconds of the last upload; it drives the 15-second throttle in
     * syncToCloud.
     */
    private var lastCloudWrite = 0L
    
    val items: StateFlow<List<ListeningHistoryItem>> = mutableItems

    /**
     * The previous snapshot listener is removed first, so at most one user's document is watched;
     * after sign-out none is.
     */
    private val authListener = FirebaseAuth.AuthStateListener { auth ->
        cloudListener?.remove()
        cloudListener = null
        val uid = auth.currentUser?.uid
        if (uid != null) listenForCloudHistory(uid)
    }

    init {
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
    }

    /**
     * Matches by exact URL or case-insensitive title, returning the first hit in list order, or 0
     * when nothing matches.
     */
    fun savedPosition(url: String, title: String): Long =
        mutableItems.value.firstOrNull { it.url == url || it.title.equals(title, ignoreCase = true) }
            ?.positionMs ?: 0L

    fun update(
        url: String,
        title: String,
        positionMs: Long,
        durationMs: Long,
        isVideo: Boolean = false,
    ) {
        // Blank keys and positions under 3 seconds are ignored, so the stored list is left
        // unchanged.
        if (url.isBlank() || title.isBlank() || positionMs < MINIMUM_POSITION_MS) return
        // With durationMs 200000 the cutoff is 190000, so a position of 190000 counts as finished
        // and the entry is dropped; a duration of 0 or less skips this check.
        if (durationMs > 0 && positionMs >= durationMs * COMPLETION_FRACTION) {
            remove(url)
            return
        }
        
        // The new entry goes first and older entries sharing its URL or title are dropped, so the
        // list stays newest first without duplicates before it is cut to 8.
        val nextItems = listOf(
            ListeningHistoryItem(
                url = url,
                title = title,
                positionMs = positionMs,
                durationMs = durationMs,
                lastPlayedAt = System.currentTimeMillis(),
                isVideo = isVideo,
            ),
        ) + mutableItems.value.filterNot { it.url == url || it.title.equals(title, ignoreCase = true) }
        
        persist(nextItems.take(HISTORY_LIMIT))
    }

    fun remove(url: String) {
        persist(mutableItems.value.filterNot { it.url == url })
        // The forced upload lets the deletion reach the cloud even if persist's own upload was
        // throttled.
        syncToCloud(force = true)
    }

    fun clear() {
        persist(emptyList())
        syncToCloud(force = true)
    }

    private fun persist(value: List<ListeningHistoryItem>) {
        preferences.edit()
            .putString(KEY_ITEMS, json.encodeToString(ListSerializer(ListeningHistoryItem.serializer()), value))
            .apply()
        mutableItems.value = value
        if (!applyingCloud) {
            syncToCloud()
        }
    }
 
    private fun listenForCloudHistory(uid: String) {
        cloudListener = historyDocument(uid).addSnapshotListener { snapshot, _ ->
            // An error comes without a snapshot; the cloud copy is left as it is.
            if (snapshot == null) return@addSnapshotListener
            // A missing document is created from the local list.
            if (!snapshot.exists()) {
                syncToCloud(force = true)
                return@addSnapshotListener
            }
 
            val rawItems = snapshot.get("items") as? List<*> ?: emptyList<Any?>()
            val cloudItems = rawItems.mapNotNull { element ->
                val item = element as? Map<*, *> ?: return@mapNotNull null
                // Cloud items may use either field name; songURL and title take precedence.
                val url = (item["songURL"] as? String).orEmpty().ifBlank { item["sourceURL"] as? String ?: "" }
                val title = (item["title"] as? String).orEmpty().ifBlank { item["songName"] as? String ?: "" }
                // Cloud positions are in seconds: 12.5 becomes 12500 ms. Items without a numeric
                // position are skipped.
                val position = (item["position"] as? Number)?.toDouble()?.times(1000.0)?.toLong() ?: return@mapNotNull null
                val duration = (item["duration"] as? Number)?.toDouble()?.times(1000.0)?.toLong() ?: 0L
                // A missing timestamp becomes 0, so that copy loses the merge to any dated copy of
                // the same title.
                val lastPlayed = (item["lastPlayedAt"] as? Timestamp)?.toDate()?.time ?: 0L
                val isVideo = item["isVideo"] as? Boolean ?: false
                
                if (url.isNotBlank() && title.isNotBlank()) {
                    ListeningHistoryItem(url, title, position, duration, lastPlayed, isVideo)
                } else null
            }
 
            val localItems = mutableItems.value
            // Entries are grouped by trimmed lowercase title; on equal lastPlayedAt the local copy
            // wins because it comes first.
            val merged = (localItems + cloudItems)
                .groupBy { it.title.trim().lowercase() }
                .mapNotNull { (_, group) -> group.maxByOrNull { it.lastPlayedAt } }
                .sortedByDescending { it.lastPlayedAt }
                .take(HISTORY_LIMIT)
 
            applyingCloud = true
            preferences.edit()
                .putString(KEY_ITEMS, json.encodeToString(ListSerializer(ListeningHistoryItem.serializer()), merged))
                .apply()
            mutableItems.value = merged
            applyingCloud = false
        }
    }
 
    private fun syncToCloud(force: Boolean = false) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val now = System.currentTimeMillis()
        // If the last write was at 100000 and now is 110000, an unforced call returns without
        // uploading.
        if (!force && now - lastCloudWrite < 15_000L) return
        lastCloudWrite = now
 
        val data = mutableItems.value.map { item ->
            mapOf(
                "id" to item.url.lowercase(),
                "title" to item.title,
                "songName" to item.title,
                "songURL" to item.url,
                "baseURL" to "",
                "position" to (item.positionMs / 1000.0), 
                "duration" to (item.durationMs / 1000.0), 
                "isVideo" to item.isVideo,
                "lastPlayedAt" to Timestamp(item.lastPlayedAt / 1000, ((item.lastPlayedAt % 1000) * 1_000_000).toInt()),
            )
        }
 
        // The merge option keeps the document's other fields, while the items array is replaced
        // whole.
        historyDocument(uid).set(
            mapOf("items" to data, "updatedAt" to Timestamp.now()),
            SetOptions.merge(),
        )
    }
 
    private fun historyDocument(uid: String): DocumentReference =
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("appData").document("listeningHistory")
 
    private fun read(): List<ListeningHistoryItem> {
        val raw = preferences.getString(KEY_ITEMS, null) ?: return emptyList()
        // Unparseable JSON yields an empty list instead of an exception.
        return runCatching {
            json.decodeFromString(ListSerializer(ListeningHistoryItem.serializer()), raw)
        }.getOrDefault(emptyList()).sortedByDescending { it.lastPlayedAt }.take(HISTORY_LIMIT)
    }
 
    companion object {
        private const val PREFERENCES = "telridor_playback_history"
        private const val KEY_ITEMS = "items"
        private const val HISTORY_LIMIT = 8
        private const val MINIMUM_POSITION_MS = 3_000L
        private const val COMPLETION_FRACTION = 0.95
    }
}
