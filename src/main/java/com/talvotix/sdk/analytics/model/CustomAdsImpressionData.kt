/*
 * Holds one ad impression record whose JSON keys are fixed by the SerializedName annotations, so
 * renaming a Kotlin property leaves the serialized output unchanged while editing an annotation
 * string changes it. Only adUnitId and mediation are required, and every other field defaults to
 * null.
 */
package com.talvotix.sdk.analytics.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * Keep stops minification from stripping or renaming the class. The timestamp default is evaluated
 * on each construction that omits it, so each instance gets its own value.
 */
@Keep
data class CustomAdsImpressionData(
    @SerializedName("adUnitId") val adUnitId: String,
    @SerializedName("mediation") val mediation: String,
    @SerializedName("timestamp") val timestamp: Double = currentTimeIntervalMillis,
    @SerializedName("adUnitName") val adUnitName: String? = null,
    @SerializedName("networkName") val networkName: String? = null,
    @SerializedName("publisherRevenue") val publisherRevenue: Double? = null,
    @SerializedName("publisherCurrency") val publisherCurrency: String? = null,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String? = null,
    @SerializedName("timezone_offset") val timezoneOffset: Int? = null,
    @SerializedName("inAppStatus") val inAppStatus: String? = null,
    @SerializedName("level") val level: Int? = null,
    @SerializedName("maxLevel") val maxLevel: Int? = null,
    @SerializedName("mode") val mode: String? = null,
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("creative_id") val creativeId: String? = null,
    @SerializedName("product_id") val productId: String? = null,
    @SerializedName("original_app_version") val originalAppVersion: String? = null,
    @SerializedName("store_name") val storeName: String? = null,
    @SerializedName("adsLoadTime") val adsLoadTime: Double? = null,
    @SerializedName("impression_id") override val impressionId: String? = null,
    @SerializedName("precision") val precision: String? = null,
    @SerializedName("lifetimeRevenue") val lifetimeRevenue: Double? = null,
    @SerializedName("encryptedCPM") val encryptedCPM: String? = null,
    @SerializedName("ab") val ab: String? = null,
) : AdsImpressionData {
    // Satisfies the interface's id using the ad unit identifier.
    override val id: String
        get() = adUnitId
    // Returns mediation, not networkName, so callers reading network get the mediation value.
    override val network: String
        get() = mediation
}
