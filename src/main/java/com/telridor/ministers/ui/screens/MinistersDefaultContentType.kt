package com.telridor.ministers.ui.screens

/**
 * Returns null for any item, so all rows share one content type.
 */
object MinistersDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
