/*
 * Serializable shape with one optional message text, null when absent.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingSignUpResponse(
    val message: String? = null
)
