/*
 * Holds a bonus campaign whose products are derived from its nested campaigns, and can be copied
 * with a new nested list while keeping type, info and creative.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

open class BonusCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    override val nestedCampaigns: List<NestedCampaign>
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {
    /**
     * Recomputed on every read; a nested campaign without a creative model yields a product with a
     * null creative.
     */
    override val products: List<CampaignBonusProduct>
        get() = nestedCampaigns.map { campaign ->
            CampaignBonusProduct(
                productId = campaign.productId,
                productContext = campaign.productContext,
                creative = campaign.creativeModel?.cardCreative
            )
        }

    /**
     * Passing null, the default, keeps the current nested list in the copy.
     */
    override fun copyCampaign(newNested: List<NestedCampaign>?) =
        BonusCampaign(
            type = type,
            info = info,
            creative = creative,
            nestedCampaigns = newNested ?: nestedCampaigns
        )
}
