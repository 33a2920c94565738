/*
 * Checks what the SDK answers from its context data. A feature read before the remote context
 * arrives comes from the default asset and is reported once. Limits and product lists throw until
 * initSdk completes and then come from the test context. Both tests poll through TalvotixRule's
 * wait helpers because loading finishes asynchronously.
 */
package com.talvotix.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What the SDK answers from the context: job 12 a feature read from the default asset before the
 * stand-in's context, job 13 limits and default products (content lists: CampaignSelectionTest).
 */
@RunWith(RobolectricTestRunner::class)
class TalvotixContextDataTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun aDefaultFeatureReadBeforeTheRemoteContextIsReportedOnce() {
        val talvotix = sdk.createInitialized()
        // The same default feature is read twice before the remote load, and the event check at
        // the end expects only one report for both reads.
        assertEquals(100L, talvotix.features.getLong("bonus_coins"))
        assertEquals(100L, talvotix.features.getLong("bonus_coins"))

        var loaded = false
        talvotix.observeConfigLoaded().subscribe { loaded = true }
        talvotix.initialSetup()
        sdk.waitUntil("the context from the stand-in") { loaded }
        // Now the remote value answers, and nothing more is reported.
        assertEquals("Hello", talvotix.features.getString("welcome_text"))
        // single() fails if the double read produced two UsedApplicationDefaultFeatures events, so
        // this proves the feature is reported once.
        assertEquals("bonus_coins", sdk.awaitEvents("UsedApplicationDefaultFeatures").single()["feature_name"].asString)
    }

    @Test
    fun limitsAndDefaultProductsComeFromTheContextOnceInitialized() {
        val talvotix = sdk.create()
        // Before initSdk there is no context, so both getters throw IllegalStateException instead
        // of returning empty results.
        assertThrows(IllegalStateException::class.java) { talvotix.getLimits() }
        assertThrows(IllegalStateException::class.java) { talvotix.getInappProducts() }

        talvotix.initSdk {}
        sdk.waitUntil("initSdk") { talvotix.isInitialized() }
        val limits = talvotix.getLimits()
        assertEquals(10, limits.impressionsPerSession)
        assertEquals(5, limits.inAppLimits?.sessionLimit)
        assertEquals(listOf("coins_100"), talvotix.getInappProducts().map { it.productId })
        // The coin value is cast to Number and converted, so the check holds whatever numeric type
        // the parsed context gives it.
        assertEquals(100, (talvotix.getInappProducts().single().productContext["coins"] as Number).toInt())
        assertEquals(listOf("premium_month"), talvotix.getSubscriptionProducts().map { it.productId })
    }
}
