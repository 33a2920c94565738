/*
 * Campaign that carries a creative and a promo destination, such as a PromoApp or a PromoLink.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

open class PromoCampaign(override val type: CampaignType,
                         override val info: CampaignInfo,
                         override val creative: Creative,
                         val destination: PromoDestination) : Campaign(), ICampaignWithCreative {
    /**
     * Nested campaigns do not apply here, so newNested is ignored and the copy reuses all four
     * current values.
     */
    internal override fun copyCampaign(newNested: List<NestedCampaign>?): PromoCampaign =
        PromoCampaign(type, info, creative, destination)
}
