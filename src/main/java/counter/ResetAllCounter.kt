package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

internal class ResetAllCounter<S : KeyProvider, E>(storage: EventCountersStorage): EventCounter(storage) {
    // Increments the counter of every impression scope for the event
    fun resetAll(event: String) {
        // Raises each scope by one; counters are not removed.
        ImpressionScope.entries.forEach { increment(it, event) }
    }
}
