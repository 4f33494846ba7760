/*
 * Two Compose screens over a local Bible: a reader, and a library of the user's subjects, notes
 * and highlights. The text comes from BibleRepository and the user's data from BibleLocalStore;
 * each screen creates both with remember. Verses are named everywhere by "bookIndex:chapter:verse"
 * keys, with a 0-based book index and a 1-based chapter and verse. Each screen mirrors store data
 * in Compose state and refreshes it from the values that store calls return, or from store change
 * callbacks set in a DisposableEffect whose disposal BibleStoreListenerRelease provides. The
 * library opens the reader by writing a book and chapter into the store and then navigating.
 */
package com.telridor.ministers.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.serialization.json.Json

/**
 * Lenient decoder for backups: unknown keys in pasted JSON are skipped rather than failing the
 * import.
 */
private val backupJson = Json { ignoreUnknownKeys = true }

/** Red-letter verses are drawn in this colour. */
internal val RedLetter = Color(0xFFC62828)

/** Book index, chapter and verse (1-based) of a "bookIndex:chapter:verse" key, if it names a verse. */
private fun verseOf(books: List<BibleBook>, key: String): Triple<Int, Int, Int>? {
    // Parts that are not numbers are dropped, so "3:x:5" becomes two numbers and fails the size
    // check.
    val parts = key.split(":").mapNotNull(String::toIntOrNull)
    // Every index is bounds-checked through getOrNull after chapter and verse are made 0-based, so
    // 0 or a number past the end gives null. Example: "4:3:16" passes only if book 4 has a chapter
    // at index 2 with a verse at index 15.
    if (parts.size != 3 || books.getOrNull(parts[0])?.chapters?.getOrNull(parts[1] - 1)?.getOrNull(parts[2] - 1) == null) return null
    return Triple(parts[0], parts[1], parts[2])
}

/** "John 3:16" for a verse key. */
private fun verseLabel(books: List<BibleBook>, key: String): String =
    verseOf(books, key)?.let { (book, chapter, verse) -> "${books[book].name} $chapter:$verse" } ?: key

/**
 * Unlike verseLabel, a key that names no verse gives the empty string, not the key itself.
 */
private fun verseText(books: List<BibleBook>, key: String): String =
    verseOf(books, key)?.let { (book, chapter, verse) -> books[book].chapters[chapter - 1][verse - 1] }.orEmpty()

/** Keys in book, chapter and verse order. */
private fun inBibleOrder(keys: Collection<String>): List<String> =
    keys.sortedWith(compareBy({ it.split(":").getOrNull(0)?.toIntOrNull() }, { it.split(":").getOrNull(1)?.toIntOrNull() }, { it.split(":").getOrNull(2)?.toIntOrNull() }))

