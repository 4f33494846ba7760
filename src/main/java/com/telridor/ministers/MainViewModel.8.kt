package com.telridor.ministers

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.telridor.ministers.data.model.FileExchangeFile
import com.telridor.ministers.data.model.FileExchangeFolder
import com.telridor.ministers.data.model.FileItem
import com.telridor.ministers.data.remote.TelridorApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api = TelridorApi()

    /**
     * Keyed by folder URL; an entry exists only after a successful fetch, so a failed load is
     * retried by the next loadFolder call.
     */
    private val folderItems = SnapshotStateMap<String, List<FileItem>>()

    private val folderLoading = SnapshotStateMap<String, Boolean>()

    private val fileExchangeFolders = SnapshotStateList<FileExchangeFolder>()

    private val fileExchangeFiles = SnapshotStateList<FileExchangeFile>()

    suspend fun loadFolder(url: String) {
        // Only fetches URLs not yet cached; use refreshFolder to force a reload.
        if (!folderItems.containsKey(url)) {
            refreshFolder(url)
        }
    }

    suspend fun refreshFolder(url: String) {
        folderLoading[url] = true
        runCatching {
            withContext(Dispatchers.IO) { api.fetchFolderItems(url) }
        }.onSuccess { items ->
            folderItems[url] = items
        }.onFailure { error ->
            setGlobalMessage(error.message ?: "Unable to load this folder.")
        }
        // Reached after success or failure alike, since runCatching holds the error, so the
        // loading flag is always cleared.
        folderLoading[url] = false
    }

    suspend fun loadFileExchange(path: String? = null, force: Boolean = false) {
        // Without a session nothing is fetched and loading state is left untouched.
        val session = session ?: return
        // A null path reloads the listing at the current path.
        val targetPath = path ?: fileExchangePath
        // Skip reloading a listing that is already shown, unless forced.
        if (!force && fileExchangePath == targetPath &&
            (fileExchangeFolders.isNotEmpty() || fileExchangeFiles.isNotEmpty())
        ) {
            return
        }
        setFileExchangeLoading(true)
        runCatching {
            withContext(Dispatchers.IO) { api.fetchFileExchange(session, targetPath) }
        }.onSuccess { listing ->
            applyFileExchangeListing(listing)
        }.onFailure { error ->
            setGlobalMessage(error.message ?: "Unable to load File Exchange.")
        }
        setFileExchangeLoading(false)
    }

    suspend fun openFileExchangeFolder(path: String) {
        loadFileExchange(path = path)
    }

    suspend fun openMyFileExchangeFolder() {
        if (myFileExchangeFolderPath.isNotBlank()) {
            loadFileExchange(path = myFileExchangeFolderPath)
        }
    }

    suspend fun createFileExchangeFolder(name: String): Boolean {
        val session = session ?: return false
        if (!isFileExchangeSuperAdmin) {
            setGlobalMessage("Only super-admin accounts can create File Exchange folders.")
            return false
        }
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            setGlobalMessage("Enter a folder name first.")
            return false
        }
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // The new folder is created inside the currently shown path, and the returned
                // listing replaces it.
                api.createFileExchangeFolder(session, fileExchangePath, trimmedName)
            }
        }.onSuccess { listing ->
            applyFileExchangeListing(listing)
            setGlobalMessage("Folder created.")
        }.onFailure { error ->
            setGlobalMessage(error.message ?: "Unable to create the folder.")
        }
        // False also covers the early returns above, which report their reason through the global
        // message.
        return result.isSuccess
    }

}
