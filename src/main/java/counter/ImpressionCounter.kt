/*
 * Adds one batch operation to EventCounter: incrementAll calls EventCounter.increment once per
 * ImpressionScope entry, in declaration order, with the same event.
 */
package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

internal class ImpressionCounter<S : KeyProvider, E>(storage: EventCountersStorage): EventCounter(storage) {
    // Increments the counter of every impression scope for the event
    fun incrementAll(event: String) {
        // Raises each scope by one; counters are not removed.
        ImpressionScope.entries.forEach { increment(it, event) }
    }
}
