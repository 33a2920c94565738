/*
 * Holds one group of temporary display limits as Gson reads it from JSON. It carries an id, an
 * optional period in minutes, and optional global, interstitial and rewarded-interstitial
 * intervals in seconds. It also holds one optional ImpressionPeriodLimit per kind of content, with
 * separate lto variants for several kinds. The limit fields are var, so they can be replaced after
 * parsing, while the id, period, intervals and purchase list stay fixed. getIncludedProducts
 * reduces the purchase list to its products.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson builds it with the no-argument constructor and a field
 * missing from the JSON keeps its default.
 */
data class TemporaryLimitsGroup(
    @SerializedName("id")
    val groupId: Long = 0,
    @SerializedName("period")
    val periodOfLimitsInMinutes: Long? = null,
    @SerializedName("include_if_any_purchased")
    val includeIfAnyPurchased: List<PurchasedItem> = emptyList(),
    @SerializedName("global_interval")
    val globalIntervalSeconds: Double? = null,
    @SerializedName("interstitial_interval")
    val interstitialIntervalSeconds: Double? = null,
    @SerializedName("rv_interstitial_interval")
    val rewardedInterstitialIntervalSeconds: Double? = null,
    @SerializedName("interstitials_limits")
    var interstitialLimits: ImpressionPeriodLimit? = null,
    @SerializedName("inapps_limits")
    var inAppLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_inapps_limits")
    var ltoInAppLimits: ImpressionPeriodLimit? = null,
    @SerializedName("subscriptions_limits")
    var subscriptionLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_subscriptions_limits")
    var ltoSubscriptionLimits: ImpressionPeriodLimit? = null,
    @SerializedName("cross_promos_limits")
    var crossPromoLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_cross_promos_limits")
    var ltoCrossPromoLimits: ImpressionPeriodLimit? = null,
    @SerializedName("notifications_limits")
    var notificationLimits: ImpressionPeriodLimit? = null,
    @SerializedName("externals_limits")
    var externalLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_externals_limits")
    var ltoExternalLimits: ImpressionPeriodLimit? = null,
    @SerializedName("rate_and_reviews_limits")
    var rateReviewLimits: ImpressionPeriodLimit? = null,
    @SerializedName("bonus_limits")
    var bonusLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_bonus_limits")
    var ltoBonusLimits: ImpressionPeriodLimit? = null
) {
    // Maps each PurchasedItem to its product, keeping list order and duplicates. When
    // include_if_any_purchased is absent, the empty default gives an empty result.
    fun getIncludedProducts() = includeIfAnyPurchased.map { it.product }
}
