/*
 * Converts SDK campaign models into the forms used at runtime: targeting info with defaulted
 * statuses and limit sets, a creative, a limited-time-offer context, and promo apps with resolved
 * links. toNestedCampaigns calls toPromoApp to rewrite cross-promo links. The other mappers read
 * only the model they extend and share no state.
 */
package async

import com.talvotix.sdk.model.CampaignAuthorizationStatus
import com.talvotix.sdk.model.CampaignInAppStatus
import com.talvotix.sdk.model.CampaignInfo
import com.talvotix.sdk.model.CampaignModel
import com.talvotix.sdk.model.CampaignPayingStatus
import com.talvotix.sdk.model.CampaignSubscriptionStatus
import com.talvotix.sdk.model.GrantLimits
import com.talvotix.sdk.model.LtoContext
import com.talvotix.sdk.model.NestedCampaign
import com.talvotix.sdk.model.ProductType
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.config.MediationModel
import com.talvotix.sdk.model.internal.Creative
import com.talvotix.sdk.model.internal.NoUiCreative
import com.talvotix.sdk.model.internal.PromotedApplication
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

/**
 * Null statuses fall back to ALL_USERS, and null product or referrer lists become empty sets, so
 * repeated ids collapse and these fields are never null.
 */
internal fun CampaignModel.toCampaignInfo() = CampaignInfo(
    name = name,
    subscriptionStatus = subscriptionStatus ?: CampaignSubscriptionStatus.ALL_USERS,
    inAppStatus = inAppStatus ?: CampaignInAppStatus.ALL_USERS,
    authorizationStatus = authorizationStatus ?: CampaignAuthorizationStatus.ALL_USERS,
    payingStatus = payingStatus ?: CampaignPayingStatus.ALL_USERS,
    events = events,
    placements = placements,
    impressionLimit = impressionLimit,
    clickLimit = clickLimit,
    purchaseLimits = PurchaseLimits(
        excludeIfAll = excludeIfAllPurchased?.map { product -> product.product }?.toSet() ?: emptySet(),
        excludeIfAny = excludeIfAnyPurchased?.map { product -> product.product }?.toSet() ?: emptySet(),
        includeIfAll = includeIfAllPurchased?.map { product -> product.product }?.toSet() ?: emptySet(),
        includeIfAny = includeIfAnyPurchased?.map { product -> product.product }?.toSet() ?: emptySet(),
    ),
    referrerLimits = ReferrerLimits(
        includeIds = includeReferrerIds?.map { item -> item.id }?.toSet() ?: emptySet(),
        excludeIds = excludeReferrerIds?.map { item -> item.id }?.toSet() ?: emptySet(),
    ),
    rewardGrantLimits = GrantLimits(
        global = globalRewardLimit,
        session = sessionRewardLimit,
        daily = dailyRewardLimit,
    ),
    bonusGrantLimits = GrantLimits(
        global = globalBonusLimit,
        session = sessionBonusLimit,
        daily = dailyBonusLimit,
    ),
    storeName = storeName,
)

internal fun CampaignModel.toCreative(): Creative {
    // When the model's info has no creative, a NoUiCreative with an empty map is returned, so
    // callers always get a Creative.
    return info?.creative?.let { creative ->
        Creative.createFromModel(creative)
    } ?: NoUiCreative(emptyMap())
}

/**
 * Returns null if the bundle id or the link is missing, or if the mediation name is not exactly
 * "adjust" or "appsflyer"; the match is case-sensitive. For ADJUST, link "L" and user "u7" give
 * promoUrl "L&label=u7". APPSFLYER links pass through unchanged.
 */
internal fun PromotedApplication.toPromoApp(userId: String): PromoApp? {
    val pkg = bundleId ?: return null
    val mediationModel = when (this.mediationModel) {
        "adjust" -> MediationModel.ADJUST
        "appsflyer" -> MediationModel.APPSFLYER
        else -> null
    } ?: return null
    val link = rawPromoLink ?: return null
    // Adjust links carry the user id as their label
    val promoUrl = if (mediationModel == MediationModel.ADJUST) "$link&label=$userId" else link
    return PromoApp(
        packageName = pkg,
        mediation = mediationModel,
        promoUrl = promoUrl,
    )
}

/**
 * A null list stays null. Order is kept, and the result is copied into an ArrayList sized to the
 * list. Only CROSS_PROMO entries change: their rawPromoLink becomes the resolved promoUrl, or null
 * when toPromoApp returns null.
 */
internal fun List<NestedCampaign>?.toNestedCampaigns(userId: String): ArrayList<NestedCampaign>? {
    return this?.map { campaign ->
        when (campaign.type) {
            ProductType.CROSS_PROMO -> {
                val promoApp = campaign.application?.toPromoApp(userId)
                campaign.copy(
                    application = campaign.application?.copy(rawPromoLink = promoApp?.promoUrl)
                )
            }
            else -> campaign
        }
    }?.let { source -> ArrayList<NestedCampaign>(source.size).apply { addAll(source) } }
}

/**
 * ltoTag must be non-null, or the !! throws NullPointerException. Minutes become milliseconds, so
 * 5 gives 300000 and null gives 0. The last argument is true only when isLtoCached is exactly
 * false; null gives false.
 */
internal fun CampaignModel.toLtoContext(): LtoContext {
    return LtoContext(
        triggers ?: emptyList(),
        spots ?: emptyList(),
        ltoTag!!,
        ltoBadge?.info,
        (durationMinutes ?: 0) * 60_000L,
        startsAt,
        endsAt,
        (delayMinutes ?: 0) * 60_000L,
        activationLimit,
        dailyActivationLimit,
        appVersionLimit,
        impressionLimitPerActivation,
        finishAt,
        timezone,
        activationPeriod,
        stopOfferOnPurchase,
        // stopping after a watch means a limit of one watch
        if (shouldStopRewardOfferAfterWatch == true) 1 else stopRewardOfferAfterWatchLimit,
        isLtoCached == false,
    )
}
