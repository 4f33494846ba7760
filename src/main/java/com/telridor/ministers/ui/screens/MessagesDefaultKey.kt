package com.telridor.ministers.ui.screens

/**
 * Null key for every item, so message rows stay keyed by position.
 */
object MessagesDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
