/*
 * Holds one campaign's configuration as Gson decodes it from JSON, with each property bound to its
 * JSON key by @SerializedName. The fields cover audience filters (subscription, social
 * authorization, in-app and paying status, purchase include and exclude lists, referrer ids, app
 * version), schedule and activation settings, limits on impressions, clicks, activations, rewards
 * and bonuses, and the nested campaigns that products are built from. The class has no behavior of
 * its own, and other code only reads these fields. Keys missing from the JSON leave the Kotlin
 * defaults in place: null, an empty list, or a fresh ImpressionLimit.
 */
package com.talvotix.sdk.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.ActivationPeriod

@Keep
class CampaignModel {

    @SerializedName("campaign_type")
    var type: CampaignType? = null

    /**
     * Because name is lateinit, reading it before Gson has set it, for example when the JSON has
     * no "name" key, throws UninitializedPropertyAccessException.
     */
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("info")
    var info: MetaInfo? = null

    /**
     * The empty list default applies only when the key is absent, so an absent key still reads as
     * a non-null list.
     */
    @SerializedName("events")
    var events: List<Event> = emptyList()

    @SerializedName("placements")
    var placements: List<String> = emptyList()

    @SerializedName("subscription_status")
    var subscriptionStatus: CampaignSubscriptionStatus? = null

    @SerializedName("social_authorization_status")
    var authorizationStatus: CampaignAuthorizationStatus? = null

    @SerializedName("inapp_status")
    var inAppStatus: CampaignInAppStatus? = null

    @SerializedName("paying_status")
    var payingStatus: CampaignPayingStatus? = null

    /**
     * Unlike events and placements, these four purchase lists stay null when their keys are
     * absent.
     */
    @SerializedName("exclude_if_all_purchased")
    var excludeIfAllPurchased: List<PurchasedItem>? = null

    @SerializedName("exclude_if_any_purchased")
    var excludeIfAnyPurchased: List<PurchasedItem>? = null

    @SerializedName("include_if_all_purchased")
    var includeIfAllPurchased: List<PurchasedItem>? = null

    @SerializedName("include_if_any_purchased")
    var includeIfAnyPurchased: List<PurchasedItem>? = null

    /**
     * The default instance keeps this property non-null when the JSON has no "impression_limit"
     * key.
     */
    @SerializedName("impression_limit")
    var impressionLimit: ImpressionLimit = ImpressionLimit()

    @SerializedName("click_limit")
    var clickLimit: Int? = null

    /**
     * With a private setter, only this class can assign the property from Kotlin. Gson writes the
     * backing field by reflection, so deserialization still fills it.
     */
    @SerializedName("nested_campaigns")
    var nestedCampaigns: List<NestedCampaign>? = null
        private set

    @SerializedName("include_referrer_ids")
    var includeReferrerIds: List<ReferrerItem>? = null

    @SerializedName("exclude_referrer_ids")
    var excludeReferrerIds: List<ReferrerItem>? = null

    @SerializedName("triggers")
    var triggers: List<Trigger>? = null

    @SerializedName("spots")
    var spots: List<Spot>? = null

    @SerializedName("tag")
    var ltoTag: LtoTag? = null

    @SerializedName("badge")
    var ltoBadge: BadgeCreativeModel? = null

    @SerializedName("start_at")
    var startsAt: Long? = null

    @SerializedName("end_at")
    var endsAt: Long? = null

    @SerializedName("timezone")
    var timezone: Timezone? = null

    @SerializedName("finished_at")
    var finishAt: Long? = null

    @SerializedName("activation_period")
    var activationPeriod: ActivationPeriod? = null

    @SerializedName("duration")
    var durationMinutes: Int? = null

    @SerializedName("delay")
    var delayMinutes: Int? = null

    @SerializedName("activation_limit")
    var activationLimit: Int? = null

    @SerializedName("activation_limit_per_day")
    var dailyActivationLimit: Int? = null

    @SerializedName("impression_limit_per_activation")
    var impressionLimitPerActivation: Int? = null

    @SerializedName("app_version")
    var appVersionLimit: VersionLimit? = null

    @SerializedName("is_stopped_by_purchase")
    var stopOfferOnPurchase: Boolean? = null
        private set

    @SerializedName("is_over_after_watching")
    var shouldStopRewardOfferAfterWatch: Boolean? = null
        private set

    @SerializedName("is_over_after_watching_rv")
    var stopRewardOfferAfterWatchLimit: Int? = null
        private set

    @SerializedName("is_cached")
    var isLtoCached: Boolean? = null

    /**
     * The reward and bonus limits at global, session and daily level use the same private-setter
     * pattern, so callers can read them but cannot reassign them after parsing.
     */
    @SerializedName("global_rv_limit")
    var globalRewardLimit: Int? = null
        private set

    @SerializedName("session_rv_limit")
    var sessionRewardLimit: Int? = null
        private set

    @SerializedName("daily_rv_limit")
    var dailyRewardLimit: Int? = null
        private set

    @SerializedName("global_bonus_limit")
    var globalBonusLimit: Int? = null
        private set

    @SerializedName("session_bonus_limit")
    var sessionBonusLimit: Int? = null
        private set

    @SerializedName("daily_bonus_limit")
    var dailyBonusLimit: Int? = null
        private set

    @SerializedName("store_name")
    var storeName: String? = null
}
