/*
 * Holds frequency and impression limits that Gson reads from JSON through the serialized names,
 * and each field stays null when its key is absent. Interval values are seconds. toMillis
 * multiplies them by 1000 and truncates, so 2.5 becomes 2500 and 0.0004 becomes 0.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class Limits {
  @SerializedName("sessions_interval")
  var sessionsInterval: Double? = null

  @SerializedName("global_interval")
  var globalIntervalSeconds: Double? = null

  @SerializedName("interstitial_interval")
  var interstitialIntervalSeconds: Double? = null

  @SerializedName("rv_interstitial_interval")
  var rewardedInterstitialIntervalSeconds: Double? = null

  /**
   * A count of impressions, not a duration, so toMillis does not apply to it.
   */
  @SerializedName("impression_per_session_limit")
  var impressionsPerSession: Int? = null

  /**
   * Each campaign kind has its own ImpressionLimit, with a separate lto_ entry for the kinds that
   * have one.
   */
  @SerializedName("interstitials_limits")
  var interstitialLimits: ImpressionLimit? = null

  @SerializedName("inapps_limits")
  var inAppLimits: ImpressionLimit? = null

  @SerializedName("lto_inapps_limits")
  var ltoInAppLimits: ImpressionLimit? = null

  @SerializedName("subscriptions_limits")
  var subscriptionLimits: ImpressionLimit? = null

  @SerializedName("lto_subscriptions_limits")
  var ltoSubscriptionLimits: ImpressionLimit? = null

  @SerializedName("cross_promos_limits")
  var crossPromoLimits: ImpressionLimit? = null

  @SerializedName("lto_cross_promos_limits")
  var ltoCrossPromoLimits: ImpressionLimit? = null

  @SerializedName("notifications_limits")
  var notificationLimits: ImpressionLimit? = null

  @SerializedName("externals_limits")
  var externalLimits: ImpressionLimit? = null

  @SerializedName("lto_externals_limits")
  var ltoExternalLimits: ImpressionLimit? = null

  @SerializedName("rate_and_reviews_limits")
  var rateReviewLimits: ImpressionLimit? = null

  /**
   * Null when the key is absent, which is not the same as an empty list.
   */
  @SerializedName("temporary_limits")
  var tempLimits: List<TemporaryLimitsGroup>? = null
}

/**
 * Seconds, as the intervals above and the context build time hold them, in milliseconds.
 */
internal val Double.toMillis: Long
  get() = (this * 1000).toLong()
