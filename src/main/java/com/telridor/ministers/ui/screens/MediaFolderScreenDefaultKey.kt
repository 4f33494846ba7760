package com.telridor.ministers.ui.screens

/**
 * Always returns null, so items get no explicit key.
 */
object MediaFolderScreenDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
