package com.telridor.ministers.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.data.model.SermonProcessingOutput
import java.io.File

/** Opens a job output (audio, transcript, …) in whatever app handles its URL. */
fun openOrShareOutput(context: Context, output: SermonProcessingOutput) {
    context.openUrl(output.url)
}

fun outputButtonLabel(output: SermonProcessingOutput): String =
    when (output.kind) {
        "audio" -> "Play Audio"
        "transcript" -> "Open Transcript"
        else -> output.label
    }

/**
 * Uploads the selected recording with the form's details; nothing happens when no file is selected.
 * Title and speaker are trimmed, as the duplicate check before the upload compares them trimmed.
 */
suspend fun uploadSelectedRecording(
    selected: MutableState<File?>,
    viewModel: MainViewModel,
    title: MutableState<String>,
    speaker: MutableState<String>,
    date: MutableState<String>,
) {
    val file = selected.value ?: return
    viewModel.uploadSermonRecording(file, title.value.trim(), speaker.value.trim(), date.value)
}

/** Asks the server to transcribe the active sermon job, if there is one. */
suspend fun transcribeActiveSermon(viewModel: MainViewModel) {
    val job = viewModel.activeSermonJob ?: return
    viewModel.transcribeSermon(job.jobId)
}
