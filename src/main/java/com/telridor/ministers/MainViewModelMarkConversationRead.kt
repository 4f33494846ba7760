package com.telridor.ministers

import com.telridor.ministers.data.model.FirebaseSession

/**
 * Only tells the server; no local read state changes here.
 */
private suspend fun MainViewModel.markConversationReadOnServer(session: FirebaseSession, conversationId: Int) {
    api.markConversationRead(session, conversationId)
}
