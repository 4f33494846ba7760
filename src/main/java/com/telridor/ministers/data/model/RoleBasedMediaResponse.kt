/*
 * Serializable shape whose single key, items, lists RoleBasedMediaItem entries.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleBasedMediaResponse(
    val items: List<RoleBasedMediaItem>
)
