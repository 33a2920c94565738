package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

/**
 * Model that stores all campaign properties
 *
 * @property name campaign name
 * @property subscriptionStatus subscription status
 * @property inAppStatus in-app purchase status
 * @property authorizationStatus authorization status
 * @property payingStatus user status - free or paying before displaying campaign
 * @property events list of events for displaying campaign
 * @property placements list of app launch points for displaying campaign
 * @property impressionLimit maximum number of campaign impressions
 * @property clickLimit maximum number of campaign clicks
 * @property purchaseLimits maximum number of independent purchases
 * @property referrerLimits maximum number of independent referrer
 */
data class CampaignInfo(
    val name: String,
    val subscriptionStatus: CampaignSubscriptionStatus,
    val inAppStatus: CampaignInAppStatus,
    val authorizationStatus: CampaignAuthorizationStatus,
    val payingStatus: CampaignPayingStatus,
    val events: List<Event>,
    val placements: List<String>,
    val impressionLimit: ImpressionLimit,
    val clickLimit: Int?,
    val purchaseLimits: PurchaseLimits,
    val referrerLimits: ReferrerLimits,
    val rewardGrantLimits: GrantLimits,
    val bonusGrantLimits: GrantLimits,
    val storeName: String?,
)
