package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

/** An event of the public site; dates are ISO yyyy-MM-dd. */
@Serializable
data class TelridorEvent(
    val name: String,
    val title: String = "",
    val location: String = "",
    val imageUrl: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val serviceTimes: List<EventServiceTime> = emptyList()
)
