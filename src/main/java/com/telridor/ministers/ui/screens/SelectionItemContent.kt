/*
 * Renders one lazy-list row: the row index maps through items to a choice index, whose label is
 * shown full-width and clickable, with a tinted background and bold text when it equals selected.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SelectionItemContent(
    private val items: List<Int>,
    private val choices: List<String>,
    private val choose: (Int) -> Unit,
    private val selected: Int,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The lazy index is a position in items, and the value found there indexes choices, so
        // both lists must cover it.
        val value = items[index]
        val label = choices[value]
        // Clicking reports value, not the row index, to choose.
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { choose(value) }
                .background(if (value == selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                .padding(14.dp),
            fontWeight = if (value == selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
