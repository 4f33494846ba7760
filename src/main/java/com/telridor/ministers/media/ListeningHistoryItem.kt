package com.telridor.ministers.media

import kotlinx.serialization.Serializable

/** One entry of the listening history; positions are in milliseconds. */
@Serializable
data class ListeningHistoryItem(
    val url: String,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val lastPlayedAt: Long,
    val isVideo: Boolean = false
) {
    /** The share played, from 0 to 1; 0 while the duration is unknown. */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
