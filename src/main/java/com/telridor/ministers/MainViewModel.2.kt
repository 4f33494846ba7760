package com.telridor.ministers

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import com.telridor.ministers.data.model.FirebaseSession
import com.telridor.ministers.data.model.SermonProcessingJob
import com.telridor.ministers.data.remote.TelridorApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Used here, declared in other parts of this class:
//   fun getSession(): FirebaseSession?
//   private fun setGlobalMessage(s: String)
//   private fun setSermonStudioLoading(z: Boolean)
//   private fun setActiveSermonJob(job: SermonProcessingJob?)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api = TelridorApi()

    /**
     * A snapshot state list, so Compose recomposes when jobs change.
     */
    private val sermonJobs = mutableStateListOf<SermonProcessingJob>()

    suspend fun loadSermonJobs() {
        val currentSession = getSession() ?: return
        setSermonStudioLoading(true)
        runCatching {
            withContext(Dispatchers.IO) {
                api.fetchSermonJobs(currentSession)
            }
        }.onSuccess { jobs ->
            sermonJobs.clear()
            sermonJobs.addAll(jobs)
            // An empty result sets the active job to null.
            setActiveSermonJob(jobs.firstOrNull())
        }.onFailure { error ->
            setGlobalMessage(error.message ?: "Unable to load sermon projects.")
        }
        // This runs after both success and failure because runCatching catches every exception.
        setSermonStudioLoading(false)
    }

    suspend fun uploadSermonRecording(file: File, title: String, speaker: String, date: String): Boolean {
        // Without a session, this returns false and leaves the loading flag and list untouched.
        val currentSession = getSession() ?: return false
        setSermonStudioLoading(true)
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.uploadSermonRecording(currentSession, file, title, speaker, date)
            }
        }
        result.onSuccess { job ->
            setActiveSermonJob(job)
            // Removing any entry with this jobId before inserting at the front keeps one entry per
            // job, with the newest first.
            sermonJobs.removeAll { existing -> existing.jobId == job.jobId }
            sermonJobs.add(0, job)
        }.onFailure { error ->
            setGlobalMessage(error.message ?: "Sermon upload failed.")
        }
        setSermonStudioLoading(false)
        return result.isSuccess
    }

    suspend fun transcribeSermon(jobId: String): Boolean {
        val currentSession = getSession() ?: return false
        setSermonStudioLoading(true)
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.transcribeSermonJob(currentSession, jobId)
            }
        }
        result.onSuccess { job ->
            setActiveSermonJob(job)
            val existingIndex = sermonJobs.indexOfFirst { it.jobId == job.jobId }
            // A job missing from the list is not added here; it only becomes the active job.
            if (existingIndex >= 0) {
                sermonJobs[existingIndex] = job
            }
        }.onFailure { error ->
            setGlobalMessage(error.message ?: "Transcription could not start.")
        }
        setSermonStudioLoading(false)
        return result.isSuccess
    }

}
