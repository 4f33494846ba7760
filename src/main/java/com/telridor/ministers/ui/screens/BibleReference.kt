/*
 * Book and chapter indices plus an optional, nullable verse index.
 */
package com.telridor.ministers.ui.screens

internal data class BibleReference(
    val bookIndex: Int,
    val chapterIndex: Int,
    val verseIndex: Int?
)
