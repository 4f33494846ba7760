/*
 * Content-type function that ignores its item and always returns null.
 */
package com.telridor.ministers.ui.screens

internal object NoContentTypeLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
