/*
 * Content-type function for lists that always returns null.
 */
package com.telridor.ministers.ui.screens

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
