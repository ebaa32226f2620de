/*
 * Runs each download on a pooled thread and keeps the rows in list, whose copies go out through
 * the downloads LiveData. Every run gets a fresh token in running. pause and remove drop that
 * token, and a run only writes, completes or fails visibly while its token is still current.
 * resume starts a new run that sends a Range request from the length already on disk.
 */
package com.galvivik.pro.helper

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.galvivik.pro.App
import com.galvivik.pro.model.DownloadObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Downloads files over HTTP into the app's download folder, which the files tab reads too. A
 * paused download keeps its part and resumes with a Range request.
 */
class DownloadHelper(context: Context) {

    val folder = File(context.filesDir, "downloads")
    val downloads = MutableLiveData<List<DownloadObject>>(listOf())

    private val list = mutableListOf<DownloadObject>()
    /** The current run of each download; a paused or removed one has none. */
    private val running = ConcurrentHashMap<Long, Any>()
    /**
     * Guards file writes and the length read at the start of a run, so a new run never measures a
     * file in the middle of a write.
     */
    private val writing = Any()
    private val executor = Executors.newCachedThreadPool()
    /**
     * Ids start at 1 and are never reused within the process.
     */
    private val ids = AtomicLong()

    fun start(url: String, fileName: String) {
        val download = DownloadObject(ids.incrementAndGet(), url, fileName)
        // A new download starts from an empty file, so a leftover file with the same name is not
        // resumed.
        fileOf(download).delete()
        synchronized(list) { list.add(download) }
        run(download)
    }

    fun pause(download: DownloadObject) {
        running.remove(download.id)
        // Clearing the token makes the running thread's next write return false, which ends its
        // loop.
        change(download.id) { it.copy(inProgress = false) }
    }

    fun resume(download: DownloadObject) {
        change(download.id) { it.copy(inProgress = true) }
        run(download)
    }

    fun remove(download: DownloadObject) {
        running.remove(download.id)
        synchronized(list) {
            list.removeAll { it.id == download.id }
            post()
        }
        fileOf(download).delete()
    }

    fun fileOf(download: DownloadObject) = File(folder, download.title ?: download.id.toString())

    private fun run(download: DownloadObject) {
        val token = Any()
        running[download.id] = token
        executor.execute {
            val file = fileOf(download)
            try {
                folder.mkdirs()
                val done = synchronized(writing) { file.length() }
                val connection = URL(download.url).openConnection() as HttpURLConnection
                // For example, with 1000 bytes on disk the request asks for bytes=1000-.
                if (done > 0) connection.setRequestProperty("Range", "bytes=$done-")
                // Only a 206 answer appends; any other answer rewrites the file from byte 0.
                val append = connection.responseCode == HttpURLConnection.HTTP_PARTIAL
                var written = if (append) done else 0L
                // With 1000 bytes kept and a Content-Length of 4000, the total is 5000; an unknown
                // length gives -1.
                val total = connection.contentLengthLong.let { if (it < 0) -1L else it + written }
                connection.inputStream.use { input ->
                    FileOutputStream(file, append).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0 || !write(download.id, token, output, buffer, read)) break
                            written += read
                            // For example, 2500 of 5000 bytes gives 50; with no known total,
                            // progress stays -1 and fileSize stays null.
                            val progress = if (total > 0) (written * 100 / total).toInt() else -1
                            change(download.id) { it.copy(fileSize = total.takeIf { total >= 0 }, firstProgress = progress) }
                        }
                    }
                }
                // A paused or removed run fails this check and leaves the row as pause or remove
                // set it.
                if (running.remove(download.id, token)) {
                    change(download.id) {
                        it.copy(fileSize = written, firstProgress = 100, inProgress = false, completed = true)
                    }
                    App.downloaded.postValue(true)
                }
            } catch (e: IOException) {
                // An error from a stale run is dropped, so it cannot mark a resumed download as
                // stopped.
                if (running.remove(download.id, token)) change(download.id) { it.copy(inProgress = false) }
            }
        }
    }

    /** Writes a chunk only while this run is still the download's current one. */
    private fun write(id: Long, token: Any, output: FileOutputStream, buffer: ByteArray, length: Int) =
        synchronized(writing) {
            val current = running[id] === token
            if (current) output.write(buffer, 0, length)
            current
        }

    private fun change(id: Long, update: (DownloadObject) -> DownloadObject) {
        synchronized(list) {
            val index = list.indexOfFirst { it.id == id }
            // A removed download has no row, so the update is skipped, but the list is still
            // posted.
            if (index >= 0) list[index] = update(list[index])
            post()
        }
    }

    /** Hands a copy of the list to its observers; called while holding the list. */
    private fun post() = downloads.postValue(list.toList())
}
