package com.telridor.ministers.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only chatroomId and senderId are required; id stays raw JSON, so both string and numeric ids
 * decode.
 */
@Serializable
data class ChatroomMessage(
    val id: JsonElement? = null,
    @SerialName("chatroom_id") val chatroomId: String,
    @SerialName("sender_id") val senderId: String,
    val content: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("sent_at") val sentAt: String? = null
) {
    /** The JSON text of [id], or chatroom, sender and send time joined when [id] is absent. */
    val stableId: String
        get() = id?.toString()
            ?: "$chatroomId-$senderId-$sentAt"
}
