// Stand-in for the (unserved) Firebase Auth SDK class com.google.firebase.auth.FirebaseAuth, a plain
// local replacement: it records who is signed in and tells the auth-state listeners.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Locale
import java.util.UUID

class FirebaseAuth private constructor() {
    private val listeners = mutableListOf<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /**
     * The app checks the password against its own server before calling this, so the sign-in
     * always succeeds. The uid is a name-based UUID of the trimmed, lowercased email, so the same
     * account always gets the same uid.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val normalized = email.trim().lowercase(Locale.ROOT)
        changeUser(FirebaseUser(UUID.nameUUIDFromBytes(normalized.toByteArray()).toString()))
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        changeUser(null)
    }

    /** Like the real SDK, the listener is called once on the main thread right after registration. */
    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(this) {
            listeners += listener
            post(listener)
        }
    }

    private fun changeUser(user: FirebaseUser?) {
        synchronized(this) {
            if (user?.uid == currentUser?.uid) return
            currentUser = user
            listeners.forEach(::post)
        }
    }

    private fun post(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    companion object {
        private var shared: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth = shared ?: FirebaseAuth().also { shared = it }
    }
}
