package app.campaign.ui

import com.talvotix.sdk.model.CampaignRewardedProduct

/**
 * Passes the rewarded product to the click callback.
 */
internal class RewardedProductClickAction(
    private val onClick: (CampaignRewardedProduct) -> Unit,
    private val product: CampaignRewardedProduct,
) : () -> Unit {
    /**
     * Each click passes the same product given at construction.
     */
    override fun invoke() {
        onClick(product)
    }
}
