package com.telridor.ministers.ui.screens

// Default content type for conversation list items: none.
internal object ConversationDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every message the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
