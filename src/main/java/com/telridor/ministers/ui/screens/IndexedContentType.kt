/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.telridor.ministers.ui.screens

class IndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
