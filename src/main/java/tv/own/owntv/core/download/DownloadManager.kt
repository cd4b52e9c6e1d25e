/*
 * Runs each download as a coroutine and records its progress in the downloads table through
 * DownloadDao, so observe can follow it. download picks the target file and upserts the row. It
 * then streams the HTTP body to disk, writing progress every 256 KiB, and finally marks the row
 * COMPLETED or FAILED. The supervisor job keeps one failed child from cancelling the scope or the
 * other downloads.
 */
package tv.own.owntv.core.download

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.settings.data.SettingsRepository

/**
 * Downloads movies and episodes into the download-root setting's folder (the app's files folder
 * when blank): QUEUED, then RUNNING with the bytes so far, then COMPLETED or FAILED.
 */
class DownloadManager(
    private val context: Context,
    private val http: OkHttpClient,
    private val dao: DownloadDao,
    private val settings: SettingsRepository,
) {
    /**
     * IO dispatcher, because execute() and the stream copy block their thread; the returned Job is
     * the only handle on a single download.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun observe(profileId: Long): Flow<List<DownloadEntity>> = dao.observeForProfile(profileId)

    /** Downloading again over [existing] (a FAILED row) reuses its row: that is the retry. */
    fun download(profileId: Long, type: MediaType, itemId: Long, title: String, url: String, existing: DownloadEntity? = null): Job =
        scope.launch {
            // A blank setting falls back to the app's internal files folder.
            val root = settings.downloadRoot.first().ifBlank { context.filesDir.path }
            // The extension comes from the last path segment: ".../42.mkv" gives "mkv", a segment
            // without a dot gives "mp4", and the result is cut to four characters.
            val ext = url.substringAfterLast('/').substringAfterLast('.', "mp4").take(4)
            // One file per type and item, so MOVIE 42 with mkv becomes movie-42.mkv, and fetching
            // the same item again overwrites the earlier file.
            val file = File(root, "${type.name.lowercase()}-$itemId.$ext")
            // Id 0 lets Room generate a new row; a retry passes the existing id, so that row is
            // overwritten with the QUEUED and zero-byte defaults.
            val row = DownloadEntity(existing?.id ?: 0L, profileId, type, itemId, title, url, file.path)
            // A new row takes the id the upsert returns; a retry keeps the id it already has.
            val id = if (existing != null) existing.id.also { dao.upsert(row) } else dao.upsert(row)
            var done = 0L
            var total: Long? = null
            // Any exception inside (an HTTP error, an I/O failure or a missing body) reaches
            // onFailure instead of leaving the coroutine.
            runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    check(resp.isSuccessful) { "HTTP ${resp.code}" }
                    val body = resp.body!!
                    // contentLength is -1 when the server gives no length; null keeps the total
                    // unknown.
                    total = body.contentLength().takeIf { it >= 0 }
                    // The row is set to RUNNING before the first byte is read.
                    dao.updateProgress(id, DownloadStatus.RUNNING, 0L, total, System.currentTimeMillis())
                    file.parentFile?.mkdirs()
                    body.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            // Bytes count at the last progress write; writes happen only after
                            // another 256 KiB, which is at least four 64 KiB reads, to limit
                            // database writes.
                            var last = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                if (done - last >= 256 * 1024) {
                                    last = done
                                    dao.updateProgress(id, DownloadStatus.RUNNING, done, total, System.currentTimeMillis())
                                }
                            }
                        }
                    }
                }
            }.onSuccess {
                // When the length was unknown (null) or 0, the bytes actually written become the
                // total, so a finished row shows done equal to total.
                dao.updateProgress(id, DownloadStatus.COMPLETED, done, total?.takeIf { it > 0 } ?: done, System.currentTimeMillis())
            }.onFailure {
                // The partial file is removed, and the row keeps the byte count reached so far.
                file.delete()
                dao.updateProgress(id, DownloadStatus.FAILED, done, total, System.currentTimeMillis())
            }
        }
}
