/*
 * trustedPurchases is the same name that TrustedPurchaseRecordStorage passes to FileCache;
 * changing a value points the SDK at a different stored file.
 */
package com.talvotix.sdk.utils

/**
 * Constant file names for stored SDK data; each value is distinct.
 */
internal object FileNames {
    const val context = "context"
    const val lto = "lto"
    const val events = "analytics_events"
    const val purchases = "purchase_records"
    const val trustedPurchases = "trusted_records"
    const val rates = "currency_rates"
    const val storedAppFeaturesEtags = "etags"
}
