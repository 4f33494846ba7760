/*
 * Turns Firebase Cloud Messaging callbacks into app actions. A new registration token is passed to
 * FirebasePushManager.refreshAndSync, together with a new session store, an API client, a session
 * reader and a manufacturer-and-model label. An incoming message becomes a posted notification
 * that reopens MainActivity with the conversation or chatroom id. Text comes from the notification
 * payload first, then from data keys in snake_case or camelCase, then from fixed defaults.
 */
package com.telridor.ministers.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.telridor.ministers.MainActivity
import com.telridor.ministers.R
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.data.session.SessionStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TelridorMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FirebasePushManager.refreshAndSync(
            applicationContext,
            SessionStore(applicationContext),
            TelridorApi(applicationContext),
            { SessionStore(applicationContext).readSession() },
            { "${Build.MANUFACTURER} ${Build.MODEL}" }
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Both key spellings are accepted; if both are present, the snake_case value wins.
        val conversationId = data["conversation_id"] ?: data["conversationId"]
        val chatroomId = data["chatroom_id"] ?: data["chatroomId"]
        // The title falls back in this order: notification title, data title, chatroom title in
        // either spelling, then the fixed app name.
        val title = message.notification?.title
            ?: data["title"]
            ?: data["chatroom_title"]
            ?: data["chatroomTitle"]
            ?: "Example Church App"
        val body = message.notification?.body
            ?: data["body"]
            ?: data["message"]
            ?: "You have a new message."

        val openIntent = Intent(this, MainActivity::class.java).apply {
            // Together these flags reuse a MainActivity already on top, delivering the extras to
            // it instead of stacking a second copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            conversationId?.let { putExtra("conversation_id", it) }
            chatroomId?.let {
                putExtra("chatroom_id", it)
                // When the data has no chatroom title, the notification title is used as the
                // label.
                putExtra("chatroom_title", data["chatroom_title"] ?: data["chatroomTitle"] ?: title)
            }
        }
        // The request code is the hash of the first non-null of conversation id, chatroom id,
        // message id or "0". Two messages in conversation "42" therefore share one PendingIntent,
        // and FLAG_UPDATE_CURRENT replaces its extras with the newer ones.
        val pendingIntent = PendingIntent.getActivity(
            this,
            (conversationId ?: chatroomId ?: message.messageId ?: "0").hashCode(),
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val manager = getSystemService(NotificationManager::class.java)!!
        // This runs for every message; re-creating an existing channel id does not reset an
        // importance the user has changed.
        manager.createNotificationChannel(
            NotificationChannel(
                "telridor_messages",
                "Messages and chat",
                NotificationManager.IMPORTANCE_HIGH
            )
        )

        val notification = NotificationCompat.Builder(this, "telridor_messages")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The message id is hashed so each message gets its own notification slot; without an id,
        // the current time is used.
        val notificationId = (message.messageId ?: System.currentTimeMillis().toString()).hashCode()
        manager.notify(notificationId, notification)
    }
}
