package com.talvotix.sdk.ads

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * An Object Describing Ads Revenue Precision Stats
 */
@Keep
data class AdsRevenuePrecisionStats(

  /**
   * total impressions
   */
  @SerializedName("impressions")
  val impressions: Long = 0,

  /**
   * sum of revenue as string
   */
  @SerializedName("revenue_sum")
  val revenueSum: String? = null,

  /**
   * valid impressions
   */
  @SerializedName("impressions_valid")
  val impressionsValid: Long? = null
) {
  companion object {
    /**
     * Factory function used to return an instance of current class
     */
    fun create(
      impressions: Long = 0,
      revenueSum: String? = null,
      impressionsValid: Long? = null
    ): AdsRevenuePrecisionStats {
      // With no arguments this gives zero impressions, a null revenue sum and a null valid count,
      // the same as the constructor defaults.
      return AdsRevenuePrecisionStats(impressions, revenueSum, impressionsValid)
    }
  }
}
