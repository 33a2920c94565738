package app.campaign.ui

import com.talvotix.sdk.model.CampaignSubscriptionProduct

/**
 * Passes the subscription product to the click callback.
 */
internal class SubscriptionProductClickAction(
    private val onClick: (CampaignSubscriptionProduct) -> Unit,
    private val product: CampaignSubscriptionProduct,
) : () -> Unit {
    /**
     * Each click passes the same product given at construction.
     */
    override fun invoke() {
        onClick(product)
    }
}
