/*
 * Turns a per-message content-type function into an index-based one by reading the message at that
 * position.
 */
package com.telridor.ministers.ui.screens

import com.telridor.ministers.data.model.MessageItem

internal class ConversationContentTypeAt(
    private val contentType: (MessageItem) -> Any?,
    private val items: List<MessageItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
