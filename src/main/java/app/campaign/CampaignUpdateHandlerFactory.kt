/*
 * Builds a new CampaignUpdateHandler on each call from talvotix's context, campaigns tracker, LTO
 * manager and two storages. These are read from talvotix at call time.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import campaign.CampaignUpdateHandler

internal class CampaignUpdateHandlerFactory(
    private val talvotix: Talvotix
) : () -> CampaignUpdateHandler {

    override fun invoke(): CampaignUpdateHandler {
        return CampaignUpdateHandler(
            talvotix.appContext,
            talvotix.campaignsTracker,
            talvotix.ltoCampaignManager,
            talvotix.localPrefsStorage,
            talvotix.generalStorage
        )
    }
}
