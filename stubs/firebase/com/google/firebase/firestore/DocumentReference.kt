// Stand-in for the (unserved) Cloud Firestore SDK class com.google.firebase.firestore.DocumentReference,
// a plain local replacement backed by the in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
) {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    /** With [SetOptions.merge] the given top-level fields replace the stored ones and the rest stay. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        firestore.write(path, data, options.merge)
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        firestore.write(path, null, merge = false)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watchDocument(path, listener)
}
