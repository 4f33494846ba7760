package com.telridor.ministers.ui.screens

/**
 * Private to this file; equality and copy cover label, path and isFolder together.
 */
private data class FileExchangeDeleteTarget(
    val label: String,
    val path: String,
    val isFolder: Boolean,
)
