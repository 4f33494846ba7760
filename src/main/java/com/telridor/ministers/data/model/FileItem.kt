package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable
import java.net.URLEncoder

/** One file of a server folder listing. */
@Serializable
data class FileItem(
    val name: String
) {
    /** The name as a URL path segment: "My File.pdf" gives "My%20File.pdf". */
    val encodedName: String
        get() = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
}
