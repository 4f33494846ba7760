package com.telridor.ministers.data.model

/** A folder of the document library or of a media group; [url] ends in '/'. */
data class DocumentLink(
    val name: String,
    val url: String
)
