/*
 * Serializable shape whose single key, categories, lists category summaries.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleBasedMediaSummaryResponse(
    val categories: List<RoleBasedMediaCategorySummary>
)
