// Stand-in for the (unserved) Cloud Firestore SDK class com.google.firebase.firestore.DocumentSnapshot,
// a plain local replacement. Values come back with the types they were written with.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)
}
