/*
 * Holds one serializable document search hit and derives a display name, folder path and public
 * URL from its file path.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DocumentSearchResult(
    val file: String,
    val page: Int,
    val snippet: String,
    val fileType: String
) {
    /**
     * For "a/b/report.pdf" this gives "report.pdf"; a path ending in '/' gives "Document".
     */
    val fileName: String
        get() = file.substringAfterLast('/').ifBlank { "Document" }

    /**
     * Without a slash, the folder name is empty.
     */
    val folderName: String
        get() = file.substringBeforeLast('/', "")

    val publicUrl: String
        get() = "https://server.example/files/static/${file.trimStart('/')}"
}
