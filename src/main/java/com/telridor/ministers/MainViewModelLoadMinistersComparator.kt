/*
 * Orders minister profiles by display name without regard to case, by comparing lowercased copies.
 */
package com.telridor.ministers

import com.telridor.ministers.data.model.MinisterProfile

private object MainViewModelLoadMinistersComparator : Comparator<MinisterProfile> {
    override fun compare(a: MinisterProfile, b: MinisterProfile): Int = compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
