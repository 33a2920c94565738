package app.campaign.ui

import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.PromoDestination

/**
 * Passes the promo campaign's destination to the click callback.
 */
internal class PromoDestinationClickAction(
    private val onClick: (PromoDestination) -> Unit,
    private val campaign: PromoCampaign,
) : () -> Unit {
    /**
     * The destination is read when clicked, not when the action is built.
     */
    override fun invoke() {
        onClick(campaign.destination)
    }
}
