/*
 * Serializable verse entry with its text, a note and a Double added time; passageGroupID defaults
 * to null when the decoded data omits it.
 */
package com.telridor.ministers.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class CloudBibleSubjectVerse(val book: String, val chapter: String, val verse: String, val text: String, val note: String, val addedAt: Double, val passageGroupID: String? = null)
