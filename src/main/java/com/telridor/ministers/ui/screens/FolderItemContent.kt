/*
 * Renders one file row of a lazy list as a FileCard. Its click handler is an OpenFileAction built
 * from the folder url, source, navigation controller and context.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.FileItem

class FolderItemContent(
    private val items: List<FileItem>,
    private val url: String,
    private val source: String,
    private val navController: NavHostController,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        FileCard(
            file = file,
            onClick = remember(url, file, source, navController, context) {
                OpenFileAction(url, file, source, navController, context)
            }
        )
    }
}
