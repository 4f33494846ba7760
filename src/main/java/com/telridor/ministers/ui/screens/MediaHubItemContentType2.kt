package com.telridor.ministers.ui.screens

class MediaHubItemContentType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Content type comes from the item, not the index, so reordering keeps types.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
