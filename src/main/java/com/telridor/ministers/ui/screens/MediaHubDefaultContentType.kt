/*
 * Media hub content-type function that returns null for every item.
 */
package com.telridor.ministers.ui.screens

object MediaHubDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
