package com.talvotix.sdk.features.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.CampaignAuthorizationStatus
import com.talvotix.sdk.model.CampaignInAppStatus
import com.talvotix.sdk.model.CampaignPayingStatus
import com.talvotix.sdk.model.CampaignSubscriptionStatus
import com.talvotix.sdk.model.PurchasedItem
import com.talvotix.sdk.model.ReferrerItem
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

/**
 * Gson fills this class by reflection, matching JSON keys through the SerializedName values, so
 * Keep stops code shrinking from renaming or removing the class and its fields. Every property
 * defaults to null, which gives Kotlin a no-argument constructor for Gson to use; a key missing
 * from the JSON, or sent as null, leaves its property null.
 */
@Keep
data class FeatureTrigger(
    /**
     * Trigger shown only for specific subscription status
     */
    @SerializedName("subscription_status")
    var subscriptionStatus: CampaignSubscriptionStatus? = null,

    /**
     * Trigger shown only for specific payments status
     */
    @SerializedName("inapp_status")
    var inappStatus: CampaignInAppStatus? = null,

    /**
     * Trigger shown only for specific social authorization status
     */
    @SerializedName("social_authorization_status")
    var authorizationStatus: CampaignAuthorizationStatus? = null,

    /**
     * Trigger shown only for specific paying status
     */
    @SerializedName("paying_status")
    var payingStatus: CampaignPayingStatus? = null,

    /**
     * Trigger shown only for specific referrer_id (includes)
     */
    @SerializedName("include_referrer_ids")
    var includeReferrerIds: List<ReferrerItem>? = null,

    /**
     * Trigger shown only for specific referrer_id (excludes)
     */
    @SerializedName("exclude_referrer_ids")
    var excludeReferrerIds: List<ReferrerItem>? = null,

    /**
     * Trigger excluded if all items purchased
     */
    @SerializedName("exclude_if_all_purchased")
    var excludeIfAllPurchased: List<PurchasedItem>? = null,

    /**
     * Trigger excluded if any items purchased
     */
    @SerializedName("exclude_if_any_purchased")
    var excludeIfAnyPurchased: List<PurchasedItem>? = null,

    /**
     * Trigger included if all items purchased
     */
    @SerializedName("include_if_all_purchased")
    var includeIfAllPurchased: List<PurchasedItem>? = null,

    /**
     * Trigger included if any items purchased
     */
    @SerializedName("include_if_any_purchased")
    var includeIfAnyPurchased: List<PurchasedItem>? = null
)

/**
 * Extension свойства для получения ограничений по рефереру и покупкам из FeatureTrigger
 */
internal val FeatureTrigger.referrerLimits: ReferrerLimits
    get() {
        // A null id list becomes an empty set, so ReferrerLimits never receives null, and repeated
        // ids collapse to one entry.
        val include = includeReferrerIds?.map { it.id }?.toSet() ?: emptySet()
        val exclude = excludeReferrerIds?.map { it.id }?.toSet() ?: emptySet()
        return ReferrerLimits(include, exclude)
    }

internal val FeatureTrigger.purchaseLimits: PurchaseLimits
    get() {
        val excludeIfAll = excludeIfAllPurchased?.map { product -> product.product }?.toSet()
            ?: emptySet()
        val excludeIfAny = excludeIfAnyPurchased?.map { product -> product.product }?.toSet()
            ?: emptySet()
        
        val includeIfAll = includeIfAllPurchased?.map { product -> product.product }?.toSet()
            ?: emptySet()
        val includeIfAny = includeIfAnyPurchased?.map { product -> product.product }?.toSet()
            ?: emptySet()
        
        // Argument order matters here: PurchaseLimits takes both exclude sets before both include
        // sets.
        return PurchaseLimits(excludeIfAll, excludeIfAny, includeIfAll, includeIfAny)
    }
