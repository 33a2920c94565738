package app.campaign.ui

import com.talvotix.sdk.model.PromoCampaign

/**
 * Passes the promo campaign's destination to the click callback.
 */
internal class PromoDestinationClickAction(
    private val onClick: (Any?) -> Unit,
    private val campaign: PromoCampaign,
) : () -> Unit {
    /**
     * The destination is read when clicked, not when the action is built.
     */
    override fun invoke() {
        onClick(campaign.destination)
    }
}
