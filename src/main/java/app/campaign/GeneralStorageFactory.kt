package app.campaign

import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.core.storage.GeneralStorage

internal class GeneralStorageFactory(
    private val talvotix: Talvotix
) : () -> GeneralStorage {

    override fun invoke(): GeneralStorage {
        // Each call creates a new GeneralStorage on talvotix's app context.
        return GeneralStorage(talvotix.appContext)
    }
}
