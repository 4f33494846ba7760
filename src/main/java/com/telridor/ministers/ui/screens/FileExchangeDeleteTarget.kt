package com.telridor.ministers.ui.screens

/**
 * Internal to this module; equality and copy cover label, path and isFolder together.
 */
internal data class FileExchangeDeleteTarget(
    val label: String,
    val path: String,
    val isFolder: Boolean,
)
