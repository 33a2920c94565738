package app.network

import com.talvotix.sdk.utils.Logger
import net.NetworkException

/**
 * Logs save failures and forwards a network exception to the caller.
 *
 * @property callback Callback that receives the mapped save failure.
 * @property manager State sync manager used to clear the pending save callback.
 */
internal class SaveFailureHandler(
    val callback: (Result<Boolean>) -> Unit,
    val manager: StateSyncManager
) : (Throwable) -> Unit {

    /**
     * Logs the upstream error and forwards a wrapping network exception to the caller.
     *
     * @param error Original failure.
     */
    override fun invoke(error: Throwable) {
        Logger.logError("Failed to perform saving state", error)
        // The caller always receives a NetworkException that wraps the original error. The pending
        // save callback is cleared afterwards.
        callback(Result.failure(NetworkException(error)))
        manager.saveCallback = null
    }
}
