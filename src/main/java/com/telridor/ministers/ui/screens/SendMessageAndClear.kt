/*
 * Sends the drafted text to the chosen chatroom through the view model. The draft is cleared only
 * when the send reports success, so failed text stays in place.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.runtime.MutableState
import com.telridor.ministers.MainViewModel

private suspend fun sendMessageAndClear(
    viewModel: MainViewModel,
    selectedChatroomId: String,
    selectedChatroomTitle: String,
    composedMessage: MutableState<String>,
    sendingMessage: MutableState<Boolean>,
) {
    val sent = viewModel.sendChatroomMessage(
        selectedChatroomId,
        selectedChatroomTitle,
        composedMessage.value,
    )
    if (sent) {
        composedMessage.value = ""
    }
    // Cleared whether or not the send succeeded.
    sendingMessage.value = false
}
