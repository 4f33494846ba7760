/*
 * Media hub key function that returns null for every item, whatever is passed.
 */
package com.telridor.ministers.ui.screens

object MediaHubDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
