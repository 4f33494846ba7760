/*
 * Keeps a Socket.IO presence and chat connection for one chatroom, authenticated with the
 * session's idToken. One identity object is built at construction and sent with the online,
 * heartbeat and offline events. connect() registers listeners, opens the socket and starts a
 * heartbeat loop on the main looper. disconnect() stops the loop, leaves the room while still
 * connected and drops all listeners. Each connect() call adds another listener set and another
 * heartbeat chain.
 */
package com.telridor.ministers.realtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.telridor.ministers.data.model.FirebaseSession
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

class TelridorRealtimeClient(
    context: Context,
    private val session: FirebaseSession,
    private val chatroomId: String,
    private val onMessage: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val identity = JSONObject().apply {
        put("idToken", session.idToken)
        put("email", session.email)
        // ANDROID_ID can come back null, so orEmpty sends an empty string instead.
        put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty())
        put("platform", "android")
        put("app_version", "1.2")
        put("app_build", "8")
    }
    private val socket = IO.socket(
        "https://realtime.example/",
        IO.Options.builder()
            .setAuth(mapOf("idToken" to session.idToken))
            .setReconnection(true)
            .build()
    )

    // Sends a heartbeat every 15 seconds while connected, rescheduling itself until disconnect().
    private val heartbeat = object : Runnable {
        override fun run() {
            // While disconnected the emit is skipped but the loop keeps going, so heartbeats
            // resume once reconnection succeeds.
            if (socket.connected()) socket.emit("heartbeat", identity)
            handler.postDelayed(this, 15_000L)
        }
    }

    fun connect() {
        // This runs on every connect, including automatic reconnections, so the user is announced
        // again and rejoins the room after a drop.
        socket.on(Socket.EVENT_CONNECT) {
            socket.emit("user_online", identity)
            socket.emit("join_chatroom", JSONObject().put("chatroom_id", chatroomId))
            socket.emit("request_online_users")
        }
        socket.on("receive_message") { onMessage() }
        socket.connect()
        handler.post(heartbeat)
    }

    fun disconnect() {
        // The loop is removed first, so no heartbeat is queued after teardown.
        handler.removeCallbacks(heartbeat)
        if (socket.connected()) {
            socket.emit("leave_chatroom", JSONObject().put("chatroom_id", chatroomId))
            socket.emit("user_offline", identity)
        }
        // Calling off() with no arguments removes every listener, including those added in
        // connect().
        socket.off()
        socket.disconnect()
    }
}
