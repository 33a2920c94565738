package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

/**
 * Rewarded product entity with additional [count] param.
 */
data class CampaignRewardedProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?,
    val count: Int,
) : CampaignProduct()
