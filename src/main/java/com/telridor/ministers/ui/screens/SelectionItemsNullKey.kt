package com.telridor.ministers.ui.screens

internal object SelectionItemsNullKey : (Int) -> Int? {
    /**
     * Always null, so rows are keyed by their position alone.
     */
    override fun invoke(index: Int): Int? = null
}
