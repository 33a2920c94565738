/*
 * Handler that maps a purchase verification result to a RepeatState decision, or to null.
 */
package com.talvotix.sdk.handler

interface IPurchaseVerificationHandler {
    fun handlePurchaseVerification(result: PurchaseVerificationResult): RepeatState?
}
