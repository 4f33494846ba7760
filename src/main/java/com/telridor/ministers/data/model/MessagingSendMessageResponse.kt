/*
 * Serializable shape pairing a required MessageItem with a required MessageConversation.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessagingSendMessageResponse(
    val message: MessageItem,
    val conversation: MessageConversation
)
