/*
 * Turns a per-document content-type function into an index-based one by reading the document at
 * that position.
 */
package com.telridor.ministers.ui.screens

import com.telridor.ministers.data.model.DocumentLink

internal class DocumentsContentTypeAt(
    private val contentType: (DocumentLink) -> Any?,
    private val items: List<DocumentLink>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
