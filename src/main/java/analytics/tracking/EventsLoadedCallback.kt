package analytics.tracking

import com.talvotix.sdk.analytics.EventHandler

/**
 * Adds events loaded from storage, marks the handler initialized, then forces a sync.
 */
internal class EventsLoadedCallback(
    private val handler: EventHandler<*>
) : (List<Any>) -> Unit {

    override fun invoke(events: List<Any>) {
        handler.eventsList.addAll(events)
        handler.isInitialized.set(true)
        handler.performSync(force = true)
    }
}
