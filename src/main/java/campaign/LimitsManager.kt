/*
 * Keeps the last limits set from a context and, on each buildLimitsModel call, turns them into a
 * FullLimitsModel. The purchase times in generalStorage decide which temporary groups are active.
 * Each campaign type then gets its context limits plus one temporary count per active group, and
 * each interval comes from the first active group that sets it. Nothing is cached, so a purchase
 * recorded since the last call takes effect on the next one.
 */
package campaign

import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ImpressionLimit
import com.talvotix.sdk.model.ImpressionPeriodLimit
import com.talvotix.sdk.model.Limits
import com.talvotix.sdk.model.TemporaryLimitsGroup
import com.talvotix.sdk.model.internal.FullImpressionLimitsModel
import com.talvotix.sdk.model.internal.FullLimitsModel
import com.talvotix.sdk.model.internal.TempPeriodLimitsModel
import java.util.concurrent.TimeUnit

/**
 * Holds the context's impression limits and joins them with the temporary limit groups that a
 * recent purchase has opened.
 */
internal class LimitsManager(private val generalStorage: GeneralStorage) {

    private var limits: Limits? = null

    fun getLimits(): Limits? = limits

    fun setLimits(limits: Limits) {
        this.limits = limits
    }

    fun resetLimits() {
        limits = null
    }

    /**
     * A temporary group is active while one of its include_if_any_purchased products was bought
     * less than its period ago. An active group adds its per-type count to that type's tempLimits
     * and its intervals take the place of the context's.
     */
    fun buildLimitsModel(): FullLimitsModel {
        // One read of the field, so the whole build uses a single value even if setLimits or
        // resetLimits runs meanwhile.
        val limits = limits
        val now = System.currentTimeMillis()
        val purchaseDates = generalStorage.productsByDate
        // Example: a group with a 60-minute period lists product p, bought 30 minutes ago;
        // 1,800,000 ms < 3,600,000 ms, so the group is active. A group with no period, or whose
        // products were never bought, stays inactive, and with no limits set the list is empty.
        val activeGroups = limits?.tempLimits.orEmpty().filter { group ->
            val period = group.periodOfLimitsInMinutes ?: return@filter false
            group.getIncludedProducts().any { productId ->
                purchaseDates[productId]?.let { now - it < TimeUnit.MINUTES.toMillis(period) } ?: false
            }
        }

        // BONUS and LTO_BONUS have no context limits, so they get an entry only from an active
        // group's count.
        val typeLimits: List<Triple<CampaignType, ImpressionLimit?, (TemporaryLimitsGroup) -> ImpressionPeriodLimit?>> = listOf(
            Triple(CampaignType.INTERSTITIAL, limits?.interstitialLimits, { it.interstitialLimits }),
            Triple(CampaignType.INAPP, limits?.inAppLimits, { it.inAppLimits }),
            Triple(CampaignType.LTO_INAPP, limits?.ltoInAppLimits, { it.ltoInAppLimits }),
            Triple(CampaignType.SUBSCRIPTION, limits?.subscriptionLimits, { it.subscriptionLimits }),
            Triple(CampaignType.LTO_SUBSCRIPTION, limits?.ltoSubscriptionLimits, { it.ltoSubscriptionLimits }),
            Triple(CampaignType.CROSS_PROMO, limits?.crossPromoLimits, { it.crossPromoLimits }),
            Triple(CampaignType.LTO_CROSS_PROMO, limits?.ltoCrossPromoLimits, { it.ltoCrossPromoLimits }),
            Triple(CampaignType.NOTIFICATION, limits?.notificationLimits, { it.notificationLimits }),
            Triple(CampaignType.EXTERNAL, limits?.externalLimits, { it.externalLimits }),
            Triple(CampaignType.LTO_EXTERNAL, limits?.ltoExternalLimits, { it.ltoExternalLimits }),
            Triple(CampaignType.RATE_REVIEW, limits?.rateReviewLimits, { it.rateReviewLimits }),
            Triple(CampaignType.BONUS, null, { it.bonusLimits }),
            Triple(CampaignType.LTO_BONUS, null, { it.ltoBonusLimits }),
        )
        // A group whose limit for a type has no count adds nothing to that type.
        val campaignTypeLimits = typeLimits.mapNotNull { (type, limit, groupLimit) ->
            val tempLimits = activeGroups.mapNotNull { group ->
                groupLimit(group)?.count?.let { TempPeriodLimitsModel(group.groupId, it) }
            }
            // A type with neither context limits nor active temporary limits has no entry.
            if (limit == null && tempLimits.isEmpty()) return@mapNotNull null
            type to FullImpressionLimitsModel(
                limit?.globalLimit,
                limit?.sessionLimit,
                limit?.dailyLimit,
                limit?.periodLimit,
                limit?.periodInMinutes,
                tempLimits
            )
        }.toMap()

        // Example: active groups A with no intervals and B with globalIntervalSeconds 30 give 30
        // even when the context says 60; if no active group sets an interval, the context's value
        // is used. impressionsPerSession always comes from the context.
        return FullLimitsModel(
            activeGroups.firstNotNullOfOrNull { it.globalIntervalSeconds } ?: limits?.globalIntervalSeconds,
            activeGroups.firstNotNullOfOrNull { it.interstitialIntervalSeconds } ?: limits?.interstitialIntervalSeconds,
            activeGroups.firstNotNullOfOrNull { it.rewardedInterstitialIntervalSeconds }
                ?: limits?.rewardedInterstitialIntervalSeconds,
            limits?.impressionsPerSession,
            campaignTypeLimits
        )
    }
}
