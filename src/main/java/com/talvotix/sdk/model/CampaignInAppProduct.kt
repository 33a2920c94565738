package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

/**
 * Represents a base campaign InApp product.
 * @param productId The id of the product.
 * @param productContext Additional context for the product.
 * @param creative The creative for the product.
 * @param type The type of InApp product.
 */
public data class CampaignInAppProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?,
    private val type: ProductType?
) : CampaignProduct()
{
    /**
     * Only NON_CONSUMABLE reports false; a null type or any other type counts as consumable.
     */
    public val isConsumable: Boolean
        get() = type != ProductType.NON_CONSUMABLE
}
