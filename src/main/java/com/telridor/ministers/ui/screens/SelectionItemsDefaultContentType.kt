package com.telridor.ministers.ui.screens

internal object SelectionItemsDefaultContentType : (Int) -> Int? {
    /**
     * Always null, so all rows share one content type.
     */
    override fun invoke(index: Int): Int? = null
}
