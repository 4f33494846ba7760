/*
 * Serializable directory profile; id and name are required, contact fields default empty.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MinisterProfile(
    val id: String,
    val name: String,
    val displayName: String = "",
    val position: String = "",
    val phone: String = "",
    val email: String = ""
)
