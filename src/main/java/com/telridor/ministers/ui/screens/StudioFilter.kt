/*
 * Filter options, each paired with the label text shown for it.
 */
package com.telridor.ministers.ui.screens

internal enum class StudioFilter(val label: String) { All("All"), Local("Local"), ServerProcessing("Uploaded"), Transcribed("Transcriptions") }
