package app.network

import com.talvotix.sdk.utils.Logger
import net.NetworkException

/**
 * Logs restore failures and forwards a network exception to the caller.
 *
 * @property callback Callback that receives the mapped restore failure.
 * @property manager State sync manager used to clear the pending restore callback.
 */
internal class RestoreFailureHandler(
    val callback: (Result<Boolean>) -> Unit,
    val manager: StateSyncManager
) : (Throwable) -> Unit {

    /**
     * Logs the upstream error and forwards a wrapping network exception to the caller.
     *
     * @param error Original failure.
     */
    override fun invoke(error: Throwable) {
        Logger.logError("Failed to perform restore state", error)
        // The caller always receives a NetworkException that wraps the original error, whatever
        // its type. The pending callback is then cleared.
        callback(Result.failure(NetworkException(error)))
        manager.restoreCallback = null
    }
}
