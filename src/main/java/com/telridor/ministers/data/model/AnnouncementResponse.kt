/*
 * Serializable JSON shape whose only key, announcements, lists AnnouncementItem entries.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementResponse(
    val announcements: List<AnnouncementItem>
)
