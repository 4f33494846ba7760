/*
 * Serializable message where every key may be absent; id and sentAt default to null.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageItem(
    val id: Int? = null,
    val senderDirectoryUserId: String? = null,
    val senderName: String = "",
    val text: String = "",
    val sentAt: String? = null
)
