/*
 * Keeps one file in the app's files directory and reads or writes its whole content as text or
 * JSON. Construction first moves a same-named file out of the cache directory, then makes sure the
 * directory and the file exist. load returns the text, save and saveList overwrite it, and delete
 * removes it. Every failure is logged and swallowed, and load returns null when it fails.
 */
package app.core

import android.content.Context
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.appendPath
import com.google.gson.stream.JsonWriter
import java.io.File
import java.io.OutputStreamWriter

abstract class FileCache(
    val context: Context,
    val directoryName: String,
    val fileName: String
) {

    val directory: File by lazy { File(context.filesDir, directoryName) }
    val file: File by lazy { File(directory, fileName) }

    init {
        // Move a file left in the cache directory over to the files directory
        val oldDirectory = context.cacheDir.absolutePath.appendPath(directoryName)
        val oldFile = File(oldDirectory, fileName)
        // The move only happens while the new location is still empty, so data already there is
        // never overwritten; Kotlin's copyTo creates missing parent directories itself.
        if (oldFile.exists() && !file.exists()) {
            oldFile.copyTo(file)
            oldFile.delete()
        }
        if (!directory.exists()) directory.mkdir()
        if (!file.exists()) file.createNewFile()
    }

    /**
     * Because init creates the file, a fresh cache loads as an empty string; null means the file
     * was deleted afterwards or reading threw.
     */
    fun load(): String? = try {
        if (file.exists()) {
            file.bufferedReader().use { it.readText() }
        } else {
            Logger.log("Can't load data from file ${fileName}. No such file or directory.")
            null
        }
    } catch (error: Exception) {
        Logger.logError("Failed to load data from file: $fileName", error)
        null
    }

    fun save(obj: Any?) {
        try {
            file.writeText(JsonFacade.toJson(obj))
        } catch (error: Exception) {
            Logger.logError("Failed to save data to file: $fileName", error)
        }
    }

    /**
     * Streams each element through the shared Gson as typeOf into one JSON array instead of
     * building the whole string first, so an empty list writes [].
     */
    fun saveList(objects: List<*>, typeOf: Class<*>) {
        try {
            file.outputStream().use { stream ->
                OutputStreamWriter(stream).use { writer ->
                    JsonWriter(writer).use { jsonWriter ->
                        jsonWriter.beginArray()
                        objects.forEach { obj ->
                            JsonFacade.gson.toJson(obj, typeOf, jsonWriter)
                        }
                        jsonWriter.endArray()
                    }
                }
            }
        } catch (error: Exception) {
            error.printStackTrace()
            Logger.logError("Failed to save data to file: $fileName", error)
        }
    }

    fun delete() {
        try {
            file.delete()
        } catch (error: Exception) {
            Logger.logError("Failed to delete file: $fileName", error)
        }
    }

}
