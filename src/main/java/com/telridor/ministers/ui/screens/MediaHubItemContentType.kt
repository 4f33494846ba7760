package com.telridor.ministers.ui.screens

class MediaHubItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item at index, so index must stay within items.
     * Content type comes from the item, not the index, so reordering keeps types.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
