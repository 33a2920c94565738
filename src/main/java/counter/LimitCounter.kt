package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

/**
 * Adds no behaviour beyond EventCounter's increment, decrement, read and reset.
 */
class LimitCounter(storage: EventCountersStorage): EventCounter(storage)
