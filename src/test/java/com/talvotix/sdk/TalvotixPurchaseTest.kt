/*
 * Checks purchase tracking end to end. A campaign shown before trackInApp or
 * trackSubscriptionActivation is named in the sent event. The purchase token is verified at the
 * server, and the result goes to the registered IPurchaseVerificationHandler. Trusted purchase
 * records are saved at the server and tracked as inApps. The server's markPaid decides which
 * tokens count as valid, which lets the test set each verification result.
 */
package com.talvotix.sdk

import com.talvotix.sdk.handler.IPurchaseVerificationHandler
import com.talvotix.sdk.handler.PurchaseVerificationResult
import com.talvotix.sdk.handler.PurchaseVerificationResultCode
import com.talvotix.sdk.handler.RepeatState
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.purchases.trusted.PeriodType
import com.talvotix.sdk.purchases.trusted.ProductIdType
import com.talvotix.sdk.purchases.trusted.PurchaseType
import com.talvotix.sdk.purchases.trusted.TrustedPurchaseRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8 of the SDK as one whole: purchases from a campaign the app showed, verified through the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TalvotixPurchaseTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun purchasesAreTrackedVerifiedAndTheHandlerIsTold() {
        val talvotix = sdk.createLoaded()
        // Results arrive from verification after the track calls return, so they are collected
        // here and awaited later by count.
        val results = mutableListOf<Pair<String, PurchaseVerificationResultCode>>()
        talvotix.setPurchaseVerificationHandler(object : IPurchaseVerificationHandler {
            override fun handlePurchaseVerification(result: PurchaseVerificationResult): RepeatState {
                results += result.productId to result.code
                return RepeatState.Finish
            }
        })
        var purchasedChanges = 0
        talvotix.observePurchasedProductsChanged().subscribe { purchasedChanges++ }

        // Showing level_complete with level 3 makes level_offer_coins the campaign that the inApps
        // event then reports as campaignName.
        talvotix.campaign("level_complete", mapOf("level" to 3))
        // Only this token is marked paid, so the unpaid-token used below gets InvalidPurchase.
        sdk.server.markPaid("paid-token")
        talvotix.trackInApp("coins_100", 0.99, "USD", "order-1", "paid-token")
        val inApp = sdk.awaitEvents("inApps").single()
        assertEquals(listOf("level_offer_coins", "coins_100", "0.99", "USD"),
            listOf("campaignName", "product_id", "price", "currency").map { inApp[it].asString })
        assertTrue(talvotix.hasProcessedPurchase("coins_100"))
        assertEquals(InAppStatus.PURCHASED, talvotix.inAppStatus)

        talvotix.campaign("settings_open")
        talvotix.trackSubscriptionActivation(false, "premium_month", 4.99, "USD", "order-2", "unpaid-token")
        assertEquals("premium_offer_month", sdk.awaitEvents("PaidSubscriptionActivation").single()["campaignName"].asString)
        assertFalse(talvotix.hasProcessedPurchase("premium_month"))
        // The count is two changes, one per tracked purchase, even though premium_month is not
        // reported as processed.
        assertEquals(2, purchasedChanges)

        // Billing answers for the purchase token: only the one the test marked paid is valid.
        sdk.waitUntil("both verifications") { results.size == 2 }
        assertEquals(setOf("coins_100" to PurchaseVerificationResultCode.Success,
            "premium_month" to PurchaseVerificationResultCode.InvalidPurchase), results.toSet())
        // Both tokens reached verify_purchase, and they are compared as a set so the order in
        // which the requests arrive does not matter.
        assertEquals(setOf("paid-token", "unpaid-token"), sdk.server.requests("verify_purchase").map { it["purchase_token"].asString }.toSet())
    }

    @Test
    fun aTrustedPurchaseIsSavedAtTheStandInAndTracked() {
        val talvotix = sdk.createLoaded()
        talvotix.campaign("level_complete", mapOf("level" to 3))
        // This is a consumable, non-renewing record for coins_100, and the level_complete campaign
        // shown above is again what the inApps event reports.
        val record = TrustedPurchaseRecord("coins_100", "order-3", "order-3", 1.7e9, "0.99", "USD", "0.29", "USD",
            storeName = "google_play", type = PurchaseType.NoneRenewingPurchase.value, periodType = PeriodType.Normal.value,
            productIdType = ProductIdType.ConsumableProductId.value)
        talvotix.trackTrustedPurchase(record, isSubscription = false, isExternal = false)

        // The record reaches the server asynchronously, so the test polls trustedPurchases instead
        // of reading it at once.
        sdk.waitUntil("the trusted purchase at the stand-in") { sdk.server.trustedPurchases().isNotEmpty() }
        assertEquals("order-3", sdk.server.trustedPurchases().single()["transaction_id"].asString)
        assertEquals("level_offer_coins", sdk.awaitEvents("inApps").single()["campaignName"].asString)
        assertTrue(talvotix.hasProcessedPurchase("coins_100"))
    }

    @Test
    fun anExternalTrustedSubscriptionSwitchesAStoredFeatureToItsPaidUrl() {
        val talvotix = sdk.createLoaded()
        var updates = 0
        // observeUpdate gives a new subscriber the current state first, so the count reaches 1
        // before any purchase is tracked.
        talvotix.storedAppFeatures.observeUpdate().subscribe { updates++ }
        sdk.waitUntil("the replayed update") { updates == 1 }
        val record = TrustedPurchaseRecord("premium_month", "order-4", "order-4", 1.7e9, "4.99", "USD", "1.49", "USD",
            storeName = "google_play", type = PurchaseType.InitialPurchase.value, periodType = PeriodType.Normal.value,
            productIdType = ProductIdType.SubscriptionProductId.value)
        talvotix.trackTrustedPurchase(record, isSubscription = true, isExternal = true)

        // The test context's levels feature has a paid URL for buyers of premium_month.
        assertEquals(sdk.server.fileUrl("levels_premium.json"), talvotix.storedAppFeatures.feature("levels")?.url)
        sdk.waitUntil("the update") { updates > 1 }
        // Exactly one update follows the replayed one, so the switch is announced once.
        assertEquals(2, updates)
    }
}
