/*
 * Turns a per-message key function into an index-based one by reading the message at that
 * position.
 */
package com.telridor.ministers.ui.screens

import com.telridor.ministers.data.model.MessageItem

internal class ConversationKeyAt(
    private val key: (MessageItem) -> Any,
    private val items: List<MessageItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
