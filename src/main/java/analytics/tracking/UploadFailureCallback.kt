package analytics.tracking

import com.talvotix.sdk.analytics.EventHandler
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.utils.Logger

/**
 * Same order as on success: isSyncing is cleared first, then the failure and isForced flag are
 * passed to the handler, then the timer restarts.
 */
internal class UploadFailureCallback(
    private val handler: EventHandler<*>,
    private val events: List<Any>,
    private val payload: JSONRPCPayload,
    private val token: String,
    private val isForced: Boolean
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        Logger.log("postEvents() : Failed modelType=${handler.type} count=${events.size}")
        handler.isSyncing.set(false)
        handler.onTrackFailed(payload, token, error, isForced)
        handler.restartTimer()
    }
}
