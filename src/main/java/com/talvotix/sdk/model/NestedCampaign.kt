/*
 * Derives grouped views from the flat fields of one parsed nested entry: limit counters chosen by
 * product type, referrer id sets and purchased product sets. Each derived property is a getter, so
 * it is rebuilt from the current field values on every access. The extension functions at the end
 * each pack one family of four counters into a NestedLimits.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.PromotedApplication
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

/**
 * The var status and filter fields can be reassigned after parsing, and that changes equals and
 * hashCode. Every parameter has a default, so Gson builds it with the no-argument constructor and
 * a field missing from the JSON keeps its default.
 */
data class NestedCampaign(
    @SerializedName("name") val name: String = "",
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("type") val type: ProductType? = null,
    @SerializedName("product_context") val productContext: Map<String, Any> = emptyMap(),
    @SerializedName("count") val count: Int? = null,
    @SerializedName("link") val linkUrl: String? = null,
    @SerializedName("creative") val creativeModel: CardCreativeModel? = null,
    @SerializedName("promoted_application") val application: PromotedApplication? = null,
    @SerializedName("global_rv_limit") val globalRewardLimit: Int? = null,
    @SerializedName("session_rv_limit") val sessionRewardLimit: Int? = null,
    @SerializedName("daily_rv_limit") val dailyRewardLimit: Int? = null,
    @SerializedName("activation_rv_limit") val activationRewardLimit: Int? = null,
    @SerializedName("is_over_after_watching_rv") val rewardOverAfterWatchLimit: Int? = null,
    @SerializedName("global_purchase") val globalPurchaseLimit: Int? = null,
    @SerializedName("session_purchase") val sessionPurchaseLimit: Int? = null,
    @SerializedName("daily_purchase") val dailyPurchaseLimit: Int? = null,
    @SerializedName("activation_purchase") val activationPurchaseLimit: Int? = null,
    @SerializedName("global_bonus") val globalBonusLimit: Int? = null,
    @SerializedName("session_bonus") val sessionBonusLimit: Int? = null,
    @SerializedName("daily_bonus") val dailyBonusLimit: Int? = null,
    @SerializedName("activation_bonus") val activationBonusLimit: Int? = null,
    @SerializedName("global_limit") val globalOrdinaryLimit: Int? = null,
    @SerializedName("session_limit") val sessionOrdinaryLimit: Int? = null,
    @SerializedName("daily_limit") val dailyOrdinaryLimit: Int? = null,
    @SerializedName("activation_limit") val activationOrdinaryLimit: Int? = null,
    @SerializedName("subscription_status") var subscriptionStatus: CampaignSubscriptionStatus? = null,
    @SerializedName("inapp_status") var inappStatus: CampaignInAppStatus? = null,
    @SerializedName("social_authorization_status") var authorizationStatus: CampaignAuthorizationStatus? = null,
    @SerializedName("paying_status") var payingStatus: CampaignPayingStatus? = null,
    @SerializedName("include_referrer_ids") var includeReferrerIds: List<ReferrerItem>? = null,
    @SerializedName("exclude_referrer_ids") var excludeReferrerIds: List<ReferrerItem>? = null,
    @SerializedName("exclude_if_all_purchased") var excludeIfAllPurchased: List<PurchasedItem>? = null,
    @SerializedName("exclude_if_any_purchased") var excludeIfAnyPurchased: List<PurchasedItem>? = null,
    @SerializedName("include_if_all_purchased") var includeIfAllPurchased: List<PurchasedItem>? = null,
    @SerializedName("include_if_any_purchased") var includeIfAnyPurchased: List<PurchasedItem>? = null,
    @SerializedName("store_name") val storeName: String? = null
) {
    // REWARDED reads the rv fields, and both purchase types share the purchase fields. BONUS reads
    // the bonus fields, and the info and link types share the plain limit fields. SUBSCRIPTION and
    // a null type fall to else and give null. Example: type CONSUMABLE with only global_purchase
    // set to 5 gives NestedLimits(5, null, null, null).
    val limits: NestedLimits? get() = when (type) {
        ProductType.REWARDED -> compileRewardLimits()
        ProductType.CONSUMABLE, ProductType.NON_CONSUMABLE -> compilePurchaseLimits()
        ProductType.BONUS -> compileBonusLimits()
        ProductType.INFO, ProductType.DEEP_LINK,
        ProductType.EXTERNAL_LINK, ProductType.CROSS_PROMO -> compileOrdinaryLimits()
        else -> null
    }
    
    // A missing include or exclude list becomes an empty set, and repeated ids collapse, so ids
    // [a, a, b] give {a, b}.
    val referrerLimits: ReferrerLimits get() {
        val include = includeReferrerIds?.map { it.id }?.toSet() ?: emptySet()
        val exclude = excludeReferrerIds?.map { it.id }?.toSet() ?: emptySet()
        return ReferrerLimits(include, exclude)
    }
    
    // Each of the four purchase conditions is reduced to the set of its product names, and a null
    // list becomes an empty set.
    val purchaseLimits: PurchaseLimits get() {
        val excludePurchasedItemsAll: Set<String> = excludeIfAllPurchased
            ?.map(PurchasedItem::product)
            ?.toSet() ?: emptySet()
        val excludePurchasedItemsAny: Set<String>  = excludeIfAnyPurchased
            ?.map(PurchasedItem::product)
            ?.toSet() ?: emptySet()
        val includePurchasedItemsAll: Set<String>  = includeIfAllPurchased
            ?.map(PurchasedItem::product)
            ?.toSet() ?: emptySet()
        val includePurchasedItemsAny: Set<String>  = includeIfAnyPurchased
            ?.map(PurchasedItem::product)
            ?.toSet() ?: emptySet()
        // The sets are passed by position, so this exclude-all, exclude-any, include-all,
        // include-any order must match the PurchaseLimits constructor.
        return PurchaseLimits(
            excludePurchasedItemsAll,
            excludePurchasedItemsAny,
            includePurchasedItemsAll,
            includePurchasedItemsAny
        )
    }
}

/**
 * Each compile function always returns a NestedLimits, even when all four counters are null. It
 * passes them in global, session, daily, activation order to match the NestedLimits parameters.
 */
fun NestedCampaign.compileRewardLimits() =
    NestedLimits(globalRewardLimit, sessionRewardLimit, dailyRewardLimit, activationRewardLimit)

fun NestedCampaign.compilePurchaseLimits() = NestedLimits(
    globalPurchaseLimit, sessionPurchaseLimit, dailyPurchaseLimit,
    activationPurchaseLimit
)

fun NestedCampaign.compileBonusLimits() =
    NestedLimits(globalBonusLimit, sessionBonusLimit, dailyBonusLimit, activationBonusLimit)

fun NestedCampaign.compileOrdinaryLimits() = NestedLimits(
    globalOrdinaryLimit, sessionOrdinaryLimit, dailyOrdinaryLimit,
    activationOrdinaryLimit
)
