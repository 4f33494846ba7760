package com.telridor.ministers

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import com.telridor.ministers.data.model.Church
import com.telridor.ministers.data.model.TelridorEvent
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.MinisterProfile
import com.telridor.ministers.data.remote.TelridorApi
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val churches = mutableStateListOf<Church>()
    val events = mutableStateListOf<TelridorEvent>()
    val ministers = mutableStateListOf<MinisterProfile>()

    private val api = TelridorApi

    suspend fun loadChurches(force: Boolean = false) {
        // Without a session nothing is fetched and the loading flag is not raised.
        val activeSession = session ?: return
        if (churches.isNotEmpty() && !force) return
        churchesLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchChurches(activeSession) } }
            .onSuccess { loaded ->
                churches.clear()
                // Sorting on the lowercased name gives case-insensitive alphabetical order.
                churches += loaded.sortedBy { it.name.lowercase() }
            }
            .onFailure { globalMessage = "Church directory: ${it.message ?: "Unable to load churches."}" }
        // Reached after success or failure, because runCatching turns the error into
        // globalMessage, so the loading flag clears either way.
        churchesLoading = false
    }

    // Keeps only events that have not ended yet, ordered by their first date.
    suspend fun loadEvents(force: Boolean = false) {
        // Unlike churches and ministers, events load without a session.
        if (events.isNotEmpty() && !force) return
        eventsLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchEvents() } }
            .onSuccess { loaded ->
                events.clear()
                // Read once, so every event in this load is compared against the same day.
                val today = LocalDate.now()
                // An event whose last date is today is kept. Undated events are kept and sort
                // after dated ones, with ties ordered by name.
                events += loaded
                    .filter { event -> latestEventDate(event)?.let { !it.isBefore(today) } ?: true }
                    .sortedWith(compareBy<TelridorEvent> { earliestEventDate(it) ?: LocalDate.MAX }.thenBy { it.name.lowercase() })
            }
            .onFailure { globalMessage = "Events: ${it.message ?: "Unable to load events."}" }
        eventsLoading = false
    }

    suspend fun loadMinisters(force: Boolean = false) {
        val activeSession = session ?: return
        if (ministers.isNotEmpty() && !force) return
        directoryLoading = true
        runCatching { withContext(Dispatchers.IO) { api.fetchDirectory(activeSession).directory } }
            .onSuccess { loaded ->
                ministers.clear()
                ministers += loaded.sortedBy { it.name.lowercase() }
            }
            .onFailure { globalMessage = "Ministers directory: ${it.message ?: "Unable to load the directory."}" }
        directoryLoading = false
    }
}
