package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

/**
 * Adds no behaviour; it increments, decrements and resets through EventCounter.
 */
class RetryCounter(storage: EventCountersStorage): EventCounter(storage)
