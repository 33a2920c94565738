package analytics.tracking

import android.content.Context
import com.talvotix.sdk.analytics.EventHandler
import com.talvotix.sdk.analytics.EventType
import com.talvotix.sdk.analytics.events.EventModel
import com.talvotix.sdk.analytics.events.EventsMap
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Moves events from the single shared file into the per-type handlers.
 */
internal class EventsDispatcher(
    val context: Context,
    val eventHandlers: HashMap<EventType, EventHandler<*>>
) {
    val database = lazy { EventsDatabase(context) }

    private fun loadEventsMap(): EventsMap {
        // A missing file gives an empty map rather than null.
        return database.value.load()?.let { JsonFacade.fromJson(it, EventsMap::class.java) } ?: EventsMap()
    }

    fun loadAndDispatch() {
        // Reads on the io scheduler and hands events to handlers on the main thread. The file is
        // deleted after a successful load, also when its events can't be dispatched, so a broken
        // file is dropped once and logged; a failed load is logged.
        Single.fromCallable {
            loadEventsMap()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { eventsMap ->
                    try {
                        eventHandlers.forEach { (eventType, handler) ->
                            val events = eventsMap.eventsByModel(eventType.key)
                            // Types with no saved events are skipped, so their handlers are not
                            // called.
                            if (!events.isNullOrEmpty()) {
                                @Suppress("UNCHECKED_CAST")
                                (handler as EventHandler<EventModel>).handleEvents(events)
                            }
                        }
                    } catch (error: Exception) {
                        Logger.logError("Failed to dispatch stored events.", error)
                    } finally {
                        database.value.delete()
                    }
                },
                onError = { error ->
                    Logger.logError("Failed to load stored events.", error)
                }
            )
    }
}
