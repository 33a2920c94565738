/*
 * Models an in-app campaign whose offered products are derived from its nested campaigns.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

open class InAppCampaign(
  override val type: CampaignType,
  override val info: CampaignInfo,
  override val creative: Creative,
  override val nestedCampaigns: List<NestedCampaign>
) : Campaign(), ICampaignWithProducts, ICampaignWithCreative {

  /**
   * Rebuilt on each read, one product per nested entry in the same order; the card is null when
   * the entry has no creative model.
   */
  override val products: List<CampaignInAppProduct> get() {
    return nestedCampaigns.map { nested ->
      val card = nested.creativeModel?.cardCreative
      CampaignInAppProduct(nested.productId, nested.productContext, card, nested.type)
    }
  }

  /**
   * A null list keeps the current nested campaigns.
   */
  override fun copyCampaign(newNested: List<NestedCampaign>?): InAppCampaign {
    return InAppCampaign(type, info, creative, newNested ?: nestedCampaigns)
  }
}
