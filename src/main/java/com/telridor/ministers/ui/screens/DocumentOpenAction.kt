/*
 * Opens a document by navigating to the route that folderRoute builds from the document's name and
 * URL and the "docs" value.
 */
package com.telridor.ministers.ui.screens

import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.DocumentLink

internal class DocumentOpenAction(
    private val navController: NavHostController,
    private val document: DocumentLink,
) : () -> Unit {
    override fun invoke() {
        // Each call asks the controller to navigate again.
        navController.navigate(
            folderRoute(
                document.name,
                document.url,
                "docs",
            ),
        )
    }
}
