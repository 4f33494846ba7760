/*
 * Serializable shape whose single key, conversations, lists MessageConversation entries.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessagingConversationsResponse(
    val conversations: List<MessageConversation>
)
