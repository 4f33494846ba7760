/*
 * Holds a job list and count; absent keys decode to an empty list and zero.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SermonJobsResponse(
    val jobs: List<SermonProcessingJob> = emptyList(),
    val count: Int = 0
)
