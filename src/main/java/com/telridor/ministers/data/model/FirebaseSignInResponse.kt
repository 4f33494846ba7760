package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

/** The reply of the password sign-in call. */
@Serializable
data class FirebaseSignInResponse(
    val email: String,
    val idToken: String,
    val refreshToken: String,
    val localId: String
)
