/*
 * Holds stateless checks for whether an event's occurrence count falls on a configured position,
 * whether a campaign may still grant rewards, and which nested campaigns of a campaign stay
 * eligible. Counters and user state are passed in by the caller on each call, so the object keeps
 * nothing between calls.
 */
package campaign

import android.content.Context

import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.Event
import com.talvotix.sdk.model.ICampaign
import com.talvotix.sdk.model.NestedCampaign
import com.talvotix.sdk.model.Positioning
import com.talvotix.sdk.model.ProductType
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.internal.isCorresponds
import com.talvotix.sdk.utils.extensions.isAppInstalled

import counter.EventScope
import counter.LimitCounter
import counter.NestedScope
import counter.NestedCounter
import counter.RewardScope
import counter.WindowCounter

internal object CampaignFilter {
    // A position matches when it is one of the fixed positions, or, up to the end position,
    // equals the start position (the period if unset) or lies a whole number of periods after it.
    fun isPositionMatched(positioning: Positioning, position: Int): Boolean {
        // Fixed positions are checked first, so they match even when they lie beyond the end
        // position.
        positioning.fixedPositions?.let {
            if (it.contains(position)) return true
        }

        positioning.endPosition?.let {
            if (position > it) return false
        }

        // Without a period, only fixed positions can match, even when a start position is set.
        val period = positioning.period ?: return false
        val startPosition = positioning.startPosition ?: period

        if (position == startPosition) return true
        // The period check avoids a modulo by zero; with period 0 only the start position matches.
        // Example: start 2, period 3, end 10 matches 2, 5 and 8, while 11 fails the end check.
        if (position > startPosition && period != 0 && (position - startPosition) % period == 0) {
            return true
        }

        return false
    }

    /**
     * Reads the event's count for the given scope and tests it against that scope's positioning; a
     * scope with no positioning never matches.
     */
    fun isCountMatched(limitCounter: LimitCounter<EventScope>, event: Event, counter: EventScope): Boolean {
        val count = limitCounter.getCount(event.id, counter)
        val positioning: Positioning? = when (counter) {
            EventScope.GLOBAL -> event.global
            EventScope.VERSION -> event.version
            EventScope.SESSION -> event.session
            EventScope.DAILY -> event.daily
        }

        return positioning?.let { isPositionMatched(it, count) } ?: false
    }

    /**
     * Each limit is compared strictly with its count, so a limit of 3 allows grants at counts 0 to
     * 2; a null limit never blocks, and all three scopes must allow.
     */
    fun isRewardGrantAllowed(campaign: ICampaign, counter: WindowCounter<RewardScope>): Boolean {
        val rewardLimits = campaign.info.rewardGrantLimits
        val campaignName = campaign.info.name

        val globalAllowed = rewardLimits.global?.let {
            it > counter.getCount(campaignName, RewardScope.GLOBAL)
        } ?: true

        val sessionAllowed = rewardLimits.session?.let {
            it > counter.getCount(campaignName, RewardScope.SESSION)
        } ?: true

        val dailyAllowed = rewardLimits.daily?.let {
            it > counter.getCount(campaignName, RewardScope.DAILY)
        } ?: true

        return globalAllowed && sessionAllowed && dailyAllowed
    }

    fun filterNestedCampaigns(
        campaign: Campaign,
        context: Context,
        counter: NestedCounter<NestedScope>,
        purchases: Set<String>,
        subsStatus: SubscriptionState,
        inAppStatus: InAppStatus,
        authStatus: AuthorizationStatus,
        referrer: String?
    ): List<NestedCampaign> {
        // Checks run cheapest first and the first failing one drops the entry: owned
        // non-consumables, usage limits, cross-promo install state, then status and limit
        // matching.
        return campaign.nestedCampaigns
            .orEmpty()
            .filter { nCmp ->

                if (nCmp.type == ProductType.NON_CONSUMABLE && purchases.contains(nCmp.productId)) {
                    return@filter false
                }

                // Unlike reward limits, reaching the limit already excludes: limit 2 with count 2
                // drops the entry. Null limits exclude nothing.
                val isLimitExceeded = nCmp.limits?.let { limits ->
                    limits.global?.let { it <= counter.getCount(nCmp.name, NestedScope.GLOBAL) } ?: false ||
                            limits.session?.let { it <= counter.getCount(nCmp.name, NestedScope.SESSION) } ?: false ||
                            limits.daily?.let { it <= counter.getCount(nCmp.name, NestedScope.DAILY) } ?: false ||
                            limits.activation?.let { it <= counter.getCount(nCmp.name, NestedScope.ACTIVATION) } ?: false
                } ?: false

                if (isLimitExceeded) return@filter false

                // Cross-promo entries need a known bundle id of an app that is not installed yet
                if (nCmp.type == ProductType.CROSS_PROMO) {
                    // When the app is not installed the let yields Unit, so the elvis branch fires
                    // only when the application or bundle id is null.
                    nCmp.application?.bundleId?.let { bundleId ->
                        if (context.isAppInstalled(bundleId)) return@filter false
                    } ?: return@filter false
                }

                // A null status requirement counts as a match; only an explicit false from a
                // comparison marks a mismatch.
                val hasMismatchedStatus =
                    nCmp.subscriptionStatus?.isCorresponded(subsStatus) == false ||
                            nCmp.inappStatus?.isCorresponded(inAppStatus) == false ||
                            nCmp.authorizationStatus?.isCorresponded(authStatus) == false ||
                            nCmp.payingStatus?.isCorresponded(subsStatus, inAppStatus) == false ||
                            !nCmp.referrerLimits.isCorresponds(referrer) ||
                            !nCmp.purchaseLimits.isCorresponds(purchases)

                !hasMismatchedStatus
            }
    }
}
