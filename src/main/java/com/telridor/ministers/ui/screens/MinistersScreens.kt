/*
 * Two directory screens: a searchable list of ministers and one minister's detail page. Both are
 * filled from MainViewModel.ministers after loadMinisters runs in a LaunchedEffect. The detail
 * screen finds its minister by id in that same list, and its Message button asks the view model
 * for a conversation and navigates to it by id. A private MinisterDetail composable draws the card
 * and the call, email and message buttons.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.data.model.MinisterProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun MinistersScreen(navController: NavHostController, viewModel: MainViewModel) {
    var query by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.loadMinisters() }
    // The directory is already sorted by name; the search only narrows it.
    val ministers = viewModel.ministers.filter { it.name.contains(query.trim(), ignoreCase = true) }

    ScreenScaffold("Ministers Directory", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = ScreenContent.searchMinistersLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            when {
                // Loading shows only while the whole directory is empty, so a refresh over
                // existing data keeps the list.
                viewModel.isDirectoryLoading && viewModel.ministers.isEmpty() -> item { LoadingState("Loading ministers...") }
                // A blank query keeps everyone, since every name contains the empty string. A
                // query with no hits lands here because the loading check above tests the
                // unfiltered list.
                ministers.isEmpty() -> item { EmptyState("No ministers found.") }
                else -> items(
                    ministers.size,
                    contentType = MinistersContentType(MinistersDefaultContentType, ministers),
                ) { index -> MinistersItemContent(ministers, navController)(this, index) }
            }
        }
    }
}

@Composable
fun MinisterDetailScreen(navController: NavHostController, viewModel: MainViewModel, ministerId: String) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { viewModel.loadMinisters() }
    // Looked up in the loaded list on each recomposition, so a page opened before the directory
    // arrives fills in once it loads.
    val minister = viewModel.ministers.firstOrNull { it.id == ministerId }

    ScreenScaffold(minister?.name ?: "Minister", navController) { padding ->
        if (minister == null) {
            Column(Modifier.padding(padding)) {
                // Without a match, the loading flag decides between waiting and "not in the
                // directory".
                if (viewModel.isDirectoryLoading) LoadingState("Loading ministers...") else EmptyState("This minister is not in the directory.")
            }
        } else {
            MinisterDetail(minister, Modifier.padding(padding)) {
                // Main keeps the navigation on the main thread after the network call (tests resume elsewhere).
                scope.launch(Dispatchers.Main) {
                    // A null conversation id leaves the user on this page.
                    viewModel.openConversationWith(minister)?.let { navController.navigate("conversation/$it") }
                }
            }
        }
    }
}

/** The minister's card, then "Call" and "Email" (phone and mail apps) and "Message Minister". */
@Composable
private fun MinisterDetail(minister: MinisterProfile, modifier: Modifier, onMessage: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title uses displayName, falling back to name. The body keeps only non-blank fields,
        // one per line, so a blank phone leaves position and email on two lines.
        InfoCard(
            minister.displayName.ifBlank { minister.name },
            listOf(minister.position, minister.phone, minister.email).filter { it.isNotBlank() }.joinToString("\n"),
        )
        // Call and Email appear only for non-blank fields and hand tel: and mailto: URIs to
        // openUrl.
        if (minister.phone.isNotBlank()) {
            OutlinedButton(
                onClick = { context.openUrl("tel:${minister.phone}") },
                modifier = Modifier.fillMaxWidth(),
                content = ScreenContent.callButtonContent,
            )
        }
        if (minister.email.isNotBlank()) {
            OutlinedButton(
                onClick = { context.openUrl("mailto:${minister.email}") },
                modifier = Modifier.fillMaxWidth(),
                content = ScreenContent.emailButtonContent,
            )
        }
        // The server opens the direct conversation, creating it the first time.
        Button(onClick = onMessage, modifier = Modifier.fillMaxWidth(), content = ScreenContent.messageMinisterButtonContent)
    }
}
