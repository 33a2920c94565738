/*
 * Checks that ad revenue statistics leave out an impression whose currency is not valid. Of a
 * COINS impression and a lowercase eur one, only the EUR impression is counted. The counts go with
 * the next context request under ad_impressions_by_precision, keyed by precision and then
 * currency.
 */
package com.talvotix.sdk.ads

import com.google.gson.JsonParser
import com.talvotix.sdk.TalvotixRule
import com.talvotix.sdk.analytics.model.CustomAdsImpressionData
import com.talvotix.sdk.model.CampaignType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsRevenueTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun impressionInAnInvalidCurrencyIsNotCounted() {
        val talvotix = sdk.createLoaded()
        fun impression(revenue: Double, currency: String) = CustomAdsImpressionData(
            "unit", "custom", publisherRevenue = revenue, publisherCurrency = currency, precision = "exact",
        )
        talvotix.trackAdsImpression(CampaignType.INTERSTITIAL, impression(0.5, "COINS"))
        // The lowercase code is accepted and counted as EUR, while COINS is dropped.
        talvotix.trackAdsImpression(CampaignType.INTERSTITIAL, impression(0.25, "eur"))

        // The stats go with the next context request.
        talvotix.update()
        sdk.waitUntil("a context request with the stats") {
            sdk.server.requests("getContext").any { it.has(STATS) }
        }
        // The expected stats hold one valid EUR impression under Exact, with revenue 0.25 given as
        // a string, and no entry for COINS.
        assertEquals(
            JsonParser.parseString("""{"Exact": {"EUR": {"impressions": 1, "revenue_sum": "0.25", "impressions_valid": 1}}}"""),
            sdk.server.requests("getContext").first { it.has(STATS) }[STATS],
        )
    }

    private companion object {
        const val STATS = "ad_impressions_by_precision"
    }
}
