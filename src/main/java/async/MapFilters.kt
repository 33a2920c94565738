/*
 * Copies a map into a new insertion-ordered map, dropping entries with null values.
 */
package async

internal fun <K, V : Any> Map<K, V?>.copyNonNullEntries(): LinkedHashMap<K, V> {
    return LinkedHashMap<K, V>().apply {
        this@copyNonNullEntries.entries.forEach { (key, value) ->
            value?.let { put(key, it) }
        }
    }
}
