/*
 * Serializable breadcrumb step pairing a shown name with its path.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FileExchangeBreadcrumb(
    val name: String,
    val path: String
)
