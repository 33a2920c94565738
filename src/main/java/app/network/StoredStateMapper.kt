package app.network

/**
 * Passes the serialized state to the storage manager and wraps the returned value with [LocalStore].
 *
 * @property manager State sync manager that owns the storage manager.
 * @property mode Value forwarded to the storage manager along with the state.
 */
class StoredStateMapper(
    val manager: StateSyncManager,
    val mode: Int?
) : (String) -> Any? {

    /**
     * Hands the state and mode to the storage manager and wraps the result in [LocalStore].
     *
     * @param state Serialized state from the outer flow.
     */
    override fun invoke(state: String): Any? {
        // The mode may be null and is passed through unchanged.
        val raw = manager.galadrielManager.readState(state, mode)
        // The value is wrapped whatever the storage manager returns, including null.
        return LocalStore.wrap(raw)
    }
}
