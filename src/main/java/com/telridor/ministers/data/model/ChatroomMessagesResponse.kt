/*
 * Decodes a JSON object's messages array into a list of ChatroomMessage values.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

/**
 * If the messages key is missing, the list decodes as empty instead of failing.
 */
@Serializable
data class ChatroomMessagesResponse(
    val messages: List<ChatroomMessage> = emptyList()
)
