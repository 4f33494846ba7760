/*
 * Holds a serializable online-user record in which only name is required and every other field has
 * a default.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * id stays a raw JsonElement, so any JSON value decodes, and the JSON key "is_online" maps to
 * isOnline.
 */
@Serializable
data class OnlineUser(
    val id: JsonElement? = null,
    val name: String,
    val email: String = "",
    @SerialName("is_online") val isOnline: Boolean = false,
    val position: String? = null
)
