/*
 * Holds the fixed text and icon content for the file exchange screen as top-level composable
 * lambdas, each created once and passed into slot parameters. The receiver type decides where each
 * fits: RowScope lambdas fill row slots such as button content, LazyItemScope lambdas are emitted
 * as section headers in a lazy list, and receiverless ones fill plain slots like placeholders,
 * labels and icons.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val searchPlaceholder: @Composable () -> Unit = { Text("Search folders and files") }

internal val rootButtonContent: @Composable RowScope.() -> Unit = { Text("Root") }

internal val myFolderButtonContent: @Composable RowScope.() -> Unit = { Text("My Folder") }

internal val newFolderLabel: @Composable () -> Unit = { Text("New folder") }

/**
 * The icon has no content description because the "Create" text beside it already names the
 * action, and the 8.dp spacer keeps the two apart.
 */
internal val createButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.CreateNewFolder, contentDescription = null); Spacer(Modifier.width(8.dp)); Text("Create") }

internal val foldersHeader: @Composable LazyItemScope.() -> Unit = { Text("Folders", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium) }

internal val filesHeader: @Composable LazyItemScope.() -> Unit = { Text("Files", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium) }

internal val deleteButtonContent: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * This uses the same icon as deleteFileIcon, and only the description differs, so screen readers
 * can tell folder deletion from file deletion.
 */
internal val deleteFolderIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, "Delete folder") }

internal val deleteFileIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, "Delete file") }

internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
