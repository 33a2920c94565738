package com.talvotix.sdk.analytics.model

/**
 * AppLovin impression data
 * */
data class ApplovinImpressionData(
    override val id: String,
    override val network: String? = null,
    override val impressionId: String?,
    /**
     * The revenue generated from the impression
     */
    val revenue: Double?,

    /**
     * Revenue precision
     */
    val precision: String?,

    /**
     * Time spent to load the ad
     */
    val adsLoadTime: Double? = null
) : AdsImpressionData
