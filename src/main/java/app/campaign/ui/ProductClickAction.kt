package app.campaign.ui

import com.talvotix.sdk.model.CampaignProduct

/**
 * Passes the product to the click callback.
 */
internal class ProductClickAction(
    private val onClick: (CampaignProduct) -> Unit,
    private val product: CampaignProduct,
) : () -> Unit {
    /**
     * Each click passes the same product given at construction.
     */
    override fun invoke() {
        onClick(product)
    }
}
