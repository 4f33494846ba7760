package com.telridor.ministers.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.runtime.Composable
import com.telridor.ministers.data.model.FileItem

/** One file of a folder listing, with its kind as subtitle and icon. */
@Composable
fun FileCard(file: FileItem, onClick: () -> Unit) {
    val (subtitle, icon) = when {
        file.name.endsWith(".pdf", ignoreCase = true) -> "PDF" to Icons.Default.PictureAsPdf
        isPlayableMedia(file.name) && mediaKindForFile(file.name) == "video" -> "Video" to Icons.Default.Movie
        isPlayableMedia(file.name) -> "Audio" to Icons.Default.Headphones
        else -> "File" to Icons.Default.Description
    }
    FeatureListCard(title = file.name, subtitle = subtitle, icon = icon, onClick = onClick)
}

/** The subtitle of a folder card; [source] is "docs" or "media", as for folderRoute. */
fun folderSubtitle(source: String, name: String): String =
    if (source == "media") "Audio and video in $name" else "Documents in $name"

fun documentSubtitle(name: String): String = folderSubtitle("docs", name)

/** Opens [url] in whatever app handles it; a toast says so when no app does. */
fun Context.openUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show()
    }
}
