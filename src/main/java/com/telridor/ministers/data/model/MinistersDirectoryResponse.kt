/*
 * Serializable shape whose single key, directory, lists MinisterProfile entries.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MinistersDirectoryResponse(
    val directory: List<MinisterProfile>
)
