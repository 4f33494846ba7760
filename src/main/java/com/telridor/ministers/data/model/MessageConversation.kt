/*
 * Serializable conversation summary; only id is required, unreadCount defaults to zero.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageConversation(
    val id: Int,
    val title: String = "",
    val lastMessage: String = "",
    val unreadCount: Int = 0
)
