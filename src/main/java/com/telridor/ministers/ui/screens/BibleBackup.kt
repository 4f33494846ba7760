/*
 * Serializable backup of highlights, notes and subjects; the defaults let input that lacks those
 * fields still decode.
 */
package com.telridor.ministers.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class BibleBackup(
    val version: Int = 2,
    val highlights: List<String>,
    val notes: Map<String, String>,
    val subjects: Map<String, Set<String>> = emptyMap()
)
