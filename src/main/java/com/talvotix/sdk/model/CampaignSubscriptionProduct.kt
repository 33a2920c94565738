/*
 * Campaign product variant for subscriptions; unlike the rewarded variant, it carries no count.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

data class CampaignSubscriptionProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?,
) : CampaignProduct()
