package com.telridor.ministers.ui.screens

class MediaHubItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same lookup as MediaHubItemKey; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
