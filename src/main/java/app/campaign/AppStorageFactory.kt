package app.campaign

import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.core.storage.CampaignsStorage

internal class AppStorageFactory(
    private val talvotix: Talvotix
) : () -> CampaignsStorage {

    /**
     * Each call creates a new CampaignsStorage on talvotix's app context.
     */
    override fun invoke(): CampaignsStorage {
        return CampaignsStorage(talvotix.appContext)
    }
}
