/*
 * Models an interstitial campaign shown through a splash screen; copying yields an equal
 * data-class copy.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Splashscreen

data class InterstitialCampaign(
  override val type: CampaignType,
  override val info: CampaignInfo,
  val splash: Splashscreen
) : Campaign() {
  override fun copyCampaign(newNested: List<NestedCampaign>?): InterstitialCampaign {
    return copy()
  }
}
