/*
 * Maps a lazy-list index to the content type of its item through the supplied selector.
 */
package com.telridor.ministers.ui.screens

class FolderScreenContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
