/*
 * Builds the sermon studio screen. It records audio to local .m4a files, lists those files beside
 * the sermon jobs held by the view model, and lets a permitted role upload a chosen recording and
 * request a transcript. The form fields and the filter and sort choices survive recreation through
 * rememberSaveable, while the file list, selection, recording flag and timer are plain remembered
 * state and reset. The record button drives SermonRecorder start and stop, after which reload
 * refreshes the file list and the selection. Upload and transcribe run in the screen's coroutine
 * scope, and effects load the jobs once, tick a timer while recording and poll the active job
 * while it is processing.
 */
package com.telridor.ministers.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The role check, the filtered and sorted job lists and the button enablement are recomputed on
 * each recomposition, so they follow the view model's current session and jobs without keeping
 * copies.
 */
@Composable
fun SermonStudioScreen(navController: NavHostController, viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One recorder is kept per composition, and the DisposableEffect below stops it when the
    // screen leaves composition, so a running recording is not left open.
    val recorder = remember { SermonRecorder(context) }
    val title = rememberSaveable { mutableStateOf("") }
    // Defaults to the profile name when a profile is loaded at first composition, and to empty
    // otherwise, which keeps Store as Sermon disabled until the field is filled.
    val speaker = rememberSaveable { mutableStateOf(viewModel.myProfile?.name ?: "") }
    // Held as the ISO year-month-day text that LocalDate produces and edited freely; the duplicate
    // check compares it as plain text and never parses it.
    val date = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val recordings = remember { mutableStateOf<List<File>>(emptyList()) }
    val selected = remember { mutableStateOf<File?>(null) }
    val recording = remember { mutableStateOf(false) }
    val seconds = remember { mutableIntStateOf(0) }
    val filter = rememberSaveable { mutableStateOf(StudioFilter.All) }
    val sort = rememberSaveable { mutableStateOf(StudioSort.Newest) }
    // Read once on first composition; after that only the launcher result updates it, so a grant
    // made elsewhere shows only once this state is recreated.
    val hasPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
    }
    // A missing session or role gives null, and null is not in the set, so the record button stays
    // disabled.
    val canManageSermonStudio = viewModel.session?.role?.lowercase() in setOf(
        "minister",
        "admin",
        "super-admin",
        "governing-elder",
        "council",
    )
    // ServerProcessing keeps every job just as All does, Local hides all server jobs, and
    // Transcribed keeps only jobs with at least one output of kind transcript.
    val filteredJobs = viewModel.sermonJobs.filter { job ->
        when (filter.value) {
            StudioFilter.All -> true
            StudioFilter.ServerProcessing -> true
            StudioFilter.Local -> false
            StudioFilter.Transcribed -> job.outputs.any { it.kind == "transcript" }
        }
    }
    // Newest keeps the order the view model supplies and Oldest reverses it; Name sorts
    // case-insensitively on the title, or on the original filename when the title is blank.
    val sortedJobs = when (sort.value) {
        StudioSort.Newest -> filteredJobs
        StudioSort.Oldest -> filteredJobs.reversed()
        StudioSort.Name -> filteredJobs.sortedBy { it.sermonTitle.ifBlank { it.originalFilename }.lowercase() }
    }

    // Lists the saved .m4a recordings, newest first, and keeps the selection valid.
    fun reload() {
        // listFiles returns null when the folder does not exist yet, and that case falls back to
        // an empty list.
        recordings.value = File(context.filesDir, "sermon_recordings").listFiles()
            ?.filter { it.extension.equals("m4a", ignoreCase = true) }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
        // When the selected file is gone or nothing was selected, the newest file becomes
        // selected, or null when no recordings remain.
        if (selected.value !in recordings.value) selected.value = recordings.value.firstOrNull()
    }

    // Runs once on entry to list the local files, and on leaving stops any recording in progress.
    DisposableEffect(Unit) {
        reload()
        RecorderRelease(recorder)
    }

    LaunchedEffect(Unit) { viewModel.loadSermonJobs() }

    // Restarts each time the recording flag flips. On start it resets the count to zero and then
    // adds one each second; once the flag turns false the effect restarts and the running loop is
    // cancelled.
    LaunchedEffect(recording.value) {
        if (!recording.value) return@LaunchedEffect
        seconds.intValue = 0
        while (recording.value) {
            delay(1_000)
            seconds.intValue++
        }
    }

    // Keyed on the active job's id and terminal flag, so a new job or a job turning terminal
    // restarts the loop. The captured snapshot's isTerminal does not change inside the loop, so
    // the loop ends when the view model's active job stops reporting processing.
    LaunchedEffect(viewModel.activeSermonJob?.jobId, viewModel.activeSermonJob?.isTerminal) {
        val job = viewModel.activeSermonJob ?: return@LaunchedEffect
        while (!job.isTerminal && viewModel.activeSermonJob?.status == "processing") {
            delay(4_000)
            viewModel.refreshSermonJob(job.jobId)
        }
    }

    // The list is built in this fixed order: intro, details, recording, actions, the optional
    // processing card, filters, local recordings and server sermons.
    ScreenScaffold("Sermon Studio", navController) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Text(
                    "Record sermons on this device and store them on the server for processing.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            item {
                StudioCard("Sermon Details") {
                    OutlinedTextField(title.value, { title.value = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(
                        speaker.value,
                        { speaker.value = it },
                        label = { Text("Speaker") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        date.value,
                        { date.value = it },
                        label = { Text("Date (YYYY-MM-DD)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            item {
                StudioCard("Recording") {
                    Text(
                        if (recording.value) {
                            "Recording ${seconds.intValue / 60}:${(seconds.intValue % 60).toString().padStart(2, '0')}"
                        } else {
                            "Recordings are saved privately on this device."
                        }
                    )
                    Button(
                        onClick = {
                            if (recording.value) {
                                // stop can return null or an empty file. The list is reloaded
                                // first, and the selection is then set to the new file only if it
                                // exists with data, which replaces the fallback chosen by reload.
                                val file = recorder.stop()
                                recording.value = false
                                reload()
                                selected.value = file?.takeIf { it.exists() && it.length() > 0L }
                                if (selected.value == null) {
                                    viewModel.showMessage("The recording could not be saved. Please try again.")
                                }
                            } else if (!hasPermission.value) {
                                // This press only asks for the microphone and does not start
                                // recording; the user presses again once permission is granted.
                                launcher.launch(Manifest.permission.RECORD_AUDIO)
                            } else {
                                // When start throws, recording stays false, so the timer never
                                // runs, and the exception message is shown instead.
                                runCatching {
                                    recorder.start(title.value)
                                    recording.value = true
                                }.onFailure { viewModel.showMessage("Could not start recording: ${it.message}") }
                            }
                        },
                        enabled = canManageSermonStudio,
                    ) {
                        Icon(
                            if (recording.value) Icons.Default.Stop else Icons.Default.Mic,
                            contentDescription = null,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(if (recording.value) "Stop and Save" else "Start Recording")
                    }
                    if (!canManageSermonStudio) {
                        Text("This account role cannot create sermon recordings.", color = MaterialTheme.colorScheme.error)
                    }
                    if (!hasPermission.value) Text("Microphone permission is required to record.", style = MaterialTheme.typography.bodySmall)
                }
            }

            item {
                StudioCard("Selected Sermon Actions") {
                    Text(
                        selected.value?.nameWithoutExtension ?: "Select a local recording below",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Upload needs a selected file and a non-blank speaker, and is blocked while
                    // recording or while the view model is loading; the title may be blank.
                    val canUpload = selected.value != null && speaker.value.isNotBlank() && !recording.value && !viewModel.isSermonStudioLoading
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Refuses the upload when an existing server job matches the trimmed title
                        // and speaker case-insensitively and the date text exactly; otherwise the
                        // upload runs in the screen scope.
                        Button(
                            onClick = {
                                val duplicate = viewModel.sermonJobs.any { job ->
                                    job.sermonTitle.equals(title.value.trim(), ignoreCase = true) &&
                                        job.speakerName.equals(speaker.value.trim(), ignoreCase = true) &&
                                        job.sermonDate == date.value
                                }
                                if (duplicate) {
                                    viewModel.showMessage("A sermon with this title, speaker, and date is already uploaded.")
                                } else {
                                    scope.launch { uploadSelectedRecording(selected, viewModel, title, speaker, date) }
                                }
                            },
                            enabled = canUpload,
                        ) { Text("Store as Sermon") }
                        val activeJob = viewModel.activeSermonJob
                        // Transcribe is offered only when the active job is not processing, has an
                        // audio output and no transcript output yet, and nothing is loading.
                        val canTranscribe = activeJob != null && activeJob.status != "processing" &&
                            activeJob.outputs.any { it.kind == "audio" } &&
                            !activeJob.outputs.any { it.kind == "transcript" } &&
                            !viewModel.isSermonStudioLoading
                        Button(
                            onClick = { scope.launch { transcribeActiveSermon(viewModel) } },
                            enabled = canTranscribe,
                        ) { Text("Transcribe") }
                    }
                }
            }

            viewModel.activeSermonJob?.let { job ->
                item {
                    StudioCard("Server Processing") {
                        Text(job.sermonTitle.ifBlank { job.originalFilename }, fontWeight = FontWeight.Bold)
                        // Capitalises only the first letter of the status and then shows the
                        // current step after a bullet.
                        Text(job.status.replaceFirstChar { it.uppercase() } + " • " + job.step)
                        // Progress is clamped to 0..100 before scaling, so 42 gives 0.42 and 150
                        // gives a full bar.
                        LinearProgressIndicator(progress = { job.progress.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
                        if (job.error.isNotBlank()) Text(job.error, color = MaterialTheme.colorScheme.error)
                    }
                }
            }

            item {
                Text("Library Filters", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    StudioFilter.entries.forEach { option ->
                        FilterChip(
                            selected = filter.value == option,
                            onClick = { filter.value = option },
                            label = { Text(option.label) },
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    StudioSort.entries.forEach { option ->
                        FilterChip(
                            selected = sort.value == option,
                            onClick = { sort.value = option },
                            label = { Text(option.label) },
                        )
                    }
                }
            }

            item {
                Text("Local Recordings", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // This message depends only on the file list, so it appears under any filter.
            if (recordings.value.isEmpty()) {
                item { Text("No local recordings yet.") }
            }
            // Local files are listed only under the All and Local filters.
            if (filter.value == StudioFilter.All || filter.value == StudioFilter.Local) {
                items(recordings.value, key = { it.absolutePath }) { file ->
                    RecordingItem(file, selected, navController)
                }
            }
            item {
                Text("Server Sermons", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // Checks the unfiltered job list, so a filter that hides every job shows no message at
            // all.
            if (viewModel.sermonJobs.isEmpty() && !viewModel.isSermonStudioLoading) {
                item { Text("No sermons on the server yet.") }
            }
            // Rows are keyed by jobId, so they keep their state when sorting or filtering moves
            // them.
            items(sortedJobs, key = { it.jobId }) { job ->
                SermonJobItem(job, context)
            }
        }
    }
}

/**
 * Wraps content in a full-width card with a bold title over a padded column spaced 10dp apart;
 * content runs in ColumnScope, so callers place their children directly.
 */
@Composable
internal fun StudioCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
