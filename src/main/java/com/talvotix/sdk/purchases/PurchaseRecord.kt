/*
 * Purchase record mapped by Gson, each property bound to its snake_case JSON key. @Keep preserves
 * it for reflection.
 */
package com.talvotix.sdk.purchases

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PurchaseRecord(
    @SerializedName("object_id")
    val productId: String,
    @SerializedName("is_subscription")
    val isSubscription: Boolean,
    @SerializedName("transaction_id")
    val transactionId: String,
    @SerializedName("purchase_token")
    val purchaseToken: String
)
