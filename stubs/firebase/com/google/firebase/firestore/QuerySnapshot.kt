// Stand-in for the (unserved) Cloud Firestore SDK class com.google.firebase.firestore.QuerySnapshot,
// a plain local replacement.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
