/*
 * Serializable church record; only name is required, other keys default to empty.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Church(
    val name: String,
    val location: String = "",
    val address: String = "",
    val phone: String = "",
    val serviceTimes: List<String> = emptyList()
)
