package com.telridor.ministers.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.OnlineUser

data class AppChatroom(val id: String, val title: String)

class OpenChatroomAction(private val navController: NavHostController, private val chatroom: AppChatroom) : () -> Unit {
    override fun invoke() {
        navController.navigate("chatroom/${Uri.encode(chatroom.id)}/${Uri.encode(chatroom.title)}")
    }
}

@Composable
fun ColumnScope.OnlineUserCardContent(onlineUser: OnlineUser) {
    Column(Modifier.padding(14.dp)) {
        Text(if (onlineUser.isOnline) "● ${onlineUser.name}" else onlineUser.name, style = MaterialTheme.typography.titleSmall)
        onlineUser.position?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (onlineUser.email.isNotBlank()) Text(onlineUser.email, style = MaterialTheme.typography.bodySmall)
    }
}
