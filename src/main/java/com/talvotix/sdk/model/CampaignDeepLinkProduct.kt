package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

/**
 * Represents a generic Talvotix campaign product with a deep link.
 * @param productId The ID for the product.
 * @param productContext Additional context for the product.
 * @param creative The creative representing the campaign.
 * @param link A link to the product of the campaign.
 */
public data class CampaignDeepLinkProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?,
    public val link: String
) : CampaignProduct()
