/*
 * Supplies a history entry's progress, reading it again on each call.
 */
package com.telridor.ministers.ui.screens

import com.telridor.ministers.media.ListeningHistoryItem

private class UnifiedHomeProgress(private val historyItem: ListeningHistoryItem) : () -> Float {
    override fun invoke(): Float = historyItem.progress
}
