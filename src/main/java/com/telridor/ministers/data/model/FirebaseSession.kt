package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

/** The signed-in account as the app keeps it between starts. */
@Serializable
data class FirebaseSession(
    val email: String,
    val role: String,
    val idToken: String,
    val refreshToken: String,
    val userId: String
)
