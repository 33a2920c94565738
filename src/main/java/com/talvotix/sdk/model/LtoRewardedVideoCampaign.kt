/*
 * A rewarded video campaign that also carries an LtoContext and reports its campaign name as the
 * offer name. copyCampaign rebuilds it with the same fields, swapping in a new nested list only
 * when one is given.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

class LtoRewardedVideoCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : RewardedVideoCampaign(
    type = type, info = info, creative = creative, nestedCampaigns = nestedCampaigns,
), ILtoCampaign {

    override val offerName: String
        get() = name

    /**
     * Makes the inherited clone public and returns whatever the superclass clone produces.
     */
    public override fun clone(): Any =
        super.clone()

    override fun copyCampaign(newNested: List<NestedCampaign>?): LtoRewardedVideoCampaign =
        LtoRewardedVideoCampaign(
            type,
            info,
            creative,
            newNested ?: nestedCampaigns,
            ltoContext
        )
}
