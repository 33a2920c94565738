/*
 * Describes a single product purchase as an analytics event that Gson turns into JSON, with each
 * property written under the key in its SerializedName annotation. The companion's create merges
 * four sources into one flat record: campaign and impression counters from an Impression, product
 * and transaction data from PurchaseInfo, mode and level values from LevelStateInfo, and
 * caller-supplied session, version, storefront and integration values. The timestamp is never
 * passed by create, so it takes its default from currentTimeIntervalMillis when the object is
 * built. The class implements EventModel.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.analytics.model.PurchaseInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * Keep stops code shrinking from removing or renaming the class and its members, which Gson reads
 * by reflection. JSON keys come from the annotations rather than the Kotlin names, so isDefault is
 * written as "isDefaultConfig" and storeCountryCode as "storefront".
 */
@Keep
data class ProductPurchaseEvent(
    @SerializedName("campaignName") val campaignName: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("eventNumber") val eventNumber: Int,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int,
    @SerializedName("sessionNumber") val sessionNumber: Int,
    @SerializedName("isDefaultConfig") val isDefault: Boolean,
    @SerializedName("product_id") val productId: String,
    @SerializedName("price") val price: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("transaction_id") val transactionId: String?,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Double = currentTimeIntervalMillis,
    @SerializedName("parameters") val parameters: Map<String, String?>? = null,
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("creative_id") val creativeId: String?,
    @SerializedName("original_app_version") val originalAppVersion: String? = null,
    @SerializedName("storefront") val storeCountryCode: String? = null,
    @SerializedName("store_name") val storeName: String? = null,
    @SerializedName("isBasicIntegration") val isBasicIntegration: Boolean?
) : EventModel {

    companion object {
        const val PURCHASE_INFO = "purchase_info"

        /**
         * Missing product price or currency become empty strings, so those JSON fields are never
         * null, while transactionId stays nullable. The store name prefers the product's value and
         * falls back to the impression's: a null product storeName with an impression storeName of
         * "X" gives "X". appVersion is always set as originalAppVersion.
         */
        fun create(
            impression: Impression,
            purchase: PurchaseInfo,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String,
            appVersion: String,
            countryCode: String?,
            isBasicIntegration: Boolean?
        ): ProductPurchaseEvent {
            // Timestamp and any other omitted default are evaluated here, so the event time is the
            // moment create runs.
            return ProductPurchaseEvent(
                campaignName = impression.campaignName,
                impressionNumber = impression.impressionNumber,
                sessionImpressionNumber = impression.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
                eventName = impression.eventName,
                eventNumber = impression.eventNumber,
                sessionEventNumber = impression.sessionEventNumber,
                sessionNumber = impression.sessionNumber,
                isDefault = impression.isDefaultConfig,
                productId = purchase.product.productId,
                price = purchase.product.price ?: "",
                currency = purchase.product.currency ?: "",
                transactionId = purchase.transactionId,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId,
                originalAppVersion = appVersion,
                storeCountryCode = countryCode,
                storeName = purchase.product.storeName ?: impression.storeName,
                isBasicIntegration = isBasicIntegration
            )
        }
    }
}
