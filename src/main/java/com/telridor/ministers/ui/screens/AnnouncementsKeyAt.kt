/*
 * Turns a per-announcement key function into an index-based one by reading the announcement at
 * that position.
 */
package com.telridor.ministers.ui.screens

import com.telridor.ministers.data.model.AnnouncementItem

internal class AnnouncementsKeyAt(
    private val key: (AnnouncementItem) -> Any,
    private val items: List<AnnouncementItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
