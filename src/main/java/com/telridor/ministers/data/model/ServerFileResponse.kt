/*
 * Serializable shape whose single key, files, lists FileItem entries.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerFileResponse(
    val files: List<FileItem>
)
