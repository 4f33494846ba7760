/*
 * Serializable category summary: required id, title defaulting empty, count zero.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleBasedMediaCategorySummary(
    val id: String,
    val title: String = "",
    val count: Int = 0
)
