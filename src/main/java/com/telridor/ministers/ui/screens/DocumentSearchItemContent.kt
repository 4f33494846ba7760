/*
 * Builds the rows of a lazy document search list: create returns a LazyListScope extension that
 * adds one row per result, and each row draws a full-width clickable card for the result at its
 * position. Each row makes a fresh DocumentSearchItemContent from the shared list, controller and
 * context, and its invoke renders the card, which passes the tapped result to
 * openDocumentSearchResult.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.DocumentSearchResult

/**
 * Item content of the document search result list.
 */
class DocumentSearchItemContent(
    private val items: List<DocumentSearchResult>,
    private val navController: NavHostController,
    private val context: Context
) {
    companion object {
        /**
         * The returned lambda must run inside a lazy list's content block; rows are tracked only
         * by position, and an empty list adds no rows.
         */
        fun create(
            items: List<DocumentSearchResult>,
            navController: NavHostController,
            context: Context
        ): LazyListScope.() -> Unit {
            return {
                itemsIndexed(items) { index, _ ->
                    DocumentSearchItemContent(
                        items = items,
                        navController = navController,
                        context = context
                    ).invoke(this, index)
                }
            }
        }
    }

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // When called through create, index comes from itemsIndexed over this same list, so it is
        // always in range.
        val result = items[index]

        // Full-width card; tapping it opens the selected document
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    openDocumentSearchResult(
                        result = result,
                        navController = navController,
                        context = context
                    )
                }
        ) {
            DocumentSearchResultContent(
                document = result
            )
        }
    }

}
