package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable
import java.time.Instant

@Serializable
data class AnnouncementItem(
    val id: Int,
    val title: String,
    val content: String,
    val imageUrl: String = "",
    val seen: Boolean = false,
    val createdAt: String? = null
) {
    /** [createdAt] as an ISO-8601 instant in milliseconds; 0 when absent or unreadable. */
    val createdAtMillis: Long
        get() = createdAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
}
