// Stand-in for the (unserved) Cloud Firestore SDK class com.google.firebase.firestore.SetOptions, a
// plain local replacement.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        private val MERGE = SetOptions(merge = true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}
