// Stand-in for the (unserved) Firebase Auth SDK class com.google.firebase.auth.FirebaseUser, a plain
// local replacement.
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String)
