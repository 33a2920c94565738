/*
 * A campaign with only a type, info and creative. copyCampaign ignores newNested and returns a
 * plain copy.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

data class NotificationCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative
) : Campaign(), ICampaignWithCreative {

    override fun copyCampaign(newNested: List<NestedCampaign>?) =
        copy()
}
