package com.telridor.ministers.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A sermon processing job.
 */
@Serializable
data class SermonProcessingJob(
    @SerialName("job_id") val jobId: String,
    val status: String,
    val step: String = "",
    val progress: Int = 0,
    val error: String = "",
    val warnings: List<String> = emptyList(),
    @SerialName("sermon_title") val sermonTitle: String = "",
    @SerialName("speaker_name") val speakerName: String = "",
    @SerialName("sermon_date") val sermonDate: String = "",
    @SerialName("original_filename") val originalFilename: String = "",
    val outputs: List<SermonProcessingOutput> = emptyList(),
    @SerialName("is_terminal") val isTerminal: Boolean = false
)
