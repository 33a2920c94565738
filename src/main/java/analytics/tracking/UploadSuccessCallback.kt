/*
 * After a successful upload of sentEvents, logs the count, clears the handler's isSyncing flag,
 * hands it the response and those events, then restarts its sync timer.
 */
package analytics.tracking

import com.talvotix.sdk.analytics.EventHandler
import com.talvotix.sdk.analytics.events.EventModel
import com.talvotix.sdk.network.model.StoreResponse
import com.talvotix.sdk.utils.Logger

internal class UploadSuccessCallback<T : EventModel>(
    private val handler: EventHandler<T>,
    private val sentEvents: List<T>
) : (StoreResponse) -> Unit {

    override fun invoke(response: StoreResponse) {
        Logger.log("postEvents() : Succeded modelType=${handler.type} count=${sentEvents.size}")
        handler.isSyncing.set(false)
        handler.onTrackSucceded(response, sentEvents)
        handler.restartTimer()
    }
}
