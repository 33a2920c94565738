package com.talvotix.sdk.model

/**
 * Each helper packs one limit family into NestedLimits, always ordered global, session, daily,
 * activation.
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
