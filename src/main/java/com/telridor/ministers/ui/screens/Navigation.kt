/*
 * Turns each screen's arguments into a route string and registers every route pattern in one
 * NavHost, which reads those arguments back and opens the matching screen. The builder functions
 * URL-encode each string value. The matching patterns declare optional query arguments whose
 * defaults are mostly empty strings, so a route that leaves out a query argument still opens its
 * screen. The start screen is picked once, from whether the view model reports a signed-in user.
 * Every screen receives the same NavHostController, and most also receive the same MainViewModel.
 * Any state they share therefore lives in that one view model.
 */
package com.telridor.ministers.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telridor.ministers.MainViewModel

/** Route builders; every argument is URL-encoded, since URLs hold '/', '?' and '&'. */
object Destinations {
    /**
     * The page is an Int, so it needs no encoding. For example, documentViewerRoute("a b", "T", 3)
     * gives "document_viewer?url=a%20b&title=T&page=3", which matches the document_viewer pattern
     * in TelridorNavHost.
     */
    fun documentViewerRoute(url: String, title: String, page: Int): String =
        "document_viewer?url=${Uri.encode(url)}&title=${Uri.encode(title)}&page=$page"
}

/**
 * The media type travels as the "type" query argument. The player pattern falls back to "audio"
 * when a route leaves it out.
 */
fun playerRoute(title: String, url: String, mediaType: String): String =
    "player?title=${Uri.encode(title)}&url=${Uri.encode(url)}&type=${Uri.encode(mediaType)}"

/**
 * Carries no page. This route and documentViewerRoute both open NativePdfScreen.
 */
fun pdfViewerRoute(title: String, url: String): String =
    "pdf?title=${Uri.encode(title)}&url=${Uri.encode(url)}"

/**
 * Always passes a source, so the "docs" default in the folder pattern applies only to routes built
 * by other means.
 */
fun folderRoute(title: String, url: String, source: String): String =
    "folder?title=${Uri.encode(title)}&url=${Uri.encode(url)}&source=${Uri.encode(source)}"

fun mediaFolderRoute(categoryId: String, title: String): String =
    "media_folder?category=${Uri.encode(categoryId)}&title=${Uri.encode(title)}"

fun mediaGroupsRoute(slug: String, rootUrl: String): String =
    "media_groups?slug=${Uri.encode(slug)}&root=${Uri.encode(rootUrl)}"

/**
 * Encoding the path keeps any '/' or '&' inside it from splitting the route.
 */
fun fileExchangePathRoute(path: String): String = "file_exchange?path=${Uri.encode(path)}"

/**
 * An empty default makes a query argument optional, so a route may leave it out and the screen
 * receives an empty string.
 */
private fun stringArgument(name: String, default: String = "") = navArgument(name) {
    type = NavType.StringType
    defaultValue = default
}

/**
 * The padding goes on the NavHost itself, so every screen is inset by the same PaddingValues.
 */
