package com.talvotix.sdk.currency

import com.talvotix.sdk.TalvotixRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer
import currency.baseUrl as currencyRatesUrl

/** The asset test-currency-rates.json has EUR 0.5 and GBP 0.25; the stand-in's rates file has EUR 0.8. */
@RunWith(RobolectricTestRunner::class)
class CurrencyExchangeTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun exchangeDividesByTheCachedRateAndFallsBackToTheAssetRate() {
        val config = sdk.config.copy(enableCurrencyExchange = true)
        val first = sdk.createLoaded(config)
        sdk.waitUntil("the asset and remote rates") {
            // The test waits rather than asserting at once because the remote rates arrive after
            // the load. The GBP check makes sure the asset rates are there as well.
            first.exchangeCurrency("GBP", 1.0) != null && first.exchangeCurrency("EUR", 8.0) == 10.0
        }
        // GBP comes only from the asset, so even after the download 1.0 / 0.25 = 4.0.
        assertEquals(4.0, first.exchangeCurrency("GBP", 1.0)!!, 0.0)
        // A currency that neither source knows gives null, not the unchanged amount.
        assertNull(first.exchangeCurrency("XYZ", 1.0))

        // The next start sends the stored ETag: the stand-in answers 304 and the rates come from the cache.
        val second = sdk.createLoaded(config)
        sdk.waitUntil("the 304 of the rates") { sdk.server.served(StandInServer.RATES_PATH) == listOf(200, 304) }
        sdk.waitUntil("the cached rates") { second.exchangeCurrency("EUR", 8.0) == 10.0 }
    }

    @Test
    fun aFailedDownloadKeepsTheCachedRates() {
        val config = sdk.config.copy(enableCurrencyExchange = true)
        val first = sdk.createLoaded(config)
        sdk.waitUntil("the remote rates") { first.exchangeCurrency("EUR", 8.0) == 10.0 }

        // The next two starts get a 404 for the rates.
        currencyRatesUrl = sdk.server.fileUrl("missing-rates.json")
        sdk.createLoaded(config)
        sdk.waitUntil("the 404 of the second start") { sdk.server.served("/files/missing-rates.json") == listOf(404) }
        val third = sdk.createLoaded(config)
        // A result of 10.0 rather than 16.0 shows that two failed downloads kept the 0.8 cached at
        // the first start instead of falling back to the asset's 0.5.
        sdk.waitUntil("the rates cached at the first start") { third.exchangeCurrency("EUR", 8.0) == 10.0 }
    }

    @Test
    fun exchangeOffAnswersNull() {
        // The default config leaves exchange off, so even a known currency answers null.
        assertNull(sdk.createLoaded().exchangeCurrency("EUR", 1.0))
    }
}
