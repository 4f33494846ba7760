package com.telridor.ministers.ui.screens

/**
 * Returns null for any item, leaving keys to the list's position-based default.
 */
object MinistersDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
