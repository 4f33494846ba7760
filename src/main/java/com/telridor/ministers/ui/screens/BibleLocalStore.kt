/*
 * Keeps the Bible reader's state in a private SharedPreferences file and mirrors subjects into
 * Firestore documents under the signed-in user's appData collection. Each read decodes a JSON map
 * fresh from preferences, and each change reads, edits and writes back the whole map, so no copy
 * is held in memory. A subject is spread over three maps kept by name: its verse set, its saved
 * order and its cloud document id. orderedSubjectKeys joins the set and the order. Creating the
 * store registers an auth listener that starts a snapshot listener; each snapshot merges cloud
 * subjects and notes into local storage, then uploads subjects that exist only locally.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import java.util.Collections
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists the Bible reader's state — last-read location, highlights, notes,
 * and subjects — in SharedPreferences, and syncs subjects with Firestore.
 * Highlights are stored as "book:chapter:verse" keys; notes/subjects as JSON.
 */
internal class BibleLocalStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("bible_reader", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets cloud payloads that carry extra fields still decode instead of being
     * skipped.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Holds the active Firestore snapshot registration; the auth listener replaces it for each
     * user.
     */
    private var cloudListener: ListenerRegistration? = null

    // Called when notes or subjects change through a save, a reorder or a
    // cloud snapshot, so the UI can refresh.
    var onNotesChanged: ((Map<String, String>) -> Unit)? = null
    var onSubjectsChanged: ((Map<String, Set<String>>) -> Unit)? = null

    private val authListener = FirebaseAuth.AuthStateListener { auth ->
        // Any auth change (sign-in, sign-out, or switching accounts) tears
        // down the previous subject sync; a signed-in user gets a new one.
        cloudListener?.remove()
        cloudListener = null
        auth.currentUser?.uid?.let { startSubjectSync(it) }
    }

    init {
        // Firebase also calls a newly added AuthStateListener once, so an already signed-in user
        // starts syncing right after construction.
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
    }

    /**
     * Defaults to 0 when nothing is stored; setters use apply(), so the disk write finishes in the
     * background.
     */
    var book: Int
        get() = prefs.getInt("book", 0)
        set(value) = prefs.edit().putInt("book", value).apply()

    var chapter: Int
        get() = prefs.getInt("chapter", 0)
        set(value) = prefs.edit().putInt("chapter", value).apply()

    fun highlights(): Set<String> =
        prefs.getStringSet("highlights", emptySet()) ?: emptySet()

    fun toggleHighlight(key: String): Set<String> {
        // add() returns false when the key is already present, so one call toggles: with
        // {"0:1:1"}, toggling "0:1:1" empties the set and toggling "0:1:2" adds it. A new copy is
        // written because the set SharedPreferences returns must not be changed in place.
        val updated = highlights().toMutableSet().apply { if (!add(key)) remove(key) }
        prefs.edit().putStringSet("highlights", updated).apply()
        return updated
    }

    fun notes(): Map<String, String> =
        runCatching { json.decodeFromString<Map<String, String>>(prefs.getString("notes", "{}")!!) }.getOrDefault(emptyMap())

    fun saveNote(key: String, note: String): Map<String, String> {
        val updated = notes().toMutableMap()
        // A blank note deletes the entry; any other note is stored trimmed, so "  grace " becomes
        // "grace".
        if (note.isBlank()) updated.remove(key) else updated[key] = note.trim()
        prefs.edit().putString("notes", json.encodeToString(updated)).apply()
        // Every subject containing this verse gets its cloud copy rewritten
        // so the note travels with it.
        subjects().filterValues { key in it }.keys.forEach { name ->
            writeSubjectToCloud(name, orderedSubjectKeys(name))
        }
        onNotesChanged?.invoke(updated)
        return updated
    }

    fun subjects(): Map<String, Set<String>> =
        runCatching { json.decodeFromString<Map<String, Set<String>>>(prefs.getString("subjects", "{}")!!) }.getOrDefault(emptyMap())

    fun addToSubject(name: String, key: String): Map<String, Set<String>> {
        val cleanName = name.trim()
        // A name that is blank after trimming changes nothing and returns the current subjects.
        if (cleanName.isBlank()) return subjects()
        val updated = subjects().toMutableMap()
        // Set union, so adding a verse that is already in the subject leaves the set unchanged.
        updated[cleanName] = (updated[cleanName] ?: emptySet()) + key
        prefs.edit().putString("subjects", json.encodeToString(updated)).apply()
        // The verse goes to the end of the order only when it is new, so re-adding it keeps its
        // position.
        val keys = orderedSubjectKeys(cleanName).toMutableList().also {
            if (key !in it) it += key
        }
        saveSubjectOrder(cleanName, keys)
        writeSubjectToCloud(cleanName, keys)
        return updated
    }

    fun removeFromSubject(name: String, key: String): Map<String, Set<String>> {
        val updated = subjects().toMutableMap()
        val newValue = (updated[name] ?: emptySet()) - key
        // Removing the last verse drops the subject name entirely.
        if (newValue.isEmpty()) updated.remove(name) else updated[name] = newValue
        prefs.edit().putString("subjects", json.encodeToString(updated)).apply()
        val keys = orderedSubjectKeys(name).filterNot { it == key }
        saveSubjectOrder(name, keys)
        // An emptied subject is deleted from the cloud; otherwise the shrunk
        // list is pushed so the next snapshot doesn't restore the removed verse.
        if (newValue.isEmpty()) deleteSubjectFromCloud(name) else writeSubjectToCloud(name, keys)
        return updated
    }

    fun renameSubject(oldName: String, newName: String): Map<String, Set<String>> {
        val cleanName = newName.trim()
        // Renaming to a blank name or to the same name is a no-op.
        if (cleanName.isBlank() || oldName == cleanName) return subjects()
        val updated = subjects().toMutableMap()
        val verses = updated.remove(oldName).orEmpty()
        // Renaming onto an existing subject merges both verse sets.
        updated[cleanName] = (updated[cleanName] ?: emptySet()) + verses
        // The orders are read before the write below, which drops oldName from the subjects. An
        // existing target keeps its order, and the renamed subject's verses follow.
        val order = (orderedSubjectKeys(cleanName) + orderedSubjectKeys(oldName)).distinct()
        prefs.edit().putString("subjects", json.encodeToString(updated)).apply()
        saveSubjectOrder(cleanName, order)
        // An empty list clears the old name's stored order.
        saveSubjectOrder(oldName, emptyList())
        deleteSubjectFromCloud(oldName)
        // Reads the order back after saving, so the cloud copy matches the merged local order.
        writeSubjectToCloud(cleanName, orderedSubjectKeys(cleanName))
        return updated
    }

    fun deleteSubject(name: String): Map<String, Set<String>> {
        val updated = subjects().toMutableMap()
        updated.remove(name)
        prefs.edit().putString("subjects", json.encodeToString(updated)).apply()
        saveSubjectOrder(name, emptyList())
        deleteSubjectFromCloud(name)
        return updated
    }

    /**
     * Saved order entries that are no longer in the set are dropped. Set entries missing from the
     * order follow, in string sort: with set {"0:1:2","0:1:10","0:1:5"} and saved ["0:1:5"], the
     * result is ["0:1:5","0:1:10","0:1:2"].
     */
    fun orderedSubjectKeys(name: String): List<String> {
        val value = subjects()[name].orEmpty()
        val saved = subjectOrders()[name].orEmpty().filter { it in value }
        val remaining = value.filterNot { it in saved }.sorted()
        return saved + remaining
    }

    /** Moves one verse within a subject's order by [direction] places. */
    fun moveSubjectVerse(name: String, key: String, direction: Int): List<String> {
        val values = orderedSubjectKeys(name).toMutableList()
        val oldIndex = values.indexOf(key)
        // The target is clamped to the list's ends, so moving the first verse by -1 leaves it in
        // place. The two positions are swapped, so with ["a","b","c"] moving "b" by +1 gives
        // ["a","c","b"].
        val newIndex = (oldIndex + direction).coerceIn(0, values.lastIndex)
        // A key that is not in the subject returns the order without saving anything.
        if (oldIndex < 0 || oldIndex == newIndex) return values
        Collections.swap(values, oldIndex, newIndex)
        saveSubjectOrder(name, values)
        // Persist the new order in cloud storage as well as locally.
        writeSubjectToCloud(name, values)
        onSubjectsChanged?.invoke(subjects().mapValues { it.value.toSet() })
        return values
    }

    private fun subjectOrders(): Map<String, List<String>> =
        runCatching { json.decodeFromString<Map<String, List<String>>>(prefs.getString("subject_orders", "{}")!!) }
            .getOrDefault(emptyMap())

    /**
     * An empty list removes the entry, so deleted subjects leave no order behind.
     */
    private fun saveSubjectOrder(name: String, keys: List<String>) {
        val updated = subjectOrders().toMutableMap()
        if (keys.isEmpty()) updated.remove(name) else updated[name] = keys
        prefs.edit().putString("subject_orders", json.encodeToString(updated)).apply()
    }

    // Subjects are synced to bibleSubject-<id> docs in the user's appData
    // collection. Without a stored id, the id is a name-based UUID of
    // "<uid>:<subject name>".
    private fun startSubjectSync(uid: String) {
        cloudListener = FirebaseFirestore.getInstance()
            .collection("users").document(uid).collection("appData")
            .whereEqualTo("dataType", "bibleSubject")
            .addSnapshotListener { snapshot, _ ->
                // An error comes without a snapshot; the local and cloud subjects are left as they are.
                if (snapshot == null) return@addSnapshotListener
                val merged = mutableMapOf<String, Set<String>>()
                val cloudIds = cloudSubjectIds().toMutableMap()
                // Orders, cloud ids and notes start from local values; cloud subjects overwrite
                // entries by name.
                val orders = subjectOrders().toMutableMap()
                // Non-blank notes from the cloud overwrite the local ones.
                val notes = notes().toMutableMap()
                val books = BibleRepository.books(context)
                snapshot.documents.forEach { doc ->
                    val blob = doc.get("payload") as? Blob ?: return@forEach
                    val subject = runCatching {
                        json.decodeFromString<CloudBibleSubject>(blob.toBytes().toString(Charsets.UTF_8))
                    }.getOrNull() ?: return@forEach
                    // Finds a book by name or abbreviation, ignoring case, and uses its list
                    // index: "Genesis" at index 0, chapter "1", verse "3" gives "0:1:3". An
                    // unknown book yields null and the verse is dropped.
                    fun keyFor(verse: CloudBibleSubjectVerse): String? {
                        val bookIndex = books.indexOfFirst {
                            it.name.equals(verse.book, ignoreCase = true) ||
                                it.abbrev.equals(verse.book, ignoreCase = true)
                        }
                        return if (bookIndex < 0) null else "$bookIndex:${verse.chapter}:${verse.verse}"
                    }
                    val keys = subject.verses.mapNotNull(::keyFor)
                    merged[subject.name] = keys.toSet()
                    subject.verses.forEach { verse ->
                        if (verse.note.isNotBlank()) keyFor(verse)?.let { notes[it] = verse.note }
                    }
                    // The cloud order replaces the local order for that subject; local-only verses
                    // are later appended by orderedSubjectKeys.
                    orders[subject.name] = keys
                    cloudIds[subject.name] = subject.id
                }
                // Cloud verses are added to the local subject of the same name.
                val localSubjects = subjects()
                val union = localSubjects.toMutableMap()
                // Local verses absent from the cloud copy are kept, and cloud verses are added.
                merged.forEach { (name, verses) -> union[name] = union[name].orEmpty() + verses }
                // A single edit writes all four maps together.
                prefs.edit()
                    .putString("subjects", json.encodeToString(union))
                    .putString("subject_cloud_ids", json.encodeToString(cloudIds))
                    .putString("subject_orders", json.encodeToString(orders))
                    .putString("notes", json.encodeToString(notes))
                    .apply()
                onSubjectsChanged?.invoke(union)
                onNotesChanged?.invoke(notes)
                // Push local-only subjects up so everything converges.
                localSubjects.filterKeys { it !in merged }.keys.forEach {
                    // Uploading creates documents that appear in later snapshots, where these
                    // names fall into merged and are not pushed again.
                    writeSubjectToCloud(it, orderedSubjectKeys(it))
                }
            }
    }

    private fun writeSubjectToCloud(name: String, keys: Collection<String>) {
        // When signed out nothing is written and no cloud id is recorded.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val books = BibleRepository.books(context)
        val now = System.currentTimeMillis()
        // Converts epoch milliseconds to seconds after the reference date; 978307200000 ms gives
        // 0.0.
        fun swift(ms: Long) = ms / 1000.0 - SWIFT_REFERENCE_DATE_OFFSET
        // A stored id keeps the subject on its existing document. Otherwise a name-based UUID of
        // uid and name, uppercased, gives the same id each time for that account and name.
        val id = cloudSubjectIds()[name] ?: UUID.nameUUIDFromBytes("${user.uid}:$name".toByteArray()).toString().uppercase()
        val verses = keys.mapNotNull { key ->
            val parts = key.split(":")
            // Keys are "book:chapter:verse"; a part that does not parse, or a book index out of
            // range, drops the verse.
            val book = books.getOrNull(parts.getOrNull(0)?.toIntOrNull() ?: -1) ?: return@mapNotNull null
            val chapter = parts.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
            val verse = parts.getOrNull(2)?.toIntOrNull() ?: return@mapNotNull null
            CloudBibleSubjectVerse(
                book = book.name,
                chapter = chapter.toString(),
                verse = verse.toString(),
                text = book.chapters.getOrNull(chapter - 1)?.getOrNull(verse - 1) ?: return@mapNotNull null,
                note = notes()[key].orEmpty(),
                addedAt = swift(now),
            )
        }
        // createdAt and updatedAt are both set to the current time on every write.
        val subject = CloudBibleSubject(
            id = id,
            name = name,
            createdAt = swift(now),
            updatedAt = swift(now),
            verses = verses,
        )
        val doc = FirebaseFirestore.getInstance().collection("users").document(user.uid)
            .collection("appData").document("bibleSubject-$id")
        // The merge option leaves fields not listed here on the document untouched.
        doc.set(
            mapOf(
                "name" to name,
                "createdAt" to Timestamp.now(),
                "updatedAt" to Timestamp.now(),
                "payload" to Blob.fromBytes(json.encodeToString(subject).toByteArray()),
                "schemaVersion" to 1,
                "dataType" to "bibleSubject",
            ),
            SetOptions.merge()
        )
        val updated = cloudSubjectIds().toMutableMap()
        updated[name] = id
        prefs.edit().putString("subject_cloud_ids", json.encodeToString(updated)).apply()
    }

    private fun deleteSubjectFromCloud(name: String) {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // Uses the same id rule as writeSubjectToCloud so that it targets the same document. The
        // delete is not awaited, and the local id is removed anyway.
        val id = cloudSubjectIds()[name] ?: UUID.nameUUIDFromBytes("${user.uid}:$name".toByteArray()).toString().uppercase()
        FirebaseFirestore.getInstance().collection("users").document(user.uid)
            .collection("appData").document("bibleSubject-$id").delete()
        val updated = cloudSubjectIds().toMutableMap()
        updated.remove(name)
        prefs.edit().putString("subject_cloud_ids", json.encodeToString(updated)).apply()
    }

    private fun cloudSubjectIds(): Map<String, String> =
        runCatching { json.decodeFromString<Map<String, String>>(prefs.getString("subject_cloud_ids", "{}")!!) }.getOrDefault(emptyMap())

    companion object {
        // Seconds between the Unix epoch and 2001-01-01 (Swift's reference date).
        private const val SWIFT_REFERENCE_DATE_OFFSET = 978307200.0
    }
}
