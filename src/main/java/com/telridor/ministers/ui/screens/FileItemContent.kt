/*
 * Draws a selectable card for one file from a list; tapping writes that file into the shared
 * selected state, which also picks the card's color. RecordingItem shows a single file by wrapping
 * it as a one-element list at index 0.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.io.File

@Composable
internal fun LazyItemScope.FileItemContent(
    items: List<File>,
    index: Int,
    selected: MutableState<File?>,
    navController: NavHostController
) {
    val sermonFile = items[index]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Selection is only set here and never cleared, so tapping the already selected
                // card keeps it selected.
                selected.value = sermonFile
            },
        colors = CardDefaults.cardColors(containerColor = if (selected.value == sermonFile) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        })
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(sermonFile.name, fontWeight = FontWeight.Bold)
            // Integer division truncates: a 1,500-byte file shows as 1 KB, and anything under
            // 1,024 bytes shows as 0 KB.
            Text("${sermonFile.length() / 1024} KB • tap to open")
        }
    }
}

/** One local recording of Sermon Studio: the row above, for a single file. */
@Composable
internal fun LazyItemScope.RecordingItem(file: File, selected: MutableState<File?>, navController: NavHostController) {
    FileItemContent(listOf(file), 0, selected, navController)
}
