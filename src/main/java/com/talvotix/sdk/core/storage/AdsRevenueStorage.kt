package com.talvotix.sdk.core.storage

import androidx.annotation.Keep
import app.ads.AdsRevenueStats

/**
 * Represents a storage for ads revenue.
 */
internal class AdsRevenueStorage {

    //region DTO used for serialization
    @Keep
    private data class StoredAdsRevenueByCurrency(
        val currencies: Map<String, StoredAdsRevenueStats> = emptyMap()
    )

    /**
     * Every field has a default, so the class gets a no-arg constructor and fields missing from
     * stored data read as zero.
     */
    @Keep
    private data class StoredAdsRevenueStats(
        val revenueSum: String = "0",
        val impressionsTotal: Long = 0,
        val impressionsValid: Long = 0,
        val exactImpressions: Long = 0,
        val exactImpressionsValid: Long = 0,
        val exactRevenueSum: String = "0",
        val estimatedImpressions: Long = 0,
        val estimatedImpressionsValid: Long = 0,
        val estimatedRevenueSum: String = "0",
        val publisherDefinedImpressions: Long = 0,
        val publisherDefinedImpressionsValid: Long = 0,
        val publisherDefinedRevenueSum: String = "0",
        val undisclosedImpressions: Long = 0,
        val unknownImpressions: Long = 0,
        val unknownImpressionsValid: Long = 0,
        val unknownRevenueSum: String = "0",
    ) {
        /**
         * The revenue sums are stored as strings and go through AdsRevenueParser here; the
         * counters copy across unchanged.
         */
        fun toStats() =
            AdsRevenueStats(
                revenueSum = AdsRevenueParser.parseAdsRevenue(revenueSum),
                impressionsTotal = impressionsTotal,
                impressionsValid = impressionsValid,
                exactImpressions = exactImpressions,
                exactImpressionsValid = exactImpressionsValid,
                exactRevenueSum = AdsRevenueParser.parseAdsRevenue(exactRevenueSum),
                estimatedImpressions = estimatedImpressions,
                estimatedImpressionsValid = estimatedImpressionsValid,
                estimatedRevenueSum = AdsRevenueParser.parseAdsRevenue(estimatedRevenueSum),
                publisherDefinedImpressions = publisherDefinedImpressions,
                publisherDefinedImpressionsValid = publisherDefinedImpressionsValid,
                publisherDefinedRevenueSum = AdsRevenueParser.parseAdsRevenue(publisherDefinedRevenueSum),
                undisclosedImpressions = undisclosedImpressions,
                unknownImpressions = unknownImpressions,
                unknownImpressionsValid = unknownImpressionsValid,
                unknownRevenueSum = AdsRevenueParser.parseAdsRevenue(unknownRevenueSum),
            )

        companion object
    }
    //endregion
}
