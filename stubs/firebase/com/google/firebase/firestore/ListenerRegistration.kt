// Stand-in for the (unserved) Cloud Firestore SDK interface
// com.google.firebase.firestore.ListenerRegistration, a plain local replacement.
package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
