package com.telridor.ministers.ui.screens

/**
 * Always returns null, so all items share one content type.
 */
object FolderScreenDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
