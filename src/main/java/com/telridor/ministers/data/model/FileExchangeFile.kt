/*
 * Serializable file entry; url defaults to empty and size to zero.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FileExchangeFile(
    val name: String,
    val path: String,
    val url: String = "",
    val size: Long = 0
)
