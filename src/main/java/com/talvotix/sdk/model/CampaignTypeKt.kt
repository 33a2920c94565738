@file:JvmName("CampaignTypeKt")

package com.talvotix.sdk.model

/**
 * Limited-time variants count only for rewarded video and mixed campaigns.
 */
fun CampaignType.isAdsCampaign(): Boolean {
    return when (this) {
        CampaignType.INTERSTITIAL,
        CampaignType.BANNER,
        CampaignType.REWARDED_VIDEO,
        CampaignType.LTO_REWARDED_VIDEO,
        CampaignType.MIXED,
        CampaignType.LTO_MIXED,
        -> true
        else -> false
    }
}

val CampaignType.supportNestedAdsCampaigns: Boolean get() {
    return nestedCampaignType != null
}

/**
 * Null for every type without nested ad campaigns; supportNestedAdsCampaigns relies on that null.
 */
val CampaignType.nestedCampaignType: String? get() {
    return when (this) {
        CampaignType.REWARDED_VIDEO,
        CampaignType.LTO_REWARDED_VIDEO,
        -> "nested_rewarded_video"
        CampaignType.MIXED,
        CampaignType.LTO_MIXED,
        -> "nested_mixed"
        else -> null
    }
}

/**
 * The getter builds a new set on every read.
 */
val rewardCampaignTypes: Set<CampaignType> get() = setOf(
    CampaignType.REWARDED_VIDEO,
    CampaignType.LTO_REWARDED_VIDEO,
    CampaignType.MIXED,
    CampaignType.LTO_MIXED,
)
