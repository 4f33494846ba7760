/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package com.telridor.ministers.ui.screens

@Suppress("FunctionName")
private fun ItemKeyAt(
    key: (Any) -> Any,
    items: List<Any>,
): (Int) -> Any = { index -> key(items[index]) }
