package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

/**
 * Adds no behaviour; the stored values come from the given storage.
 */
class WindowCounter(storage: EventCountersStorage): EventCounter(storage)
