package com.talvotix.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What the SDK answers from the context (the default asset, then the stand-in's): job 12 features and
 * stored app features, job 13 limits, default products and content lists, job 14 currency exchange.
 */
@RunWith(RobolectricTestRunner::class)
class TalvotixContextDataTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun featuresAndStoredAppFeaturesComeFromTheContext() {
        val talvotix = sdk.createInitialized()
        // Read before the remote context: the default value, reported as used.
        assertEquals(100L, talvotix.features.getLong("bonus_coins"))

        var loaded = false
        talvotix.observeConfigLoaded().subscribe { loaded = true }
        talvotix.initialSetup()
        sdk.waitUntil("the context from the stand-in") { loaded }
        assertEquals("bonus_coins", sdk.awaitEvents("UsedApplicationDefaultFeatures").single()["feature_name"].asString)
        assertEquals("Hello", talvotix.features.getString("welcome_text"))

        // The remote feature's URL names the stand-in, the default one only a placeholder.
        val levels = talvotix.storedAppFeatures.feature("levels")!!
        assertEquals(sdk.server.fileUrl("levels.json"), levels.url)
        val content = talvotix.storedAppFeatures.loadContent("levels").blockingGet()
        assertEquals("""{"levels": [1, 2, 3]}""", content.file.readText().trim())
        assertEquals(1, sdk.server.events("UsedApplicationDefaultFeatures").size)
    }

    @Test
    fun limitsProductsAndContentListsComeFromTheContext() {
        val talvotix = sdk.create()
        assertThrows(IllegalStateException::class.java) { talvotix.getLimits() }

        talvotix.initSdk {}
        sdk.waitUntil("initSdk") { talvotix.isInitialized() }
        val limits = talvotix.getLimits()
        assertEquals(10, limits.impressionsPerSession)
        assertEquals(5, limits.inAppLimits?.sessionLimit)
        assertEquals(listOf("coins_100"), talvotix.getInappProducts().map { it.productId })
        assertEquals(listOf("premium_month"), talvotix.getSubscriptionProducts().map { it.productId })

        assertEquals(listOf("https://example.com/new"), talvotix.getContentList("news", "banner", listOf("sale")).map { it.link })
        assertEquals(2, talvotix.getContentList("news", "banner").size)
        assertEquals("https://example.com/old", talvotix.getEarliestContent("news", "banner")?.link)
        assertEquals("https://example.com/new", talvotix.getLatestContent("news", "banner")?.link)
        // A single item is both the earliest and the latest, whatever its tags.
        assertEquals("https://example.com/tips", talvotix.getLatestContent("news", "tips")?.link)
        assertNull(talvotix.getEarliestContent("news", "none"))
    }

    @Test
    fun currencyExchangeUsesTheServersRatesThenTheBundledOnes() {
        assertNull(sdk.createLoaded().exchangeCurrency("EUR", 8.0))

        val talvotix = sdk.createLoaded(sdk.config.copy(enableCurrencyExchange = true))
        sdk.waitUntil("the rates") {
            talvotix.exchangeCurrency("EUR", 8.0) == 10.0 && talvotix.exchangeCurrency("gbp", 1.0) != null
        }
        assertEquals(4.0, talvotix.exchangeCurrency("gbp", 1.0)!!, 0.0)
        assertNull(talvotix.exchangeCurrency("JPY", 1.0))
    }
}
