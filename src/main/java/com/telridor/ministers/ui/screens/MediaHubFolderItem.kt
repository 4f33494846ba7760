/*
 * Renders one media folder row for a lazy list: the group at index becomes a MediaFolderListCard,
 * and clicking that card navigates to the folder.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

class MediaHubFolderItem(
    private val items: List<MediaFolderGroup>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val group = items[index]
        MediaFolderListCard(
            categoryTitle = group.categoryId,
            title = group.title,
            subtitle = "${group.items.size} items",
            icon = iconForCategory(group.categoryId),
            onClick = remember(navController, group) { MediaFolderNavAction(navController = navController, folder = group) },
        )
    }
}
