package com.telridor.ministers

import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.RoleBasedMediaItem
import com.telridor.ministers.data.model.RoleBasedMediaSummaryResponse

private suspend fun MainViewModel.preloadRoleBasedMedia(
    session: FirebaseSession
): Pair<RoleBasedMediaSummaryResponse, LinkedHashMap<String, List<RoleBasedMediaItem>>> {
    val summary = api.fetchRoleBasedMediaSummary(session)
    val categoryIds = mediaCategoryLoadOrder(summary.categories)
    // Insertion order is kept, so "all" comes first and then the categories in load order.
    val loadedItemsByCategory = linkedMapOf<String, List<RoleBasedMediaItem>>()
    // One step for "all" plus one per category; three categories give progress 0.25, 0.5, 0.75,
    // 1.0.
    val totalSteps = (categoryIds.size + 1).coerceAtLeast(1)

    loadedItemsByCategory["all"] = api.fetchRoleBasedMedia(session).items
    updateMediaBootstrapState(
        1f / totalSteps.toFloat(),
        "Loaded all media"
    )

    categoryIds.forEachIndexed { index, categoryId ->
        val response = api.fetchRoleBasedMedia(
            session,
            mediaRequestType(categoryId),
            mediaRequestCategory(categoryId)
        )
        loadedItemsByCategory[categoryId] = response.items
        updateMediaBootstrapState(
            (index + 2).toFloat() / totalSteps.toFloat(),
            "Loaded ${mediaCategoryLabel(categoryId)}"
        )
    }

    return summary to loadedItemsByCategory
}
