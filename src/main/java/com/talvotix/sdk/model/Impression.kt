/*
 * Immutable record of one impression with counters overall, per session and per campaign type, the
 * triggering event's counts, and an optional product, parameters, creative and store.
 */
package com.talvotix.sdk.model

data class Impression(
    val campaignName: String,
    val isDefaultConfig: Boolean,
    val impressionNumber: Int,
    val sessionImpressionNumber: Int,
    val campaignTypeImpressionNumber: Int,
    val campaignTypeSessionImpressionNumber: Int,
    val eventName: String,
    val eventNumber: Int,
    val sessionEventNumber: Int,
    val sessionNumber: Int,
    val productId: String?,
    val parameters: Map<String, String?>?,
    val creativeId: String?,
    val storeName: String?
)
