package com.telridor.ministers.ui.screens

// Looks up the item at an index and returns the key it maps to.
private class ChatroomsItemKey2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must be within items, and key must give a non-null value for every item.
        return key(items[index])
    }
}
