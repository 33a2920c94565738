package com.talvotix.sdk.core.storage

import android.app.Application
import androidx.core.content.edit
import app.ads.AdsRevenueStats
import com.talvotix.sdk.utils.JsonFacade

internal class AdsRevenueStorage(application: Application) : PrefsStorage(application, "ads.revenue.prefs") {
    private val lock = Any()

    fun getStatsByCurrency(): Map<String, AdsRevenueStats> {
        // A missing key gives an empty map, and so does JSON that parses to null or has no
        // currencies.
        val rawStats = prefs.getString("ads_revenue_stats_by_currency", null) ?: return emptyMap()
        val statsByCurrency =
            JsonFacade.fromJson(rawStats, StoredAdsRevenueByCurrency::class.java)?.currencies.orEmpty()
        return statsByCurrency.mapValues { (_, storedStats) -> storedStats.toStats() }
    }

    /**
     * Overwrites the whole stored map in one write, so any currency left out of the argument is
     * dropped.
     */
    fun saveStatsByCurrency(statsByCurrency: Map<String, AdsRevenueStats>) {
        val storedStatsByCurrency = StoredAdsRevenueByCurrency(
            statsByCurrency.mapValues { (_, stats) -> StoredAdsRevenueStats.from(stats) }
        )
        prefs.edit {
            putString("ads_revenue_stats_by_currency", JsonFacade.toJson(storedStatsByCurrency))
        }
    }
}
