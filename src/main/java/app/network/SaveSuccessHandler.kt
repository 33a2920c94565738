package app.network

/**
 * Reports a successful save and clears the pending save callback.
 *
 * @property callback Callback that receives the save success result.
 * @property manager State sync manager used to clear the pending save callback.
 */
internal class SaveSuccessHandler(
    val callback: (Result<Boolean>) -> Unit,
    val manager: StateSyncManager
) : (String) -> Unit {

    /**
     * Marks the save operation as completed and notifies the caller.
     *
     * @param ignored Ignored response payload from the storage manager.
     */
    override fun invoke(ignored: String) {
        // Any response payload counts as success because its content is never inspected. The
        // pending callback is cleared after the caller is notified.
        callback(Result.success(true))
        manager.saveCallback = null
    }
}
