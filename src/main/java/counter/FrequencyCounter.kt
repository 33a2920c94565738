/*
 * An EventCounter over EventCountersStorage that adds no members of its own.
 */
package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

internal class FrequencyCounter<S : KeyProvider>(storage: EventCountersStorage): EventCounter(storage)
