/*
 * Implements () -> LtoStorage; the app context is read from the SDK instance at each call, not
 * when the factory is built.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import lto.LtoStorage

internal class LtoStorageFactory(
    private val talvotix: Talvotix
) : () -> LtoStorage {

    override fun invoke(): LtoStorage {
        // Each call creates a new LtoStorage on talvotix's app context.
        return LtoStorage(talvotix.appContext)
    }
}
