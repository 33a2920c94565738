/*
 * Defines the JSON body for a purchase verification request, built either field by field or
 * directly from a PurchaseRecord.
 */
package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.purchases.PurchaseRecord

/**
 * productId is sent under the key object_id.
 */
@Keep
data class VerifyPurchasePayload(
    @SerializedName("object_id")
    val productId: String,
    @SerializedName("is_subscription")
    val isSubscription: Boolean,
    @SerializedName("transaction_id")
    val transactionId: String,
    @SerializedName("purchase_token")
    val purchaseToken: String,
    @SerializedName("with_status")
    val withStatus: Boolean?,
) {
    /**
     * Copies the four purchase fields; waitForResult true sets withStatus to true, while false
     * leaves it null rather than false.
     */
    constructor(
        purchase: PurchaseRecord,
        waitForResult: Boolean
    ) : this(
        productId = purchase.productId,
        isSubscription = purchase.isSubscription,
        transactionId = purchase.transactionId,
        purchaseToken = purchase.purchaseToken,
        withStatus = if (waitForResult) true else null
    )
}
