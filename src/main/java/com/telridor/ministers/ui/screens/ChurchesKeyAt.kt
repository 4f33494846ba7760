/*
 * Turns a per-church key function into an index-based one by reading the church at that position.
 */
package com.telridor.ministers.ui.screens

import com.telridor.ministers.data.model.Church

internal class ChurchesKeyAt(
    private val key: (Church) -> Any,
    private val items: List<Church>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
