/*
 * Generic EventCounter subclass taking EventCountersStorage, with an empty body.
 */
package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

internal class NestedCounter<S : KeyProvider>(storage: EventCountersStorage): EventCounter(storage)
