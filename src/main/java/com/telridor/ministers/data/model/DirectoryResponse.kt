package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

/** A server folder's subfolder names. */
@Serializable
data class DirectoryResponse(
    val subdirs: List<String>
)
