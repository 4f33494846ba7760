/*
 * Orders announcements by their createdAt strings in descending order, and a null createdAt is
 * compared as an empty string.
 */
package com.telridor.ministers

import com.telridor.ministers.data.model.AnnouncementItem

private object MainViewModelLoadAnnouncementsComparator : Comparator<AnnouncementItem> {
    override fun compare(a: AnnouncementItem, b: AnnouncementItem): Int = compareValues(b.createdAt ?: "", a.createdAt ?: "")
}
