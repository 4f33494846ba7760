package com.telridor.ministers.ui.screens

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the reader's jump, the library's note links and the verse search rest on. */
@RunWith(AndroidJUnit4::class)
class BibleRepositoryTest {
    private val books = BibleRepository.books(ApplicationProvider.getApplicationContext())

    @Test
    fun referencesNameBooksByNameAliasOrPrefixAndStayInsideTheText() {
        assertEquals(BibleReference(4, 2, 15), BibleRepository.reference(books, " john 3:16 "))
        assertEquals(BibleReference(6, 2, 0), BibleRepository.reference(books, "1 John 3:1"))
        assertEquals(BibleReference(2, 0, null), BibleRepository.reference(books, "ps 1"))
        assertEquals(BibleReference(3, 1, 2), BibleRepository.reference(books, "Ma 2:3"))
        assertNull(BibleRepository.reference(books, "John 3:19"))
        assertNull(BibleRepository.reference(books, "John 0:1"))
        assertNull(BibleRepository.reference(books, "Hezekiah 1:1"))
        // Ranges expand, an end past the chapter stops at its last verse, an end below the start
        // keeps the start alone.
        assertEquals(
            setOf("4:3:17", "4:3:18", "5:1:1", "6:2:2", "0:1:5"),
            BibleRepository.referencesInText(books, "John 3:17-30; Rom 1:1, 1 John 2:2-1. Gen 1:5"),
        )
        assertEquals(emptySet<String>(), BibleRepository.referencesInText(books, "John 3; Hezekiah 1:1"))
        // A word before the book is not taken into its name.
        assertEquals(setOf("4:3:16", "5:1:3"), BibleRepository.referencesInText(books, "See John 3:16; pair with Romans 1:3"))
    }

    @Test
    fun searchKeepsVersesWithEveryTermInBibleOrderUpToTheLimit() {
        val hits = BibleRepository.search(books, "JOHN 3:1")
        // John 3:1 and 3:10-18, then 1 John 3:1.
        assertEquals(11, hits.size)
        assertEquals(BibleSearchResult(4, 2, 0, "Sample line for John 3:1."), hits.first())
        assertEquals(BibleSearchResult(6, 2, 0, "Sample line for 1 John 3:1."), hits.last())
        assertEquals(listOf(BibleSearchResult(4, 2, 15, "Sample line for John 3:16.")), BibleRepository.search(books, "3:16 john"))
        assertEquals(listOf("Sample line for Genesis 1:1."), BibleRepository.search(books, "genesis 1:1 a").map { it.text })
        assertEquals(emptyList<BibleSearchResult>(), BibleRepository.search(books, " a "))
        assertEquals(listOf(0, 1, 2), BibleRepository.search(books, "sample", 3).map { it.verseIndex })
    }
}
