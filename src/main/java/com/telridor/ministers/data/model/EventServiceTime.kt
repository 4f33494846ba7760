/*
 * Serializable service time; date may be absent, time defaults to empty.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EventServiceTime(
    val date: String? = null,
    val time: String = ""
)
