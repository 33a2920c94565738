/*
 * Creates a new EventCountersStorage on each call on talvotix's app context, always under the
 * fixed name "counter.prefs".
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.core.storage.EventCountersStorage

internal class CounterStorageFactory(
    private val talvotix: Talvotix
) : () -> EventCountersStorage {

    override fun invoke(): EventCountersStorage {
        return EventCountersStorage(talvotix.appContext, "counter.prefs")
    }
}
