package com.telridor.ministers.data.model

import kotlinx.serialization.Serializable

/** The signed-in user's messaging profile; [id] is a directory user id. */
@Serializable
data class MessagePerson(
    val id: String? = null,
    val name: String = ""
)
