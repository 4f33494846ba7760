/*
 * A no-argument callback that starts replay of one history entry in the given coroutine scope and
 * returns without waiting for it.
 */
package com.telridor.ministers.ui.screens

import androidx.navigation.NavHostController

import com.telridor.ministers.MainViewModel
import com.telridor.ministers.media.ListeningHistoryItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnifiedHomePlayAction(
    private val scope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val historyItem: ListeningHistoryItem,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Each call launches a separate coroutine.
        scope.launch { playHistoryItem(viewModel, historyItem, navController) }
    }
}
