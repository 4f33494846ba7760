/*
 * Passes contentType the value stored in items at each lazy-list index, not the index itself.
 */
package com.telridor.ministers.ui.screens

internal class SelectionItemsContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
