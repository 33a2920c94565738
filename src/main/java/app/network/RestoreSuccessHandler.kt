package app.network

import com.talvotix.sdk.state.model.ApplicationState
import com.talvotix.sdk.state.model.RestoreResult

/**
 * Completes the restore flow after the state has been restored.
 *
 * @property manager State sync manager used to clear sync-pending flags, notify observers and send the restore result callback.
 * @property weight Weight of the restored state, forwarded to observers inside the [RestoreResult].
 * @property callback Callback that receives the mapped restore success result.
 */
internal class RestoreSuccessHandler(
    val manager: StateSyncManager,
    val weight: Int?,
    val callback: (Result<Boolean>) -> Unit
) : (ApplicationState) -> Unit {

    /**
     * Marks the sync as complete, optionally publishes the restore result and invokes the caller callback.
     *
     * @param appState Restored application state.
     */
    override fun invoke(appState: ApplicationState) {
        // Sync pending is cleared even when the restore brought no client state.
        manager.localPrefs.isPendingRestore = false
        // An empty server state still counts as success but reports false, and observers are not
        // notified.
        val restored = appState.clientState.isNullOrEmpty().not()

        if (restored) {
            manager.onRestore.onNext(RestoreResult(weight))
        }

        callback(Result.success(restored))
        // The pending callback is cleared only after the caller has been notified.
        manager.restoreCallback = null
    }
}
