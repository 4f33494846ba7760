package com.telridor.ministers.ui.screens

/**
 * Content type lookup for the unified home card list: maps an item index to the
 * content type of the card spec at that index.
 */
internal class UnifiedHomeItemContentType(
    private val contentType: (HomeCardSpec) -> Any?,
    private val items: List<HomeCardSpec>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
