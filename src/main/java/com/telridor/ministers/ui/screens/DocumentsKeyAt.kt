/*
 * Turns a per-document key function into an index-based one by reading the document at that
 * position.
 */
package com.telridor.ministers.ui.screens

import com.telridor.ministers.data.model.DocumentLink

internal class DocumentsKeyAt(
    private val key: (DocumentLink) -> Any,
    private val items: List<DocumentLink>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
