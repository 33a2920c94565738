/*
 * Adds nothing to EventCounter beyond its type parameter and storage.
 */
package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

internal class LimitCounter<S : KeyProvider>(storage: EventCountersStorage): EventCounter(storage)
