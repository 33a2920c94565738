/*
 * Campaign holding only a type, info and creative, with no nested campaigns or products.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

data class RateReviewCampaign(override val type: CampaignType,
                              override val info: CampaignInfo,
                              override val creative: Creative) : Campaign(), ICampaignWithCreative {
    /**
     * Data-class copy() with no arguments duplicates all three fields, and newNested is ignored.
     */
    internal override fun copyCampaign(newNested: List<NestedCampaign>?): RateReviewCampaign = copy()
}
