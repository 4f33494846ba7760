/*
 * Renders one media row of a lazy list as a HomeNavCard. Its title, subtitle and icon come from
 * the item's extension functions, and a click opens the item through OpenMediaItemAction.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.RoleBasedMediaItem

class MediaFolderItemContent(
    private val items: List<RoleBasedMediaItem>,
    private val navController: NavHostController,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        HomeNavCard(
            title = item.displayTitle(),
            subtitle = item.itemSubtitle(),
            icon = item.iconForMediaItem(),
            onClick = remember(item, navController, context) {
                OpenMediaItemAction(item, navController, context)
            }
        )
    }
}
