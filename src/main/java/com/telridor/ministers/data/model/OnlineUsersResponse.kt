/*
 * Reads the JSON "online_users" array; an absent key gives an empty list.
 */
package com.telridor.ministers.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OnlineUsersResponse(
    @SerialName("online_users") val onlineUsers: List<OnlineUser> = emptyList()
)
