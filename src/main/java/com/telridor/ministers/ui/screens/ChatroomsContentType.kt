package com.telridor.ministers.ui.screens

// Looks up the item at an index and returns its content type.
private class ChatroomsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within items; unlike the key lookup, a null result is allowed.
        return contentType(items[index])
    }
}
