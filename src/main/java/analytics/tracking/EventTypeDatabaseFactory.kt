/*
 * Creates a new EventTypeDatabase from the handler's context and type on each call.
 */
package analytics.tracking

import com.talvotix.sdk.analytics.EventHandler

internal class EventTypeDatabaseFactory(
    private val handler: EventHandler<*>
) : () -> EventTypeDatabase {

    override fun invoke(): EventTypeDatabase = EventTypeDatabase(
        handler.context, handler.type
    )
}
