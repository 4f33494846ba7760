/*
 * Fills a job card with speaker, date and status, then adds one outlined button per output that
 * opens or shares it.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.telridor.ministers.data.model.SermonProcessingJob

@Composable
internal fun ColumnScope.JobCardContent(
    job: SermonProcessingJob,
    context: Context
) {
    Text("${job.speakerName} • ${job.sermonDate}")
    // Only the first character is uppercased, so "processing" shows as "Processing".
    Text(job.status.replaceFirstChar(Char::uppercase), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    job.outputs.forEach { output ->
        val sendContent = remember(context, output) {
            { openOrShareOutput(context, output) }
        }
        OutlinedButton(
            onClick = sendContent
        ) {
            Text(outputButtonLabel(output))
        }
    }
}
