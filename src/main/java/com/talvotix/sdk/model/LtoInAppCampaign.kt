/*
 * Pairs an in-app message campaign with its LtoContext so that it can be used as an ILtoCampaign.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

/**
 * Type of campaign which will be shown as InApp Message
 */
internal class LtoInAppCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : InAppCampaign(type, info, creative, nestedCampaigns), ILtoCampaign {

    override val offerName: String get() = name

    /**
     * A null list keeps the current nested campaigns. The copy shares this LtoContext instance.
     */
    override fun copyCampaign(newNested: List<NestedCampaign>?): LtoInAppCampaign {
        return LtoInAppCampaign(type, info, creative, newNested ?: nestedCampaigns, ltoContext)
    }
}
