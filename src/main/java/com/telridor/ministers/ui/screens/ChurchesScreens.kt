package com.telridor.ministers.ui.screens

import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.data.model.TelridorEvent

/** The events page of the public site, the host that TelridorApi.fetchEvents reads. */
private const val EVENTS_PAGE = "https://public-site.example/events"

@Composable
fun ChurchesScreen(navController: NavHostController, viewModel: MainViewModel) {
    var query by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.loadChurches() }
    // The list is already sorted by name; the search narrows it by name or location.
    val churches = query.trim().let { text ->
        viewModel.churches.filter { it.name.contains(text, ignoreCase = true) || it.location.contains(text, ignoreCase = true) }
    }

    ScreenScaffold("Churches", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = ScreenContent.searchChurchesLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            when {
                viewModel.isChurchesLoading && viewModel.churches.isEmpty() -> item { LoadingState("Loading churches...") }
                churches.isEmpty() -> item { EmptyState("No churches found.") }
                else -> items(
                    churches.size,
                    key = ChurchesKeyAt({ it.name }, churches),
                    contentType = ChurchesContentTypeAt(ChurchesDefaultContentType, churches),
                ) { index -> ChurchesItemContent(churches, navController)(this, index) }
            }
        }
    }
}

/** The church that ChurchCardAction opened ("church/{name}"): its details, service times and "Open Map". */
@Composable
fun ChurchDetailScreen(navController: NavHostController, viewModel: MainViewModel, name: String) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { viewModel.loadChurches() }
    val church = viewModel.churches.firstOrNull { it.name == name }

    ScreenScaffold(name, navController) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                church != null -> {
                    InfoCard(church.name, listOf(church.location, church.address, church.phone).filter { it.isNotBlank() }.joinToString("\n"))
                    InfoCard("Service Times", church.serviceTimes.joinToString("\n"))
                    Button(
                        onClick = { context.openUrl("geo:0,0?q=${Uri.encode(church.address)}") },
                        modifier = Modifier.fillMaxWidth(),
                        content = ScreenContent.openMapButtonContent,
                    )
                }
                viewModel.isChurchesLoading -> LoadingState("Loading churches...")
                else -> EmptyState("This church is not in the list.")
            }
        }
    }
}

@Composable
fun EventsScreen(navController: NavHostController, viewModel: MainViewModel) {
    // loadEvents keeps only events that have not ended, ordered by their first date, then name.
    LaunchedEffect(Unit) { viewModel.loadEvents() }
    val isPageLoading = remember { mutableStateOf(true) }

    ScreenScaffold("Events", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                viewModel.isEventsLoading && viewModel.events.isEmpty() -> item { LoadingState("Loading events...") }
                viewModel.events.isEmpty() -> item { EmptyState("No upcoming events.") }
                else -> items(viewModel.events.size) { index ->
                    val event = viewModel.events[index]
                    InfoCard(event.name, listOf(event.title, eventDates(event), event.location).filter { it.isNotBlank() }.joinToString("\n"))
                }
            }
            item { Text("On the public site", style = MaterialTheme.typography.titleMedium) }
            item {
                if (isPageLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            webViewClient = EventsWebViewClient(isPageLoading)
                            loadUrl(EVENTS_PAGE)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(400.dp),
                )
            }
        }
    }
}

/** The dated service times, else the start and end dates, else the undated service times. */
private fun eventDates(event: TelridorEvent): String =
    event.serviceTimes.filter { it.date != null }.joinToString(", ") { "${it.date} ${it.time}".trim() }
        .ifBlank { listOfNotNull(event.startDate, event.endDate).distinct().joinToString(" to ") }
        .ifBlank { event.serviceTimes.joinToString(", ") { it.time } }
