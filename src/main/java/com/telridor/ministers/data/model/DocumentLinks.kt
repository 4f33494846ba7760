/*
 * Fixed list of document library folders, each URL built under one shared root.
 */
package com.telridor.ministers.data.model

/** The folders of the document library. */
object DocumentLinks {
    /**
     * Each folder URL adds a path segment and a trailing '/' to this root.
     */
    private const val ROOT = "https://api-server.example/files/static/documents"

    val documents: List<DocumentLink> = listOf(
        DocumentLink("Ministers Handbook", "$ROOT/ministers-handbook/"),
        DocumentLink("Forms", "$ROOT/forms/"),
        DocumentLink("Minutes", "$ROOT/minutes/")
    )
}
