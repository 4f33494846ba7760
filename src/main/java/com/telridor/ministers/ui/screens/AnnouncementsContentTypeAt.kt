/*
 * Turns a per-announcement content-type function into an index-based one by looking up the
 * announcement at that position in the list.
 */
package com.telridor.ministers.ui.screens

import com.telridor.ministers.data.model.AnnouncementItem

internal class AnnouncementsContentTypeAt(
    private val contentType: (AnnouncementItem) -> Any?,
    private val items: List<AnnouncementItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
