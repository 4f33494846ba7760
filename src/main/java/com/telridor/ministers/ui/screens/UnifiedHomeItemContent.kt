package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/**
 * Item content of the unified home card list: renders one navigation card per card spec.
 */
internal class UnifiedHomeItemContent(
    private val items: List<HomeCardSpec>,
    private val navController: NavHostController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list must pass indices from this same items list, or the lookup throws.
        val item = items[index]
        // The click handler is remembered per card spec and nav controller.
        val onClick = remember(item, navController) { HomeCardClickAction(item, navController) }
        HomeNavCard(item.title, item.subtitle, item.icon, onClick = onClick)
    }
}
