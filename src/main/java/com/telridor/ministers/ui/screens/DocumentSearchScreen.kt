/*
 * Builds a document search screen that sends the typed query to the view model and shows the
 * outcome as one of five states: spinner, error with retry, intro text, empty message or a list of
 * result cards. The search icon and the Retry button both call runSearch, which sets the shared
 * loading, searched, error and results state that the body reads. Tapping a card opens the result
 * in the in-app viewer through openDocumentSearchResult. The Open button inside each card instead
 * hands the result's public URL to an external app.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.data.model.DocumentSearchResult
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentSearchScreen(
    navController: NavHostController,
    viewModel: MainViewModel
) {
    val context = navController.context
    val scope = rememberCoroutineScope()
    // The query and the switch use rememberSaveable, so they survive configuration changes. The
    // four states below use plain remember, so after recreation the screen shows the intro text
    // again with the old query still filled in.
    var query by rememberSaveable { mutableStateOf("") }
    var exactPhrase by rememberSaveable { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var searched by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<List<DocumentSearchResult>>(emptyList()) }

    fun runSearch() {
        // Shorter queries and overlapping searches are ignored. For example, " a " trims to "a",
        // which has length 1, so nothing happens.
        if (query.trim().length < 2 || loading) return
        loading = true
        searched = true
        // The old error is cleared so that the when block below can fall through to the results
        // once the new search succeeds.
        error = null
        // The coroutine belongs to this composition's scope, so leaving the screen cancels an
        // unfinished search.
        scope.launch {
            // The query goes out as typed, untrimmed, and the call's outcome is handled through
            // onSuccess and onFailure. A failure leaves the previous results in place, but the
            // error branch hides them.
            viewModel.searchDocuments(query)
                .onSuccess {
                    // Exact phrase mode keeps only results whose excerpt holds the whole query
                    results = if (exactPhrase) {
                        // The switch is read when the response arrives, so toggling it later does
                        // not refilter a shown list. With query "annual report", an excerpt "…the
                        // Annual Report for…" is kept, while "report on annual budget" is dropped.
                        it.filter { result ->
                            result.snippet.contains(query.trim(), ignoreCase = true)
                        }
                    } else {
                        it
                    }
                }
                .onFailure { error = it.message ?: "Document search failed." }
            // This runs after either branch, which clears the spinner and re-enables the search
            // icon and Retry.
            loading = false
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Document Search") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // The icon's enabled condition repeats the guard in runSearch, so a disabled icon and
            // an ignored call agree.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Search PDFs, Word files, and documents") },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = ::runSearch, enabled = query.trim().length >= 2 && !loading) {
                        Icon(Icons.Default.Search, contentDescription = "Search")
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Exact phrase only", fontWeight = FontWeight.Medium)
                    Text(
                        "Require the complete phrase in the result excerpt",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Switch(
                    checked = exactPhrase,
                    onCheckedChange = { exactPhrase = it }
                )
            }
            when {
                // Branch order decides what wins. Loading hides everything else, an error beats
                // the intro and the list, and the intro shows only before the first attempt.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    CircularProgressIndicator(Modifier.padding(32.dp))
                }
                error != null -> Column(Modifier.padding(top = 20.dp)) {
                    Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    // Retry reruns the search with the current text and switch setting, not those
                    // of the failed attempt.
                    Button(onClick = ::runSearch, modifier = Modifier.padding(top = 10.dp)) {
                        Text("Retry")
                    }
                }
                // searched never goes back to false on this screen, so this text appears only
                // until the first search starts.
                !searched -> Text(
                    "Search across the TELRIDOR PDF, Word, and text-document library.",
                    modifier = Modifier.padding(top = 20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // This also appears when results came back but the exact phrase filter removed all
                // of them.
                results.isEmpty() -> Text("No matching documents found.", modifier = Modifier.padding(top = 20.dp))
                else -> {
                    // The count is the size of the list after filtering, not the raw number of
                    // results returned.
                    Text(
                        "${results.size} results",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(vertical = 10.dp)
                    )
                    LazyColumn(
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keys must be unique within the list, because LazyColumn rejects
                        // duplicate keys. The index keeps two results with the same file and page
                        // apart.
                        itemsIndexed(results, key = { index, result -> "${result.file}#${result.page}#$index" }) { _, result ->
                            Card(
                                onClick = { openDocumentSearchResult(result, navController, context) },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                DocumentSearchResultContent(result)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Opens a search result in the in-app document viewer, at its (zero-based) page. */
fun openDocumentSearchResult(result: DocumentSearchResult, navController: NavHostController, context: Context) {
    // The page is passed on unchanged as zero-based, together with the public URL and file name,
    // to build the viewer route.
    navController.navigate(
        Destinations.documentViewerRoute(
            result.publicUrl,
            result.fileName,
            result.page
        )
    )
}

/** One search result inside its card: file name, page, excerpt and an "Open" button. */
@Composable
fun ColumnScope.DocumentSearchResultContent(document: DocumentSearchResult) {
    // The composition's context is used to start the external viewer from the Open button.
    val context = LocalContext.current
    Column(Modifier.padding(14.dp)) {
        Text(
            document.fileName,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.SemiBold
        )
        // The stored page is zero-based, so page 0 is shown as "page 1".
        Text(
            "page ${document.page + 1}",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 3.dp)
        )
        // Long excerpts are cut to four lines. The exact phrase match was made on the full
        // excerpt, so the matched text may lie in the hidden part.
        Text(
            document.snippet,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = {
                runCatching {
                    // runCatching swallows any failure here, for example when no installed app can
                    // handle the URL, so the tap then does nothing.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            document.publicUrl.toUri()
                        )
                    )
                }
            }) {
                // The icon has no description because the "Open" text next to it already labels
                // the button.
                Icon(Icons.Default.Download, contentDescription = null)
                Text("Open", Modifier.padding(start = 4.dp))
            }
        }
    }
}
