/*
 * Three Compose screens browse role-based media held by MainViewModel: the hub, one category's
 * item list, and the media groups under a server folder. The hub and the category screen start
 * loading in a LaunchedEffect, then read the view model's lists and loading flags on every
 * recomposition, so they redraw as those change. The groups screen keeps its own fetched list in
 * local state instead. Each screen picks between a loading row, an empty row and item rows from
 * that state, and taps navigate by route through the NavHostController.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.data.model.DocumentLink
import com.telridor.ministers.media.PlaybackHistoryStore
import kotlinx.coroutines.CancellationException

/** The server folder whose subfolders are the media groups. */
private const val MEDIA_GROUPS_ROOT = "https://api-server.example/files/static/media"

/**
 * The media library: a local search over the loaded items, the listening history, one section per
 * category of the signed-in role, and the media groups.
 */
@Composable
fun MediaHubScreen(navController: NavHostController, viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one store serves every recomposition; its items are collected as state, so the
    // history section redraws when the store's list changes.
    val playbackHistoryStore = remember { PlaybackHistoryStore(context) }
    val history by playbackHistoryStore.items.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }

    // Cached lists are reused while their links are fresh; otherwise the library loads again.
    LaunchedEffect(Unit) { viewModel.ensureRoleBasedMediaPreloaded() }

    // The "all" category is left out of the sections because the search below reads it instead; a
    // blank title falls back to the id, so a category "sermons" with an empty title is listed as
    // "sermons".
    val folders = viewModel.roleBasedMediaCategories
        .filter { it.id != "all" }
        .map { MediaFolderGroup(it.id, it.title.ifBlank { it.id }, viewModel.roleBasedMediaItemsForCategory(it.id)) }
    // Matching is a case-insensitive substring test on the trimmed query, so "  hymn " finds "Hymn
    // of Praise"; a blank query rejects every item, leaving the list empty.
    val matches = viewModel.roleBasedMediaItemsForCategory("all")
        .filter { query.isNotBlank() && it.title.contains(query.trim(), ignoreCase = true) }

    ScreenScaffold("Listen & Watch", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = ScreenContent.searchMediaLabel,
                    leadingIcon = ScreenContent.searchIcon,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // A non-blank query shows search results only: the return ends the list builder before
            // history, sections and the groups card are added.
            if (query.isNotBlank()) {
                // With no matches the empty row is the only row, because the items call that
                // follows adds nothing for a size of zero.
                if (matches.isEmpty()) item { EmptyState("No media matches \"${query.trim()}\".") }
                items(matches.size, contentType = MediaHubItemContentType(MediaHubDefaultContentType, matches)) { index ->
                    MediaFolderItemContent(matches, navController, context)(this, index)
                }
                return@LazyColumn
            }
            if (history.isNotEmpty()) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Continue Listening", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        // The click handler is remembered per store, so recompositions pass the
                        // same object instead of building a new one.
                        TextButton(
                            onClick = remember(playbackHistoryStore) { MediaHubClearHistory(playbackHistoryStore) },
                            content = ScreenContent.clearHistoryButtonContent,
                        )
                    }
                }
                items(history.size, contentType = MediaHubItemContentType(MediaHubDefaultContentType, history)) { index ->
                    MediaHubHistoryItem(history, scope, viewModel, navController, playbackHistoryStore)(this, index)
                }
            }
            when {
                // The loading row shows only while there are no sections and either loading flag
                // is set; once sections exist, a reload keeps them on screen.
                folders.isEmpty() && (viewModel.isMediaBootstrapLoading || viewModel.isRoleBasedMediaLoading) ->
                    item(content = ScreenContent.loadingMediaItem)
                folders.isEmpty() -> item(content = ScreenContent.noMediaItem)
                else -> {
                    item(content = ScreenContent.browseBySectionItem)
                    // The "Browse by section" header above is added only when at least one section
                    // exists.
                    items(folders.size, contentType = MediaHubItemContentType(MediaHubDefaultContentType, folders)) { index ->
                        MediaHubFolderItem(folders, navController)(this, index)
                    }
                }
            }
            // The groups card comes last whatever the section state, and opens the groups screen
            // with the slug "media".
            item {
                FeatureListCard(
                    title = "Media Groups",
                    subtitle = "Ministry audio and video folders",
                    icon = Icons.Default.VideoLibrary,
                    onClick = { navController.navigate(mediaGroupsRoute("media", MEDIA_GROUPS_ROOT)) },
                )
            }
        }
    }
}

/** One media section: the category's items, fetched again when a link is about to expire. */
@Composable
fun MediaFolderScreen(navController: NavHostController, viewModel: MainViewModel, categoryId: String, title: String) {
    val context = LocalContext.current
    // Keyed on categoryId, so opening another category requests again, while recompositions of the
    // same category do not.
    LaunchedEffect(categoryId) { viewModel.showRoleBasedMediaCategory(categoryId) }
    val items = viewModel.roleBasedMediaItemsForCategory(categoryId)

    ScreenScaffold(title.ifBlank { "Media" }, navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Same order as the hub: loading only while the list is empty, then the empty row,
            // then the items. Rows are keyed by url, and Compose needs keys to be unique, so each
            // url may appear only once in a category.
            when {
                items.isEmpty() && (viewModel.isRoleBasedMediaLoading || viewModel.isMediaBootstrapLoading) ->
                    item(content = ScreenContent.loadingMediaItem)
                items.isEmpty() -> item(content = ScreenContent.noMediaItem)
                else -> items(
                    items.size,
                    key = MediaFolderScreenKeyFunction({ it.url }, items),
                    contentType = MediaFolderScreenContentTypeFunction(MediaFolderScreenDefaultContentType, items),
                ) { index ->
                    MediaFolderItemContent(items, navController, context)(this, index)
                }
            }
        }
    }
}

/** The subfolders of [rootUrl] as groups; each opens its folder listing. */
@Composable
fun MediaGroupsScreen(navController: NavHostController, viewModel: MainViewModel, slug: String, rootUrl: String) {
    // Null means the fetch has not finished; an empty list means it finished with nothing or
    // failed.
    var groups by remember { mutableStateOf<List<DocumentLink>?>(null) }
    // Reruns when rootUrl changes. A CancellationException is rethrown, so a cancelled fetch, as
    // on leaving the screen, ends without a message or an empty list.
    LaunchedEffect(rootUrl) {
        groups = try {
            viewModel.fetchMediaGroups(rootUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.showMessage(e.message ?: "Unable to load the media groups.")
            emptyList()
        }
    }

    ScreenScaffold("Media Groups", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Copied into a local val so the null check smart-casts for the branches below, which
            // a delegated var would not allow.
            val loaded = groups
            when {
                loaded == null -> item(content = ScreenContent.loadingMediaItem)
                loaded.isEmpty() -> item { EmptyState("No media groups are available right now.") }
                else -> items(
                    loaded.size,
                    key = MediaGroupsScreenKeyFunction({ it.url }, loaded),
                    contentType = MediaGroupsScreenContentTypeFunction(MediaGroupsScreenDefaultContentType, loaded),
                ) { index ->
                    with(MediaGroupsItemContent(loaded, slug, navController)) { invoke(index) }
                }
            }
        }
    }
}
