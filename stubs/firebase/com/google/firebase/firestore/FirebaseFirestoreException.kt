// Stand-in for the (unserved) Cloud Firestore SDK class
// com.google.firebase.firestore.FirebaseFirestoreException, a plain local replacement. The in-memory
// store never fails, so listeners always get null here.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException internal constructor(message: String) : FirebaseException(message)
