/*
 * A non-generic EventCounter over EventCountersStorage, with no added members.
 */
package counter

import com.talvotix.sdk.core.storage.EventCountersStorage

internal class PeriodCounter(storage: EventCountersStorage): EventCounter(storage)
