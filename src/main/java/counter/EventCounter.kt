/*
 * Keeps integer counts per event and scope key in an EventCountersStorage; increment and decrement
 * read the current value through getCount, then write the adjusted value back with setCounter.
 */
package counter

import com.talvotix.sdk.core.storage.EventCountersStorage
import kotlin.math.max

internal abstract class EventCounter(val storage: EventCountersStorage) {
    fun <T> increment(counter: T, event: String) where T: KeyProvider {
        val count = getCount(event, counter)
        storage.setCounter(event, counter.key, count + 1)
    }

    // Never goes below zero
    fun <T> decrement(counter: T, event: String) where T: EventScope {
        val count = getCount(event, counter)
        storage.setCounter(event, counter.key, max(0, count - 1))
    }

    fun <T> getCount(event: String, scope: T): Int where T: KeyProvider {
        // A missing entry reads as 0, so decrementing an unset counter stores 0.
        return storage.prefs.getInt(storage.buildKey(event, scope.key), 0)
    }

    fun <T> count(event: String, scope: T): Int where T: KeyProvider = getCount(event, scope)

    fun <T> reset(counter: T) where T: KeyProvider {
        // No event is passed, so this is not tied to one event's count.
        storage.removeCountersContaining(counter.key)
    }

    fun <T> clearCounter(counter: T) where T: KeyProvider = reset(counter)
}
