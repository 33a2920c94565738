/*
 * A subscription campaign that also carries an LtoContext and reports its campaign name as the
 * offer name. copyCampaign keeps the current nested campaigns when newNested is null.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

class LtoSubscriptionCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : SubscriptionCampaign(
    type = type, info = info, creative = creative, nestedCampaigns = nestedCampaigns,
), ILtoCampaign {

    override val offerName: String
        get() = name

    override fun copyCampaign(newNested: List<NestedCampaign>?) =
        LtoSubscriptionCampaign(
            type,
            info,
            creative,
            newNested ?: nestedCampaigns,
            ltoContext
        )
}