@Composable
fun TelridorNavHost(navController: NavHostController, viewModel: MainViewModel, paddingValues: PaddingValues) {
    // Chosen once: later sign-ins and sign-outs navigate themselves.
    val startDestination = remember { if (viewModel.isSignedIn()) "home" else "sign_in" }
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier.padding(paddingValues),
    ) {
        composable("sign_in") { SignInScreen(navController, viewModel) }
        composable("sign_up") { SignUpScreen(navController, viewModel) }
        composable("home") { HomeScreen(navController, viewModel) }
        composable("announcements") { AnnouncementsScreen(navController, viewModel) }
        composable("chatrooms") { ChatroomsScreen(navController, viewModel) }
        // Path arguments with no argument list are read as strings. Each value must fill a whole
        // path segment for the route to match.
        composable("chatroom/{id}/{title}") { entry ->
            ChatroomScreen(
                navController,
                viewModel,
                entry.arguments?.getString("id").orEmpty(),
                entry.arguments?.getString("title").orEmpty(),
            )
        }
        composable("sermon_studio") { SermonStudioScreen(navController, viewModel) }
        composable("document_search") { DocumentSearchScreen(navController, viewModel) }
        composable("media") { MediaHubScreen(navController, viewModel) }
        composable(
            "media_folder?category={category}&title={title}",
            arguments = listOf(stringArgument("category"), stringArgument("title")),
        ) { entry ->
            MediaFolderScreen(
                navController,
                viewModel,
                entry.arguments?.getString("category").orEmpty(),
                entry.arguments?.getString("title").orEmpty(),
            )
        }
        composable(
            "media_groups?slug={slug}&root={root}",
            arguments = listOf(stringArgument("slug"), stringArgument("root")),
        ) { entry ->
            MediaGroupsScreen(
                navController,
                viewModel,
                entry.arguments?.getString("slug").orEmpty(),
                entry.arguments?.getString("root").orEmpty(),
            )
        }
        // A route with no source opens FolderScreen with "docs". Every other missing argument here
        // becomes an empty string.
        composable(
            "folder?title={title}&url={url}&source={source}",
            arguments = listOf(stringArgument("title"), stringArgument("url"), stringArgument("source", "docs")),
        ) { entry ->
            FolderScreen(
                navController,
                viewModel,
                entry.arguments?.getString("title").orEmpty(),
                entry.arguments?.getString("url").orEmpty(),
                entry.arguments?.getString("source").orEmpty(),
            )
        }
        // A route with no type plays as "audio".
        composable(
            "player?title={title}&url={url}&type={type}",
            arguments = listOf(stringArgument("title"), stringArgument("url"), stringArgument("type", "audio")),
        ) { entry ->
            MediaPlayerScreen(
                navController,
                viewModel,
                entry.arguments?.getString("title").orEmpty(),
                entry.arguments?.getString("url").orEmpty(),
                entry.arguments?.getString("type").orEmpty(),
            )
        }
        composable("documents") { DocumentsScreen(navController, viewModel) }
        // This screen gets no view model and no page argument.
        composable("pdf?title={title}&url={url}", arguments = listOf(stringArgument("title"), stringArgument("url"))) { entry ->
            NativePdfScreen(navController, entry.arguments?.getString("title").orEmpty(), entry.arguments?.getString("url").orEmpty())
        }
        // The page is declared as IntType with a default of 0, so it is read with getInt. The
        // elvis fallback of 0 covers only a missing arguments bundle.
        composable(
            "document_viewer?url={url}&title={title}&page={page}",
            arguments = listOf(
                stringArgument("url"),
                stringArgument("title"),
                navArgument("page") {
                    type = NavType.IntType
                    defaultValue = 0
                },
            ),
        ) { entry ->
            NativePdfScreen(
                navController,
                entry.arguments?.getString("title").orEmpty(),
                entry.arguments?.getString("url").orEmpty(),
                entry.arguments?.getInt("page") ?: 0,
            )
        }
        // "file_exchange" matches this pattern too, with the root ("") as its path.
        composable("file_exchange?path={path}", arguments = listOf(stringArgument("path"))) { entry ->
            FileExchangeScreen(navController, viewModel, entry.arguments?.getString("path").orEmpty())
        }
        composable("ministers") { MinistersScreen(navController, viewModel) }
        composable("minister/{id}") { entry -> MinisterDetailScreen(navController, viewModel, entry.arguments?.getString("id").orEmpty()) }
        composable("messages") { MessagesScreen(navController, viewModel) }
        // The id is read as an Int. The screen gets 0 only when the arguments bundle is absent.
        composable("conversation/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { entry ->
            ConversationScreen(navController, viewModel, entry.arguments?.getInt("id") ?: 0)
        }
        composable("churches") { ChurchesScreen(navController, viewModel) }
        composable("church/{name}") { entry -> ChurchDetailScreen(navController, viewModel, entry.arguments?.getString("name").orEmpty()) }
        composable("events") { EventsScreen(navController, viewModel) }
        // The two Bible screens receive only the NavController, not the view model.
        composable("bible") { BibleScreen(navController) }
        composable("bible_library") { BibleLibraryScreen(navController) }
    }
}
