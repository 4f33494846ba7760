package com.telridor.ministers.ui.screens

/**
 * Null for every item, so all message rows share one content type.
 */
object MessagesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
