// Stand-in for the (unserved) Cloud Firestore SDK interface com.google.firebase.firestore.EventListener,
// a plain local replacement.
package com.google.firebase.firestore

fun interface EventListener<T : Any> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
