/*
 * Renders one minister card for a lazy list index. It looks up the profile by position and wires
 * in a click handler built from the navigation controller and that profile.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.telridor.ministers.data.model.MinisterProfile

internal class MinistersItemContent(
    private val items: List<MinisterProfile>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val minister = items[index]
        // The click handler is rebuilt only when the controller or the profile changes.
        val onClick = remember(navController, minister) {
            MinistersCardClick(navController, minister)
        }
        MinisterCard(
            minister = minister,
            onClick = onClick
        )
    }
}
