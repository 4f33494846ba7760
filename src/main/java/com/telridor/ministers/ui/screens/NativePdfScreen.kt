/*
 * Downloads a PDF over HTTP into the app cache and shows it one rendered page at a time, with
 * previous and next buttons. One LaunchedEffect downloads the file when the url or retry counter
 * changes. A second renders the current page whenever the file or page index changes, and both do
 * their work on the IO dispatcher. On screen an error takes priority over the loading row, which
 * takes priority over the page.
 */
package com.telridor.ministers.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val pdfClient = OkHttpClient()

/** Downloads [url] into [target]. */
private fun downloadPdf(url: String, target: File) {
    // Blocks, so its caller runs it on the IO dispatcher. A failed status or a missing body throws
    // an IOException such as "HTTP 404", and the file is written only after those checks pass.
    pdfClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
        val body = response.body
        if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code}")
        target.outputStream().use { body.byteStream().copyTo(it) }
    }
}

/** Renders page [index] of the PDF in [file] at twice its size in points, on white. */
private fun renderPdfPage(file: File, index: Int): RenderedPdf =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(index.coerceIn(0, renderer.pageCount - 1)).use { page ->
                val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                // The bitmap is twice the page size in points, so a 612 by 792 page gives 1224 by
                // 1584 pixels, about 7.8 MB at four bytes each; the white fill gives transparent
                // pages a paper background.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // The page count comes back with the bitmap so the screen can clamp its index and
                // label the page. The requested index was clamped above, so index 9 of a four-page
                // file renders index 3.
                RenderedPdf(bitmap, renderer.pageCount)
            }
        }
    }

/**
 * Downloads the PDF at [url] and shows one page at a time, from [initialPage] (0-based); serves both
 * pdfViewerRoute and Destinations.documentViewerRoute.
 */
@Composable
fun NativePdfScreen(navController: NavHostController, title: String, url: String, initialPage: Int = 0) {
    val context = LocalContext.current
    // Retry bumps this, which downloads the file again.
    var attempt by remember { mutableIntStateOf(0) }
    // Saved per url, so the page survives configuration changes, and a different url starts again
    // at initialPage.
    var pageIndex by rememberSaveable(url) { mutableIntStateOf(initialPage) }
    var file by remember { mutableStateOf<File?>(null) }
    var rendered by remember { mutableStateOf<RenderedPdf?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(url, attempt) {
        error = null
        // Clearing file first changes the render effect's key, which cancels a render of the old
        // file while this download runs.
        file = null
        file = runCatching {
            withContext(Dispatchers.IO) {
                // The cache name comes from the url's hash, so the same url reuses and overwrites
                // one file.
                File(context.cacheDir, "document-${url.hashCode()}.pdf").also { downloadPdf(url, it) }
            }
        }.onFailure { error = "The document could not be downloaded." }.getOrNull()
    }
    LaunchedEffect(file, pageIndex) {
        val pdf = file ?: return@LaunchedEffect
        runCatching { withContext(Dispatchers.IO) { renderPdfPage(pdf, pageIndex) } }
            .onSuccess {
                // Clamping a page past the end changes pageIndex, which reruns this effect once
                // more for the same, now valid, page.
                rendered = it
                // A page past the end (e.g. from an old search index) shows the last page.
                pageIndex = pageIndex.coerceAtMost(it.pages - 1)
            }
            .onFailure {
                // The shown number is 1-based, so a failure on index 2 reads "Page 3".
                error = "Page ${pageIndex + 1} of this document could not be displayed."
                // Retry downloads the same file again: the new download is a change of key even
                // when no frame sees the download's reset.
                file = null
            }
    }

    ScreenScaffold(title, navController) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val pdf = rendered
            when {
                // An error wins over a rendered page, so a failed page hides the last good one.
                error != null -> {
                    Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    Button(onClick = { attempt++ }, content = retryButtonContent)
                }
                pdf == null -> LoadingState("Loading document...")
                else -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The buttons are disabled at either end, so these taps keep pageIndex
                        // between 0 and pages - 1.
                        IconButton(onClick = { pageIndex-- }, enabled = pageIndex > 0, content = previousPageIcon)
                        Text("Page ${pageIndex + 1} of ${pdf.pages}")
                        IconButton(onClick = { pageIndex++ }, enabled = pageIndex < pdf.pages - 1, content = nextPageIcon)
                    }
                    Image(
                        pdf.bitmap.asImageBitmap(),
                        contentDescription = "Page ${pageIndex + 1}",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    )
                }
            }
        }
    }
}
