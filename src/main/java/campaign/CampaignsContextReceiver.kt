/*
 * Publishes a loaded context to observers first, then lets the loader start its queued request or
 * become idle.
 */
package campaign

import com.talvotix.sdk.model.CampaignsContext

internal class CampaignsContextReceiver(
    private val loader: CampaignsContextLoader
) : (CampaignsContext) -> Unit {

    override fun invoke(context: CampaignsContext) {
        loader.observeLoadedDataUpdates.onNext(context)
        loader.processPendingRequest()
    }
}
