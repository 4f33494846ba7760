/*
 * Renders the announcement at a given list index as an announcement card, for use inside a lazy
 * list item scope.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telridor.ministers.data.model.AnnouncementItem

internal class AnnouncementsItemContent(
    private val items: List<AnnouncementItem>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        i: Int,
    ) {
        // The index must lie within the list passed in at construction.
        val item = items[i]
        AnnouncementCard(item)
    }
}
