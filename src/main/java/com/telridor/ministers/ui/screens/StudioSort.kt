/*
 * Sort orders, each paired with the label text shown for it.
 */
package com.telridor.ministers.ui.screens

internal enum class StudioSort(val label: String) { Newest("Newest"), Oldest("Oldest"), Name("Name") }
