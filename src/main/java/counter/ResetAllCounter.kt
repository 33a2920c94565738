package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

class ResetAllCounter(storage: EventCountersStorage): EventCounter(storage) {
    // Decrements the counter of every impression scope for the event
    fun resetAll(event: String) {
        // Lowers each scope by one, floored at zero; counters are not removed.
        ImpressionScope.entries.forEach { decrement(it, event) }
    }
}
