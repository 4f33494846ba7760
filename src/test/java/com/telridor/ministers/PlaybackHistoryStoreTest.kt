/*
 * Feeds the on-device playback history a series of progress updates and checks what it keeps. It
 * drops entries that are too early, finished or have no URL. It keeps one entry per URL or per
 * title regardless of case, newest first, and at most eight.
 */
package com.telridor.ministers

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.telridor.ministers.media.PlaybackHistoryStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The rules of the listening history, kept on the device (no one signed in, so no cloud copy). */
@RunWith(AndroidJUnit4::class)
class PlaybackHistoryStoreTest {
    @Test
    fun updateKeepsUnfinishedItemsNewestFirstOnePerUrlOrTitleAtMostEight() {
        // Once signed out, the store keeps only its local copy, so no synced entries mix in.
        FirebaseAuth.getInstance().signOut()
        val store = PlaybackHistoryStore(ApplicationProvider.getApplicationContext<Application>())
        store.clear()
        fun titles() = store.items.value.map { it.title }

        // At 2,999 ms the update is still too early, and a blank URL is always refused; 3,000 ms
        // is the first position that is kept.
        store.update("u1", "One", 2_999, 60_000)
        store.update("", "Blank", 10_000, 60_000)
        assertEquals(emptyList<String>(), titles())
        store.update("u1", "One", 3_000, 60_000)
        store.update("u2", "Two", 10_000, 0)
        assertEquals(listOf("Two", "One"), titles())
        store.update("u1", "One", 56_999, 60_000)
        assertEquals(listOf("One", "Two"), titles())
        // 57,000 of 60,000 ms, 3 s from the end, counts as finished and removes the entry.
        store.update("u1", "One", 57_000, 60_000)
        assertEquals(listOf("Two"), titles())

        // Title TWO matches Two despite the case, so the u3 entry replaces the u2 one.
        store.update("u3", "TWO", 20_000, 60_000)
        assertEquals(listOf("u3"), store.items.value.map { it.url })
        store.update("u3", "Three", 30_000, 60_000)
        assertEquals(listOf("Three"), titles())

        (1..10).forEach { store.update("n$it", "N$it", 5_000, 60_000) }
        assertEquals((10 downTo 3).map { "N$it" }, titles())
    }
}
