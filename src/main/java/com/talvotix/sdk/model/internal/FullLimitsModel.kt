/*
 * Groups nullable interval seconds and a per-session cap with one FullImpressionLimitsModel per
 * CampaignType key in a map.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.CampaignType

data class FullLimitsModel(
    val globalIntervalSeconds: Double?,
    val interstitialIntervalSeconds: Double?,
    val rewardedInterstitialIntervalSeconds: Double?,
    val impressionsPerSession: Int?,
    val campaignTypeLimits: Map<CampaignType, FullImpressionLimitsModel>,
)
