/*
 * Serializable shape: required allowed flag, optional error and message texts.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAccessResponse(
    val allowed: Boolean,
    val error: String? = null,
    val message: String? = null
)
