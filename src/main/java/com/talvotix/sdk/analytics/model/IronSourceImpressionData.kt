/*
 * Carries one ad impression's reported fields as an immutable value, usable wherever
 * AdsImpressionData is expected.
 */
package com.talvotix.sdk.analytics.model

/**
 * Only adUnit is non-null; id, network and adsLoadTime default to null and may be omitted.
 */
data class IronSourceImpressionData(
    override val id: String?= null,
    override val network: String? = null,
    override val impressionId: String?,
    val adUnit: String,
    val instanceName: String?,
    val revenue: Double?,
    val precision: String?,
    val ab: String?,
    val auctionId: String?,
    val segmentName: String?,
    val lifetimeRevenue: Double?,
    val encryptedCPM: String?,
    val adsLoadTime: Double? = null,
) : AdsImpressionData
