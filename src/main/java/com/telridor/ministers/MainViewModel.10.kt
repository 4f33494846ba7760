package com.telridor.ministers

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import com.telridor.ministers.data.model.DocumentLink
import com.telridor.ministers.data.model.RoleBasedMediaCategorySummary
import com.telridor.ministers.data.model.RoleBasedMediaItem
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.data.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file holds one part of the MainViewModel class: the loaders that fetch the
// user's profile, the media group list and the role-based media summary and category
// lists, with their caches. The members below are declared in other parts of the class:
//   val session: FirebaseSession?
//   var myProfile: MessagePerson?
//   var globalMessage: String
//   var roleBasedMediaLoading: Boolean
//   var selectedRoleBasedMediaCategory: String
//   private fun mediaUrlsAreFresh(items: List<RoleBasedMediaItem>): Boolean
//   fun mediaRequestType(categoryId: String): String
//   fun mediaRequestCategory(categoryId: String): String
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    val api = TelridorApi()
    private val sessionStore = SessionStore(context)

    private val roleBasedMediaItems = mutableStateListOf<RoleBasedMediaItem>()
    private val roleBasedMediaCategories = mutableStateListOf<RoleBasedMediaCategorySummary>()
    private val roleBasedMediaCache = mutableStateMapOf<String, List<RoleBasedMediaItem>>()

    suspend fun loadProfile(force: Boolean = false) {
        val activeSession = session ?: return
        // A failed load leaves myProfile null, so the next call retries without force.
        if (myProfile != null && !force) return

        runCatching { withContext(Dispatchers.IO) { api.fetchMyMessageProfile(activeSession) } }
            .onSuccess {
                myProfile = it
                sessionStore.saveProfile(it)
            }
            .onFailure { globalMessage = "Profile: ${it.message ?: "Unable to load your profile."}" }
    }

    suspend fun fetchMediaGroups(rootUrl: String): List<DocumentLink> = withContext(Dispatchers.IO) {
        // For example, "youth-ministry_media" becomes "Youth Ministry Media". A name made only of
        // separators, such as "--", trims to blank and is kept as is.
        api.fetchSubdirectories(rootUrl).map { folder ->
            val label = folder.replace("-", " ").replace("_", " ").trim()
                .ifBlank { folder }
                .split(" ")
                .joinToString(" ") { word ->
                    word.replaceFirstChar { character ->
                        if (character.isLowerCase()) character.titlecase() else character.toString()
                    }
                }
            DocumentLink(label, "$rootUrl/$folder/")
        }
    }

    suspend fun loadRoleBasedMediaSummary(force: Boolean = false) {
        val activeSession = session ?: return
        // Only a non-empty category list counts as loaded, so an empty result is fetched again
        // next call.
        if (roleBasedMediaCategories.isNotEmpty() && !force) return

        roleBasedMediaLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchRoleBasedMediaSummary(activeSession) } }
            .onSuccess {
                roleBasedMediaCategories.clear()
                roleBasedMediaCategories.addAll(it.categories)
            }
            .onFailure { globalMessage = "Media summary: ${it.message ?: "Unable to load media."}" }
        // runCatching absorbs the failure, so the flag is cleared after either outcome.
        roleBasedMediaLoading = false
    }

    suspend fun loadRoleBasedMedia(categoryId: String = "all", force: Boolean = false) {
        val activeSession = session ?: return
        // The category is marked selected before any fetch, so it stays selected even if the
        // request fails.
        selectedRoleBasedMediaCategory = categoryId
        // A cached list is reused only while mediaUrlsAreFresh accepts it. Otherwise it is fetched
        // again, and force always skips the cache.
        val cached = if (force) null else roleBasedMediaCache[categoryId]?.takeIf { mediaUrlsAreFresh(it) }
        if (!force && cached != null) {
            roleBasedMediaItems.clear()
            roleBasedMediaItems.addAll(cached)
            return
        }

        roleBasedMediaLoading = true
        runCatching {
            withContext(Dispatchers.IO) {
                api.fetchRoleBasedMedia(activeSession, mediaRequestType(categoryId), mediaRequestCategory(categoryId))
            }
        }
            .onSuccess {
                // The displayed items are replaced only on success. After a failure the previous
                // list stays visible.
                roleBasedMediaCache[categoryId] = it.items
                roleBasedMediaItems.clear()
                roleBasedMediaItems.addAll(it.items)
            }
            .onFailure { globalMessage = "Media category: ${it.message ?: "Unable to load media."}" }
        roleBasedMediaLoading = false
    }

}
