/*
 * Contract through which a campaign presenter reports impressions, impression failures, closes,
 * clicks and dialog dismissal.
 */
package com.talvotix.sdk.presenter

import com.talvotix.sdk.model.CampaignType

interface CampaignPresenterCallback {
    fun onCampaignImpression(type: CampaignType)
    fun onCampaignImpressionFail(campaignType: CampaignType, reason: String)
    fun onCampaignClose(type: CampaignType)
    fun onCampaignClick(type: CampaignType)
    fun onDialogClose()
}
