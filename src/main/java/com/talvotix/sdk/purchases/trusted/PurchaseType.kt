/*
 * Enumerates four purchase event kinds; value holds each one's uppercase string, separate from the
 * constant name.
 */
package com.talvotix.sdk.purchases.trusted

import androidx.annotation.Keep

@Keep
enum class PurchaseType(val value: String) {
    NoneRenewingPurchase("NON_RENEWING_PURCHASE"),
    InitialPurchase("INITIAL_PURCHASE"),
    Renewal("RENEWAL"),
    Cancellation("CANCELLATION")
}
