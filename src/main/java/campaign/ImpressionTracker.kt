package campaign

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import app.session.SessionMonitor
import app.session.whenSessionStarted
import com.talvotix.sdk.core.storage.EventCountersStorage
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.ImpressionSource
import com.talvotix.sdk.model.keyCampaignWithSource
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
import counter.OrdinaryProductScope
import counter.PeriodScope
import counter.ImpressionCounter
import counter.NestedCounter
import counter.RewardScope
import counter.PeriodCounter
import counter.WindowCounter
import io.reactivex.subjects.PublishSubject
import lto.LtoStorage
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Manages campaign impressions, including recording, limits checking, and counters.
 */
internal class ImpressionTracker(
    private val sessionCounter: SessionMonitor,
    private val generalStorage: GeneralStorage,
    private val ltoPrefStorage: LtoStorage,
    counterStorage: EventCountersStorage,
    private val limitsHolder: LimitsManager,
) {
    val campaignImpressions = mutableMapOf<CampaignType, CampaignImpression>()
    val impressionsByCampaign: MutableMap<String, CampaignImpression> = mutableMapOf()
    private val pendingCampaigns: MutableMap<Any, Any> = mutableMapOf()
    val nestedCampaigns: MutableMap<String, Campaign> = mutableMapOf()

    /**
     * Product id of the nested campaign shown by the last nested ads impression of each type.
     */
    val nestedCampaignIds = mutableMapOf<CampaignType, String?>()

    private val impressionLog = CopyOnWriteArrayList<PresentedImpression>()

    private val sessionListeners = CopyOnWriteArrayList<Any>()

    private val impressionTimes = mutableMapOf<String, MutableList<Long>>().withDefault { mutableListOf() }

    val eventCounter: LimitCounter<EventScope> = LimitCounter(counterStorage)
    val nameCounters: ImpressionCounter<ImpressionScope, String> = ImpressionCounter(counterStorage)
    val bySourceTypeCounters: ImpressionCounter<ImpressionScope, String> = ImpressionCounter(counterStorage)
    val bySourceCounters: ImpressionCounter<ImpressionScope, String> = ImpressionCounter(counterStorage)
    val clickCounters: GlobalCounter<ClickScope> = GlobalCounter(counterStorage)
    val campaignTypeCounters: ImpressionCounter<ImpressionScope, String> = ImpressionCounter(counterStorage)
    val sourceTypeCounters: ImpressionCounter<ImpressionScope, String> = ImpressionCounter(counterStorage)
    val rewardCounters: WindowCounter<RewardScope> = WindowCounter(counterStorage)
    val rewardBySourceCounters: WindowCounter<RewardScope> = WindowCounter(counterStorage)
    val bonusCounters: FrequencyCounter<BonusScope> = FrequencyCounter(counterStorage)
    val bonusBySourceCounters: FrequencyCounter<BonusScope> = FrequencyCounter(counterStorage)
    val nestedCampaignCounters: NestedCounter<NestedScope> = NestedCounter(counterStorage)
    val typeBySourceTypeCounters: ImpressionCounter<ImpressionScope, String> = ImpressionCounter(counterStorage)
    val ordinaryProductCounter: GlobalCounter<OrdinaryProductScope> = GlobalCounter(counterStorage)

    private val globalEventTimes: MutableMap<Any, Any> = mutableMapOf()
    private val periodEventTimes: MutableMap<Any, Any> = mutableMapOf()

    private val mainHandler = Handler(Looper.getMainLooper())

    val ltoCounters = LtoEventCounter(ltoPrefStorage)

    private val periodCounters = PeriodCounter(counterStorage)

    val onPurchasedProductsUpdated: PublishSubject<Unit> = PublishSubject.create()
    var onPurchasedProductsChangedCallback: (() -> Unit)? = null

    val storage: GeneralStorage get() = generalStorage

    /**
     * The in-app products bought, without subscriptions and free products.
     */
    val purchasedInAppIds: Set<String> get() = generalStorage.purchProducts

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
    fun incrementNestedCounters(campaign: Campaign, productId: String) {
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
            generalStorage.lastDailyResetTime = System.currentTimeMillis()
        }

        // Clear any existing scheduled tasks
        mainHandler.removeCallbacksAndMessages(null)

        // Schedule daily reset
        val midnightTask = Runnable {
            resetDailyCounters()
            generalStorage.lastDailyResetTime = System.currentTimeMillis()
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
    fun handleVersionChange() {
        // A zero count marks the first session of the current app version, so VERSION-scoped
        // counts start fresh once per version.
        if (sessionCounter.storage.versionSessionCounter == 0) {
            // New session for this version
            eventCounter.reset(EventScope.VERSION)
            nameCounters.reset(ImpressionScope.VERSION)
            bySourceTypeCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())
            bySourceCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())
            campaignTypeCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())
            sourceTypeCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())
            typeBySourceTypeCounters.storage.removeCountersContaining(ImpressionScope.VERSION.getKey())

            clickCounters.reset(ClickScope.VERSION)
        }
    }

    // Reset session-specific data when a new session starts
    private fun setupSessionListener() {
        whenSessionStarted { resetSessionCounters() }
    }

    // One-time copy of the global campaign type counters to their nested campaign type keys
    private fun applyFirstRunMigration() {
        val prefs = generalStorage.prefs
        // The flag defaults to true, so the copy runs until updateEventCounters is set to false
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
        generalStorage.updateEventCounters = false
    }

    /**
     * Invalidate impression data for the appropriate scopes.
     */
    fun resetSessionCounters() {
        eventCounter.reset(EventScope.SESSION)

        nameCounters.reset(ImpressionScope.SESSION)
        bySourceTypeCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())
        bySourceCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())
        campaignTypeCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())
        sourceTypeCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())
        typeBySourceTypeCounters.storage.removeCountersContaining(ImpressionScope.SESSION.getKey())

        clickCounters.reset(ClickScope.SESSION)

        // The timestamp caches are kept only in memory and are cleared here, so
        // countImpressionsWithin only sees impressions from the current session.
        impressionTimes.clear()
        sessionListeners.clear()

        rewardCounters.reset(RewardScope.SESSION)
        // These families are cleared by matching the scope key inside stored counter keys rather
        // than by a scope reset call.
        rewardBySourceCounters.storage.removeCountersContaining(RewardScope.SESSION.getKey())
        bonusCounters.reset(BonusScope.SESSION)
        bonusBySourceCounters.storage.removeCountersContaining(BonusScope.SESSION.getKey())
        ordinaryProductCounter.reset(OrdinaryProductScope.SESSION)

        ltoCounters.reset(CounterScope.SESSION)
        nestedCampaignCounters.reset(NestedScope.SESSION)
    }

    /**
     * Invalidate impression data for the appropriate scopes.
     */
    fun resetDailyCounters() {
        eventCounter.reset(EventScope.DAILY)

        nameCounters.reset(ImpressionScope.DAILY)
        bySourceTypeCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())
        bySourceCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())
        campaignTypeCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())
        sourceTypeCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())
        typeBySourceTypeCounters.storage.removeCountersContaining(ImpressionScope.DAILY.getKey())

        rewardCounters.reset(RewardScope.DAILY)
        rewardBySourceCounters.storage.removeCountersContaining(RewardScope.DAILY.getKey())
        bonusCounters.reset(BonusScope.DAILY)
        bonusBySourceCounters.storage.removeCountersContaining(BonusScope.DAILY.getKey())
        ordinaryProductCounter.reset(OrdinaryProductScope.DAILY)

        ltoCounters.reset(CounterScope.DAILY)
        nestedCampaignCounters.reset(NestedScope.DAILY)
    }

    fun getOwnedProductIds(): Set<String> {
        return generalStorage.purchProducts +
                generalStorage.purchSubsProducts +
                generalStorage.freeProducts
    }

    fun recordImpression(type: CampaignType) {
        // If no impression has been stored for this type, nothing is recorded and no counter
        // changes.
        val impression = getLocalImpression(type) ?: return

        // Update counters
        nameCounters.incrementAll(impression.campaign.name)
        bySourceTypeCounters.incrementAll(impression.keyCampaignBySourceType)
        bySourceCounters.incrementAll(impression.keyCampaignBySource)
        campaignTypeCounters.incrementAll(impression.campaign.type.rawValue)
        sourceTypeCounters.incrementAll(impression.source.type.rawValue)
        typeBySourceTypeCounters.incrementAll(impression.keyCampaignTypeBySourceType)

        // Remember when this impression was shown
        impressionLog.add(PresentedImpression(impression, System.currentTimeMillis()))

        // Update LTO counter if applicable
        if (impression.campaign is ILtoCampaign && isCountedSource(impression.source)) {
            val campaignId = impression.campaign.name
            ltoPrefStorage.incrementInt("impressions.$campaignId")
        }

        // Period counters only move for counted sources, the same rule as the LTO counter above.
        if (isCountedSource(impression.source)) {
            val globalLimits = limitsHolder.buildLimitsModel().campaignTypeLimits[impression.campaign.type]
            globalLimits?.tempLimits?.forEach { tempLimit ->
                val key = "${impression.campaign.type.rawValue}-${tempLimit.limitId}"
                PeriodScope.entries.forEach { scope ->
                    periodCounters.increment(scope, key)
                }
            }
        }

        val now = System.currentTimeMillis()

        // Update timestamp caches
        val keyCampaignBySource = impression.keyCampaignBySource
        // With withDefault, getValue returns a fresh list without putting it into the map, so the
        // assignment is what stores the first timestamp.
        impressionTimes[keyCampaignBySource] = impressionTimes.getValue(keyCampaignBySource).apply { add(now) }

        val keyCampaignBySourceType = impression.keyCampaignBySourceType
        impressionTimes[keyCampaignBySourceType] = impressionTimes.getValue(keyCampaignBySourceType).apply { add(now) }

        val keyCampaignTypeBySourceType = impression.keyCampaignTypeBySourceType
        impressionTimes[keyCampaignTypeBySourceType] =
            impressionTimes.getValue(keyCampaignTypeBySourceType).apply { add(now) }
    }

    fun getLocalImpression(type: CampaignType): CampaignImpression? {
        return campaignImpressions[type]
    }

    /**
     * Create an impression object for a campaign
     */
    fun getImpression(
        campaign: Campaign,
        isDefault: Boolean,
        eventName: String,
        productId: String? = null,
        eventParams: Map<String, Any>? = null,
        creativeId: String? = null
    ): Impression {
        // The campaign's store name is passed on as adSourceName.
        return createImpression(campaign.type.rawValue, campaign.name, isDefault, eventName, productId, eventParams, creativeId, campaign.info.storeName)
    }

    fun createImpression(
        campaignType: String,
        campaignName: String,
        isDefault: Boolean,
        eventName: String,
        productId: String? = null,
        params: Map<String, Any>? = null,
        creativeId: String? = null,
        adSourceName: String? = null
    ): Impression {
        val globalCount = nameCounters.getCount(campaignName, scope = ImpressionScope.GLOBAL)
        val sessionCount = nameCounters.getCount(campaignName, scope = ImpressionScope.SESSION)

        val globalTypeCount = campaignTypeCounters.getCount(campaignType, scope = ImpressionScope.GLOBAL)
        val sessionTypeCount = campaignTypeCounters.getCount(campaignType, scope = ImpressionScope.SESSION)

        val eventGlobalCount = eventCounter.getCount(eventName, EventScope.GLOBAL)
        val eventSessionCount = eventCounter.getCount(eventName, EventScope.SESSION)

        // The all-sessions count is read straight from preferences and is 0 if the key was never
        // written.
        val sessionNumber = generalStorage.prefs.getInt("session_counter", 0)

        return Impression(
            campaignName = campaignName,
            isDefaultConfig = isDefault,
            impressionNumber = globalCount,
            sessionImpressionNumber = sessionCount,
            campaignTypeImpressionNumber = globalTypeCount,
            campaignTypeSessionImpressionNumber = sessionTypeCount,
            eventName = eventName,
            eventNumber = eventGlobalCount,
            sessionEventNumber = eventSessionCount,
            sessionNumber = sessionNumber,
            productId = productId,
            parameters = params?.mapValues { it.value.toString() },
            creativeId = creativeId,
            storeName = adSourceName,
        )
    }

    fun getInAppImpression(productId: String): Impression {
        val isBasicIntegration = generalStorage.prefs.getBoolean("KEY_IS_BASIC_INTEGRATION", false)
        // The basic-integration flag picks both the campaign name and the event name, and all
        // counts are reported as 0.
        val campaignName = if (isBasicIntegration) "baseNoneCampaign" else "externalInAppCampaign"
        return Impression(
            campaignName = campaignName,
            isDefaultConfig = false,
            impressionNumber = 0,
            sessionImpressionNumber = 0,
            campaignTypeImpressionNumber = 0,
            campaignTypeSessionImpressionNumber = 0,
            eventName = if (isBasicIntegration) "baseNoneEvent" else "externalPurchaseEvent",
            eventNumber = 0,
            sessionEventNumber = 0,
            sessionNumber = generalStorage.prefs.getInt("session_counter", 0),
            productId = productId,
            parameters = null,
            creativeId = null,
            storeName = null,
        )
    }

    fun getSubscriptionImpression(productId: String): Impression {
        val isBasicIntegration = generalStorage.prefs.getBoolean("KEY_IS_BASIC_INTEGRATION", false)
        val campaignName =
            if (isBasicIntegration) "baseNoneSubscriptionCampaign" else "externalSubscriptionCampaign"
        return Impression(
            campaignName = campaignName,
            isDefaultConfig = false,
            impressionNumber = 0,
            sessionImpressionNumber = 0,
            campaignTypeImpressionNumber = 0,
            campaignTypeSessionImpressionNumber = 0,
            eventName = if (isBasicIntegration) "baseNoneSubscriptionEvent" else "externalSubscriptionEvent",
            eventNumber = 0,
            sessionEventNumber = 0,
            sessionNumber = generalStorage.prefs.getInt("session_counter", 0),
            productId = productId,
            parameters = null,
            creativeId = null,
            storeName = null,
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
    fun countActivationsWithin(key: String, minutes: Long): Int {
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

    fun saveInAppPurchase(productId: String) {
        generalStorage.addPurchSubsProduct(productId)
        // Subscribers and the callback are notified before the temp-limit counters for this
        // product are cleared.
        onPurchasedProductsUpdated.onNext(Unit)
        onPurchasedProductsChangedCallback?.invoke()
        resetTempLimits(productId)
    }

    fun resetTempLimits(productId: String) {
        generalStorage.addPurchProductWithDate(productId, System.currentTimeMillis())

        // Each temp limit that includes the product yields one key per CampaignType. With three
        // types and one matching limit, three PERIOD counters are removed.
        val resetKeys = limitsHolder.getLimits()?.tempLimits
            ?.filter { limit ->
                productId in limit.getIncludedProducts()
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

    /**
     * The session tracking starts in the foreground: a daily reset missed meanwhile runs and the
     * midnight reset is scheduled again.
     */
    fun startTrackSession() {
        scheduleDailyReset()
    }

    /**
     * In the background the scheduled midnight reset is dropped until the next foreground.
     */
    fun endTrackSession() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Called just before an impression of the type is tracked, so the event reads the counts and
     * the creative of this impression: the impression is recorded.
     */
    fun prepareNextImpressionCreativeId(type: CampaignType) {
        recordImpression(type)
    }

    /**
     * Counts an ads impression of the next nested campaign of the type's campaign, the first one
     * whose nested limits are not reached, and keeps its product id in nestedCampaignIds. The
     * nested counters count the watch once, when its reward is granted (trackRewardGranted).
     */
    fun trackNestedCampaignImpression(type: CampaignType) {
        val impression = getLocalImpression(type) ?: return
        val nestedCampaign = impression.campaign.nestedCampaigns?.firstOrNull { nested ->
            val limits = nested.limits ?: return@firstOrNull true
            listOf(
                limits.global to NestedScope.GLOBAL,
                limits.session to NestedScope.SESSION,
                limits.daily to NestedScope.DAILY,
                limits.activation to NestedScope.ACTIVATION,
            ).all { (limit, scope) -> limit == null || nestedCampaignCounters.getCount(nested.name, scope) < limit }
        }
        nestedCampaignIds[type] = nestedCampaign?.productId
        if (nestedCampaign == null) return
        nameCounters.incrementAll(nestedCampaign.name)
        type.nestedCampaignType?.let { campaignTypeCounters.incrementAll(it) }
    }

    /**
     * Counts a click on the campaign prepared for the type, by its name and by its source. A
     * product click counts as a click on the campaign that offers the product.
     */
    fun trackClick(type: CampaignType, productId: String? = null) {
        val impression = getLocalImpression(type) ?: return
        ClickScope.entries.forEach { scope ->
            clickCounters.increment(scope, impression.campaign.name)
            clickCounters.increment(scope, impression.keyCampaignBySource)
        }
    }

    fun getClicks(campaignName: String, scope: ClickScope): Int =
        clickCounters.getCount(campaignName, scope)

    fun getSourceClicks(campaignName: String, source: String, sourceType: ImpressionSource.SourceType, scope: ClickScope): Int =
        clickCounters.getCount(keyCampaignWithSource(campaignName, source, sourceType), scope)

    fun getAllPresented(sourceType: ImpressionSource.SourceType, scope: ImpressionScope): Int =
        sourceTypeCounters.getCount(sourceType.rawValue, scope)

    fun getTempLimitImpressions(type: CampaignType, limitId: Long): Int =
        periodCounters.getCount("${type.rawValue}-$limitId", PeriodScope.PERIOD)

    /**
     * Time of the last impression of the type, or of any type; 0 when there is none.
     */
    fun lastCommonImpression(type: CampaignType? = null): Long = lastTimestamp(type, impressionLog)

    fun lastImpressionTime(types: Set<CampaignType>): Long? =
        impressionLog.findLast { it.impression.campaign.type in types }?.timestamp

    // Only impressions found by an event or a trigger count toward the LTO and period limits.
    private fun isCountedSource(source: ImpressionSource): Boolean =
        source.type != ImpressionSource.SourceType.PLACEMENT

    // The prepared impression whose campaign offers the product.
    private fun offeringImpression(productId: String): CampaignImpression? =
        campaignImpressions.values.firstOrNull { it.nestedCampaign(productId) != null }

    /**
     * Type of the prepared campaign that offers the product, or null when none does.
     */
    fun purchaseCampaignType(productId: String): CampaignType? = offeringImpression(productId)?.campaign?.type

    fun getPurchaseImpression(productId: String): Impression? {
        val impression = offeringImpression(productId) ?: return null
        return getImpression(
            impression.campaign,
            impression.isDefaultCampaign,
            impression.eventName,
            productId,
            impression.eventParams,
            impression.creativeId
        )
    }

    /**
     * An in-app purchase joins the purchased in-app set and counts for the nested campaign that
     * offered it, like saveInAppPurchase does for subscriptions.
     */
    fun trackInAppPurchase(productId: String) {
        generalStorage.addPurchProduct(productId)
        offeringImpression(productId)?.let { incrementNestedCounters(it.campaign, productId) }
        onPurchasedProductsUpdated.onNext(Unit)
        onPurchasedProductsChangedCallback?.invoke()
        resetTempLimits(productId)
    }

    /**
     * A granted reward joins the free products and counts toward the reward limits of the
     * campaign that offered it, per campaign and per source, and toward its nested campaign.
     */
    fun trackRewardGranted(productId: String) {
        generalStorage.addFreeProduct(productId)
        val impression = offeringImpression(productId) ?: return
        RewardScope.entries.forEach { scope ->
            rewardCounters.increment(scope, impression.campaign.name)
            rewardBySourceCounters.increment(scope, impression.keyCampaignBySource)
        }
        incrementNestedCounters(impression.campaign, productId)
    }

    /**
     * The bonus twin of trackRewardGranted, counted toward the bonus limits.
     */
    fun trackFreeBonusGranted(productId: String) {
        generalStorage.addFreeProduct(productId)
        val impression = offeringImpression(productId) ?: return
        BonusScope.entries.forEach { scope ->
            bonusCounters.increment(scope, impression.campaign.name)
            bonusBySourceCounters.increment(scope, impression.keyCampaignBySource)
        }
        incrementNestedCounters(impression.campaign, productId)
    }

    /**
     * Counts a use of an ordinary product (info, link or cross-promo), per product and toward its
     * nested campaign.
     */
    fun trackOrdinaryProductUsed(productId: String) {
        OrdinaryProductScope.entries.forEach { ordinaryProductCounter.increment(it, productId) }
        offeringImpression(productId)?.let { incrementNestedCounters(it.campaign, productId) }
    }

    /**
     * Forgets the campaigns prepared in this session and the nested products picked for them.
     */
    fun resetSessionProducts() {
        campaignImpressions.clear()
        impressionsByCampaign.clear()
        nestedCampaigns.clear()
        nestedCampaignIds.clear()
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
                else -> list.findLast { it.impression.campaign.type == type }?.timestamp ?: 0L
            }
        }
    }

}
