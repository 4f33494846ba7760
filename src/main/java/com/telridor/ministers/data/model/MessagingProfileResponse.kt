/*
 * Serializable shape whose optional profile key yields null when absent.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessagingProfileResponse(
    val profile: MessagePerson? = null
)
