package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel

/** The folders of the document library; a folder opens its file listing. */
@Composable
fun DocumentsScreen(navController: NavHostController, viewModel: MainViewModel) {
    val documents = viewModel.documentLinks
    ScreenScaffold("Documents", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                documents.size,
                key = DocumentsKeyAt({ it.url }, documents),
                contentType = DocumentsContentTypeAt(DocumentsDefaultContentType, documents),
            ) { index ->
                DocumentItemContent(documents, navController)(this, index)
            }
        }
    }
}
