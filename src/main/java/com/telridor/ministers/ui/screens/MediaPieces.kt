package com.telridor.ministers.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.DocumentLink
import com.telridor.ministers.data.model.RoleBasedMediaItem

/** One section of the media hub: a role-based media category and its items. */
data class MediaFolderGroup(val categoryId: String, val title: String, val items: List<RoleBasedMediaItem>)

/** A media hub section card; [categoryTitle] names the icon for accessibility. */
@Composable
fun MediaFolderListCard(categoryTitle: String, title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = categoryTitle, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The category ids are the view model's: sermonAudio, songs, video, document, privateMedia. */
fun iconForCategory(categoryId: String): ImageVector =
    when (categoryId) {
        "sermonAudio" -> Icons.Default.RecordVoiceOver
        "songs" -> Icons.Default.MusicNote
        "video" -> Icons.Default.Movie
        "document" -> Icons.Default.Description
        "privateMedia" -> Icons.Default.Lock
        else -> Icons.Default.Folder
    }

fun RoleBasedMediaItem.displayTitle(): String = title.ifBlank { "Untitled" }

fun RoleBasedMediaItem.itemSubtitle(): String =
    when (type) {
        "audio" -> "Audio • tap to listen"
        "video" -> "Video • tap to watch"
        "document" -> "Document • tap to open"
        else -> "Tap to open"
    }

fun RoleBasedMediaItem.iconForMediaItem(): ImageVector =
    when (type) {
        "video" -> Icons.Default.Movie
        "document" -> Icons.Default.Description
        else -> Icons.Default.Headphones
    }

/**
 * Audio and video open in the player, a PDF in the PDF viewer, anything else in an outside app.
 * The player gets the item's own title, since freshPlaybackUrl later looks the item up by it.
 */
internal class OpenMediaItemAction(
    private val item: RoleBasedMediaItem,
    private val navController: NavHostController,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        when {
            item.type == "audio" || item.type == "video" ->
                navController.navigate(playerRoute(item.title, item.url, item.type))
            // The URL is signed, so the extension is read before its query.
            item.url.substringBefore('?').endsWith(".pdf", ignoreCase = true) ->
                navController.navigate(pdfViewerRoute(item.displayTitle(), item.url))
            else -> context.openUrl(item.url)
        }
    }
}

internal class MediaGroupLinkClick(
    private val navController: NavHostController,
    private val link: DocumentLink,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(folderRoute(link.name, link.url, "media"))
    }
}

private val audioExtensions = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac")
private val videoExtensions = setOf("mp4", "m4v", "mov", "webm", "mkv")

private fun extensionOf(fileName: String): String = fileName.substringAfterLast('.', "").lowercase()

fun isPlayableMedia(fileName: String): Boolean =
    extensionOf(fileName).let { it in audioExtensions || it in videoExtensions }

/** "video" for a video file name, "audio" for anything else. */
fun mediaKindForFile(fileName: String): String =
    if (extensionOf(fileName) in videoExtensions) "video" else "audio"

/** "12:34 / 45:00" (hours are added when needed); only the position while the duration is unknown. */
fun playbackProgressLabel(positionMs: Long, durationMs: Long): String =
    if (durationMs > 0) "${formatPlaybackTime(positionMs)} / ${formatPlaybackTime(durationMs)}" else formatPlaybackTime(positionMs)

private fun formatPlaybackTime(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = (totalSeconds % 60).toString().padStart(2, '0')
    return if (hours > 0) "$hours:${minutes.toString().padStart(2, '0')}:$seconds" else "$minutes:$seconds"
}
