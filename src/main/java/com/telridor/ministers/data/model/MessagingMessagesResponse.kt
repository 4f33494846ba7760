/*
 * Serializable shape whose single key, messages, lists MessageItem entries.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessagingMessagesResponse(
    val messages: List<MessageItem>
)
