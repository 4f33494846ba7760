/*
 * Maps a lazy-list index to its item's key through the given selector.
 */
package com.telridor.ministers.ui.screens

class MediaGroupsScreenKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
