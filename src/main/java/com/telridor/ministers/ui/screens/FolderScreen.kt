package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel

/**
 * The files of a server folder ([url] ends in '/'). [source] is "docs" for the document library or
 * "media" for a media group; OpenFileAction opens a file by it.
 */
@Composable
fun FolderScreen(navController: NavHostController, viewModel: MainViewModel, title: String, url: String, source: String) {
    val context = LocalContext.current
    LaunchedEffect(url) { viewModel.loadFolder(url) }
    val files = viewModel.folderItems[url].orEmpty()

    ScreenScaffold(title, navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                // Before the first fetch starts there is neither a list nor a loading flag.
                !viewModel.folderItems.containsKey(url) && viewModel.folderLoading[url] != false ->
                    item(content = ScreenContent.loadingFolderItem)
                files.isEmpty() -> item(content = ScreenContent.emptyFolderItem)
                else -> items(
                    files.size,
                    key = FolderScreenKeyFunction({ it.name }, files),
                    contentType = FolderScreenContentTypeFunction(FolderScreenDefaultContentType, files),
                ) { index ->
                    FolderItemContent(files, url, source, navController, context)(this, index)
                }
            }
        }
    }
}
