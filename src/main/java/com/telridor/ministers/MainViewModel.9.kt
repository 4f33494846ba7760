package com.telridor.ministers

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telridor.ministers.data.remote.TelridorApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api = TelridorApi()

    suspend fun uploadMediaToMyFolder(fileName: String, bytes: ByteArray): Boolean {
        // Without a session this returns false and shows no message.
        val session = getSession() ?: return false
        val normalizedName = fileName.trim()
        // Rejects blank names and empty content before the uploading flag is set or any request is
        // made.
        if (normalizedName.isEmpty() || bytes.isEmpty()) {
            setGlobalMessage("Choose a valid file first.")
            return false
        }

        setUploadingMedia(true)
        return runCatching {
            withContext(Dispatchers.IO) {
                api.uploadFileExchangeToMyFolder(session, normalizedName, bytes)
            }
        }.onSuccess {
            setGlobalMessage("Uploaded $normalizedName to your media folder.")
            val currentPath = getFileExchangePath()
            val myFolderPath = getMyFileExchangeFolderPath()
            // Refresh the listing only when the user is looking at their own folder.
            if (currentPath == myFolderPath && myFolderPath.isNotBlank()) {
                // Launched separately so the call returns its result without waiting for the
                // listing to reload.
                viewModelScope.launch {
                    loadFileExchange(getMyFileExchangeFolderPath())
                }
            }
        }.onFailure {
            setGlobalMessage(it.message ?: "Unable to upload the selected file.")
        }.also {
            // Runs after either outcome, so the uploading flag is cleared whether the upload
            // succeeded or failed.
            setUploadingMedia(false)
        }.isSuccess
    }

    /**
     * The delete responds with the updated listing, which is applied directly instead of reloading
     * the folder.
     */
    suspend fun deleteFileExchangeFolder(path: String): Boolean {
        val session = getSession() ?: return false
        return runCatching {
            withContext(Dispatchers.IO) {
                api.deleteFileExchangeFolder(session, path)
            }
        }.onSuccess { listing ->
            applyFileExchangeListing(listing)
            setGlobalMessage("Folder deleted.")
        }.onFailure {
            setGlobalMessage(it.message ?: "Unable to delete the folder.")
        }.isSuccess
    }

    suspend fun deleteFileExchangeFile(path: String): Boolean {
        val session = getSession() ?: return false
        return runCatching {
            withContext(Dispatchers.IO) {
                api.deleteFileExchangeFile(session, path)
            }
        }.onSuccess { listing ->
            applyFileExchangeListing(listing)
            setGlobalMessage("File deleted.")
        }.onFailure {
            setGlobalMessage(it.message ?: "Unable to delete the file.")
        }.isSuccess
    }

}
