/*
 * Outcomes a purchase verification can report, carried by PurchaseVerificationResult.
 */
package com.talvotix.sdk.handler

enum class PurchaseVerificationResultCode {
    Fail,
    Success,
    DoesntSupport,
    InvalidPurchase,
    InvalidGoogleCredentials,
    Cancelled
}
