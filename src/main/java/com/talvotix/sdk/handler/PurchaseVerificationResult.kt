/*
 * Couples a purchase record with the outcome code of its verification. The companion has one
 * factory for each of the six result codes, so a caller passes only the purchase.
 */
package com.talvotix.sdk.handler

import com.talvotix.sdk.purchases.PurchaseRecord

data class PurchaseVerificationResult(
    val purchase: PurchaseRecord,
    val code: PurchaseVerificationResultCode,
) {
    /**
     * Computed on each read from the wrapped purchase rather than stored, so it always matches
     * purchase.productId.
     */
    val productId: String get() = purchase.productId

    companion object {
        fun fail(purchase: PurchaseRecord) =
            PurchaseVerificationResult(purchase, PurchaseVerificationResultCode.Fail)

        fun cancelled(purchase: PurchaseRecord) =
            PurchaseVerificationResult(purchase, PurchaseVerificationResultCode.Cancelled)

        fun success(purchase: PurchaseRecord) =
            PurchaseVerificationResult(purchase, PurchaseVerificationResultCode.Success)

        /**
         * Factory names differ from some code names: doesntSupport builds DoesntSupport, invalid
         * builds InvalidPurchase.
         */
        fun doesntSupport(purchase: PurchaseRecord) =
            PurchaseVerificationResult(purchase, PurchaseVerificationResultCode.DoesntSupport)

        fun invalid(purchase: PurchaseRecord) =
            PurchaseVerificationResult(purchase, PurchaseVerificationResultCode.InvalidPurchase)

        fun invalidGoogleCredentials(purchase: PurchaseRecord) =
            PurchaseVerificationResult(purchase, PurchaseVerificationResultCode.InvalidGoogleCredentials)
    }
}
