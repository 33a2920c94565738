/*
 * Campaign with a creative and a list of nested campaigns, each exposed as a rewarded product.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

@Suppress("MemberVisibilityCanBePrivate")
open class RewardedVideoCampaign(override val type: CampaignType,
                                 override val info: CampaignInfo,
                                 override val creative: Creative,
                                 nestedCampaigns: List<NestedCampaign>) : Campaign(), Cloneable, ICampaignWithCreative, ICampaignWithProducts {

	/**
	 * Rebuilt on every read, with one product per nested campaign; a null count becomes 0, and a
	 * missing creative model gives a null card creative.
	 */
	override val products: List<CampaignRewardedProduct>
		get() = nestedCampaigns.map {
			CampaignRewardedProduct(it.productId, it.productContext, it.creativeModel?.cardCreative, it.count ?: 0)
		}

	/**
	 * Shallow copy through Object.clone, so the clone shares the same nested list and creative.
	 */
	public override fun clone(): Any = super.clone()

	internal override val nestedCampaigns = nestedCampaigns

	/**
	 * A null newNested keeps the current list; any other list replaces it, while type, info and
	 * creative are reused.
	 */
	internal override fun copyCampaign(newNested: List<NestedCampaign>?): RewardedVideoCampaign =
            RewardedVideoCampaign(type, info, creative, newNested ?: nestedCampaigns)
}
