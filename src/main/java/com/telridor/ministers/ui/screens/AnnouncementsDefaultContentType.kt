package com.telridor.ministers.ui.screens

// Default content type for announcement list items: none.
internal object AnnouncementsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every announcement the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
