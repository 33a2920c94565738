/*
 * Lists the campaign kinds with the wire names Gson reads them from, and sorts them into groups
 * through extensions: ad campaigns, types with a nested ad campaign type, and reward types. Each
 * rawValue equals its constant's serialized name, except for UNSUPPORTED, which has no annotation.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

enum class CampaignType(val rawValue: String) {
    @SerializedName("subscription") SUBSCRIPTION("subscription"),
    @SerializedName("interstitial") INTERSTITIAL("interstitial"),
    @SerializedName("rate_and_review_custom") RATE_REVIEW("rate_and_review_custom"),

    @SerializedName("banner") BANNER("banner"),
    @SerializedName("rewarded_video") REWARDED_VIDEO("rewarded_video"),
    @SerializedName("cross_promo") CROSS_PROMO("cross_promo"),
    @SerializedName("external") EXTERNAL("external"),
    @SerializedName("inapp") INAPP("inapp"),

    @SerializedName("limited_time_offer") LTO_INAPP("limited_time_offer"),
    @SerializedName("subscription_limited_time_offer") LTO_SUBSCRIPTION("subscription_limited_time_offer"),
    @SerializedName("external_limited_time_offer") LTO_EXTERNAL("external_limited_time_offer"),
    @SerializedName("cross_promo_limited_time_offer") LTO_CROSS_PROMO("cross_promo_limited_time_offer"),
    @SerializedName("rewarded_video_limited_time_offer") LTO_REWARDED_VIDEO("rewarded_video_limited_time_offer"),

    @SerializedName("notification") NOTIFICATION("notification"),
    @SerializedName("bonus_inapp") BONUS("bonus_inapp"),
    @SerializedName("bonus_limited_time_offer") LTO_BONUS("bonus_limited_time_offer"),

    @SerializedName("mixed") MIXED("mixed"),
    @SerializedName("mixed_limited_time_offer") LTO_MIXED("mixed_limited_time_offer"),

    /**
     * UNSUPPORTED has no serialized name, so none of the listed wire values maps to it.
     */
    UNSUPPORTED("unsupported"),
}

/**
 * Six types count as ads, including both mixed types, which are also reward types.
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

/**
 * True exactly for the four types that nestedCampaignType names: the rewarded-video and mixed
 * ones, both plain and limited-time.
 */
val CampaignType.supportNestedAdsCampaigns: Boolean get() {
    return nestedCampaignType != null
}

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
 * A new set is built on every read. It holds the same four types that have a nested campaign type,
 * so a change to one list may call for a change to the other.
 */
val rewardCampaignTypes: Set<CampaignType> get() = setOf(
    CampaignType.REWARDED_VIDEO,
    CampaignType.LTO_REWARDED_VIDEO,
    CampaignType.MIXED,
    CampaignType.LTO_MIXED,
)
