package campaign

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import app.session.SessionMonitor
import app.session.SessionState
import app.session.whenSessionStarted
import com.talvotix.sdk.core.storage.EventCountersStorage
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.nestedCampaignType
import counter.BonusScope
import counter.ClickScope
import counter.CounterScope
import counter.EventScope
import counter.FrequencyCounter
import counter.GlobalCounter
import counter.ImpressionScope
import counter.LimitCounter
import counter.LtoEventCounter
import counter.NestedScope
import counter.PeriodScope
import counter.ResetAllCounter
import counter.RetryCounter
import counter.RewardScope
import counter.SessionCounter
import counter.WindowCounter
import io.reactivex.subjects.PublishSubject
import lto.LtoStorage
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Manages campaign impressions, including recording, limits checking, and counters.
 */
class ImpressionTracker(
    private val sessionCounter: SessionMonitor,
    private val generalStorage: GeneralStorage,
    private val ltoPrefStorage: LtoStorage,
    counterStorage: EventCountersStorage,
    private val limitsHolder: LimitsManager,
) {
    private val campaignImpressions = mutableMapOf<CampaignType, CampaignImpression>()
    private val eventTimes: MutableMap<Any, Any> = mutableMapOf()
    private val pendingCampaigns: MutableMap<Any, Any> = mutableMapOf()
    private val nestedCampaigns: MutableMap<Any, Any> = mutableMapOf()

    private val impressionLog = CopyOnWriteArrayList<PresentedImpression>()

    private val sessionListeners = CopyOnWriteArrayList<Any>()

    private val impressionTimes = mutableMapOf<String, MutableList<Long>>().withDefault { mutableListOf() }

    private val versionCounters: LimitCounter<EventScope> = LimitCounter(counterStorage)
    private val nameCounters: ResetAllCounter<ImpressionScope, String> = ResetAllCounter(counterStorage)
    private val bySourceTypeCounters: ResetAllCounter<ImpressionScope, String> = ResetAllCounter(counterStorage)
    private val bySourceCounters: ResetAllCounter<ImpressionScope, String> = ResetAllCounter(counterStorage)
    private val sessionFlags: GlobalCounter<ClickScope> = GlobalCounter(counterStorage)
    private val campaignTypeCounters: ResetAllCounter<ImpressionScope, String> = ResetAllCounter(counterStorage)
    private val sourceTypeCounters: ResetAllCounter<ImpressionScope, String> = ResetAllCounter(counterStorage)
    private val sessionLimitCounters: WindowCounter<RewardScope> = WindowCounter(counterStorage)
    private val dailyLimitCounters: WindowCounter<RewardScope> = WindowCounter(counterStorage)
    private val sessionCampaignCounters: FrequencyCounter<BonusScope> = FrequencyCounter(counterStorage)
    private val dailyCampaignCounters: FrequencyCounter<BonusScope> = FrequencyCounter(counterStorage)
    private val nestedCampaignCounters: RetryCounter<NestedScope> = RetryCounter(counterStorage)
    private val keyTypeCounters: ResetAllCounter<ImpressionScope, String> = ResetAllCounter(counterStorage)

    private val globalEventTimes: MutableMap<Any, Any> = mutableMapOf()
    private val periodEventTimes: MutableMap<Any, Any> = mutableMapOf()

    private val mainHandler = Handler(Looper.getMainLooper())

    private val ltoCounters = LtoEventCounter(ltoPrefStorage)

    private val periodCounters = SessionCounter(counterStorage)

    private val purchaseSubject: PublishSubject<Unit> = PublishSubject.create()
    var onPurchaseCallback: (() -> Unit)? = null

    init {
        // The session reset runs on every construction, so each new tracker starts with empty
        // session-scoped counters and timestamp caches.
        resetSessionCounters()
        // Set up daily reset
        scheduleDailyReset()
        handleVersionChange()
        setupSessionListener()
        applyFirstRunMigration()
    }

    /**
     * Counts an impression of the nested campaign bound to the given product.
     */
    fun resetNestedCounters(campaign: Campaign, productId: String) {
        // Only the first nested campaign with a matching productId is counted; if none matches,
        // nothing changes.
        val nestedCampaign = campaign.nestedCampaigns?.find { it.productId == productId }
        if (nestedCampaign != null) {
            val nestedCampaignId = nestedCampaign.name
            // Every NestedScope is bumped together, so session, daily and other nested counts stay
            // in step for one impression.
            NestedScope.entries.forEach { scope ->
                nestedCampaignCounters.increment(scope, nestedCampaignId)
            }
        }
    }

    fun scheduleDailyReset() {
        // Reset immediately if we haven't done it today
        val lastResetTime = generalStorage.prefs.getLong("last_daily_reset_time", 0L)
        // A stored 0 means no reset has ever been recorded. DateUtils.isToday compares against the
        // device's local calendar day, so a reset missed while the app was closed happens here.
        if (lastResetTime == 0L || !DateUtils.isToday(lastResetTime)) {
            resetDailyCounters()
            generalStorage.setLastDailyResetTime(System.currentTimeMillis())
        }

        // Clear any existing scheduled tasks
        mainHandler.removeCallbacksAndMessages(null)

        // Schedule daily reset
        val midnightTask = Runnable {
            resetDailyCounters()
            generalStorage.setLastDailyResetTime(System.currentTimeMillis())
            // The next delay is recomputed from the time the task actually runs, so days that are
            // not 24 hours long still land on local midnight.
            scheduleDailyReset() // Reschedule for next day
        }

        val calendar = Calendar.getInstance()
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // For example, at 22:30 the fields are zeroed to 00:00 today and one day is added, so
            // the delay is about 1.5 hours.
            add(Calendar.DAY_OF_YEAR, 1)
        }

        // Calculate delay until next midnight
        val delay = calendar.timeInMillis - System.currentTimeMillis()
        mainHandler.postDelayed(midnightTask, delay)
    }

    // Check if version has changed and reset version-specific data accordingly
    private fun handleVersionChange() {
        // A zero count marks the first session of the current app version, so VERSION-scoped
        // counts start fresh once per version.
        if (sessionCounter.getStorage().versionSessionCounter == 0) {
            // New session for this version
            versionCounters.reset(EventScope.VERSION)
            nameCounters.reset(ImpressionScope.VERSION)
            bySourceTypeCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())
            bySourceCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())
            campaignTypeCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())
            sourceTypeCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())
            keyTypeCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())

            sessionFlags.reset(ClickScope.VERSION)
        }
    }

    // Reset session-specific data when a new session starts
    private fun setupSessionListener() {
        SessionState.whenSessionStarted { resetSessionCounters() }
    }

    // One-time copy of the global campaign type counters to their nested campaign type keys
    private fun applyFirstRunMigration() {
        val prefs = generalStorage.prefs
        // The flag defaults to true, so the copy runs until disableUpdateEventCounters is called
        // below.
        if (!prefs.getBoolean("update_event_counters", true)) return

        CampaignType.entries.forEach { campaignType ->
            val legacyKey = campaignType.nestedCampaignType ?: return@forEach
            val rawCounterKey = campaignType.rawValue
            val count = campaignTypeCounters.getCount(rawCounterKey, ImpressionScope.GLOBAL)
            // The count is written with setCounter rather than added, so a repeated run writes the
            // same values again instead of doubling them.
            campaignTypeCounters.storage.setCounter(legacyKey, ImpressionScope.GLOBAL.getKey(), count)
        }

        // This runs after the loop, so an exception during the copy leaves the migration to run
        // again on the next construction.
        generalStorage.disableUpdateEventCounters()
    }

    /**
     * Invalidate impression data for the appropriate scopes.
     */
    fun resetSessionCounters() {
        versionCounters.reset(EventScope.SESSION)

        nameCounters.reset(ImpressionScope.SESSION)
        bySourceTypeCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())
        bySourceCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())
        campaignTypeCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())
        sourceTypeCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())
        keyTypeCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())

        sessionFlags.reset(ClickScope.SESSION)

        // The timestamp caches are kept only in memory and are cleared here, so
        // countImpressionsWithin only sees impressions from the current session.
        impressionTimes.clear()
        sessionListeners.clear()

        sessionLimitCounters.reset(RewardScope.SESSION)
        // These families are cleared by matching the scope key inside stored counter keys rather
        // than by a scope reset call.
        dailyLimitCounters.storage.removeCountersContaining(RewardScope.SESSION.getKey())
        sessionCampaignCounters.reset(BonusScope.SESSION)
        dailyCampaignCounters.storage.removeCountersContaining(BonusScope.SESSION.getKey())

        ltoCounters.reset(CounterScope.SESSION)
        nestedCampaignCounters.reset(NestedScope.SESSION)
    }

    /**
     * Invalidate impression data for the appropriate scopes.
     */
    fun resetDailyCounters() {
        versionCounters.reset(EventScope.DAILY)

        nameCounters.reset(ImpressionScope.DAILY)
        bySourceTypeCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())
        bySourceCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())
        campaignTypeCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())
        sourceTypeCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())
        keyTypeCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())

        sessionLimitCounters.reset(RewardScope.DAILY)
        dailyLimitCounters.storage.removeCountersContaining(RewardScope.DAILY.getKey())
        sessionCampaignCounters.reset(BonusScope.DAILY)
        dailyCampaignCounters.storage.removeCountersContaining(BonusScope.DAILY.getKey())

        ltoCounters.reset(CounterScope.DAILY)
        nestedCampaignCounters.reset(NestedScope.DAILY)
    }

    fun getAllKeys(): Set<String> {
        return generalStorage.getPurchProducts() +
                generalStorage.getPurchSubsProducts() +
                generalStorage.getFreeProducts()
    }

    fun recordImpression(type: CampaignType) {
        // If no impression has been stored for this type, nothing is recorded and no counter
        // changes.
        val impression = getImpression(type) ?: return

        // Update counters
        nameCounters.resetAll(impression.getCampaign().name)
        bySourceTypeCounters.resetAll(impression.getKeyCampaignBySourceType())
        bySourceCounters.resetAll(impression.getKeyCampaignBySource())
        campaignTypeCounters.resetAll(impression.getCampaign().type.rawValue)
        sourceTypeCounters.resetAll(impression.getSource().type.rawValue)
        keyTypeCounters.resetAll(impression.getKeyCampaignTypeBySourceType())

        // Remember when this impression was shown
        impressionLog.add(PresentedImpression(impression, System.currentTimeMillis()))

        // Update LTO counter if applicable
        if (impression.getCampaign() is ILtoCampaign && isCountedSource(impression.getSource())) {
            val campaignId = impression.getCampaign().name
            ltoPrefStorage.incrementInt("impressions.$campaignId")
        }

        // Period counters only move for counted sources, the same rule as the LTO counter above.
        if (isCountedSource(impression.getSource())) {
            val globalLimits = limitsHolder.buildLimitsModel().campaignTypeLimits[impression.getCampaign().type]
            globalLimits?.tempLimits?.forEach { tempLimit ->
                val key = "${impression.getCampaign().type.rawValue}-${tempLimit.limitId}"
                PeriodScope.entries.forEach { scope ->
                    periodCounters.increment(scope, key)
                }
            }
        }

        val now = System.currentTimeMillis()

        // Update timestamp caches
        val keyCampaignBySource = impression.getKeyCampaignBySource()
        // With withDefault, getValue returns a fresh list without putting it into the map, so the
        // assignment is what stores the first timestamp.
        impressionTimes[keyCampaignBySource] = impressionTimes.getValue(keyCampaignBySource).apply { add(now) }

        val keyCampaignBySourceType = impression.getKeyCampaignBySourceType()
        impressionTimes[keyCampaignBySourceType] = impressionTimes.getValue(keyCampaignBySourceType).apply { add(now) }

        val keyCampaignTypeBySourceType = impression.getKeyCampaignTypeBySourceType()
        impressionTimes[keyCampaignTypeBySourceType] =
            impressionTimes.getValue(keyCampaignTypeBySourceType).apply { add(now) }
    }

    fun getImpression(type: CampaignType): CampaignImpression? {
        return campaignImpressions[type]
    }

    /**
     * Create an impression object for a campaign
     */
    fun createImpression(
        campaign: Campaign,
        isTestMode: Boolean,
        eventName: String,
        productId: String? = null,
        params: Map<String, Any>? = null,
        pollCampaignName: String? = null
    ): Impression {
        // The campaign's store name is passed on as adSourceName.
        return buildImpression(campaign.type.rawValue, campaign.name, isTestMode, eventName, productId, params, pollCampaignName, campaign.info.storeName)
    }

    fun buildImpression(
        campaignType: String,
        campaignName: String,
        isTestMode: Boolean,
        eventName: String,
        productId: String? = null,
        params: Map<String, Any>? = null,
        pollCampaignName: String? = null,
        adSourceName: String? = null
    ): Impression {
        val globalCount = nameCounters.getCount(campaignName, scope = ImpressionScope.GLOBAL)
        val sessionCount = nameCounters.getCount(campaignName, scope = ImpressionScope.SESSION)

        val globalTypeCount = campaignTypeCounters.getCount(campaignType, scope = ImpressionScope.GLOBAL)
        val sessionTypeCount = campaignTypeCounters.getCount(campaignType, scope = ImpressionScope.SESSION)

        val eventGlobalCount = versionCounters.getCount(eventName, EventScope.GLOBAL)
        val eventSessionCount = versionCounters.getCount(eventName, EventScope.SESSION)

        // The all-sessions count is read straight from preferences and is 0 if the key was never
        // written.
        val sessionCount1 = generalStorage.prefs.getInt("session_counter", 0)

        return Impression(
            name = campaignName,
            isTestMode = isTestMode,
            allTimesCount = globalCount,
            sessionCount = sessionCount,
            allTypesCount = globalTypeCount,
            sessionTypesCount = sessionTypeCount,
            eventName = eventName,
            eventCount = eventGlobalCount,
            eventSessionCount = eventSessionCount,
            allSessionsCount = sessionCount1,
            productId = productId,
            userParams = params,
            pollCampaignName = pollCampaignName,
            adSourceName = adSourceName,
        )
    }

    fun createInAppImpression(productId: String): Impression {
        val isBasicIntegration = generalStorage.prefs.getBoolean("KEY_IS_BASIC_INTEGRATION", false)
        // The basic-integration flag picks both the campaign name and the event name, and all
        // counts are reported as 0.
        val campaignName = if (isBasicIntegration) "baseNoneCampaign" else "externalInAppCampaign"
        return Impression(
            name = campaignName,
            isTestMode = false,
            allTimesCount = 0,
            sessionCount = 0,
            allTypesCount = 0,
            sessionTypesCount = 0,
            eventName = if (isBasicIntegration) "baseNoneEvent" else "externalPurchaseEvent",
            eventCount = 0,
            eventSessionCount = 0,
            allSessionsCount = generalStorage.prefs.getInt("session_counter", 0),
            productId = productId,
            userParams = null,
            pollCampaignName = null,
            adSourceName = null,
        )
    }

    fun createSubscriptionImpression(productId: String): Impression {
        val isBasicIntegration = generalStorage.prefs.getBoolean("KEY_IS_BASIC_INTEGRATION", false)
        val campaignName =
            if (isBasicIntegration) "baseNoneSubscriptionCampaign" else "externalSubscriptionCampaign"
        return Impression(
            name = campaignName,
            isTestMode = false,
            allTimesCount = 0,
            sessionCount = 0,
            allTypesCount = 0,
            sessionTypesCount = 0,
            eventName = if (isBasicIntegration) "baseNoneSubscriptionEvent" else "externalSubscriptionEvent",
            eventCount = 0,
            eventSessionCount = 0,
            allSessionsCount = generalStorage.prefs.getInt("session_counter", 0),
            productId = productId,
            userParams = null,
            pollCampaignName = null,
            adSourceName = null,
        )
    }

    /**
     * Count impressions associated with a key within a certain timeframe.
     * @param key The key to count impressions for.
     * @param minutes The number of minutes to look back.
     */
    fun countImpressionsWithin(key: String, minutes: Long): Int {
        // For example, with minutes = 30 and the time now 10:00, timestamps at or after 9:30 are
        // counted. An unknown key yields 0.
        val times = impressionTimes.getValue(key).sorted()
        val threshold = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes)
        return times.count { it >= threshold }
    }

    /**
     * Get Limit count for the LTO limits.
     */
    fun getPeriodLimitCount(key: String, minutes: Long): Int {
        val keyActivateTime = "activateTime.$key"
        val activateTime = ltoPrefStorage.prefs.getLong(keyActivateTime, 0)
        val endTime = activateTime + TimeUnit.MINUTES.toMillis(minutes)
        // A stored activateTime of 0 means the period never started. Once activateTime plus
        // minutes has passed, the stored count is ignored and 0 is returned.
        if (activateTime > 0 && (endTime > System.currentTimeMillis())) {
            return ltoCounters.getCount(key, CounterScope.PERIOD)
        }
        return 0
    }

    fun onProductPurchased(productId: String) {
        generalStorage.addPurchSubsProduct(productId)
        // Subscribers and the callback are notified before the temp-limit counters for this
        // product are cleared.
        purchaseSubject.onNext(Unit)
        onPurchaseCallback?.invoke()
        resetTempLimits(productId)
    }

    fun resetTempLimits(productId: String) {
        generalStorage.addPurchProductWithDate(productId, System.currentTimeMillis())

        // Each temp limit that includes the product yields one key per CampaignType. With three
        // types and one matching limit, three PERIOD counters are removed.
        val resetKeys = limitsHolder.getLimits()?.tempLimits
            ?.filter { limit ->
                productId in limit.includedProducts
            }
            ?.flatMap { limit ->
                CampaignType.entries.map { type ->
                    "${type.rawValue}-${limit.groupId}" to PeriodScope.PERIOD.getKey()
                }
            }
            ?: emptyList()

        resetKeys.forEach { (key, scope) ->
            periodCounters.storage.removeCounter(key, scope)
        }
    }

    companion object {
        /**
         * Find the most recent impression timestamp for a campaign type,
         * or the most recent one of any type when no type is given.
         */
        fun lastTimestamp(type: CampaignType?, list: List<PresentedImpression>): Long {
            return when (type) {
                // Returns 0L when the list is empty or no impression of the given type exists.
                null -> list.lastOrNull()?.timestamp ?: 0L
                else -> list.findLast { it.impression.getCampaign().type == type }?.timestamp ?: 0L
            }
        }
    }

}
