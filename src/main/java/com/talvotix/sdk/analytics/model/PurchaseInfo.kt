package com.talvotix.sdk.analytics.model

/** product is required; other fields are optional. */
data class PurchaseInfo(
    val product: ProductInfo,
    val billingCountryCode: String? = null,
    val transactionId: String? = null,
    val originalTransactionId: String? = null,
    val storeFront: String? = "NATIVE"
)
