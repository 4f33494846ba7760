/*
 * Maps a home card's title to a navigation route when invoked, so a single class serves every
 * card. Some titles share one route. Finance Reports builds its route from a title string instead
 * of a fixed route name.
 */
package com.telridor.ministers.ui.screens

import androidx.navigation.NavHostController

// Opens the screen that belongs to a home card, chosen by the card's title.
internal class HomeCardClickAction(private val card: HomeCardSpec, private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        // Titles must match exactly, case included. A title with no branch does nothing, so a
        // renamed card stops navigating without any error.
        when (card.title) {
            "Ministers Directory" -> navController.navigate("ministers")
            "File Exchange" -> navController.navigate("file_exchange")
            "Chat Rooms" -> navController.navigate("chatrooms")
            "Sermon Studio" -> navController.navigate("sermon_studio")
            "Listen & Watch", "Media" -> navController.navigate("media")
            "Preacher's Companion Bible" -> navController.navigate("bible")
            "Finance Reports" -> navController.navigate(fileExchangePathRoute("Finance Reports"))
            "My Subjects & Notes", "Bible Notes & Highlights" -> navController.navigate("bible_library")
            "Churches" -> navController.navigate("churches")
            "Events" -> navController.navigate("events")
        }
    }
}
