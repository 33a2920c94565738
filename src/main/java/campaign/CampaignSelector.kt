/*
 * Picks the campaign to show for an event or placement name by running each campaign, in list
 * order, through a fixed chain of filters and returning the first that passes as a
 * CampaignResponse tagged PLACEMENT, TRIGGER or EVENT. The filters read statuses from the storage
 * objects, counters and timestamps from the ImpressionTracker, shared caps from the LimitsManager,
 * and LTO offer state from the LtoManager. The remote list in ltoCampaigns is searched first;
 * fallbackCampaigns is searched when that list is null or yields no match. findCampaignImpression
 * counts the event, searches, and records the result in the tracker's maps.
 * getCampaignForEventSilently searches with the event counted only temporarily and records
 * nothing. setAllCampaigns installs the remote list and pushes changed campaign data into already
 * active LTO offers, rescheduling their expiry on the manager's handler.
 */
package campaign

import android.app.Application
import android.content.Context

import androidx.core.os.HandlerCompat

import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import counter.BonusScope
import counter.ClickScope
import counter.CounterScope
import counter.EventScope
import counter.ImpressionScope
import counter.LimitCounter
import counter.RewardScope
import lto.LtoManager
import lto.LtoRunnable
import lto.ReplacedOfferFilter
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ICampaignWithProducts
import com.talvotix.sdk.model.Event
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.ImpressionSource
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.UnsupportedCampaign
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.internal.isCorresponds
import com.talvotix.sdk.model.internal.match
import com.talvotix.sdk.model.keyCampaignTypeWithSourceType
import com.talvotix.sdk.model.keyCampaignWithSource
import com.talvotix.sdk.model.keyCampaignWithSourceType
import com.talvotix.sdk.model.rewardCampaignTypes
import com.talvotix.sdk.model.toMillis
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.isAppInstalled

/**
 * Holds no counters of its own: every limit check reads the current values from tracker,
 * ltoCampaignManager and the two storage objects at call time, so results change as those are
 * updated elsewhere.
 */
