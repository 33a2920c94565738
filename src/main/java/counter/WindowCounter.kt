/*
 * All counting comes unchanged from EventCounter over the given storage.
 */
package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

internal class WindowCounter<S : KeyProvider>(storage: EventCountersStorage): EventCounter(storage)
