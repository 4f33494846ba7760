// Stand-in for the (unserved) Cloud Firestore SDK class
// com.google.firebase.firestore.CollectionReference, a plain local replacement.
package com.google.firebase.firestore

class CollectionReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")

    fun whereEqualTo(field: String, value: Any?): Query = Query(firestore, path, field, value)
}
