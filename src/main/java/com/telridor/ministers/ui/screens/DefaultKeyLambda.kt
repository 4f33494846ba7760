/*
 * Key function that ignores its item and always returns null.
 */
package com.telridor.ministers.ui.screens

internal object DefaultKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
