package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

/**
 * Model that stores campaign product
 *
 * @property productId product identifier
 * @property productContext data required for product purchase
 * @property creative product card creative
 */
internal data class CampaignInfoProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?
): CampaignProduct()
