/*
 * Implements () -> CampaignSelector, so code that needs a selector can be given this function
 * instead of the SDK instance; the six arguments follow CampaignSelector's constructor order.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import campaign.CampaignSelector

internal class CampaignSelectorFactory(
    private val talvotix: Talvotix
) : () -> CampaignSelector {

    /**
     * Each call builds a new CampaignSelector from talvotix's members, read at call time.
     */
    override fun invoke(): CampaignSelector {
        return CampaignSelector(
            talvotix.appContext,
            talvotix.campaignsTracker,
            talvotix.ltoCampaignManager,
            talvotix.generalStorage,
            talvotix.localPrefsStorage,
            talvotix.limitsHolder
        )
    }
}
