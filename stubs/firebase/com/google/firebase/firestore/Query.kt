// Stand-in for the (unserved) Cloud Firestore SDK class com.google.firebase.firestore.Query, a plain
// local replacement: one equality filter on a collection's documents.
package com.google.firebase.firestore

class Query internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val field: String,
    private val value: Any?,
) {
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watchQuery(collectionPath, field, value, listener)
}
