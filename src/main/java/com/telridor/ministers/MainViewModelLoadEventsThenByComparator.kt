/*
 * Sorts with the given comparator first and only when it reports a tie falls back to lowercase
 * title order, so tied events end up alphabetical.
 */
package com.telridor.ministers

import com.telridor.ministers.data.model.TelridorEvent

private class MainViewModelLoadEventsThenByComparator(private val thenBy: Comparator<TelridorEvent>) : Comparator<TelridorEvent> {
    override fun compare(a: TelridorEvent, b: TelridorEvent): Int {
        val primary = thenBy.compare(a, b)
        return if (primary != 0) primary else compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
