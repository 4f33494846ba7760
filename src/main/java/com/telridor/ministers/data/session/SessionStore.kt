/*
 * Persists the session and the messaging profile as JSON strings, and the push token as plain
 * text, in one private SharedPreferences file. Reads are lenient: unknown keys are skipped and
 * unreadable JSON gives null instead of throwing. Every write goes through apply, so the in-memory
 * values change at once and the disk write happens in the background.
 */
package com.telridor.ministers.data.session

import android.content.Context
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.MessagePerson
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Keeps the session, the messaging profile and the push token between starts. */
class SessionStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Ignoring unknown keys lets stored JSON that carries extra fields still decode into the
     * current classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A missing key and malformed JSON both come back as null rather than as an exception.
     */
    fun readSession(): FirebaseSession? = preferences.getString(KEY_SESSION, null)
        ?.let { runCatching { json.decodeFromString<FirebaseSession>(it) }.getOrNull() }

    fun saveSession(session: FirebaseSession) {
        preferences.edit().putString(KEY_SESSION, json.encodeToString(session)).apply()
    }

    fun readProfile(): MessagePerson? = preferences.getString(KEY_PROFILE, null)
        ?.let { runCatching { json.decodeFromString<MessagePerson>(it) }.getOrNull() }

    /** A null profile removes the stored one. */
    fun saveProfile(profile: MessagePerson?) {
        val editor = preferences.edit()
        if (profile == null) editor.remove(KEY_PROFILE) else editor.putString(KEY_PROFILE, json.encodeToString(profile))
        editor.apply()
    }

    /** Forgets the session and the profile; the push token belongs to the device and stays. */
    fun clearSession() {
        // Both keys are removed in one edit, so the session and the profile are cleared together.
        preferences.edit().remove(KEY_SESSION).remove(KEY_PROFILE).apply()
    }

    /**
     * A token that was never saved reads as the empty string, never null.
     */
    fun readPushToken(): String = preferences.getString(KEY_PUSH_TOKEN, null).orEmpty()

    fun savePushToken(token: String) {
        preferences.edit().putString(KEY_PUSH_TOKEN, token).apply()
    }

    private companion object {
        const val PREFERENCES = "telridor_session"
        const val KEY_SESSION = "session"
        const val KEY_PROFILE = "profile"
        const val KEY_PUSH_TOKEN = "push_token"
    }
}
