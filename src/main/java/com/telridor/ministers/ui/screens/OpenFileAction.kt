/*
 * Opens a tapped file. Playable files from the media source go to the player and PDFs go to the
 * in-app viewer; anything else goes to openUrl.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.FileItem

internal class OpenFileAction(
    private val url: String,
    private val file: FileItem,
    private val source: String,
    private val navController: NavHostController,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Appends the encoded name to the folder url, so "base/" plus "a%20b.pdf" gives
        // "base/a%20b.pdf".
        val requestUrl = url + file.encodedName
        when {
            source == "media" && isPlayableMedia(file.name) -> {
                navController.navigate(playerRoute(file.name, requestUrl, mediaKindForFile(file.name)))
            }
            // Case is ignored, so "REPORT.PDF" also matches.
            file.name.endsWith(".pdf", true) -> {
                navController.navigate(pdfViewerRoute(file.name, requestUrl))
            }
            else -> {
                context.openUrl(requestUrl)
            }
        }
    }
}
