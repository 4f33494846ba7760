/*
 * Supplies the retry button and page navigation icons for the native PDF screen as composable
 * lambdas.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The leading space in " Retry" separates the text from the icon, and the icon has no description
 * because the text labels the button.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Refresh, contentDescription = null); Text(" Retry") }

internal val previousPageIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBackIosNew, "Previous page") }

internal val nextPageIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, "Next page") }
