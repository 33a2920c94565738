package app.campaign.ui

import com.talvotix.sdk.model.CampaignInAppProduct

/**
 * Passes the in-app product to the click callback.
 */
internal class InAppProductClickAction(
    private val onClick: (CampaignInAppProduct) -> Unit,
    private val product: CampaignInAppProduct,
) : () -> Unit {
    /**
     * Each click passes the same product given at construction.
     */
    override fun invoke() {
        onClick(product)
    }
}
