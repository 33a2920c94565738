/*
 * Persists per-currency ads revenue statistics as a single JSON string in SharedPreferences. Reads
 * decode that string into private DTOs and convert each entry into AdsRevenueStats. Saves convert
 * the other way and overwrite the whole stored map. Revenue amounts travel as decimal strings in
 * the DTOs while counters stay Long, so all conversion happens in toStats and from. Neither method
 * locks, so a caller that reads, changes and saves must guard that sequence itself.
 */
package com.talvotix.sdk.core.storage

import android.app.Application
import androidx.annotation.Keep
import androidx.core.content.edit
import app.ads.AdsRevenueStats
import com.talvotix.sdk.utils.JsonFacade

/**
 * Represents a storage for ads revenue.
 */
internal class AdsRevenueStorage(application: Application) : PrefsStorage(application, "ads.revenue.prefs") {
    /**
     * Shared monitor for callers; this class never synchronizes on it itself.
     */
    val lock = Any()

    fun getStatsByCurrency(): Map<String, AdsRevenueStats> {
        // A missing key yields an empty map without calling the JSON parser.
        val rawStats = prefs.getString("ads_revenue_stats_by_currency", null) ?: return emptyMap()
        // A null parse result or a null currencies field also ends as an empty map.
        val statsByCurrency =
            JsonFacade.fromJson(rawStats, StoredAdsRevenueByCurrency::class.java)?.currencies.orEmpty()
        return statsByCurrency.mapValues { (_, storedStats) -> storedStats.toStats() }
    }

    /**
     * Replaces the stored map entirely, so currencies absent from the argument are dropped and
     * callers must pass the full merged map; the edit block applies asynchronously.
     */
    fun saveStatsByCurrency(statsByCurrency: Map<String, AdsRevenueStats>) {
        val storedStatsByCurrency = StoredAdsRevenueByCurrency(
            statsByCurrency.mapValues { (_, stats) -> StoredAdsRevenueStats.from(stats) }
        )
        prefs.edit {
            putString("ads_revenue_stats_by_currency", JsonFacade.toJson(storedStatsByCurrency))
        }
    }

    //region DTO used for serialization
    @Keep
    private data class StoredAdsRevenueByCurrency(
        val currencies: Map<String, StoredAdsRevenueStats> = emptyMap()
    )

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
         * Each of the five revenue strings goes through parseAdsRevenue; every counter passes
         * through unchanged.
         */
        fun toStats() =
            AdsRevenueStats(
                revenueSum = parseAdsRevenue(revenueSum),
                impressionsTotal = impressionsTotal,
                impressionsValid = impressionsValid,
                exactImpressions = exactImpressions,
                exactImpressionsValid = exactImpressionsValid,
                exactRevenueSum = parseAdsRevenue(exactRevenueSum),
                estimatedImpressions = estimatedImpressions,
                estimatedImpressionsValid = estimatedImpressionsValid,
                estimatedRevenueSum = parseAdsRevenue(estimatedRevenueSum),
                publisherDefinedImpressions = publisherDefinedImpressions,
                publisherDefinedImpressionsValid = publisherDefinedImpressionsValid,
                publisherDefinedRevenueSum = parseAdsRevenue(publisherDefinedRevenueSum),
                undisclosedImpressions = undisclosedImpressions,
                unknownImpressions = unknownImpressions,
                unknownImpressionsValid = unknownImpressionsValid,
                unknownRevenueSum = parseAdsRevenue(unknownRevenueSum),
            )

        companion object {
            // toPlainString writes amounts without exponent notation, so for example 1E-7 is
            // stored as 0.0000001.
            fun from(stats: AdsRevenueStats) =
                StoredAdsRevenueStats(
                    revenueSum = stats.revenueSum.toPlainString(),
                    impressionsTotal = stats.impressionsTotal,
                    impressionsValid = stats.impressionsValid,
                    exactImpressions = stats.exactImpressions,
                    exactImpressionsValid = stats.exactImpressionsValid,
                    exactRevenueSum = stats.exactRevenueSum.toPlainString(),
                    estimatedImpressions = stats.estimatedImpressions,
                    estimatedImpressionsValid = stats.estimatedImpressionsValid,
                    estimatedRevenueSum = stats.estimatedRevenueSum.toPlainString(),
                    publisherDefinedImpressions = stats.publisherDefinedImpressions,
                    publisherDefinedImpressionsValid = stats.publisherDefinedImpressionsValid,
                    publisherDefinedRevenueSum = stats.publisherDefinedRevenueSum.toPlainString(),
                    undisclosedImpressions = stats.undisclosedImpressions,
                    unknownImpressions = stats.unknownImpressions,
                    unknownImpressionsValid = stats.unknownImpressionsValid,
                    unknownRevenueSum = stats.unknownRevenueSum.toPlainString(),
                )
        }
    }
    //endregion
}
