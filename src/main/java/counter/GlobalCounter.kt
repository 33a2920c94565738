/*
 * Generic EventCounter on EventCountersStorage; all behaviour comes from the base class.
 */
package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

internal class GlobalCounter<S : KeyProvider>(storage: EventCountersStorage): EventCounter(storage)
