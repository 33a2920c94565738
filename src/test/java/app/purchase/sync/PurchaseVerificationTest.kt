/*
 * Drives the SDK's purchase sync manager against the test server's verify_purchase endpoint. Each
 * test checks two things: the results passed to the verification handler, and the records left in
 * the purchase file. purchaseSync must run first in every test, because it loads the SDK, installs
 * the recording handler and sets the retry interval. awaitResult then takes exactly one result at
 * a time, while storedTokens reads the file back to show which records survived. Retries are
 * driven by advancing the Robolectric main looper by one interval.
 */
package app.purchase.sync

import android.os.Looper
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixRule
import com.talvotix.sdk.handler.IPurchaseVerificationHandler
import com.talvotix.sdk.handler.PurchaseVerificationResult
import com.talvotix.sdk.handler.PurchaseVerificationResultCode
import com.talvotix.sdk.handler.RepeatState
import com.talvotix.sdk.purchases.PurchaseRecord
import com.talvotix.sdk.utils.JsonFacade
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Purchase verification through the SDK's PurchaseSyncManager against the stand-in's verify_purchase. */
@RunWith(RobolectricTestRunner::class)
class PurchaseVerificationTest {

    @get:Rule
    val sdk = TalvotixRule()

    /**
     * Only the handler adds to this list and only awaitResult clears it, so it holds the results a
     * test has not checked yet.
     */
    private val results = mutableListOf<PurchaseVerificationResult>()
    /**
     * Set by purchaseSync so that a test can call the lifecycle methods on the same instance that
     * owns the manager.
     */
    private lateinit var talvotix: Talvotix

    /** The SDK's manager, with a handler that records each result and asks for the delayed retry. */
    private fun purchaseSync(): PurchaseSyncManager {
        talvotix = sdk.createLoaded()
        talvotix.setPurchaseVerificationHandler(object : IPurchaseVerificationHandler {
            override fun handlePurchaseVerification(result: PurchaseVerificationResult): RepeatState {
                results.add(result)
                // Wait asks for the delayed retry, so a kept record is sent again only after the
                // countdown or a lifecycle change, which the retry tests rely on.
                return RepeatState.Wait
            }
        })
        // Set before any purchase is added, so even the first countdown uses one second.
        talvotix.verificationRetryInterval = RETRY_MILLIS
        return talvotix.purchaseTracker
    }

    /** The purchase tokens of the records kept in the SDK's purchase file; null while it holds no list. */
    private fun storedTokens(): List<String>? {
        // A missing or blank file gives null, not an empty list, so a removal check that compares
        // against emptyList is not satisfied by a file that was never written.
        val text = PurchaseRecordStorage(sdk.app).load()?.takeIf { it.isNotBlank() } ?: return null
        // The anonymous TypeToken keeps the List<PurchaseRecord> element type at runtime, so the
        // items parse as records and not as plain maps.
        return JsonFacade.fromJson<List<PurchaseRecord>>(text, object : TypeToken<List<PurchaseRecord>>() {}.type)
            ?.map { it.purchaseToken }
    }

    private fun awaitResult(code: PurchaseVerificationResultCode, record: PurchaseRecord) {
        // The wait needs only one result, but the assertion then requires exactly one result equal
        // to (record, code), so a second callback fails the test.
        sdk.waitUntil("$code for ${record.purchaseToken}") { results.isNotEmpty() }
        assertEquals(listOf(PurchaseVerificationResult(record, code)), results)
        // Clearing the list lets a later awaitResult in the same test wait for a fresh result.
        results.clear()
    }

    @Test
    fun aPaidPurchaseIsReportedAsSuccessAndRemoved() {
        val purchases = purchaseSync()
        val record = PurchaseRecord("premium", false, "order-1", "paid-token")
        // The token is marked paid before the record is added, so the very first verification
        // answers Success.
        sdk.server.markPaid(record.purchaseToken)

        purchases.addPurchase(record)

        awaitResult(PurchaseVerificationResultCode.Success, record)
        // single() also proves the purchase was sent for verification only once.
        assertEquals("paid-token", sdk.awaitRequests("verify_purchase").single()["purchase_token"].asString)
        sdk.waitUntil("the record removed from the purchase file") { storedTokens() == emptyList<String>() }
    }

    @Test
    fun anInvalidPurchaseIsReportedAndDropped() {
        val purchases = purchaseSync()
        // This token is never marked paid, so the server answers InvalidPurchase.
        val record = PurchaseRecord("premium", true, "order-2", "unpaid-token")

        purchases.addPurchase(record)

        // Dropped although the handler asks to retry later.
        awaitResult(PurchaseVerificationResultCode.InvalidPurchase, record)
        sdk.waitUntil("the record dropped from the purchase file") { storedTokens() == emptyList<String>() }
    }

    @Test
    fun aServerErrorKeepsThePurchaseForTheRetryCountdown() {
        val purchases = purchaseSync()
        val record = PurchaseRecord("premium", false, "order-3", "later-paid-token")
        // failNext fails only the next verify call with 500, and markPaid makes the retry that
        // follows succeed.
        sdk.server.failNext("verify_purchase", 500)
        sdk.server.markPaid(record.purchaseToken)

        purchases.addPurchase(record)

        awaitResult(PurchaseVerificationResultCode.Fail, record)
        sdk.waitUntil("the record kept in the purchase file") { storedTokens() == listOf(record.purchaseToken) }

        // One countdown of verificationRetryInterval sends it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RETRY_MILLIS))
        awaitResult(PurchaseVerificationResultCode.Success, record)
        // The two requests are the failed first call and the single retry.
        assertEquals(2, sdk.server.requests("verify_purchase").size)
        sdk.waitUntil("the record removed from the purchase file") { storedTokens() == emptyList<String>() }
    }

    @Test
    fun theBackgroundResendsAtOnceAndTheForegroundRestartsTheCountdown() {
        val purchases = purchaseSync()
        val record = PurchaseRecord("premium", false, "order-4", "later-paid-token")
        sdk.server.failNext("verify_purchase", 500)
        purchases.addPurchase(record)
        awaitResult(PurchaseVerificationResultCode.Fail, record)

        // The resend on going to the background answers invalid credentials: the record stays, nothing re-arms.
        sdk.server.failNext("verify_purchase", 16)
        talvotix.onAppBackground()
        awaitResult(PurchaseVerificationResultCode.InvalidGoogleCredentials, record)

        sdk.server.markPaid(record.purchaseToken)
        // Going to the foreground restarts the countdown, so one full interval must pass before
        // the resend.
        talvotix.onAppForeground()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RETRY_MILLIS))
        awaitResult(PurchaseVerificationResultCode.Success, record)
        // The three requests are the failed first call, the resend on going to the background and
        // the resend after the foreground countdown.
        assertEquals(3, sdk.server.requests("verify_purchase").size)
    }

    private companion object {
        const val RETRY_MILLIS = 1_000L
    }
}
