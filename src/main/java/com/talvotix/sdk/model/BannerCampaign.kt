/*
 * Campaign variant that carries a banner position alongside its type and info.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.BannerPosition

data class BannerCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    val position: BannerPosition
) : Campaign() {
    /**
     * Ignores newNested and returns an unchanged copy of this banner.
     */
    override fun copyCampaign(newNested: List<NestedCampaign>?) =
        copy()
}
