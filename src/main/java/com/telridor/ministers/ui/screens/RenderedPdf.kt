package com.telridor.ministers.ui.screens

import android.graphics.Bitmap

/**
 * Keeps the bitmap and pages together as one value; visible only within this module.
 */
internal data class RenderedPdf(val bitmap: Bitmap, val pages: Int)
