/*
 * Implements () -> LocalStorage, so a LocalStorage can be made on demand from the SDK instance
 * without the caller holding a Context.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.core.storage.LocalStorage

internal class LocalStorageFactory(
    private val talvotix: Talvotix
) : () -> LocalStorage {

    override fun invoke(): LocalStorage {
        // Each call creates a new LocalStorage on talvotix's app context.
        return LocalStorage(talvotix.appContext)
    }
}
