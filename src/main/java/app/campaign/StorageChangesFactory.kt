/*
 * Implements () -> StorageChanges; localPrefsStorage is read from the SDK instance on each invoke,
 * so each wrapper sits on the storage held at that moment.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import app.core.StorageChanges

internal class StorageChangesFactory(
    private val talvotix: Talvotix
) : () -> StorageChanges {

    /**
     * Each call wraps talvotix's localPrefsStorage in a new StorageChanges.
     */
    override fun invoke(): StorageChanges {
        return StorageChanges(talvotix.localPrefsStorage)
    }
}
