/*
 * Pairs a promo campaign and its destination with an LtoContext so that it can be used as an
 * ILtoCampaign.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

/**
 * Type of campaign which will be shown as promo
 */
internal class LtoPromoCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    destination: PromoDestination,
    override val ltoContext: LtoContext
) : PromoCampaign(type, info, creative, destination), ILtoCampaign {

    override val offerName: String get() = name

    /**
     * newNested is ignored. The copy reuses the destination and the same LtoContext.
     */
    override fun copyCampaign(newNested: List<NestedCampaign>?) =
        LtoPromoCampaign(type, info, creative, destination, ltoContext)
}
