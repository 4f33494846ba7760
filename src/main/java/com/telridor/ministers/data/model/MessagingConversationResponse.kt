/*
 * Serializable shape whose single key, conversation, holds one MessageConversation.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessagingConversationResponse(
    val conversation: MessageConversation
)
