/*
 * Campaign with a creative whose nested campaigns are exposed as subscription products.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

@Suppress("MemberVisibilityCanBePrivate")
open class SubscriptionCampaign(override val type: CampaignType,
                                override val info: CampaignInfo,
                                override val creative: Creative,
                                nestedCampaigns: List<NestedCampaign>) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {

	/**
	 * Recomputed on each read, with one product per nested campaign: its ID, context and card
	 * creative, which is null when there is no creative model. No count is carried.
	 */
	override val products: List<CampaignSubscriptionProduct>
		get() = nestedCampaigns.map {
			CampaignSubscriptionProduct(it.productId, it.productContext, it.creativeModel?.cardCreative)
		}

	internal override val nestedCampaigns = nestedCampaigns

	/**
	 * A null newNested keeps the current list; any other list replaces it, while type, info and
	 * creative are reused.
	 */
	internal override fun copyCampaign(newNested: List<NestedCampaign>?): SubscriptionCampaign =
            SubscriptionCampaign(type, info, creative, newNested ?: nestedCampaigns)
}
