/*
 * Records microphone audio into an AAC-encoded MPEG-4 file under the app's files directory. start
 * builds and starts a MediaRecorder, then stores it and its output file in the shared fields. stop
 * or release must follow to free the microphone. stop returns the last output file, after deleting
 * it if stopping failed.
 */
package com.telridor.ministers.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException
import java.time.LocalDate

internal class SermonRecorder(private val context: Context) {
    var recorder: MediaRecorder? = null
    var file: File? = null

    @Throws(IOException::class)
    fun start(title: String): File {
        val dir = File(context.filesDir, "sermon_recordings").apply { mkdirs() }
        // Example: "  Grace & Truth! " trims to "Grace & Truth!", becomes "Grace-Truth-", then
        // "Grace-Truth"; a title such as "!!!" collapses to empty and falls back to "sermon".
        val safeTitle = title.trim().replace(Regex("[^A-Za-z0-9_-]+"), "-").trim('-').take(40).ifBlank { "sermon" }
        val output = File(dir, "${LocalDate.now()}-$safeTitle-${System.currentTimeMillis()}.m4a")
        // The Context constructor exists only from API 31 (S) onward.
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setAudioSamplingRate(44100)
        mediaRecorder.setAudioEncodingBitRate(128000)
        mediaRecorder.setOutputFile(output.absolutePath)
        // A recorder that fails to prepare or start is released, so the microphone is not held.
        runCatching {
            mediaRecorder.prepare()
            mediaRecorder.start()
        }.onFailure { mediaRecorder.release() }.getOrThrow()
        recorder = mediaRecorder
        file = output
        return output
    }

    fun stop(): File? {
        // stop() throws when no valid audio was captured. Catching it lets release still run, and
        // the unfinished file is deleted.
        val stopped = runCatching { recorder?.stop() }.isSuccess
        recorder?.release()
        recorder = null
        if (!stopped) file?.delete()
        return file
    }

    fun release() {
        // Stop errors are ignored so that release always runs.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
    }
}
