package com.telridor.ministers.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telridor.ministers.data.model.SermonProcessingJob

@Composable
internal fun LazyItemScope.JobItemContent(
    items: List<SermonProcessingJob>,
    index: Int,
    context: Context
) {
    val job = items[index]
    // A blank or whitespace-only title falls back to the original filename as the heading.
    StudioCard(job.sermonTitle.ifBlank { job.originalFilename }, {
        JobCardContent(job, context)
    })
}

/** One server sermon job of Sermon Studio: the row above, for a single job. */
@Composable
internal fun LazyItemScope.SermonJobItem(job: SermonProcessingJob, context: Context) {
    JobItemContent(listOf(job), 0, context)
}
