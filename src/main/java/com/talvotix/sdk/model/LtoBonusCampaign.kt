/*
 * Extends a bonus campaign with an LtoContext and uses the campaign name as its offer name.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

class LtoBonusCampaign(
  type: CampaignType,
  info: CampaignInfo,
  creative: Creative,
  nestedCampaigns: List<NestedCampaign>,
  override val ltoContext: LtoContext
) : BonusCampaign(type, info, creative, nestedCampaigns), ILtoCampaign {

  override val offerName: String get() {
    return name
  }

  /**
   * Keeps the subclass and the ltoContext; a null list keeps the current nested campaigns.
   */
  override fun copyCampaign(newNested: List<NestedCampaign>?): LtoBonusCampaign {
    return LtoBonusCampaign(type, info, creative, newNested ?: nestedCampaigns, ltoContext)
  }
}
