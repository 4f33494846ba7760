/*
 * Renders one document row of a lazy list. It looks up the DocumentLink at the given index and
 * shows it as a FeatureListCard with a folder icon and a subtitle built from its name. Clicking
 * the card runs DocumentOpenAction.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.DocumentLink

class DocumentItemContent(
    private val items: List<DocumentLink>,
    private val navController: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when the index falls outside items.
        val document = items[index]
        FeatureListCard(
            title = document.name,
            subtitle = documentSubtitle(document.name),
            icon = Icons.Default.Folder,
            onClick = remember(navController, document) {
                DocumentOpenAction(navController, document)
            }
        )
    }
}
