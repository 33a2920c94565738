package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

/**
 * Represents an internal Talvotix campaign product representing a cross promotion.
 * @param productId The ID for this product.
 * @param productContext Additional context for the product.
 * @param creative The creative representing the cross promotion.
 * @param packageName The android package name of the app that is being promoted.
 * @param promoUrl A URL that leads to the app being promoted.
 */
public data class CampaignCrossPromoProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?,
    public val packageName: String,
    public val promoUrl: String
) : CampaignProduct()