internal class CampaignSelector(
    context: Application,
    val tracker: ImpressionTracker,
    val ltoCampaignManager: LtoManager,
    val generalPrefs: GeneralStorage,
    val localPrefs: LocalStorage,
    val limitsHolder: LimitsManager,
) {
    /**
     * Kept as a plain Context; it is used for the installed-app relevance check and passed on to
     * the nested-campaign filter.
     */
    val context: Context = context

    /**
     * Holds the whole list last given to setAllCampaigns, not just LTO campaigns. Null means no
     * list has been set, which also makes the fallback list go through the full filter chain
     * instead of answering placements only.
     */
    var ltoCampaigns: List<Campaign>? = null

    /**
     * Searched only after the list in ltoCampaigns is null or finds nothing; an empty list never
     * matches, so the search then returns null.
     */
    var fallbackCampaigns: List<Campaign> = emptyList()

    /**
     * Returns the first campaign in list order that passes, so list order acts as priority;
     * returns null when none pass. With onlyFallback true, and ltoCampaigns set, only placement or
     * LTO spot matches can succeed. With isFallbackRequest false, an inactive LTO campaign is
     * rejected instead of being launched, so a search made this way never starts an offer.
     */
    fun findSuitableCampaign(
        campaigns: List<Campaign>,
        placement: String,
        params: Map<String, Any>?,
        onlyFallback: Boolean,
        isFallbackRequest: Boolean,
    ): CampaignResponse? {

        // Built once per search, so every campaign in one call is checked against the same shared
        // limits.
        val cachedLimits = limitsHolder.buildLimitsModel()

        campaigns.forEach { campaign ->
            if (campaign is UnsupportedCampaign) return@forEach

            // Unsupported campaigns are skipped before this log, so they never show up in it.
            Logger.log("Check campaign: \"${campaign.name}\"")

            // REFERRER FILTER
            val isMatchingReferrer = campaign.info.referrerLimits.isCorresponds(localPrefs.referrer)
            // The referrer check runs before the placement check, so a campaign restricted by
            // referrer is skipped even when its placement matches.
            if (!isMatchingReferrer) {
                Logger.log("Suitable: FALSE - restricted by referrer (=${localPrefs.referrer})")
                return@forEach
            }

            // NESTED CAMPAIGNS FILTER
            if (campaign.nestedCampaigns != null) {
                // Only campaigns that declare nested campaigns are checked here; one whose nested
                // campaigns all fail the filters right now is skipped on every path, placement
                // included.
                val notRestrictedNestedCampaigns = filterNestedNow(campaign)
                if (notRestrictedNestedCampaigns.isEmpty()) {
                    Logger.log("Suitable: FALSE - no active nested products.")
                    return@forEach
                }
            }

            // PURCHASE PRODUCTS FILTER
            val isPurchaseLimitCorresponded =
                campaign.info.purchaseLimits.isCorresponds(tracker.getOwnedProductIds())


            // A placement match returns at once and bypasses all later filters: clicks, statuses,
            // relevance, reward, bonus and impression limits, LTO activation and events. Only
            // product campaigns also need purchase limits; one that fails them is skipped and does
            // not fall through to the event check.
            if (campaign.info.placements.contains(placement)) {
                // only some campaign types are restricted by purchased products on placement
                if (campaign.requiresPurchaseCheck()) {
                    val message = if (isPurchaseLimitCorresponded) {
                        "Suitable: TRUE - on placement."
                    } else {
                        "Suitable: FALSE - restricted by purchased products."
                    }
                    // The same boolean chooses both the log text and the outcome, so the log
                    // always matches what happens next.
                    Logger.log(message)
                    if (isPurchaseLimitCorresponded) {
                        return CampaignResponse(campaign, ImpressionSource.SourceType.PLACEMENT)
                    }
                    return@forEach
                }
                Logger.log("Suitable: TRUE - on placement.")
                return CampaignResponse(campaign, ImpressionSource.SourceType.PLACEMENT)
            }

            // An active offer whose spot equals the requested placement also returns as PLACEMENT,
            // without the purchase check or any later filter. Offers are looked up here by
            // campaign.name.
            if (campaign is ILtoCampaign) {
                val campaignName = campaign.name
                val activeOffer = ltoCampaignManager.activeOffers.find { it.campaignName == campaignName }
                if (activeOffer?.spot == placement) {
                    Logger.log("Suitable: TRUE - on LTO spot.")
                    return CampaignResponse(campaign, ImpressionSource.SourceType.PLACEMENT)
                }
            }

            // From here on only non-placement matches remain, and these are always subject to
            // purchase limits, whatever the campaign type.
            if (!isPurchaseLimitCorresponded) {
                Logger.log("Suitable: FALSE - restricted by purchased products.")
                return@forEach
            }

            // When a remote list exists, the fallback list answers placements only. When
            // ltoCampaigns is null, fallback campaigns continue through the full checks below.
            if (onlyFallback && ltoCampaigns != null) {
                Logger.log("Suitable: FALSE - checked only by placement.")
                return@forEach
            }

            // CLICK LIMITS FILTER
            val currentClickCount = tracker.getClicks(campaign.name, ClickScope.GLOBAL)
            // The click limit is inclusive of its value: with clickLimit 3 and 3 global clicks
            // recorded, the campaign is skipped. A missing limit means no cap.
            val maxClickLimit = campaign.info.clickLimit?.toInt()
            if (maxClickLimit != null && currentClickCount >= maxClickLimit) {
                Logger.log("Suitable: FALSE - campaign click limits reached.")
                return@forEach
            }

            // SUBSCRIPTION FILTER
            val isSubscriptionStatusCorresponded =
                campaign.info.subscriptionStatus.isCorresponded(SubscriptionState.fromValue(localPrefs.subscriptionState))
            // The stored subscription state is converted on each check, so a state change made
            // elsewhere takes effect on the next search.
            if (!isSubscriptionStatusCorresponded) {
                Logger.log("Suitable: FALSE - on subscription status.")
                return@forEach
            }

            // INAPP FILTER
            val isInAppStatusCorresponded =
                campaign.info.inAppStatus.isCorresponded(InAppStatus.fromValue(generalPrefs.inAppStatus))
            // In-app status is read from generalPrefs, while subscription, referrer and
            // authorization come from localPrefs.
            if (!isInAppStatusCorresponded) {
                Logger.log("Suitable: FALSE - on inApp status.")
                return@forEach
            }

            // PAYING FILTER
            val isPayingStatusCorresponded =
                campaign.info.payingStatus.isCorresponded(
                    SubscriptionState.fromValue(localPrefs.subscriptionState),
                    InAppStatus.fromValue(generalPrefs.inAppStatus)
                )
            // The paying filter combines both subscription state and in-app status in one check,
            // separate from the two single filters above.
            if (!isPayingStatusCorresponded) {
                Logger.log("Suitable: FALSE - on paying status.")
                return@forEach
            }

            // AUTHORIZATION FILTER
            val isAuthorizationStatusCorresponded =
                campaign.info.authorizationStatus.isCorresponded(AuthorizationStatus.fromValue(localPrefs.authorizationStatus))
            // Authorization is the last of the status filters; all of them must pass before any
            // counter-based limit is looked at.
            if (!isAuthorizationStatusCorresponded) {
                Logger.log("Suitable: FALSE - on authorization status.")
                return@forEach
            }

            // IS RELEVANT
            val isRelevant = (campaign as? PromoCampaign)?.let { promoCampaign ->
                (promoCampaign.destination as? PromoApp)?.let { app ->
                    !context.isAppInstalled(app.packageName)
                }
            } ?: true // always show if destination type is not Promo App
            // Only a promo campaign whose destination is an app is affected: it is skipped when
            // that package is already installed on the device. Every other campaign counts as
            // relevant.
            if (!isRelevant) {
                Logger.log("Suitable: FALSE - is not relevant.")
                return@forEach
            }

            // REWARD GRANT LIMITS
            val isAllowed = CampaignFilter.isRewardGrantAllowed(campaign, tracker.rewardCounters)
            // Reward limits are delegated to CampaignFilter using the tracker's reward counters
            // for this campaign.
            if (!isAllowed) {
                Logger.log("Suitable: FALSE - reward watched limits reached.")
                return@forEach
            }

            // BONUS LIMITS FILTER
            val bonusGrantCounter = tracker.bonusCounters
            // Each bonus limit is exclusive and keyed by campaign.info.name. For example, a daily
            // limit of 2 with 2 bonuses granted today fails. A null limit in any scope passes that
            // scope.
            val isGlobalBonusCorresponded = campaign.info.bonusGrantLimits.global?.let {
                it.toInt() > bonusGrantCounter.count(campaign.info.name, BonusScope.GLOBAL)
            } ?: true
            val isSessionBonusCorresponded = campaign.info.bonusGrantLimits.session?.let {
                it.toInt() > bonusGrantCounter.count(campaign.info.name, BonusScope.SESSION)
            } ?: true
            val isDailyBonusCorresponded = campaign.info.bonusGrantLimits.daily?.let {
                it.toInt() > bonusGrantCounter.count(campaign.info.name, BonusScope.DAILY)
            } ?: true
            if (!(isGlobalBonusCorresponded && isSessionBonusCorresponded && isDailyBonusCorresponded)) {
                Logger.log("Suitable: FALSE - free bonus limits reached.")
                return@forEach
            }

            // LIMITS MODEL FILTER
            val globalImpressionInterval = cachedLimits.globalIntervalSeconds
            // The time of the most recent impression of any campaign; it is compared against the
            // shared global interval.
            val lastCommonImpression = tracker.lastCommonImpression()
            // The elapsed time must strictly exceed the interval. With 30 seconds configured and
            // the last impression 20 seconds ago, 20000 > 30000 is false and the campaign fails.
            val isGlobalImpressionIntervalCorresponded = globalImpressionInterval?.let {
                System.currentTimeMillis() - lastCommonImpression > it.toMillis
            } ?: true

            val impressionsPerSession = cachedLimits.impressionsPerSession
            // Only impressions from the EVENT source in this session count toward the shared
            // per-session cap; placement and trigger impressions do not.
            val isImpressionsPerSessionCorresponded = impressionsPerSession?.let {
                tracker.getAllPresented(ImpressionSource.SourceType.EVENT, ImpressionScope.SESSION) < it
            } ?: true

            // Type-level limits are only evaluated when both shared limits pass. The combined
            // result is not acted on until after the LTO block, which uses it to decide whether a
            // newly launched offer is shown.
            val fulfilled = isGlobalImpressionIntervalCorresponded && isImpressionsPerSessionCorresponded
            val isGlobalLimitsCorresponded = if (fulfilled) {

                // CAMPAIGN TYPE LIMITS HOLDER
                val campaignType = campaign.type


                // The interstitial interval applies only to INTERSTITIAL campaigns. It is measured
                // from the last impression of that same type, not from the last impression of any
                // type.
                val interstitialInterval = if (campaignType.isDefaultInterstitialCampaign()) {
                    cachedLimits.interstitialIntervalSeconds
                } else {
                    null
                }
                val isInterstitialIntervalCorresponded = interstitialInterval?.let {
                    System.currentTimeMillis() - tracker.lastCommonImpression(campaignType) > it.toMillis
                } ?: true

                // When no limits are configured for this campaign type, this part of the check
                // passes.
                val campaignTypeLimits = cachedLimits.campaignTypeLimits[campaignType]

                val isCampaignTypeCorresponded = if (campaignTypeLimits == null) {
                    true
                } else {
                    // CHECK PRESENTATION LIMITS
                    val typeBySourceTypeCounters = tracker.typeBySourceTypeCounters
                    // Type caps add TRIGGER and EVENT impressions of this type; PLACEMENT
                    // impressions are not counted. For example, a global limit of 5 with 3 event
                    // and 2 trigger impressions gives 5 < 5, which fails.
                    val isLimitGlobalCorresponded = campaignTypeLimits.globalLimit?.let {
                        val trigger = typeBySourceTypeCounters.count(
                            keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.TRIGGER),
                            ImpressionScope.GLOBAL
                        )
                        val event = typeBySourceTypeCounters.count(
                            keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.EVENT),
                            ImpressionScope.GLOBAL
                        )
                        event + trigger < it
                    } ?: true

                    // This is the same sum and exclusive comparison as the global cap, over this
                    // session's counts only.
                    val isLimitPerSessionCorresponded = campaignTypeLimits.sessionLimit?.let {
                        val triggerSession = typeBySourceTypeCounters.count(
                            keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.TRIGGER),
                            ImpressionScope.SESSION
                        )
                        val eventSession = typeBySourceTypeCounters.count(
                            keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.EVENT),
                            ImpressionScope.SESSION
                        )
                        eventSession + triggerSession < it
                    } ?: true

                    // This is the same sum and exclusive comparison as the global cap, over
                    // today's counts only.
                    val isLimitDailyCorresponded = campaignTypeLimits.dailyLimit?.let {
                        val triggerDaily = typeBySourceTypeCounters.count(
                            keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.TRIGGER),
                            ImpressionScope.DAILY
                        )
                        val eventDaily = typeBySourceTypeCounters.count(
                            keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.EVENT),
                            ImpressionScope.DAILY
                        )
                        eventDaily + triggerDaily < it
                    } ?: true

                    // The period cap applies only when both the count and the window length are
                    // set. It counts impressions of this type within the last periodMinutes.
                    val isLimitPeriodCorresponded =
                        if (campaignTypeLimits.periodLimit != null && campaignTypeLimits.periodMinutes != null) {
                            val triggerPeriod = tracker.countImpressionsWithin(
                                keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.TRIGGER),
                                campaignTypeLimits.periodMinutes.toLong()
                            )
                            val eventPeriod = tracker.countImpressionsWithin(
                                keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.EVENT),
                                campaignTypeLimits.periodMinutes.toLong()
                            )
                            val totalInPeriod = eventPeriod + triggerPeriod
                            totalInPeriod < campaignTypeLimits.periodLimit
                        } else {
                            true
                        }

                    // Every temporary limit must be under its cap; an empty tempLimits list
                    // passes.
                    val isExtraLimitsCorresponded = campaignTypeLimits.tempLimits.all {
                        tracker.getTempLimitImpressions(campaignType, it.limitId) < it.impressionsPerPeriod
                    }

                    isLimitGlobalCorresponded &&
                            isLimitPerSessionCorresponded &&
                            isLimitDailyCorresponded &&
                            isLimitPeriodCorresponded &&
                            isExtraLimitsCorresponded
                }

                // Also INTERSTITIAL only: an interstitial must wait this long after the last
                // impression of any reward campaign type.
                val rewardedInterstitialInterval = if (campaignType.isDefaultInterstitialCampaign()) {
                    cachedLimits.rewardedInterstitialIntervalSeconds
                } else {
                    null
                }
                // When no reward impression was ever recorded, 0 is used, so the elapsed time
                // becomes the current epoch millis and the interval passes.
                val lastRewardedInterstitial = tracker.lastImpressionTime(rewardCampaignTypes) ?: 0L
                val isRewardedInterstitialCorresponded = rewardedInterstitialInterval?.let {
                    System.currentTimeMillis() - lastRewardedInterstitial > it.toMillis
                } ?: true

                // All three parts must pass; when the shared limits already failed, the whole
                // result is false.
                isInterstitialIntervalCorresponded && isRewardedInterstitialCorresponded && isCampaignTypeCorresponded
            } else {
                false
            }

            // CAMPAIGN IMPRESSION LIMITS
            val campaignImpressions = tracker.bySourceTypeCounters
            // Per-campaign caps follow the same pattern as the type caps, keyed by campaign.name
            // and summing TRIGGER and EVENT impressions.
            val impressionLimit = campaign.info.impressionLimit
            val isCampaignGlobalCorresponded = impressionLimit.globalLimit?.let {
                val trigger = campaignImpressions.count(
                    keyCampaignWithSourceType(campaign.name, ImpressionSource.SourceType.TRIGGER),
                    ImpressionScope.GLOBAL
                )
                val event = campaignImpressions.count(
                    keyCampaignWithSourceType(campaign.name, ImpressionSource.SourceType.EVENT),
                    ImpressionScope.GLOBAL
                )
                event + trigger < it
            } ?: true
            val isCampaignSessionCorresponded = impressionLimit.sessionLimit?.let {
                val trigger = campaignImpressions.count(
                    keyCampaignWithSourceType(campaign.name, ImpressionSource.SourceType.TRIGGER),
                    ImpressionScope.SESSION
                )
                val event = campaignImpressions.count(
                    keyCampaignWithSourceType(campaign.name, ImpressionSource.SourceType.EVENT),
                    ImpressionScope.SESSION
                )
                event + trigger < it
            } ?: true
            val isCampaignDailyCorresponded = impressionLimit.dailyLimit?.let {
                val trigger = campaignImpressions.count(
                    keyCampaignWithSourceType(campaign.name, ImpressionSource.SourceType.TRIGGER),
                    ImpressionScope.DAILY
                )
                val event = campaignImpressions.count(
                    keyCampaignWithSourceType(campaign.name, ImpressionSource.SourceType.EVENT),
                    ImpressionScope.DAILY
                )
                event + trigger < it
            } ?: true
            // The period cap here also needs both periodLimit and periodInMinutes. The non-null
            // assertions only run after both are checked.
            val isCampaignPeriodCorresponded =
                if (impressionLimit.periodLimit != null && impressionLimit.periodInMinutes != null) {
                    val triggerPeriod = tracker.countImpressionsWithin(
                        keyCampaignWithSourceType(campaign.name, ImpressionSource.SourceType.TRIGGER),
                        campaign.info.impressionLimit.periodInMinutes!!
                    )
                    val eventPeriod = tracker.countImpressionsWithin(
                        keyCampaignWithSourceType(campaign.name, ImpressionSource.SourceType.EVENT),
                        campaign.info.impressionLimit.periodInMinutes!!
                    )
                    eventPeriod + triggerPeriod < campaign.info.impressionLimit.periodLimit!!
                } else {
                    true
                }
            // Computed before the LTO block so that a freshly launched offer can be shown on this
            // same call only when these limits hold.
            val isCampaignLimitsCorresponded = isCampaignGlobalCorresponded &&
                    isCampaignSessionCorresponded &&
                    isCampaignDailyCorresponded &&
                    isCampaignPeriodCorresponded

            // LTO ACTIVATION
            if (campaign is ILtoCampaign) {
                // Active offers are matched here by campaign.name. An active LTO campaign goes
                // past this block to the general limits and the event filter.
                val isActive = ltoCampaignManager.activeOffers.any { it.campaignName == campaign.name }
                if (!isActive) {
                    // For silent searches an inactive offer is never launched and is simply
                    // skipped.
                    if (!isFallbackRequest) {
                        Logger.log("Suitable: FALSE - non active LTO.")
                        return@forEach
                    }
                    // This quick check avoids the fuller search below when no trigger has this id
                    // at all.
                    val trigger = campaign.ltoContext.triggers.firstOrNull { it.id == placement }
                    if (trigger != null) {
                        val eventCounter = tracker.eventCounter
                        // The offer is launched and shown by the first trigger with this id that
                        // passes the check below.
                        val matchedTrigger = campaign.ltoContext.triggers
                            .filter { it.id == placement }
                            .firstOrNull { candidate ->
                                if (!isEventMatched(candidate, eventCounter, params)) return@firstOrNull false

                                // Activation counts are keyed by campaign info name and trigger
                                // id. For example, info name "Sale" with trigger "level_up" gives
                                // "Sale-level_up".
                                val activationKey = "${campaign.info.name}-${candidate.id}"
                                val activationCounter = tracker.ltoCounters
                                // Activation limits are exclusive, as elsewhere: with a limit of 1
                                // and 1 recorded activation, this trigger is passed over.
                                val isActivationGlobalCorresponded = candidate.activationGlobalLimit?.let {
                                    it.toInt() > activationCounter.count(activationKey, CounterScope.GLOBAL)
                                } ?: true
                                val isActivationSessionCorresponded = candidate.activationSessionLimit?.let {
                                    it.toInt() > activationCounter.count(activationKey, CounterScope.SESSION)
                                } ?: true
                                val isActivationDailyCorresponded = candidate.activationDailyLimit?.let {
                                    it.toInt() > activationCounter.count(activationKey, CounterScope.DAILY)
                                } ?: true
                                // The activation period cap needs both fields set and counts
                                // activations under the key within the window.
                                val isActivationPeriodCorresponded =
                                    if (candidate.activationPeriodLimit != null && candidate.activationPeriodInMinutes != null) {
                                        tracker.countActivationsWithin(
                                            activationKey,
                                            candidate.activationPeriodInMinutes!!
                                        ) < candidate.activationPeriodLimit!!
                                    } else {
                                        true
                                    }
                                if (!(isActivationGlobalCorresponded &&
                                            isActivationSessionCorresponded &&
                                            isActivationDailyCorresponded &&
                                            isActivationPeriodCorresponded)
                                ) return@firstOrNull false

                                val sourceType = ImpressionSource.SourceType.TRIGGER
                                // Reward and bonus limits for the trigger are checked under the
                                // TRIGGER source, so they are kept separate from the EVENT limits
                                // of the same id.
                                if (!isRewardLimitCorresponded(candidate, campaign.info.name, sourceType) ||
                                    !isBonusLimitCorresponded(candidate, campaign.info.name, sourceType)
                                ) return@firstOrNull false

                                // Clicks are counted per campaign, trigger id and source. A
                                // missing globalClickLimit means the click count does not block
                                // this trigger.
                                val clicks = tracker.getSourceClicks(
                                    campaign.info.name,
                                    candidate.id,
                                    sourceType,
                                    ClickScope.GLOBAL
                                )
                                candidate.globalClickLimit?.let { it > clicks } ?: true
                            }
                        if (matchedTrigger != null) {
                            // A launch refused by the manager skips the campaign, and the search
                            // moves on to the next one.
                            if (!ltoCampaignManager.launch(campaign, matchedTrigger)) {
                                Logger.log("Suitable: FALSE - lto can't be launched.")
                                return@forEach
                            }
                            Logger.log("Suitable: TRUE - lto launched.")
                            val showOnStart = matchedTrigger.showOnStart
                            val sourceType = ImpressionSource.SourceType.TRIGGER
                            // The trigger's own impression limits are checked only after the
                            // launch, so an offer can start without being shown.
                            val isImpressionAllowed = isImpressionLimitCorresponded(matchedTrigger, campaign.name, sourceType)
                            // Once launched, the offer is returned only if it shows on start and
                            // all impression limits pass. Otherwise the offer stays active, but
                            // the search continues, so a later campaign may be returned from this
                            // same call.
                            if (showOnStart && isGlobalLimitsCorresponded && isCampaignLimitsCorresponded && isImpressionAllowed) {
                                return CampaignResponse(campaign, sourceType)
                            }
                            return@forEach
                        }
                    }
                    // Reached when no trigger has this id or none of them passed, so the inactive
                    // offer stays unlaunched.
                    Logger.log("Suitable: FALSE - on lto trigger.")
                    return@forEach
                }
            }

            // This applies to non-LTO campaigns and to LTO campaigns that are already active.
            if (!isGlobalLimitsCorresponded) {
                Logger.log("Suitable: FALSE - global impression limits reached.")
                return@forEach
            }

            if (!isCampaignLimitsCorresponded) {
                Logger.log("Suitable: FALSE - campaign impressions limits reached.")
                return@forEach
            }

            // LTO IMPRESSIONS PER ACTIVATION
            if (campaign is ILtoCampaign) {
                // This cap is read from the manager's prefs under "impressions." plus offerName,
                // with 0 when absent. For example, a limit of 1 with 1 stored impression fails.
                val impressionPerActivationLimit = campaign.ltoContext.impressionPerActivationLimit
                val isActivationImpressionCorresponded = impressionPerActivationLimit?.let {
                    ltoCampaignManager.ltoPrefs.prefs.getInt("impressions.${campaign.offerName}", 0) < it
                } ?: true
                if (!isActivationImpressionCorresponded) {
                    Logger.log("Suitable: FALSE - lto campaign impressions per activation limits reached.")
                    return@forEach
                }
            }

            // EVENT FILTER
            val eventCounter = tracker.eventCounter
            // At least one event with this id must pass the event match, its impression, reward
            // and bonus limits under the EVENT source, and its click limit. A campaign with no
            // such event is skipped.
            val isEventCorresponded = campaign.info.events
                .filter { it.id == placement }
                .any { event ->
                    if (!isEventMatched(event, eventCounter, params)) return@any false
                    val sourceType = ImpressionSource.SourceType.EVENT
                    if (!(isImpressionLimitCorresponded(event, campaign.info.name, sourceType) &&
                                isRewardLimitCorresponded(event, campaign.info.name, sourceType) &&
                                isBonusLimitCorresponded(event, campaign.info.name, sourceType))
                    ) return@any false
                    val clicks = tracker.getSourceClicks(campaign.info.name, event.id, sourceType, ClickScope.GLOBAL)
                    event.globalClickLimit?.let { it > clicks } ?: true
                }
            if (!isEventCorresponded) {
                Logger.log("Suitable: FALSE - on event.")
                return@forEach
            }

            // Only this path returns EVENT; the earlier returns are PLACEMENT or TRIGGER.
            Logger.log("Suitable: TRUE - on event.")
            return CampaignResponse(campaign, ImpressionSource.SourceType.EVENT)
        }

        // Null means no campaign passed; callers then try the fallback list or give up.
        return null
    }

    /**
     * Limits are per campaign, event id and source type, so the same event id counts separately as
     * a trigger and as an event. Each cap is exclusive and passes when it is null; the period cap
     * needs both of its fields.
     */
    fun isImpressionLimitCorresponded(
        event: Event,
        campaignName: String,
        sourceType: ImpressionSource.SourceType,
    ): Boolean {
        // These per-source counters are separate from the per-campaign bySourceTypeCounters used
        // in the main search.
        val eventImpressions = tracker.bySourceCounters
        val key = keyCampaignWithSource(campaignName, event.id, sourceType)
        val isGlobalCorresponded = event.globalLimit?.let {
            it.toInt() > eventImpressions.count(key, ImpressionScope.GLOBAL)
        } ?: true
        val isSessionCorresponded = event.sessionLimit?.let {
            it.toInt() > eventImpressions.count(key, ImpressionScope.SESSION)
        } ?: true
        val isDailyCorresponded = event.dailyLimit?.let {
            it.toInt() > eventImpressions.count(key, ImpressionScope.DAILY)
        } ?: true
        val isPeriodCorresponded = if (event.periodLimit != null && event.periodInMinutes != null) {
            tracker.countImpressionsWithin(key, event.periodInMinutes!!) < event.periodLimit!!
        } else {
            true
        }
        return isGlobalCorresponded && isSessionCorresponded && isDailyCorresponded && isPeriodCorresponded
    }

    /**
     * Passes when the event's count condition holds in any one of the four scopes. Otherwise both
     * the session position and the in-session event position must match, and a missing
     * eventInSession fails. Parameter matching then applies in both cases.
     */
    fun isEventMatched(event: Event, counter: LimitCounter<EventScope>, params: Map<String, Any>?): Boolean {
        val isCountMatched = CampaignFilter.isCountMatched(counter, event, EventScope.GLOBAL) ||
                CampaignFilter.isCountMatched(counter, event, EventScope.VERSION) ||
                CampaignFilter.isCountMatched(counter, event, EventScope.SESSION) ||
                CampaignFilter.isCountMatched(counter, event, EventScope.DAILY)
        if (!isCountMatched) {
            // otherwise the event must match its position in the session
            val sessionNumber = generalPrefs.prefs.getInt("session_counter", 0)
            val isSessionMatched = event.eventInSession?.session?.let {
                CampaignFilter.isPositionMatched(it, sessionNumber)
            } ?: false
            // This includes the increment made before the search, so the third occurrence of this
            // event in the session gives 3.
            val eventNumber = counter.count(event.id, EventScope.SESSION)
            val isEventPositionMatched = event.eventInSession?.event?.let {
                CampaignFilter.isPositionMatched(it, eventNumber)
            } ?: false
            if (!isSessionMatched || !isEventPositionMatched) {
                return false
            }
        }

        val eventParams = event.params
        // An event without params matches any call. One with params needs non-empty caller params,
        // and every one of its params must match them.
        return if (eventParams.isNullOrEmpty()) {
            true
        } else if (params.isNullOrEmpty()) {
            false
        } else {
            eventParams.all { it.match(params) }
        }
    }

    /**
     * Reward grants are limited per campaign, event id and source in three scopes; each limit is
     * exclusive and there is no period limit.
     */
    fun isRewardLimitCorresponded(
        event: Event,
        campaignName: String,
        sourceType: ImpressionSource.SourceType,
    ): Boolean {
        val rewardCounter = tracker.rewardBySourceCounters
        val key = keyCampaignWithSource(campaignName, event.id, sourceType)
        val isGlobalCorresponded = event.globalRewardLimit?.let {
            it.toInt() > rewardCounter.count(key, RewardScope.GLOBAL)
        } ?: true
        val isSessionCorresponded = event.sessionRewardLimit?.let {
            it.toInt() > rewardCounter.count(key, RewardScope.SESSION)
        } ?: true
        val isDailyCorresponded = event.dailyRewardLimit?.let {
            it.toInt() > rewardCounter.count(key, RewardScope.DAILY)
        } ?: true
        return isGlobalCorresponded && isSessionCorresponded && isDailyCorresponded
    }

    /**
     * This works the same way as the reward limits, but reads the bonus counters for the same key.
     */
    fun isBonusLimitCorresponded(
        event: Event,
        campaignName: String,
        sourceType: ImpressionSource.SourceType,
    ): Boolean {
        val eventBonusCounter = tracker.bonusBySourceCounters
        val key = keyCampaignWithSource(campaignName, event.id, sourceType)
        val isGlobalCorresponded = event.globalBonusLimit?.let {
            it.toInt() > eventBonusCounter.count(key, BonusScope.GLOBAL)
        } ?: true
        val isSessionCorresponded = event.sessionBonusLimit?.let {
            it.toInt() > eventBonusCounter.count(key, BonusScope.SESSION)
        } ?: true
        val isDailyCorresponded = event.dailyBonusLimit?.let {
            it.toInt() > eventBonusCounter.count(key, BonusScope.DAILY)
        } ?: true
        return isGlobalCorresponded && isSessionCorresponded && isDailyCorresponded
    }

    /**
     * Stores the list first, even when it is null; with null, no LTO campaigns are found, so every
     * active offer is skipped. Each active offer is matched to a campaign by offerName, and only
     * campaigns allowed to change while active are applied.
     */
    fun setAllCampaigns(campaigns: List<Campaign>?) {
        this.ltoCampaigns = campaigns
        val ltoCampaignList = campaigns?.filterIsInstance(ILtoCampaign::class.java) ?: emptyList()

        Logger.log("LTO check active offers campaign updates")
        val updatedOffers = ArrayList<LtoInfo>()
        for (info in ltoCampaignManager.activeOffers) {
            val campaign = ltoCampaignList.firstOrNull { it.offerName == info.campaignName }
            if (campaign != null && campaign.ltoContext.canBeUpdatedWhileActive) {
                val launchedTrigger = info.launchedTrigger
                // Priority comes from the trigger that launched the offer. It falls back to the
                // offer's current priority when that trigger is gone or has no priority flag.
                val priorityLaunch = if (launchedTrigger != null) {
                    campaign.ltoContext.triggers.firstOrNull { it.id == launchedTrigger }?.isPriorityLaunch
                        ?: info.hasPriority
                } else {
                    info.hasPriority
                }
                // The end time is recomputed from the original start time, so the offer keeps its
                // activation moment while taking the new duration.
                val updatedInfo = info.copy(
                    campaign = campaign,
                    offerEndTime = LtoManager.getEndTime(campaign, info.startTimeMillis),
                    hasPriority = priorityLaunch,
                )
                val isBadgeSame = info.badgeCreative == updatedInfo.badgeCreative
                val isEndTimeChanged = info.endTimeMillis != updatedInfo.endTimeMillis
                val isPrioritySame = info.hasPriority == updatedInfo.hasPriority
                // The offer is refreshed only when the badge, end time or priority changes;
                // changes to other campaign fields alone are not applied.
                if (isBadgeSame && !isEndTimeChanged && isPrioritySame) {
                    continue
                }
                Logger.log("Update LTO=${updatedInfo.campaignName}")
                updatedOffers.add(updatedInfo)
            } else {
                Logger.log("Skip update LTO=${campaign?.offerName}")
            }
        }

        // With nothing to change, the method returns without persisting or touching the scheduled
        // expiry tasks.
        if (updatedOffers.isEmpty()) {
            Logger.log("LTO no active offer updates")
            return
        }

        val completedOffers = ArrayList<LtoInfo>()
        for (info in updatedOffers) {
            // Offers that are now excluded are removed instead of updated, and they are completed
            // only after the active list is persisted.
            if (ltoCampaignManager.isExcluded(info)) {
                Logger.log("LTO offer ${info.campaignName} will be completed")
                completedOffers.add(info)
                ltoCampaignManager.removeActiveOffer(info)
                continue
            }
            Logger.log("LTO offer ${info.campaignName} will be updated")
            // The manager lock keeps the replace-and-publish sequence together, so subscribers see
            // the updated offer and then the full list copy.
            synchronized(ltoCampaignManager) {
                ltoCampaignManager.activeOffers.removeAll(ReplacedOfferFilter(info))
                ltoCampaignManager.activeOffers.add(info)
                ltoCampaignManager.updatedOffersSubject.onNext(info)
                ltoCampaignManager.activeOffersSubject.onNext(ltoCampaignManager.activeOffers.toList())

                // reschedule the expiration of the updated offer
                ltoCampaignManager.expiryTasks[info.campaignName]?.let {
                    ltoCampaignManager.mainHandler.removeCallbacks(it)
                }
                // When the new end time has already passed, the delay is negative and the handler
                // runs the task without waiting.
                val delay = info.endTimeMillis - System.currentTimeMillis()
                val handler = ltoCampaignManager.mainHandler
                val token = info.campaignName
                val runnable = LtoRunnable(ltoCampaignManager, info)
                // With a campaign name, the task is posted with that name as its token; the
                // runnable is also stored so a later update can cancel it.
                if (token == null) {
                    handler.postDelayed(runnable, delay)
                } else {
                    HandlerCompat.postDelayed(handler, runnable, token, delay)
                }
                ltoCampaignManager.expiryTasks[info.campaignName] = runnable
            }
        }
        // The active offers are persisted once, after all updates, and before any completion
        // callback runs.
        ltoCampaignManager.persistActiveOffers()
        for (info in completedOffers) {
            ltoCampaignManager.onOfferCompleted(info)
        }
    }

    /**
     * The non-silent search: the event is counted, the remote campaigns are searched first and
     * the default ones after them. The impression found, with the nested campaigns that pass the
     * filters now, is kept in the tracker for the tracking calls of its type.
     */
    fun findCampaignImpression(event: String, params: Map<String, Any>?): CampaignImpression? {
        Logger.log("Search campaign for event: \"$event\"")

        // Every scope is incremented before the search, so this occurrence counts toward event
        // counts and in-session positions; this counting is not undone.
        EventScope.entries.forEach { tracker.eventCounter.increment(it, event) }
        var isDefault = false
        // isFallbackRequest is true in both calls, so inactive LTO offers can be launched here.
        // isDefault is set only when the fallback list supplied the result.
        val response = ltoCampaigns?.let { findSuitableCampaign(it, event, params, false, true) }
            ?: findSuitableCampaign(fallbackCampaigns, event, params, true, true)?.also { isDefault = true }
            ?: return null

        val campaign = response.campaign
        // The nested campaigns are filtered again, so the impression carries only those that pass
        // at this moment.
        val filteredNested = filterNestedNow(campaign)
        val impression = CampaignImpression(
            campaign.copyCampaign(filteredNested),
            ImpressionSource(event, response.sourceType),
            isDefault,
            params
        )
        // Each map keeps one impression per key, so a later impression of the same type or name
        // replaces the earlier one.
        tracker.campaignImpressions[campaign.type] = impression
        tracker.impressionsByCampaign[campaign.name] = impression
        // The unfiltered campaign is stored, not the copy held by the impression.
        tracker.nestedCampaigns[campaign.name] = campaign
        return impression
    }

    // The nested campaigns of this campaign that pass the filters with the current statuses and counts.
    private fun filterNestedNow(campaign: Campaign) = CampaignFilter.filterNestedCampaigns(
        campaign,
        context,
        tracker.nestedCampaignCounters,
        tracker.getOwnedProductIds(),
        SubscriptionState.fromValue(localPrefs.subscriptionState),
        InAppStatus.fromValue(generalPrefs.inAppStatus),
        AuthorizationStatus.fromValue(localPrefs.authorizationStatus),
        localPrefs.referrer
    )

    /**
     * isFallbackRequest is false, so no LTO offer is launched; nothing is written to the tracker's
     * impression maps.
     */
    fun getCampaignForEventSilently(event: String, params: Map<String, Any>?): Campaign? {
        Logger.log("Search campaign silently for event: \"$event\"")

        // the event is counted only for the duration of the search
        EventScope.entries.forEach { tracker.eventCounter.increment(it, event) }
        val response = ltoCampaigns?.let { findSuitableCampaign(it, event, params, false, false) }
            ?: findSuitableCampaign(fallbackCampaigns, event, params, true, false)
        // The decrement runs whether or not a campaign was found, restoring the event counts to
        // their values before the call.
        EventScope.entries.forEach { tracker.eventCounter.decrement(it, event) }

        if (response != null) {
            val campaign = response.campaign
            // The caller gets a copy with only the nested campaigns that currently pass; the
            // response's source type is dropped.
            return campaign.copyCampaign(
                filterNestedNow(campaign)
            )
        }
        return null
    }
}

// Only campaigns that sell products are held back by purchase limits on a placement.
private fun Campaign.requiresPurchaseCheck(): Boolean = this is ICampaignWithProducts

/**
 * Gates both the interstitial interval and the rewarded interstitial interval; every other type
 * skips them.
 */
private fun CampaignType.isDefaultInterstitialCampaign(): Boolean = this == CampaignType.INTERSTITIAL
