package com.telridor.ministers.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.data.session.SessionStore
import kotlin.concurrent.thread

/** Fetches this device's push token, keeps it, and hands it to the server for the signed-in user. */
object FirebasePushManager {
    private const val TAG = "FirebasePushManager"

    /**
     * [context] is the caller's; FirebaseMessaging finds the app itself. [currentSession] is read only in the token callback, never during this call: the view model
     * calls this from its init block, before its session state exists.
     */
    fun refreshAndSync(
        context: Context,
        sessionStore: SessionStore,
        api: TelridorApi,
        currentSession: () -> FirebaseSession?,
        deviceNameResolver: () -> String
    ) {
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    sessionStore.savePushToken(token)
                    val session = currentSession() ?: return@addOnSuccessListener
                    thread(name = "push-token-sync") {
                        runCatching {
                            api.sendDeviceToken(session, token)
                            api.registerCurrentDevice(session, deviceNameResolver(), token)
                        }.onFailure { Log.w(TAG, "Push token sync failed", it) }
                    }
                }
                .addOnFailureListener { Log.w(TAG, "Push token unavailable", it) }
        }.onFailure { Log.w(TAG, "Firebase Messaging unavailable", it) }
    }
}
