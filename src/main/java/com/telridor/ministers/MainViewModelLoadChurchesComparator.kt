/*
 * Orders churches alphabetically by location, ignoring case by lowercasing both sides.
 */
package com.telridor.ministers

import com.telridor.ministers.data.model.Church

private object MainViewModelLoadChurchesComparator : Comparator<Church> {
    override fun compare(a: Church, b: Church): Int = compareValues(a.location.lowercase(), b.location.lowercase())
}
