package app.campaign.ui

import com.talvotix.sdk.model.CampaignBonusProduct

/**
 * Passes the bonus product to the click callback.
 */
internal class BonusProductClickAction(
    private val onClick: (CampaignBonusProduct) -> Unit,
    private val product: CampaignBonusProduct,
) : () -> Unit {
    /**
     * Each click passes the same product given at construction.
     */
    override fun invoke() {
        onClick(product)
    }
}
