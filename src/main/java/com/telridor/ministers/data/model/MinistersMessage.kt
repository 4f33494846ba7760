package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

/** The message to all ministers shown on the home screen. */
@Serializable
data class MinistersMessage(
    val title: String = "",
    val message: String = ""
)
