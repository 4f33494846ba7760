/*
 * Serializable listing of one path with folders, files, breadcrumbs and flags; every key may be
 * absent, defaulting to empty or false.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FileExchangeListingResponse(
    val currentPath: String = "",
    val folders: List<FileExchangeFolder> = emptyList(),
    val files: List<FileExchangeFile> = emptyList(),
    val breadcrumbs: List<FileExchangeBreadcrumb> = emptyList(),
    val canUploadHere: Boolean = false,
    val isSuperAdmin: Boolean = false,
    val myFolderPath: String = ""
)
