/*
 * Renders one entry of a lazy list of media document links as a card. The invoke operator receives
 * an index from the list and looks up that link. It builds a card whose click handler is a
 * MediaGroupLinkClick.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.telridor.ministers.data.model.DocumentLink

internal class MediaGroupsItemContent(
    private val items: List<DocumentLink>,
    private val slug: String,
    private val navController: NavHostController
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // The index must be inside the items list, or this lookup throws.
        val link = items[i]
        // "video" anywhere in slug selects the Movie icon. The click handler is remembered per nav
        // controller and link.
        FeatureListCard(
            title = link.name,
            subtitle = folderSubtitle("media", link.name),
            icon = if (slug.contains("video")) Icons.Default.Movie else Icons.Default.PlayCircle,
            onClick = remember(navController, link) { MediaGroupLinkClick(navController, link) }
        )
    }
}
