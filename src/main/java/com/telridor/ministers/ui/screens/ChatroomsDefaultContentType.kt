package com.telridor.ministers.ui.screens

// Default content type: every item gets null.
private object ChatroomsDefaultContentType : (Any?) -> Any? {
    /**
     * Same null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?) = null
}
