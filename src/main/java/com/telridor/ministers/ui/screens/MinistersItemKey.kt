/*
 * Maps a list index to key(items[index]); the index must lie within items.
 */
package com.telridor.ministers.ui.screens

class MinistersItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
