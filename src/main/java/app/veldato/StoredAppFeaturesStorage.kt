/*
 * Downloads files for stored app features over OkHttp and keeps them in a directory cache,
 * revalidating each file with its saved ETag through If-None-Match. loadFile shares one running
 * request per URL. fetchFile falls back to an existing cached copy when the call throws, the
 * server answers with an error status, or writing the new body fails. Each use of a file refreshes
 * its modification time, which cleanupExpiredFiles, run once at construction, compares with a
 * seven-day limit before deleting the file and its ETag. The etags map is guarded by lock and
 * persisted through FileCache's load and save.
 */
package app.veldato

import android.content.Context
import app.core.FileCache
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Each downloaded file is cached in this directory under a name unique to its URL: a UUID of the
 * URL and the last segment of its path. ETags are persisted alongside them, keyed by URL.
 */
class StoredAppFeaturesStorage(
    context: Context,
    private val httpClient: OkHttpClient,
) : FileCache(context, directoryName = "stored_app_features", fileName = "etags") {
    private val maxCacheAgeMillis = TimeUnit.DAYS.toMillis(7)
    private val atomicFileReplacer = AtomicFileReplacer
    private val contentFileWriter = ContentFileWriter
    /**
     * One shared Single per URL while a load is running, so concurrent callers reuse one request.
     */
    private val inFlightLoads = ConcurrentHashMap<String, Single<File>>()
    private val lock = Any()

    /**
     * A missing, empty or unreadable ETag file leaves an empty map, and toMutableMap gives a map
     * that later writes can change.
     */
    private val etags = try {
        load()
            ?.takeIf { it.isNotEmpty() }
            ?.let { json ->
                val type = object : TypeToken<Map<String, String>>() {}.type
                JsonFacade.fromJson<Map<String, String>>(json, type)
            }
            .orEmpty()
    } catch (e: Exception) {
        Logger.logError("Failed to load stored app features ETags.", e)
        emptyMap()
    }.toMutableMap()

    /**
     * A cleanup failure is only logged, so construction still succeeds.
     */
    init {
        try {
            cleanupExpiredFiles()
        } catch (e: Exception) {
            Logger.logWarning("Failed to clean stored app features cache. error=${e.message}")
        }
    }

    fun loadFile(name: String?, url: String): Single<File> {
        inFlightLoads[url]?.let { return it }

        // fromCallable defers the fetch until subscription, and cache() lets every subscriber
        // share that one fetch and its result. doFinally removes the entry when the fetch ends, so
        // a later call starts a new one.
        val source = Single
            .fromCallable { fetchFile(name, url) }
            .doFinally { inFlightLoads -= url }
            .cache()

        // If another thread stored a Single for this URL after the lookup above, that Single is
        // returned and this one is never subscribed.
        return inFlightLoads.putIfAbsent(url, source) ?: source
    }

    // The cache file of a URL: a UUID of the URL and the last segment of its path.
    private fun cacheFile(url: String, fileName: String) =
        File(directory, "${UUID.nameUUIDFromBytes(url.toByteArray())}-$fileName")

    private fun fetchFile(name: String?, url: String): File {
        // For example, the path "/a/b/data.json" gives "<UUID of the URL>-data.json", so URLs
        // ending in the same segment keep separate files.
        val fileName = URI(url).rawPath.substringAfterLast('/')
        // A path ending in '/' gives an empty name and fails here, and the returned Single reports
        // that as an error.
        require(fileName.isNotBlank()) {
            "Stored app feature URL '$url' does not contain a file name."
        }

        val destination = cacheFile(url, fileName)
        val request = Request.Builder()
            .url(url)
            .get()
            .apply {
                // Read under the lock because writeFile and cleanup change the map from other
                // threads.
                val etag = synchronized(lock) { etags[url] }
                if (etag != null) {
                    header("If-None-Match", etag)
                }
            }
            .build()

        val response = try {
            httpClient.newCall(request).execute()
        } catch (e: IOException) {
            // A network error without a cached copy propagates; otherwise the old file is served.
            if (!destination.exists()) {
                throw e
            }

            Logger.logWarning(
                "Stored app feature remote load failed, using cached file. " +
                        "name=${name ?: "unknown"}, url=$url, error=${e.message ?: e.javaClass.simpleName}"
            )
            // Touching the file restarts its seven-day expiry in cleanupExpiredFiles.
            destination.setLastModified(System.currentTimeMillis())
            return destination
        }

        return try {
            response.use {
                when {
                    // 304 means the saved ETag still matches, so the cached file is reused, and
                    // its absence is an error.
                    it.code == 304 -> {
                        check(destination.exists()) {
                            "Stored app feature '$url' returned 304 but no cached file exists."
                        }
                        destination.setLastModified(System.currentTimeMillis())
                        destination
                    }

                    it.isSuccessful -> writeFile(url, destination, it.body, it.header("ETag"))
                    // Any other status, for example 500, falls back to the cached file when one
                    // exists; otherwise error() throws IllegalStateException.
                    destination.exists() -> {
                        Logger.logWarning(
                            "Stored app feature remote load failed, using cached file. " +
                                "name=${name ?: "unknown"}, url=$url, error=request failed with code ${response.code}"
                        )
                        destination.setLastModified(System.currentTimeMillis())
                        destination
                    }
                    else -> error("Stored app feature '$url' request failed with code ${response.code}.")
                }
            }
        } catch (e: WrappedIOException) {
            // A failed write of the downloaded content falls back to the cached file when there is one.
            val source = e.source
            if (!destination.exists()) {
                throw source
            }

            Logger.logWarning(
                "Stored app feature remote load failed, using cached file. " +
                        "name=${name ?: "unknown"}, url=$url, error=${source.message ?: source.javaClass.simpleName}"
            )
            destination.setLastModified(System.currentTimeMillis())
            destination
        }
    }

    private fun writeFile(url: String, destination: File, body: ResponseBody?, etag: String?): File {
        checkNotNull(body) { "Stored app feature '$url' response body is empty." }

        // The body is copied to a temporary file first, so a copy that fails partway does not
        // overwrite destination.
        val temporaryDestination = File(directory, "${destination.name}.tmp")
        try {
            contentFileWriter.copyTo(input = body.byteStream(), target = temporaryDestination)
            atomicFileReplacer.replace(source = temporaryDestination, destination = destination)
        } finally {
            // Removes what a failed copy or replace left behind.
            if (temporaryDestination.exists()) {
                temporaryDestination.delete()
            }
        }

        // The ETag is saved only after the content is in place, and a response without an ETag
        // keeps any earlier one.
        if (etag != null) {
            synchronized(lock) {
                etags[url] = etag
                // A copy of the map is saved while the lock is held, so the persisted snapshot is
                // consistent.
                save(etags.toMap())
            }
        }

        destination.setLastModified(System.currentTimeMillis())
        return destination
    }

    private fun cleanupExpiredFiles() {
        val now = System.currentTimeMillis()
        val files = directory.listFiles() ?: return
        files.forEach { file ->
            if (!file.isFile || file.name == "etags" || file.name.endsWith(".tmp")) {
                return@forEach
            }

            // Files used or refreshed within the last seven days stay, and a failed delete leaves
            // the ETag in place.
            if (now - file.lastModified() <= maxCacheAgeMillis || !file.delete()) {
                return@forEach
            }

            val deletedFileName = file.name
            synchronized(lock) {
                // Finds the ETag whose URL maps to the deleted file name by rebuilding cacheFile's
                // name. This way the next load sends no ETag and cannot get a 304 without a file.
                val changed = etags.entries.removeAll { entry ->
                    try {
                        val fileName = URI(entry.key).rawPath.substringAfterLast('/')
                        require(fileName.isNotBlank()) {
                            "Stored app feature URL '${entry.key}' does not contain a file name."
                        }
                        cacheFile(entry.key, fileName).name == deletedFileName
                    } catch (e: Exception) {
                        Logger.logWarning("Removing invalid stored app feature ETag. url=${entry.key}, error=${e.message}")
                        // Entries whose URL cannot be parsed or has no file name are dropped too.
                        true
                    }
                }
                if (changed) {
                    save(etags.toMap())
                }
            }
        }
    }
}
