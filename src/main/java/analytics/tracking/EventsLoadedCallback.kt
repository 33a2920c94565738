/*
 * Appends events loaded from storage to the handler's list, marks the handler initialized, then
 * asks it for a forced sync.
 */
package analytics.tracking

import com.talvotix.sdk.analytics.EventHandler
import com.talvotix.sdk.analytics.events.EventModel

internal class EventsLoadedCallback<T : EventModel>(
    private val handler: EventHandler<T>
) : (List<T>) -> Unit {

    override fun invoke(events: List<T>) {
        handler.eventsList.addAll(events)
        handler.isInitialized.set(true)
        handler.performSync(isForced = true)
    }
}
