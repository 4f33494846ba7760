/*
 * Serializable named subject that holds a verse list, with creation and update times stored as
 * Double values.
 */
package com.telridor.ministers.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class CloudBibleSubject(val id: String, val name: String, val createdAt: Double, val updatedAt: Double, val verses: List<CloudBibleSubjectVerse>)
