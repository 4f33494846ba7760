/*
 * Loads the bundled King James text and red-letter data from app assets, and finds verses by word
 * search or typed reference. books and redLetters each parse their JSON once and keep the result
 * in a field, even the empty value a failed read yields, so later calls never reread. The other
 * methods take the list from books, and referencesInText resolves each match through reference.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal object BibleRepository {
    private val json = Json { ignoreUnknownKeys = true }
    private var cachedBooks: List<BibleBook>? = null
    private var cachedRedLetters: Map<String, List<List<Int>>>? = null

    fun books(context: Context): List<BibleBook> =
        cachedBooks ?: runCatching {
            context.assets.open("bible/preachers_companion_kjv.json")
                .bufferedReader()
                .use { json.decodeFromString(ListSerializer(BibleBook.serializer()), it.readText()) }
        }.getOrDefault(emptyList<BibleBook>()).also { cachedBooks = it }

    fun redLetters(context: Context): Map<String, List<List<Int>>> =
        cachedRedLetters ?: runCatching {
            context.assets.open("bible/preachers_companion_redletter.json")
                .bufferedReader()
                .use {
                    json.decodeFromString(
                        MapSerializer(String.serializer(), ListSerializer(ListSerializer(Int.serializer()))),
                        it.readText(),
                    )
                }
        }.getOrDefault(emptyMap<String, List<List<Int>>>()).also { cachedRedLetters = it }

    fun search(books: List<BibleBook>, query: String, limit: Int = 150): List<BibleSearchResult> {
        // Terms shorter than two characters are dropped: "a lamb" searches for "lamb" only, and a
        // query made only of such terms returns nothing.
        val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.length >= 2 }
        if (terms.isEmpty()) return emptyList()
        val out = mutableListOf<BibleSearchResult>()
        books.forEachIndexed { bookIndex, book ->
            book.chapters.forEachIndexed { chapterIndex, chapter ->
                chapter.forEachIndexed { verseIndex, text ->
                    val lower = text.lowercase()
                    // Every term must occur somewhere in the lowercased verse, in any order, even
                    // inside a longer word.
                    if (terms.all(lower::contains)) {
                        out += BibleSearchResult(bookIndex, chapterIndex, verseIndex, text)
                        if (out.size >= limit) return out
                    }
                }
            }
        }
        return out
    }

    fun reference(books: List<BibleBook>, input: String): BibleReference? {
        // Accepts a book name with an optional 1 to 3 prefix, then a chapter and optional verse,
        // such as "1 John 3:16" or "ps 23".
        val match = Regex("""^((?:[1-3]\s*)?[A-Za-z][A-Za-z ]*?)\s+(\d+)(?::(\d+))?$""", RegexOption.IGNORE_CASE)
            .matchEntire(input.trim()) ?: return null
        val alias = mapOf("gen" to "genesis", "ex" to "exodus", "ps" to "psalms", "matt" to "matthew", "jn" to "john", "rom" to "romans", "rev" to "revelation")
        var name = match.groupValues[1].replace(" ", "").lowercase()
        name = alias[name] ?: name
        val bookIndex = books.indexOfFirst {
            val candidate = it.name.replace(" ", "").lowercase()
            // Spaces are removed on both sides, so "1 John" becomes "1john"; the first book in
            // list order that equals or starts with the name wins.
            candidate == name || candidate.startsWith(name)
        }.takeIf { it >= 0 } ?: return null
        // Chapter and verse become 0-based; a number past the book's chapters or the chapter's
        // verses gives null, and a missing verse leaves verseIndex null.
        val chapter = match.groupValues[2].toIntOrNull()?.minus(1) ?: return null
        if (chapter !in books[bookIndex].chapters.indices) return null
        val verse = match.groupValues[3].takeIf { it.isNotBlank() }?.toIntOrNull()?.minus(1)
        if (verse != null && verse !in books[bookIndex].chapters[chapter].indices) return null
        return BibleReference(bookIndex, chapter, verse)
    }

    // Keys are "bookIndex:chapter:verse", with chapter and verse 1-based.
    fun referencesInText(books: List<BibleBook>, input: String): Set<String> {
        // Up to two words, then chapter:verse, then an optional hyphen or en dash end verse, as in
        // "John 3:16-18".
        val regex = Regex("""(?i)\b((?:[1-3]\s*)?[A-Za-z]+(?:\s+[A-Za-z]+)?)\s+(\d{1,3}):(\d{1,3})(?:\s*[-–]\s*(\d{1,3}))?""")
        val found = mutableSetOf<String>()
        regex.findAll(input).forEach { match ->
            // The words before the numbers may take in a word before the book ("see John"): then the last one names it.
            val ref = listOf(match.groupValues[1], match.groupValues[1].split(Regex("\\s+")).last())
                .firstNotNullOfOrNull { reference(books, "$it ${match.groupValues[2]}:${match.groupValues[3]}") } ?: return@forEach
            // For "John 3:16-18" the end is 18, giving keys for verses 16 to 18; an end below the
            // start is raised to it, and no end means the start verse alone.
            val endVerse = match.groupValues[4].toIntOrNull()?.coerceAtLeast((ref.verseIndex ?: 0) + 1) ?: ((ref.verseIndex ?: return@forEach) + 1)
            val chapter = books[ref.bookIndex].chapters[ref.chapterIndex]
            val start = ref.verseIndex ?: return@forEach
            // A range running past the chapter stops at its last verse.
            val end = (endVerse - 1).coerceAtMost(chapter.lastIndex)
            for (verse in start..end) found += "${ref.bookIndex}:${ref.chapterIndex + 1}:${verse + 1}"
        }
        return found
    }
}
