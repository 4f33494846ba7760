// Stand-in for the (unserved) Cloud Firestore SDK class com.google.firebase.firestore.FirebaseFirestore,
// a plain local replacement: a process-wide in-memory document store with snapshot listeners.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    // Document path ("users/<uid>/appData/<id>") to its fields. Sorted, so query results come in
    // document-id order like Firestore's.
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val watches = mutableListOf<Watch<*>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** A null [data] deletes the document. Listeners hear only of real changes. */
    internal fun write(path: String, data: Map<String, Any?>?, merge: Boolean) {
        synchronized(this) {
            val old = documents[path]
            val new = when {
                data == null -> null
                merge && old != null -> old + data
                else -> data.toMap()
            }
            if (new == old) return
            if (new == null) documents.remove(path) else documents[path] = new
            watches.filter { it.touches(path, old, new) }.forEach { it.post() }
        }
    }

    internal fun watchDocument(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        watch(
            Watch(
                touches = { changed, _, _ -> changed == path },
                snapshot = { DocumentSnapshot(documents[path]) },
                listener = listener,
            ),
        )

    internal fun watchQuery(
        collectionPath: String,
        field: String,
        value: Any?,
        listener: EventListener<QuerySnapshot>,
    ): ListenerRegistration {
        fun matches(data: Map<String, Any?>?) = data != null && data.containsKey(field) && data[field] == value
        return watch(
            Watch(
                touches = { changed, old, new ->
                    changed.substringBeforeLast('/') == collectionPath && (matches(old) || matches(new))
                },
                snapshot = {
                    QuerySnapshot(
                        documents.filter { (path, data) ->
                            path.substringBeforeLast('/') == collectionPath && matches(data)
                        }.values.map(::DocumentSnapshot),
                    )
                },
                listener = listener,
            ),
        )
    }

    private fun watch(watch: Watch<*>): ListenerRegistration {
        synchronized(this) {
            watches += watch
            watch.post()
        }
        return watch
    }

    /**
     * One snapshot listener. Snapshots are taken when the change happens and delivered on the main
     * thread, like the real SDK; nothing is delivered after [remove].
     */
    private inner class Watch<T : Any>(
        val touches: (path: String, old: Map<String, Any?>?, new: Map<String, Any?>?) -> Boolean,
        private val snapshot: () -> T,
        private val listener: EventListener<T>,
    ) : ListenerRegistration {
        @Volatile
        private var active = true

        // Called with the store locked.
        fun post() {
            val value = snapshot()
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(value, null) }
        }

        override fun remove() {
            active = false
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        private var shared: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = shared ?: FirebaseFirestore().also { shared = it }
    }
}
