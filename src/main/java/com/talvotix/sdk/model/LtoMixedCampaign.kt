/*
 * Pairs a mixed campaign, which can hold nested campaigns, with its LtoContext so that it can be
 * used as an ILtoCampaign.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

/**
 * Type of campaign which can contains several NestedCampaigns
 */
internal class LtoMixedCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : MixedCampaign(type, info, creative, nestedCampaigns), ILtoCampaign {

    override val offerName: String get() = name

    /**
     * A null list keeps the current nested campaigns. The copy shares this LtoContext instance.
     */
    override fun copyCampaign(newNested: List<NestedCampaign>?): LtoMixedCampaign {
        return LtoMixedCampaign(type, info, creative, newNested ?: nestedCampaigns, ltoContext)
    }
}
