/*
 * Serializable record of one output: its label, path, kind and URL.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SermonProcessingOutput(
    val label: String,
    val path: String,
    val kind: String,
    val url: String,
)
