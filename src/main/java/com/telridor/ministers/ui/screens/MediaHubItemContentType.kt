package com.telridor.ministers.ui.screens

class MediaHubItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item at index, so index must stay within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
