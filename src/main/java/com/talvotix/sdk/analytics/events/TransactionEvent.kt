/*
 * Builds the analytics record for a single bonus transaction by flattening several domain objects
 * into one flat, Gson-serialized data class. Callers go through the companion factory, which
 * gathers transaction, bonus, impression, product, subscription, in-app and level data along with
 * session identifiers. Most fields come straight across; an absent impression or product simply
 * leaves its fields null in the output.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.analytics.model.Transaction
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

@Keep
data class TransactionEvent(
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("transaction_type") val transactionType: String,
    @SerializedName("transaction_source") val transactionSource: String?,
    @SerializedName("bonus_type") val bonusType: String,
    @SerializedName("group") val bonusGroup: String?,
    @SerializedName("bonus_value") val bonusValue: Int,
    @SerializedName("bonus_balance") val bonusBalance: Int,
    @SerializedName("campaignName") val campaignName: String?,
    @SerializedName("impressionNumber") val impressionNumber: Int?,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int?,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int?,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int?,
    @SerializedName("eventName") val eventName: String?,
    @SerializedName("eventNumber") val eventNumber: Int?,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int?,
    @SerializedName("sessionNumber") val sessionNumber: Int?,
    @SerializedName("isDefaultConfig") val isDefault: Boolean?,
    @SerializedName("product_id") val productId: String?,
    @SerializedName("price") val price: String?,
    @SerializedName("currency") val currency: String?,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Double = currentTimeIntervalMillis,
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("creative_id") val creativeId: String?,
    @SerializedName("original_app_version") val originalAppVersion: String? = null,
    @SerializedName("store_name") val storeName: String?,
) : EventModel {
    // The factory here is the intended way to build an event, so the field mapping lives in one
    // place.
    companion object {
        /**
         * sessionNumber and sessionId come from the caller rather than the impression, so they are
         * set even when impression is null. Subscription and in-app states are stored as their
         * stringValue, and the transaction type as type.key. appVersion always fills
         * originalAppVersion, so the constructor's null default for that field never applies here.
         */
        fun create(
            transaction: Transaction,
            bonus: BonusInfo,
            sessionNumber: Int,
            impression: Impression?,
            product: ProductInfo?,
            subscription: SubscriptionState,
            inApp: InAppStatus,
            levelState: LevelStateInfo,
            sessionId: String,
            appVersion: String
        ): TransactionEvent {
            // timestamp is not passed, so the event is stamped when create runs, not when the
            // transaction happened. For storeName, a product store of null with an impression
            // store present yields the impression's store, and both null yields null.
            return TransactionEvent(
                transactionId = transaction.id,
                transactionType = transaction.type.key,
                transactionSource = transaction.source,
                bonusType = bonus.name,
                bonusGroup = bonus.group,
                bonusValue = bonus.quantity,
                bonusBalance = bonus.finalBalance,

                campaignName = impression?.campaignName,
                impressionNumber = impression?.impressionNumber,
                sessionImpressionNumber = impression?.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression?.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression?.campaignTypeSessionImpressionNumber,
                eventName = impression?.eventName,
                eventNumber = impression?.eventNumber,
                sessionEventNumber = impression?.sessionEventNumber,
                sessionNumber = sessionNumber,
                isDefault = impression?.isDefaultConfig,
                productId = product?.productId,
                price = product?.price,
                currency = product?.currency,
                subscriptionStatus = subscription.stringValue,
                inAppStatus = inApp.stringValue,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression?.creativeId,
                originalAppVersion = appVersion,
                // The product's store wins; the impression's store is the fallback
                storeName = product?.storeName ?: impression?.storeName
            )
        }
    }
}
