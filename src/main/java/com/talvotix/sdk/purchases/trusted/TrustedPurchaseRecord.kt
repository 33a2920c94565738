/*
 * Holds one purchase record as Gson maps it to and from JSON, with each SerializedName giving the
 * snake_case key. Transaction type, period type and product ID type stay plain strings, so any
 * text is accepted for them. Environment, storefront and trial conversion are nullable, and
 * environment defaults to Production when the record is built in Kotlin.
 */
package com.talvotix.sdk.purchases.trusted

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Keep stops code shrinking from stripping or renaming the fields that Gson reads by reflection.
 */
@Keep
data class TrustedPurchaseRecord(
    @SerializedName("product_id")
    val productId: String,
    @SerializedName("transaction_id")
    val transactionId: String,
    @SerializedName("original_transaction_id")
    val originalTransactionId: String,
    @SerializedName("purchased_at")
    val purchasedAt: Double,
    @SerializedName("price")
    val price: String,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("commission_amount")
    val commissionAmount: String,
    @SerializedName("commission_currency")
    val commissionCurrency: String,
    @SerializedName("environment")
    val environment: TrustedPurchaseEnvironment? = TrustedPurchaseEnvironment.Production,
    @SerializedName("storefront")
    val storeFront: String? = null,
    @SerializedName("store_name")
    val storeName: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("period_type")
    val periodType: String,
    @SerializedName("is_trial_conversion")
    val isTrialConversion: Boolean? = null,
    @SerializedName("product_id_type")
    val productIdType: String
)
