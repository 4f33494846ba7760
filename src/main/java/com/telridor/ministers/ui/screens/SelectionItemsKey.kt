/*
 * Builds lazy-list keys from the values stored in items rather than from row positions.
 */
package com.telridor.ministers.ui.screens

internal class SelectionItemsKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
