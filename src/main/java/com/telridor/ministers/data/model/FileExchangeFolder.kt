/*
 * Serializable folder entry holding a display name and its path.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FileExchangeFolder(
    val name: String,
    val path: String
)
