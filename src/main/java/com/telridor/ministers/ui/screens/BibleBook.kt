/*
 * Serializable book data in which chapters nests string lists, indexed first by chapter and then
 * by entry.
 */
package com.telridor.ministers.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class BibleBook(
    val name: String,
    val abbrev: String,
    val testament: String,
    val chapters: List<List<String>>
)