/** The reader: book and chapter pickers, search, jump to a reference, highlights, notes and subjects. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BibleScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Loaded once per screen instance; an empty list is shown as a load failure further down.
    val books = remember { BibleRepository.books(context) }
    val redLetters = remember { BibleRepository.redLetters(context) }
    val store = remember { BibleLocalStore(context) }
    // The saved book is clamped to the loaded books; with no books it becomes 0, which is never
    // used as an index because the empty-Bible branch is taken.
    var book by remember { mutableIntStateOf(store.book.coerceIn(0, (books.size - 1).coerceAtLeast(0))) }
    // The saved chapter is used as stored; the verse list reads it with getOrNull, so an
    // out-of-range value shows no verses instead of throwing.
    var chapter by remember { mutableIntStateOf(store.chapter) }
    // These three are snapshots of the store; each is replaced by the value a store call or
    // callback returns, so the store stays the source of the data.
    var highlights by remember { mutableStateOf(store.highlights()) }
    var notes by remember { mutableStateOf(store.notes()) }
    var subjects by remember { mutableStateOf(store.subjects()) }
    // "book" or "chapter" while a picker replaces the verses.
    var picking by remember { mutableStateOf<String?>(null) }
    // rememberSaveable keeps the query across activity recreation; the search results use plain
    // remember and are lost.
    var query by rememberSaveable { mutableStateOf("") }
    // Null means no search is shown; an empty list means a search ran and found nothing.
    var results by remember { mutableStateOf<List<BibleSearchResult>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // The key of the tapped verse; tapping the same verse again clears it.
    var selected by remember { mutableStateOf<String?>(null) }
    // "note" or "subject" while the selected verse's field is open.
    var editing by remember { mutableStateOf<String?>(null) }
    // One draft serves both fields: it is filled with the saved note when a note opens and emptied
    // when a subject opens.
    var draft by remember { mutableStateOf("") }
    // Each opening of a chapter gets a new list state that starts at the chosen verse.
    var firstVerse by remember { mutableIntStateOf(0) }
    // openings goes up on every open, so reopening even the same chapter and verse builds a fresh
    // list state that scrolls to it.
    var openings by remember { mutableIntStateOf(0) }

    // Notes and subjects can also change through the store's callbacks; keyed on store, the
    // listeners are set once per store instance.
    DisposableEffect(store) {
        store.onNotesChanged = { notes = it }
        store.onSubjectsChanged = { subjects = it }
        BibleStoreListenerRelease(store)
    }

    // Writing book and chapter to the store makes the reader reopen where it was left. verseIndex
    // is 0-based and becomes the list's first item, and null starts at the top. Clearing the
    // picker, the results and the message brings back the verse view.
    fun open(bookIndex: Int, chapterIndex: Int, verseIndex: Int?) {
        book = bookIndex
        chapter = chapterIndex
        store.book = bookIndex
        store.chapter = chapterIndex
        firstVerse = verseIndex ?: 0
        openings++
        picking = null
        results = null
        message = null
    }

    ScreenScaffold("Preacher's Companion Bible", navController) { padding ->
        if (books.isEmpty()) {
            // With no books, every books[...] lookup further down is skipped.
            Box(Modifier.padding(padding)) { EmptyState("The Bible text could not be loaded.") }
        } else Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the open picker's own button closes it; tapping the other button
                // switches straight to that picker.
                OutlinedButton(onClick = { picking = if (picking == "book") null else "book" }) { Text(books[book].name) }
                OutlinedButton(onClick = { picking = if (picking == "chapter") null else "chapter" }) { Text("Chapter ${chapter + 1}") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Search or reference") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // A search closes any picker and message; its results then replace the verse list
                // until they are closed or a verse is opened.
                IconButton(onClick = { results = BibleRepository.search(books, query, 150); picking = null; message = null }) {
                    Icon(Icons.Default.Search, contentDescription = "Search verses")
                }
                // Go parses the query as a reference: a match opens its chapter, at its verse when
                // one is given, and a miss leaves the verses in place with a message.
                TextButton(onClick = {
                    val reference = BibleRepository.reference(books, query)
                    if (reference == null) message = "Unknown reference: ${query.trim()}"
                    else open(reference.bookIndex, reference.chapterIndex, reference.verseIndex)
                }) { Text("Go") }
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(vertical = 4.dp)) }
            // An out-of-range chapter gives an empty list rather than an exception.
            val verses = books[book].chapters.getOrNull(chapter).orEmpty()
            val found = results
            // Pickers and results start at the top, a chapter at its chosen verse.
            val listState = remember(openings, picking, found) { LazyListState(if (picking == null && found == null) firstVerse else 0) }
            LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                // Branch order sets precedence: a picker opened while results are showing covers
                // them, and closing the picker brings the results back.
                when {
                    picking == "book" -> {
                        val values = books.indices.toList()
                        val names = books.map { it.name }
                        // The current book is passed as the selected value; choosing a book opens
                        // its first chapter at the top.
                        items(values.size, key = SelectionItemsKey({ it }, values), contentType = SelectionItemsContentType(SelectionItemsDefaultContentType, values)) { index ->
                            SelectionItemContent(values, names, { open(it, 0, null) }, book)(this, index)
                        }
                    }
                    picking == "chapter" -> {
                        val values = books[book].chapters.indices.toList()
                        val names = values.map { "Chapter ${it + 1}" }
                        // Choosing a chapter keeps the book and opens that chapter at the top.
                        items(values.size, key = SelectionItemsKey({ it }, values), contentType = SelectionItemsContentType(SelectionItemsDefaultContentType, values)) { index ->
                            SelectionItemContent(values, names, { open(book, it, null) }, chapter)(this, index)
                        }
                    }
                    // Results carry 0-based chapter and verse indices, which are shown plus one as
                    // chapter:verse.
                    found != null -> {
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(if (found.isEmpty()) "No verses found." else "${found.size} verses found", Modifier.weight(1f))
                                TextButton(onClick = { results = null }) { Text("Close") }
                            }
                        }
                        items(found.size) { index ->
                            val result = found[index]
                            // Tapping a result opens its chapter scrolled to that verse and closes
                            // the results.
                            Column(Modifier.fillMaxWidth().clickable { open(result.bookIndex, result.chapterIndex, result.verseIndex) }.padding(vertical = 6.dp)) {
                                Text("${books[result.bookIndex].name} ${result.chapterIndex + 1}:${result.verseIndex + 1}", fontWeight = FontWeight.SemiBold)
                                Text(result.text, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    else -> items(verses.size) { index ->
                        val key = "$book:${chapter + 1}:${index + 1}"
                        // The red-letter map lists, per book name and chapter, the verse numbers in red.
                        val red = redLetters[books[book].name]?.getOrNull(chapter)?.contains(index + 1) == true
                        Column(Modifier.fillMaxWidth()) {
                            // A tap toggles the selection and always closes an open note or
                            // subject field, so an edit never stays open under another verse.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { selected = if (selected == key) null else key; editing = null }
                                    .background(if (key in highlights) Color(0x66FFE082) else Color.Transparent)
                                    .padding(vertical = 6.dp),
                            ) {
                                // The number column is 24dp wide, and notes are indented by the
                                // same 24dp so they line up under the verse text.
                                Text("${index + 1}", style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(24.dp))
                                // Color.Unspecified lets the text take its colour from the current
                                // style.
                                Text(verses[index], color = if (red) RedLetter else Color.Unspecified)
                            }
                            // A note is shown under its verse whether or not that verse is
                            // selected.
                            notes[key]?.let { Text(it, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 24.dp)) }
                            if (selected == key) {
                                FlowRow {
                                    // toggleHighlight returns the updated set, which replaces the
                                    // local copy and so recolours the row.
                                    TextButton(onClick = { highlights = store.toggleHighlight(key) }) {
                                        Text(if (key in highlights) "Remove highlight" else "Highlight")
                                    }
                                    // A note starts from the saved text; a subject name starts
                                    // blank.
                                    TextButton(onClick = { editing = "note"; draft = notes[key].orEmpty() }) { Text("Note") }
                                    TextButton(onClick = { editing = "subject"; draft = "" }) { Text("Add to subject") }
                                }
                                if (editing != null) {
                                    OutlinedTextField(
                                        value = draft,
                                        onValueChange = { draft = it },
                                        label = { Text(if (editing == "note") "Note" else "Subject name") },
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                    // In subject mode there is one button for each existing
                                    // subject plus one for the trimmed draft, and distinct merges
                                    // a draft equal to an existing name, whose button then reads
                                    // "Add to" it. Example: subjects Faith and Grace with the
                                    // draft " Hope " give the buttons Faith, Grace and Add to
                                    // Hope.
                                    FlowRow {
                                        if (editing == "note") {
                                            // The draft goes to the store unchanged, blank
                                            // included, and notes takes the map the store returns.
                                            TextButton(onClick = { notes = store.saveNote(key, draft); editing = null }) { Text("Save note") }
                                        } else {
                                            // Existing subjects are offered first; the field names a new one.
                                            (subjects.keys + draft.trim()).filter { it.isNotBlank() }.distinct().forEach { name ->
                                                TextButton(onClick = {
                                                    subjects = store.addToSubject(name, key)
                                                    message = "Added ${verseLabel(books, key)} to $name"
                                                    editing = null
                                                }) { Text(if (name == draft.trim()) "Add to $name" else name) }
                                            }
                                        }
                                        // Cancel closes the field but keeps the verse selected.
                                        TextButton(onClick = { editing = null }) { Text("Cancel") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The library: subjects with their verses in order, notes, highlights, and a backup to export or import. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BibleLibraryScreen(navController: NavHostController) {
    val context = LocalContext.current
    val books = remember { BibleRepository.books(context) }
    val store = remember { BibleLocalStore(context) }
    // Each subject's keys in the user's order, re-read after every change.
    var subjects by remember { mutableStateOf(store.subjects().keys.associateWith(store::orderedSubjectKeys)) }
    var notes by remember { mutableStateOf(store.notes()) }
    // Highlights have no change callback, so this sorted list is refreshed only by the import
    // below.
    var highlights by remember { mutableStateOf(inBibleOrder(store.highlights())) }
    var renaming by remember { mutableStateOf<String?>(null) }
    var newName by remember { mutableStateOf("") }
    // Shows or hides the paste field for a backup.
    var importing by remember { mutableStateOf(false) }
    var backupText by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    // Subject names come from the store's map keys, and each is mapped through orderedSubjectKeys
    // so the cards follow the user's order, not the map's stored lists.
    fun reload() {
        subjects = store.subjects().keys.associateWith(store::orderedSubjectKeys)
    }

    // Subject changes trigger reload instead of taking the store's map as is, since the display
    // order comes from orderedSubjectKeys.
    DisposableEffect(store) {
        store.onNotesChanged = { notes = it }
        store.onSubjectsChanged = { reload() }
        BibleStoreListenerRelease(store)
    }

    // Opens the reader at the verse's chapter.
    fun open(key: String) {
        // Keys that name no verse are ignored. The store takes a 0-based chapter while keys hold
        // 1-based ones, so "5:3:16" stores chapter 2. Only book and chapter are passed, so the
        // reader opens at the top of the chapter.
        val (book, chapter) = verseOf(books, key) ?: return
        store.book = book
        store.chapter = chapter - 1
        // The reader is pushed above this screen, so back from it returns here.
        navController.navigate("bible")
    }

    fun exportBackup() {
        // Highlights come from this screen's sorted copy; notes and subjects are read fresh from
        // the store.
        val backup = BibleBackup(highlights = highlights, notes = store.notes(), subjects = store.subjects())
        // The backup is sent as plain JSON text, and the chooser lets the user pick the app that
        // receives it.
        val send = Intent(Intent.ACTION_SEND).setType("application/json")
            .putExtra(Intent.EXTRA_TEXT, backupJson.encodeToString(BibleBackup.serializer(), backup))
        context.startActivity(Intent.createChooser(send, "Export Bible backup"))
    }

    // An import adds to what is here; nothing is removed.
    fun importBackup() {
        // Any parse failure, a blank field included, gives null.
        val backup = runCatching { backupJson.decodeFromString(BibleBackup.serializer(), backupText) }.getOrNull()
        if (backup == null) {
            message = "That is not a Bible backup."
            return
        }
        // toggleHighlight flips a key, so only keys not yet highlighted are passed; toggling one
        // that is already highlighted would remove it.
        backup.highlights.filterNot(store.highlights()::contains).forEach(store::toggleHighlight)
        backup.notes.forEach { (key, note) -> store.saveNote(key, note) }
        backup.subjects.forEach { (name, keys) -> keys.forEach { store.addToSubject(name, it) } }
        // All three displays are refreshed after the merge, because highlights and the ordered
        // subject lists are not updated by callbacks here.
        highlights = inBibleOrder(store.highlights())
        notes = store.notes()
        reload()
        // Closing the paste field keeps backupText, so reopening it shows the last pasted JSON.
        importing = false
        message = "Backup imported."
    }

    ScreenScaffold("My Subjects & Notes", navController) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The first item holds the backup controls and the status message.
            item {
                Column {
                    Row {
                        TextButton(onClick = ::exportBackup) { Text("Export backup") }
                        TextButton(onClick = { importing = !importing }) { Text("Import backup") }
                    }
                    if (importing) {
                        OutlinedTextField(value = backupText, onValueChange = { backupText = it }, label = { Text("Backup JSON") }, modifier = Modifier.fillMaxWidth())
                        TextButton(onClick = ::importBackup) { Text("Import") }
                    }
                    message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                }
            }
            item { Text("Subjects", style = MaterialTheme.typography.titleMedium) }
            if (subjects.isEmpty()) item { EmptyState("No subjects yet.") }
            // One card per subject, in the map's key order.
            subjects.forEach { (name, keys) ->
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            // Only one subject can be renamed at a time, because renaming holds a
                            // single name.
                            if (renaming == name) {
                                OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text("New name") }, singleLine = true)
                                Row {
                                    // The typed name goes to the store as it is, and reload then
                                    // picks up the result.
                                    TextButton(onClick = { store.renameSubject(name, newName); renaming = null; reload() }) { Text("Save") }
                                    TextButton(onClick = { renaming = null }) { Text("Cancel") }
                                }
                            } else {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                                    IconButton(onClick = { renaming = name; newName = name }) { Icon(Icons.Default.Edit, "Rename $name") }
                                    // The subject is deleted at once, with no confirmation step,
                                    // and the list is reloaded.
                                    IconButton(onClick = { store.deleteSubject(name); reload() }) { Icon(Icons.Default.Delete, "Delete $name") }
                                }
                            }
                            // The index enables the move arrows: the first verse cannot move up
                            // and the last cannot move down. Example: with three verses, up is off
                            // at index 0 and down is off at index 2.
                            keys.forEachIndexed { index, key ->
                                val label = verseLabel(books, key)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Tapping the label or text opens the reader at that verse's
                                    // chapter.
                                    Column(Modifier.weight(1f).clickable { open(key) }) {
                                        Text(label, fontWeight = FontWeight.SemiBold)
                                        Text(verseText(books, key), style = MaterialTheme.typography.bodySmall)
                                    }
                                    // moveSubjectVerse reports through onSubjectsChanged.
                                    IconButton(onClick = { store.moveSubjectVerse(name, key, -1) }, enabled = index > 0) {
                                        Icon(Icons.Default.ArrowUpward, "Move $label up")
                                    }
                                    IconButton(onClick = { store.moveSubjectVerse(name, key, 1) }, enabled = index < keys.lastIndex) {
                                        Icon(Icons.Default.ArrowDownward, "Move $label down")
                                    }
                                    // Removal reloads explicitly instead of waiting for a
                                    // callback.
                                    IconButton(onClick = { store.removeFromSubject(name, key); reload() }) { Icon(Icons.Default.Close, "Remove $label") }
                                }
                            }
                        }
                    }
                }
            }
            item { Text("Notes", style = MaterialTheme.typography.titleMedium) }
            if (notes.isEmpty()) item { EmptyState("No notes yet.") }
            // Notes are listed in Bible order, not in the order they were written.
            inBibleOrder(notes.keys).forEach { key ->
                item {
                    Column {
                        Text(verseLabel(books, key), fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { open(key) })
                        Text(notes[key].orEmpty())
                        // References written in the note open the reader too.
                        FlowRow {
                            // referencesInText gives verse keys, so they can be sorted, labelled
                            // and opened like stored keys.
                            inBibleOrder(BibleRepository.referencesInText(books, notes[key].orEmpty())).forEach { reference ->
                                TextButton(onClick = { open(reference) }) { Text(verseLabel(books, reference)) }
                            }
                        }
                    }
                }
            }
            item { Text("Highlights", style = MaterialTheme.typography.titleMedium) }
            if (highlights.isEmpty()) item { EmptyState("No highlights yet.") }
            // Already in Bible order from the load or the last import.
            highlights.forEach { key ->
                item {
                    // Tapping a highlight opens the reader at its chapter.
                    Column(Modifier.fillMaxWidth().clickable { open(key) }) {
                        Text(verseLabel(books, key), fontWeight = FontWeight.SemiBold)
                        Text(verseText(books, key), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
