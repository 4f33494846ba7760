/*
 * Click action that, when invoked, navigates to the folder route built from the folder's
 * categoryId and title.
 */
package com.telridor.ministers.ui.screens

import androidx.navigation.NavHostController

internal class MediaFolderNavAction(
    private val navController: NavHostController,
    private val folder: MediaFolderGroup,
) : () -> Unit {
    override fun invoke() = navController.navigate(mediaFolderRoute(folder.categoryId, folder.title))
}
