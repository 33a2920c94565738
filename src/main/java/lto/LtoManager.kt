/*
 * Manages limited-time offers from launch to completion. launch checks a campaign against free
 * spots, tag conflicts, time windows, activation counts, app version, the delay since the last
 * completion and period limits, then startLto records counters and adds an LtoInfo to
 * activeOffers. Each added offer gets a main-thread expiry runnable keyed by campaign name. Every
 * completion path goes through removeActiveOffer and then onOfferCompleted, which clears per-offer
 * prefs and stores the completion time that later gates relaunch. Subjects publish the list and
 * per-offer events, and the list is written to a cache after changes; setup reads that cache, so a
 * save made before setup replaces it.
 */
package lto

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import app.core.Version
import app.core.compare
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.DefaultContentItem
import com.talvotix.sdk.model.ICampaignWithProducts
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.LtoCacheModel
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.Spot
import com.talvotix.sdk.model.Trigger
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.versionName
import campaign.ImpressionTracker
import counter.CounterScope
import counter.LtoEventCounter
import counter.NestedScope
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * ltoPrefs holds the per-offer keys read and written here: "impressions.", "rewards.",
 * "activateTime." and "completeTime." followed by the offer name, or for activateTime also the
 * offer-trigger pair.
 */
internal class LtoManager(
    val context: Application,
    internal val campaignsTracker: ImpressionTracker,
    val ltoPrefs: LtoStorage,
    internal val generalPrefs: GeneralStorage,
    internal val localPrefs: LocalStorage,
) {
    /**
     * startLto matches these by name against the spot name to fill defaultSpotImage; while the
     * list is empty that image is null.
     */
    var allDefaultLtoCampaigns: List<DefaultContentItem> = emptyList()
    /**
     * New subscribers get the latest list; setup, reset, removeActiveOffer and startLto push a
     * fresh copy, but addActiveOffer alone does not.
     */
    val activeOffersSubject: BehaviorSubject<List<LtoInfo>> = BehaviorSubject.create()
    /**
     * Keeps every completed offer and replays all of them to each late subscriber.
     */
    val completedOffersSubject: ReplaySubject<LtoInfo> = ReplaySubject.create()
    val addedOffersSubject: PublishSubject<LtoInfo> = PublishSubject.create()
    val updatedOffersSubject: PublishSubject<LtoInfo> = PublishSubject.create()
    val removedOffersSubject: PublishSubject<LtoInfo> = PublishSubject.create()
    /**
     * Counts activations per CounterScope, both under the offer name and under the "offer-trigger"
     * key built in startLto.
     */
    val activationCounter: LtoEventCounter = LtoEventCounter(ltoPrefs)
    /**
     * Iterators work on a snapshot, so completeOffers and checkAllOffersExpiration can loop while
     * removeActiveOffer changes the list.
     */
    internal val activeOffers = CopyOnWriteArrayList<LtoInfo>()

    private val offersCache: LtoCampaignDatabase = LtoCampaignDatabase(context)

    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One expiry runnable per campaign name; offers without a name all share the null key.
     */
    internal val expiryTasks = HashMap<String?, LtoRunnable>()

    // Numeric prefixes of the dot-separated parts, with trailing zeros dropped.
    private fun parseVersion(versionName: String): MutableList<Int> {
        // Example: " 1.20b.0" loses whitespace, splits into 1, 20b and 0, keeps the digit prefixes
        // 1, 20 and 0, then drops the trailing zero to give [1, 20]. A part with no leading digit
        // vanishes entirely, and take(9) keeps parseInt inside Int range.
        return versionName
            .replace(Regex("\\s"), "")
            .split(".")
            .map { it.takeWhile { it.isDigit() } }
            .filter { it.isNotEmpty() }
            .map { Integer.parseInt(it.take(9)) }
            .toMutableList().also {
                while (it.isNotEmpty() && it.last()==0) it.removeAt(it.lastIndex)
            }
    }

    /**
     * Built once with a reference to this manager; ExpiredFilter is used as a single object, while
     * InstalledAppFilter and VersionRangeFilter are built anew on each isExcluded call.
     */
    internal val subscriptionFilter = SubscriptionStatusFilter(this)
    internal val inAppStatusFilter = InAppStatusFilter(this)
    internal val payingStatusFilter = PayingStatusFilter(this)
    private val authorizationFilter = AuthorizationFilter(this)
    internal val purchaseLimitFilter = PurchaseLimitFilter(this)

    /**
     * True as soon as any filter returns true; any stops there, so the filters after the first
     * match are not called.
     */
    fun isExcluded(offerInfo: LtoInfo): Boolean {
        return listOf(
            ExpiredFilter,
            subscriptionFilter,
            inAppStatusFilter,
            payingStatusFilter,
            authorizationFilter,
            purchaseLimitFilter,
            InstalledAppFilter(this),
            VersionRangeFilter(this)
        ).any { it(offerInfo) }
    }

    /**
     * Emits only the added event; callers that need the list update (setup, startLto) emit it
     * themselves.
     */
    @Synchronized fun addActiveOffer(offer: LtoInfo) {
        activeOffers.add(offer)
        addedOffersSubject.onNext(offer)
        scheduleExpiration(offer)
    }

    private fun scheduleExpiration(offer: LtoInfo) {
        val runnable = LtoRunnable(this, offer)
        // Cancelling the previous runnable for the same name stops a rescheduled offer from
        // expiring twice.
        expiryTasks[offer.campaignName]?.let { mainHandler.removeCallbacks(it) }

        // An end time already past gives a negative delay, so the runnable runs as soon as the
        // main loop reaches it.
        val delay = offer.endTimeMillis - System.currentTimeMillis()
        // With a name, the runnable is posted with the name as its token.
        if (offer.campaignName == null) mainHandler.postDelayed(runnable, delay)
        else HandlerCompat.postDelayed(
            mainHandler,
            runnable,
            offer.campaignName,
            delay
        )

        // Overwrites any earlier entry, so for unnamed offers only the latest runnable is kept
        // here.
        expiryTasks[offer.campaignName] = runnable
    }

    /**
     * Loads the offers cached by the last save and schedules their expiry. An offer whose end
     * time passed while the app was closed expires on the next loop.
     */
    fun setup() {
        // A null load skips the rest; each cached offer goes through addActiveOffer, so it gets an
        // expiry task and an added event, and the list is emitted once at the end.
        offersCache.load()
            ?.let { JsonFacade.fromJson(it, LtoCacheModel::class.java) }
            ?.ltoState?.forEach { addActiveOffer(it) }
        activeOffersSubject.onNext(activeOffers.toList())
    }

    fun reset() {
        // Tasks are cancelled before the list is cleared, so none fires for an offer that is gone.
        stopAllOffersExpirationTracking()
        activeOffers.clear()
        activeOffersSubject.onNext(activeOffers.toList())
        ltoPrefs.reset()
        offersCache.delete()
    }

    /**
     * On return to the foreground: offers that ended in the background complete, the others are
     * scheduled again.
     */
    fun checkAllOffersExpiration() {
        // Expired offers are completed first, so only the survivors are rescheduled.
        completeOffers(ExpiredFilter)
        activeOffers.forEach { scheduleExpiration(it) }
    }

    fun stopAllOffersExpirationTracking() {
        // Removes the callbacks but leaves the map entries; scheduleExpiration later replaces
        // them.
        expiryTasks.values.forEach { mainHandler.removeCallbacks(it) }
    }

    fun subscriptionHandler() = completeOffers(SubscriptionChangeFilter(this))

    fun inAppHandler() = completeOffers(InAppChangeFilter(this))

    fun authorizationHandler() = completeOffers(authorizationFilter)

    fun productPurchasedHandler(productId: String) = completeOffers(ProductPurchaseStopFilter(this, productId))

    /**
     * Counts the reward for every active offer selling the product, then completes the offers
     * whose reward limits are reached.
     */
    fun rewardHandler(productId: String) {
        // Offers with a null campaign are skipped. The increment lands before completeOffers runs,
        // so any check on the stored count made by the filter sees this reward.
        activeOffers.filter { offer -> offer.campaign?.let { getProductIds(it).contains(productId) } ?: false }
            .forEach { ltoPrefs.incrementInt("rewards.${it.campaignName}") }
        completeOffers(NestedRewardFilter(this, productId))
    }

    fun bonusHandler(productId: String) = completeOffers(BonusCampaignFilter(this, productId))

    /**
     * Returns a copy, so later changes do not show in it.
     */
    fun getLimitedOffers(): List<LtoInfo> = activeOffers.toList()

    fun completeOffer(campaignName: String) = completeOffers(CampaignNameFilter(campaignName))

    fun observeLimitedOffers(): Observable<List<LtoInfo>> = activeOffersSubject

    fun observeCompleteOfferEvents(): Observable<LtoInfo> = completedOffersSubject

    fun observeOfferAdded(): Observable<LtoInfo> = addedOffersSubject

    fun observeOfferUpdated(): Observable<LtoInfo> = updatedOffersSubject

    fun observeOfferRemoved(): Observable<LtoInfo> = removedOffersSubject

    @Synchronized fun removeActiveOffer(offer: LtoInfo) {
        activeOffers.removeAll(SameCampaignFilter(offer))
        // The removed event and a list copy are emitted even when no offer matched.
        removedOffersSubject.onNext(offer)
        // Emits a copy, so each emission stays the offers of its time.
        activeOffersSubject.onNext(activeOffers.toList())
    }

    internal fun getProductIds(campaign: ILtoCampaign): Set<String> {
        // Campaigns without products give an empty set, so rewardHandler counts nothing for them.
        return (campaign as? ICampaignWithProducts)?.products?.map { it.productId }?.toSet()
            ?: emptySet()
    }

    fun startLto(
        campaign: ILtoCampaign,
        spotName: String,
        triggerName: String,
        hasPriority: Boolean
    ) {
        // Clearing impressions and rewards lets the new run count from zero.
        ltoPrefs.remove("impressions.${campaign.offerName}")
        ltoPrefs.remove("rewards.${campaign.offerName}")
        val now = System.currentTimeMillis()
        ltoPrefs.putLong("activateTime.${campaign.offerName}", now)
        CounterScope.entries.forEach { counterScope ->
            activationCounter.increment(
                counterScope,
                campaign.offerName
            )
        }

        // Example: offer "Sale" started by trigger "t1" gives the key "Sale-t1", the same token
        // launch builds from trigger.id.
        val key = "${campaign.offerName}-$triggerName"
        CounterScope.entries.forEach { counterScope ->
            activationCounter.increment(
                counterScope,
                key
            )
        }

        // Set only when zero, so it marks the first activation in the trigger period; launch
        // zeroes it when that period has passed.
        if (ltoPrefs.prefs.getLong("activateTime.$key", 0) == 0L) {
            ltoPrefs.putLong("activateTime.$key", now)
        }

        var contentItem = allDefaultLtoCampaigns.firstOrNull { it.name == spotName }
        val newOfferInfo = LtoInfo(
            campaignName = campaign.offerName,
            spot = spotName,
            defaultSpotImage = contentItem?.filename,
            startTimeMillis = now,
            campaign = campaign,
            offerEndTime = getEndTime(campaign, now),
            hasPriority = hasPriority,
            launchedTrigger = triggerName
        )

        // Adding and emitting under the manager lock keeps them together relative to the other
        // synchronized methods.
        synchronized(this) {
            addActiveOffer(newOfferInfo)
            activeOffersSubject.onNext(activeOffers.toList())
        }
    }

    internal fun persistActiveOffers() {
        // Writes on the calling thread; saveActiveOffers moves this call to the io scheduler.
        offersCache.save(LtoCacheModel(activeOffers))
    }

    fun saveActiveOffers() {
        Logger.log("LTO save active offers=${activeOffers.joinToString(transform = CampaignNameSelector)}")
        // The result is not used.
        Single
            .fromCallable { persistActiveOffers() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    fun onOfferCompleted(offerInfo: LtoInfo) {
        Logger.log("LTO onOfferCompleted() offer=${offerInfo.campaignName}")
        // Stops the expiry runnable, so an offer completed early does not run its expiry later.
        expiryTasks[offerInfo.campaignName]?.let { mainHandler.removeCallbacks(it) }
        (offerInfo.campaign as? Campaign)?.nestedCampaigns?.forEach {
            val nestedCampaignName = it.name
            campaignsTracker.nestedCampaignCounters.storage.removeCounter(
                nestedCampaignName,
                NestedScope.ACTIVATION.key
            )
        }

        ltoPrefs.remove("impressions.${offerInfo.campaignName}")
        ltoPrefs.remove("rewards.${offerInfo.campaignName}")
        // Example: an offer ending at 10:00 handled at 10:05 after a stay in the background stores
        // 10:00, so the relaunch delay counts from the real end.
        ltoPrefs.putLong(
            "completeTime.${offerInfo.campaignName}",
            min(System.currentTimeMillis(), offerInfo.endTimeMillis)
        )
        completedOffersSubject.onNext(offerInfo)
    }

    fun completeOffers(predicate: (LtoInfo) -> Boolean) {
        // Matching offers are all removed first and only then completed, so every completed event
        // follows all of the removals; the cache is saved only if something completed.
        val offersToComplete = activeOffers.filter(predicate)
        val completedOffers: MutableList<LtoInfo> = mutableListOf()
        offersToComplete.forEach { offer ->
            Logger.log("LTO complete offer: ${offer.campaignName}")
            removeActiveOffer(offer)
            completedOffers.add(offer)
        }

        completedOffers.forEach { onOfferCompleted(it) }

        if (completedOffers.isNotEmpty()) {
            saveActiveOffers()
        }
    }

    /**
     * Returns true only when an offer was started; each failed check logs its reason and returns
     * false.
     */
    fun launch(campaign: ILtoCampaign, trigger: Trigger): Boolean {
        Logger.log("LTO launch check.")

        val isPriority = trigger.isPriorityLaunch ?: false
        val spots = campaign.ltoContext.spots
        var spot: Spot? = null
        if (spots.isNotEmpty()) {
            val spotNames = activeOffers.map { it.spot}.toSet()
            // Takes the first spot no active offer holds. Only for a priority launch with every
            // spot held, it takes the first spot held by a non-priority offer; example: A held by
            // a priority offer and B by a normal one gives B.
            spot = spots.firstOrNull { !spotNames.contains(it.name) }

            if (isPriority && spot == null) {
                spot = spots.firstOrNull { spot -> activeOffers.any { it.spot == spot.name && it.hasPriority != true } }
            }
        }

        if (spot == null) {
            Logger.log("LTO launch canceled: no available spots.")
            return false
        }

        val ltoTag = campaign.ltoContext.tag.name
        val sameTagConflict =
            activeOffers.filter { it.spot != spot.name }.any { it.campaign?.ltoContext?.tag?.name == ltoTag }
        if (sameTagConflict) {
            Logger.log("LTO launch canceled: has active offer same type:" + campaign.ltoContext.tag.name)
            return false
        }

        // Seconds, with strict comparisons: now equal to startOffset is rejected.
        val currentTime = System.currentTimeMillis() / 1000
        val startOffset = campaign.ltoContext.startTimeLimitSec
        val endOffset = campaign.ltoContext.endTimeLimitSec
        val forcedFinishTime = campaign.ltoContext.forcedFinishTimeSec

        val allowedByTime = (startOffset == null || currentTime > startOffset) &&
        (endOffset == null || currentTime < endOffset) &&
        (forcedFinishTime == null || currentTime < forcedFinishTime)
        if (!allowedByTime) {
            Logger.log("LTO launch canceled: invalid lto launch time.")
            return false
        }

        // A null limit passes; otherwise the limit must exceed the count, so limit 3 with count 3
        // blocks.
        val activationLimitCheck = campaign.ltoContext.activationLimit?.toInt()
            ?.let { it > activationCounter.getCount(campaign.offerName, CounterScope.GLOBAL) } ?: true
        val dailyActivationLimitCheck = campaign.ltoContext.dailyActivationLimit?.toInt()
            ?.let { it > activationCounter.getCount(campaign.offerName, CounterScope.DAILY) } ?: true
        if (!activationLimitCheck || !dailyActivationLimitCheck) {
            Logger.log("LTO launch canceled: on activation limit.")
            return false
        }

        val versionName = context.versionName
        val parsedVersion = ArrayList(parseVersion (versionName))

        // Both bounds are inclusive; a missing bound is not checked.
        campaign.ltoContext.appVersionLimit?.let { versionLimit ->
            val matchesVersionLimit =
                (versionLimit.versionFrom == null || compare(
                    parsedVersion,
                    Version(versionLimit.versionFrom!!).subversions
                ) >= 0) &&
                        (versionLimit.versionTo == null || compare(
                            parsedVersion,
                            Version(versionLimit.versionTo!!).subversions
                        ) <= 0)
            if (!matchesVersionLimit) {
                Logger.log("LTO launch canceled: on app version limits. current=" +
                        Version(context.versionName))
                return false
            }
        }

        // With no completion stored this is 0, so the gap is the full current time and passes any
        // smaller delay; a gap exactly equal to the delay still blocks.
        val lastCompleteTimestamp = ltoPrefs.prefs.getLong("completeTime.${campaign.offerName}", 0)

        if (System.currentTimeMillis() - lastCompleteTimestamp <= campaign.ltoContext.activationDelay) {
            Logger.log("LTO launch canceled: on activation interval.")
            return false
        }

        val periodLimit = campaign.ltoContext.periodLimit

        val now = System.currentTimeMillis()
        val periodStart = periodLimit?.getStartTimeMillis()
        // Strict on both ends of the period; no period passes.
        val periodCheck =  periodLimit?.let { now > it.getStartTimeMillis() && now < it.getEndTimeMillis() } ?: true
        if (!periodCheck) {
            Logger.log("LTO launch canceled: outside activation period.")
            return false
        }

        // Blocks only when the last activation falls inside the current period and the period
        // count has reached the limit; an older activation counts as a past period and passes.
        val activationPeriodCheck = periodLimit?.activationLimit
            ?.let {
                val lastActivateTime = ltoPrefs.prefs.getLong("activateTime.${campaign.offerName}", 0)
                !(lastActivateTime >= periodLimit.getStartTimeMillis() && activationCounter.getCount(
                    campaign.offerName,
                    CounterScope.PERIOD
                ) >= it)
            } ?: true
        if (!activationPeriodCheck) {
            Logger.log("LTO launch canceled: on activations limit per period.")
            return false
        }

        // An activation from before the current period starts a fresh period count.
        val lastActivateTime =
            ltoPrefs.prefs.getLong("activateTime.${campaign.offerName}", 0)
        // Runs only after all checks pass, so startLto increments the period count from zero.
        if (lastActivateTime > 0 && periodStart != null &&  lastActivateTime < periodStart) {
            activationCounter.storage.removeCounter(campaign.offerName, CounterScope.PERIOD.key)
        }

        // Per-trigger period counter expires after the trigger's activation period.
        val triggerToken = "${campaign.offerName}-${trigger.id}"
        val lastTriggerTime = ltoPrefs.prefs.getLong("activateTime.$triggerToken", 0)
        // A null activation period never clears the trigger counter.
        val activation = trigger.activationPeriodInMinutes?.toLong()?.let { TimeUnit.MINUTES.toMillis(it) }
        if (lastTriggerTime > 0 && activation != null &&
            System.currentTimeMillis() > lastTriggerTime + activation
        ) {
            activationCounter.storage.removeCounter(triggerToken, CounterScope.PERIOD.key)
            // Zeroing the stored time lets startLto record a fresh start for the next trigger
            // period.
            ltoPrefs.putLong("activateTime.$triggerToken", 0)
        }

        if (isPriority) {
            Logger.log("LTO startPriorityLto() offer=${campaign.offerName}")
            // Found by spot name, so it is null when the spot was free.
            val completedOffer = activeOffers.firstOrNull { it.spot == spot.name }
            completedOffer?.let {
                Logger.log("LTO complete offer by priority started: completedOffer=${it.campaignName}")
                // The old offer is removed before startLto so the new list no longer holds it, and
                // it is completed after the start so its completed event follows the new offer's
                // added event.
                removeActiveOffer(it)
            }

            startLto(campaign, spot.name, trigger.id,true)

            completedOffer?.let { onOfferCompleted(completedOffer) }
            saveActiveOffers()
            return true
        } else {
            Logger.log("LTO startLto() offer=${campaign.offerName}")
            startLto(campaign, spot.name, trigger.id, false)
            saveActiveOffers()
            return true
        }
    }

    companion object {
        /**
         * Example: now 1,000,000 and duration 3,600,000 give 4,600,000; forcedFinishTimeSec 4,000
         * caps it at 4,000,000; a period with forceStop ending at 3,900,000 gives 3,900,000.
         */
        internal fun getEndTime(campaign: ILtoCampaign, now: Long): Long {
            var endTime = now + campaign.ltoContext.duration
            campaign.ltoContext.forcedFinishTimeSec?.let { endTime = min(endTime, it * 1000) }
            return campaign.ltoContext.periodLimit?.let {
                if (it.forceStop == true) min(endTime, it.getEndTimeMillis())
                else endTime
            } ?: endTime
        }
    }
}
