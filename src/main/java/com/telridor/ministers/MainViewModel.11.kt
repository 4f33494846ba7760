package com.telridor.ministers

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.RoleBasedMediaCategorySummary
import com.telridor.ministers.data.model.RoleBasedMediaItem
import com.telridor.ministers.data.remote.TelridorApi
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Media library: preloading, showing a category, looking up items by category or
// title, checking whether media links are still fresh, and fetching a fresh
// playback URL.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api = TelridorApi(BuildConfig.VIDEO_SERVER_PUBLIC_URL)

    val roleBasedMediaItems = mutableStateListOf<RoleBasedMediaItem>()

    val roleBasedMediaCategories = mutableStateListOf<RoleBasedMediaCategorySummary>()

    private val roleBasedMediaCache =
        mutableStateMapOf<String, List<RoleBasedMediaItem>>()

    fun ensureRoleBasedMediaPreloaded(force: Boolean = false) {
        val current = session ?: return
        if (isMediaBootstrapLoading) return

        val allCachedFresh =
            if (force) null
            else roleBasedMediaCache["all"]?.takeIf { mediaUrlsAreFresh(it) }

        // The isNotEmpty checks are needed because an empty cached list would pass the freshness
        // test; without categories the cached items would show with no category list.
        if (allCachedFresh != null && allCachedFresh.isNotEmpty() && roleBasedMediaCategories.isNotEmpty()) {
            selectedRoleBasedMediaCategory = "all"
            roleBasedMediaItems.clear()
            roleBasedMediaItems.addAll(roleBasedMediaCache["all"].orEmpty())
            return
        }

        viewModelScope.launch {
            isMediaBootstrapLoading = true
            mediaBootstrapProgress = 0f
            mediaBootstrapLabel = "Preparing media library..."
            runCatching {
                withContext(Dispatchers.IO) { fetchMediaBootstrap(current) }
            }.onSuccess { (catalog, items) ->
                roleBasedMediaCategories.clear()
                roleBasedMediaCategories.addAll(catalog.categories)
                roleBasedMediaCache.clear()
                roleBasedMediaCache.putAll(items)
                selectedRoleBasedMediaCategory = "all"
                roleBasedMediaItems.clear()
                roleBasedMediaItems.addAll(items["all"].orEmpty())
            }.onFailure { error ->
                globalMessage = "Media library: ${error.message ?: "Unable to load media."}"
            }
            // Runs after both success and failure, because runCatching keeps errors inside the
            // launch.
            isMediaBootstrapLoading = false
            mediaBootstrapProgress = 0f
            mediaBootstrapLabel = "Preparing media library..."
        }
    }

    fun showRoleBasedMediaCategory(categoryId: String) {
        // An already selected category with an empty list still reloads.
        if (selectedRoleBasedMediaCategory == categoryId && roleBasedMediaItems.isNotEmpty()) return
        selectedRoleBasedMediaCategory = categoryId
        roleBasedMediaCache[categoryId]
            ?.takeIf { mediaUrlsAreFresh(it) }
            ?.let { cached ->
                roleBasedMediaItems.clear()
                roleBasedMediaItems.addAll(cached)
                return
            }
        // Reached only when this category has no cached list or one of its links expires within
        // five minutes.
        viewModelScope.launch { loadRoleBasedMedia(categoryId, force = true) }
    }

    /**
     * The cached list wins; otherwise the shown list is returned only for the selected category.
     */
    fun roleBasedMediaItemsForCategory(categoryId: String): List<RoleBasedMediaItem> =
        roleBasedMediaCache[categoryId]
            ?: if (selectedRoleBasedMediaCategory == categoryId) roleBasedMediaItems.toList() else emptyList()

    suspend fun freshPlaybackUrl(title: String, fallbackUrl: String): String {
        val current = session ?: return fallbackUrl
        val titleKey = title.trim()
        // Matches the first item with that trimmed title, case-insensitively, across every cached
        // category; only that first match is checked for freshness, so a stale first hit triggers
        // a refetch.
        val cached = roleBasedMediaCache.values
            .asSequence()
            .flatten()
            .firstOrNull { it.title.equals(titleKey, ignoreCase = true) }
            ?.takeIf { mediaUrlsAreFresh(listOf(it)) }
        if (cached != null) return cached.url

        runCatching {
            withContext(Dispatchers.IO) { api.fetchRoleBasedMedia(current).items }
        }.onSuccess { items ->
            roleBasedMediaCache["all"] = items
            if (selectedRoleBasedMediaCategory == "all") {
                roleBasedMediaItems.clear()
                roleBasedMediaItems.addAll(items)
            }
        }.getOrNull()?.firstOrNull { it.title.equals(titleKey, ignoreCase = true) }?.url?.let {
            return it
        }

        return fallbackUrl
    }

    // Links count as fresh when none expires within the next five minutes;
    // an unparseable expiry counts as stale.
    private fun mediaUrlsAreFresh(items: List<RoleBasedMediaItem>): Boolean {
        val freshUntil = Instant.now().plusSeconds(300)
        return items.all { item ->
            val expiresAt = item.expiresAt ?: return@all true
            runCatching { !Instant.parse(expiresAt).isBefore(freshUntil) }.getOrDefault(false)
        }
    }
}
