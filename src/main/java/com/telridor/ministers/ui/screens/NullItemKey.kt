/*
 * A key function that ignores its argument and returns null.
 */
package com.telridor.ministers.ui.screens

@Suppress("FunctionName")
private fun NullItemKey(item: Any?): Any? = null
