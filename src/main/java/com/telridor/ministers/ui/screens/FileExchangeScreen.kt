package com.telridor.ministers.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The picked file's name (its display name, else the last path segment) and its bytes. */
private fun readChosenFile(context: Context, uri: Uri): Pair<String, ByteArray> {
    val resolver = context.contentResolver
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
    // An unreadable file uploads nothing: the view model refuses empty content with its message.
    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: ByteArray(0)
    return name to bytes
}

/** A folder or file row: tapping opens it; the delete icon shows only where deleting is allowed. */
@Composable
private fun FileExchangeRow(
    name: String,
    subtitle: String,
    icon: ImageVector,
    onOpen: () -> Unit,
    deleteIcon: (@Composable () -> Unit)?,
    onDelete: () -> Unit,
) {
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 12.dp)) {
                Text(name, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (deleteIcon != null) IconButton(onClick = onDelete, content = deleteIcon)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FileExchangeScreen(navController: NavHostController, viewModel: MainViewModel, initialPath: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var search by rememberSaveable { mutableStateOf("") }
    var newFolderName by rememberSaveable { mutableStateOf("") }
    var deleteTarget by remember { mutableStateOf<FileExchangeDeleteTarget?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                val (name, bytes) = withContext(Dispatchers.IO) { readChosenFile(context, uri) }
                viewModel.uploadMediaToMyFolder(name, bytes)
            }
        }
    }

    LaunchedEffect(initialPath) { viewModel.loadFileExchange(initialPath, force = true) }

    fun openFolder(path: String) {
        search = ""
        scope.launch { viewModel.openFileExchangeFolder(path) }
    }

    val query = search.trim()
    val folders = viewModel.fileExchangeFolders.filter { it.name.contains(query, ignoreCase = true) }
    val files = viewModel.fileExchangeFiles.filter { it.name.contains(query, ignoreCase = true) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("File Exchange") },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = backIcon) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    placeholder = searchPlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { openFolder("") }, content = rootButtonContent)
                    if (viewModel.myFileExchangeFolderPath.isNotBlank()) {
                        OutlinedButton(onClick = {
                            search = ""
                            scope.launch { viewModel.openMyFileExchangeFolder() }
                        }, content = myFolderButtonContent)
                    }
                    // Uploads always go to the user's own folder.
                    if (viewModel.canUploadToFileExchange) {
                        Button(onClick = { picker.launch("*/*") }, enabled = !viewModel.isUploadingMedia) {
                            Text(if (viewModel.isUploadingMedia) "Uploading..." else "Upload File")
                        }
                    }
                }
            }
            if (viewModel.fileExchangeBreadcrumbs.isNotEmpty()) {
                item {
                    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                        viewModel.fileExchangeBreadcrumbs.forEachIndexed { index, crumb ->
                            if (index > 0) Text("/")
                            TextButton(onClick = { openFolder(crumb.path) }) { Text(crumb.name) }
                        }
                    }
                }
            }
            if (viewModel.isFileExchangeSuperAdmin) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = newFolderName,
                            onValueChange = { newFolderName = it },
                            label = newFolderLabel,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Button(onClick = {
                            scope.launch { if (viewModel.createFileExchangeFolder(newFolderName)) newFolderName = "" }
                        }, content = createButtonContent)
                    }
                }
            }
            when {
                viewModel.isFileExchangeLoading && viewModel.fileExchangeFolders.isEmpty() && viewModel.fileExchangeFiles.isEmpty() ->
                    item { LoadingState("Loading File Exchange...") }
                folders.isEmpty() && files.isEmpty() ->
                    item { EmptyState(if (query.isEmpty()) "This folder is empty." else "Nothing here matches your search.") }
                else -> {
                    if (folders.isNotEmpty()) {
                        item(content = foldersHeader)
                        items(folders, key = { "folder:${it.path}" }) { folder ->
                            FileExchangeRow(
                                name = folder.name,
                                subtitle = "Folder",
                                icon = Icons.Default.Folder,
                                onOpen = { openFolder(folder.path) },
                                deleteIcon = deleteFolderIcon.takeIf { viewModel.isFileExchangeSuperAdmin },
                                onDelete = { deleteTarget = FileExchangeDeleteTarget(folder.name, folder.path, isFolder = true) },
                            )
                        }
                    }
                    if (files.isNotEmpty()) {
                        item(content = filesHeader)
                        items(files, key = { "file:${it.path}" }) { file ->
                            FileExchangeRow(
                                name = file.name,
                                subtitle = Formatter.formatShortFileSize(context, file.size),
                                icon = Icons.Default.Description,
                                onOpen = { context.openUrl(file.url) },
                                // Files may be deleted where the user may upload: their own folder, or anywhere for a super-admin.
                                deleteIcon = deleteFileIcon.takeIf { viewModel.canUploadToFileExchange },
                                onDelete = { deleteTarget = FileExchangeDeleteTarget(file.name, file.path, isFolder = false) },
                            )
                        }
                    }
                }
            }
        }
    }

    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text(if (target.isFolder) "Delete folder?" else "Delete file?") },
            text = {
                Text(
                    if (target.isFolder) "\"${target.label}\" and everything in it will be deleted."
                    else "\"${target.label}\" will be deleted.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget = null
                    // The view model's scope keeps the delete and what it writes on the main thread.
                    viewModel.viewModelScope.launch {
                        if (target.isFolder) viewModel.deleteFileExchangeFolder(target.path)
                        else viewModel.deleteFileExchangeFile(target.path)
                    }
                }, content = deleteButtonContent)
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }, content = cancelButtonContent) },
        )
    }
}
