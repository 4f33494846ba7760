package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

/** One approved media item; [url] is signed and stops working at [expiresAt] (ISO-8601). */
@Serializable
data class RoleBasedMediaItem(
    val title: String,
    val url: String,
    val type: String = "",
    val category: String = "",
    val expiresAt: String? = null
)
