/*
 * Renders the church at a given list index as a church card, together with an action built from
 * the navigation controller.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.Church

internal class ChurchesItemContent(
    private val items: List<Church>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        i: Int,
    ) {
        val church = items[i]
        // The action is remembered with the controller and church as keys, so it is only rebuilt
        // when either of them changes.
        val cardAction = remember(navController, church) {
            ChurchCardAction(navController, church)
        }
        ChurchCard(church, cardAction)
    }
}
