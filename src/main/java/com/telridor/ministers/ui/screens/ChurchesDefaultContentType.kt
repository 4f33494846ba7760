package com.telridor.ministers.ui.screens

// Default content type for church list items: none.
internal object ChurchesDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every church the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
