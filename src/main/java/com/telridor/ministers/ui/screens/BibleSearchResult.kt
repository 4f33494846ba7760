/*
 * One search hit: 0-based book, chapter and verse positions plus verse text.
 */
package com.telridor.ministers.ui.screens

internal data class BibleSearchResult(val bookIndex: Int, val chapterIndex: Int, val verseIndex: Int, val text: String)
