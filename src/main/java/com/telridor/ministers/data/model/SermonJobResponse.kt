/*
 * Holds one processing job from a required "job" key; decoding fails without it.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SermonJobResponse(
    val job: SermonProcessingJob
)
