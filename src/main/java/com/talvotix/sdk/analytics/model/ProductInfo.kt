package com.talvotix.sdk.analytics.model

/** productId is required; other fields are optional. */
data class ProductInfo(
    val productId: String,
    val price: String? = null,
    val currency: String? = null,
    val storeName: String? = "NATIVE"
)
