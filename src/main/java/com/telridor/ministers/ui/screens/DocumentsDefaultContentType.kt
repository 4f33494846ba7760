package com.telridor.ministers.ui.screens

// Default content type for document list items: none.
internal object DocumentsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every document the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
