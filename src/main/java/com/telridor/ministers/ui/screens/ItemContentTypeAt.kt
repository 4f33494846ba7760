/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package com.telridor.ministers.ui.screens

@Suppress("FunctionName")
private fun ItemContentTypeAt(
    contentType: (Any) -> Any?,
    items: List<Any>,
): (Int) -> Any? = { index -> contentType(items[index]) }
