/*
 * Builds and coordinates a campaign, analytics and purchase tracking client around one
 * Application. The constructor moves old preference keys, builds storages lazily and creates the
 * network-backed helpers in init(), then hooks foreground and background callbacks. initSdk
 * applies the stored context and then the bundled default context on io threads, marks the client
 * initialized and emits initLocalContextEvent. combineLatest joins that event with loaded remote
 * data, so remote campaigns, limits, products, content and features can replace the cached ones
 * and be saved. Public track methods look up the local impression for a campaign type through
 * campaignsTracker and forward events to analyticsTracker, while purchase methods also update
 * counters, offers, features and purchase records. Status setters persist a changed value, notify
 * dependent managers, then emit on their subjects and callbacks.
 */
package com.talvotix.sdk

import app.campaign.AcquisitionCostGetter
import app.campaign.LocalStorageFactory
import app.campaign.AppStorageFactory
import app.campaign.SessionMonitorFactory
import app.campaign.BackgroundCallback
import app.campaign.CampaignUpdateHandlerFactory
import app.campaign.CampaignsContextZipper
import app.campaign.CampaignSelectorFactory
import app.campaign.ContextLoadedHandler
import app.campaign.CounterStorageFactory
import app.campaign.GeneralStorageFactory
import app.campaign.LtoStorageFactory
import app.campaign.StorageChangesFactory
import app.campaign.LtoCampaignManagerFactory
import app.campaign.ImpressionTrackerFactory
import app.campaign.LimitsManagerFactory
import app.campaign.ForegroundCallback
import app.campaign.InitErrorLogger
import app.campaign.PackageAddedReceiver
import app.campaign.SdkRestoreHandler

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

import androidx.annotation.Keep

import app.ads.AdsRevenueTracker

import analytics.tracking.AnalyticsManager

import campaign.AdvertisingIdFetcher
import campaign.CampaignSelector
import campaign.CampaignUpdateHandler
import campaign.CampaignsContextLoader
import campaign.ImpressionTracker
import campaign.ContentFilter
import campaign.LimitsManager
import campaign.UserConfig

import app.core.StorageChanges
import app.core.nameBasedUuid

import com.talvotix.sdk.analytics.EventType
import com.talvotix.sdk.analytics.model.AdsImpressionData
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.CustomAdsImpressionData
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.MoPubImpressionData
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.analytics.model.PurchaseInfo
import com.talvotix.sdk.analytics.model.Transaction
import com.talvotix.sdk.core.storage.AdsRevenueStorage
import com.talvotix.sdk.core.storage.CampaignsStorage
import com.talvotix.sdk.core.storage.EventCountersStorage
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.features.Features
import com.talvotix.sdk.features.FeaturesProvider
import com.talvotix.sdk.features.stored.StoredAppFeatures
import com.talvotix.sdk.handler.IPurchaseVerificationHandler
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignInAppProduct
import com.talvotix.sdk.model.CampaignSubscriptionProduct
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.ContentItem
import com.talvotix.sdk.model.ContextSyncTime
import com.talvotix.sdk.model.DefaultProduct
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.Limits
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.ProductType
import com.talvotix.sdk.model.config.AcquisitionCost
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.isAdsCampaign
import com.talvotix.sdk.model.nestedCampaignType
import com.talvotix.sdk.model.supportNestedAdsCampaigns
import com.talvotix.sdk.model.toMillis
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.network.interceptor.HttpLogInterceptor
import com.talvotix.sdk.network.interceptor.RequestHeaderInterceptor
import com.talvotix.sdk.purchases.PurchaseRecord
import com.talvotix.sdk.purchases.trusted.PeriodType
import com.talvotix.sdk.purchases.trusted.TrustedPurchaseRecord
import com.talvotix.sdk.state.model.RestoreResult
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.loadStringFromFile

import counter.BonusScope
import counter.ClickScope
import counter.EventScope
import counter.ImpressionScope
import counter.OrdinaryProductScope
import counter.RewardScope

import currency.CurrencyRatesController

import features.resolver.FeatureResolver

import connectivity.ConnectivityMonitor

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import app.session.SessionMonitor
import app.session.SessionState
import app.session.SharedState
import app.session.whenBackground
import app.session.whenForeground

import lto.LtoManager
import lto.LtoStorage

import okhttp3.OkHttpClient

import app.purchase.sync.PurchaseSyncManager

import app.network.GaladrielStateRepository
import app.network.StateSyncManager

import app.veldato.StoredAppFeatureRepository
import app.veldato.VeldaToUpdater
import app.veldato.StoredAppFeaturesStorage

/**
 * The constructor is private, so instances come only from createInstance. Construction does real
 * work: the init block reads and writes preferences and may start a context reload, so creating an
 * instance has side effects beyond allocation.
 */
class Talvotix private constructor (
    @JvmField val appContext: Application,
    private val config: TalvotixConfig
){
    companion object {
        /**
         * Keep marks the factory for code shrinkers to retain. Each call builds a new instance and
         * reruns the whole init block; nothing is cached here.
         */
        @Keep
        fun createInstance(appContext: Application, config: TalvotixConfig): Talvotix = Talvotix(appContext, config)
    }

    private var isGdprGranted: Boolean = false
    private var isBasicIntegration: Boolean = false
    private var turnOffGeoIP: Boolean = false
    /**
     * Defaults to true, but only setLoggingEnabled copies a value to Logger.isEnabled; this field
     * alone does not change Logger.
     */
    private var isLoggingEnabled: Boolean = true
    private var mediaSource: MediaSource = MediaSource()
    /**
     * Held only in memory. getAdjustId returns this field, so a new instance reports null until
     * setAdjustId runs, even when generalStorage still holds an id.
     */
    private var adjustId: String? = null
    /**
     * Null until onContextLoaded runs in this instance; stored and default contexts never set it.
     */
    private var contextSyncTime: ContextSyncTime? = null

    /**
     * Each lazy storage or manager is built on first access by a factory that receives this
     * instance. That lets runMigrations in the init block use them before init() has assigned the
     * lateinit helpers. Kotlin's default lazy mode is synchronized, so a concurrent first access
     * builds one value.
     */
    internal val generalStorage: GeneralStorage by lazy(GeneralStorageFactory(this))

    internal val countersStorage: EventCountersStorage by lazy(CounterStorageFactory(this))

    internal val ltoPrefsStorage: LtoStorage by lazy(LtoStorageFactory(this))

    internal val localPrefsStorage: LocalStorage by lazy(LocalStorageFactory(this))

    internal val limitsHolder: LimitsManager by lazy(LimitsManagerFactory(this))

    private val clientProvider: StorageChanges by lazy(StorageChangesFactory(this))

    /**
     * Trackers for interacted campaigns
     */
    internal val campaignsTracker: ImpressionTracker by lazy(ImpressionTrackerFactory(this))

    private val campaignProvider: CampaignSelector by lazy(CampaignSelectorFactory(this))

    /**
     * Holds the serialized campaigns context. setupStoredContext and isConfigLoaded read it,
     * backupContext writes it, and resetAndForceUpdate and resetState delete it.
     */
    private val campaignsStorage: CampaignsStorage by lazy(AppStorageFactory(this))

    internal val ltoCampaignManager: LtoManager by lazy(LtoCampaignManagerFactory(this))

    /**
     * Created eagerly. Its content stays null until a stored, default or remote context sets it,
     * and setupDefaultContext fills it only while getContent() still returns null.
     */
    private val contentProvider: ContentFilter = ContentFilter()

    internal val sessionCounter: SessionMonitor by lazy(SessionMonitorFactory(this))

    internal val campaignUpdateHandler: CampaignUpdateHandler by lazy(CampaignUpdateHandlerFactory(this))

    /**
     * These lateinit helpers are assigned only inside init(), with userConfig set through
     * initConfig. Any use before that call throws UninitializedPropertyAccessException, which is
     * why the init block calls init() before the sandbox and in-app checks.
     */
    private lateinit var currencyController: CurrencyRatesController
    private lateinit var userConfig: UserConfig
    private lateinit var featuresProvider: FeaturesProvider
    private lateinit var storedAppFeaturesProvider: StoredAppFeatureRepository
    private lateinit var authManager: AuthorizationManager
    private lateinit var campaignsLoader: CampaignsContextLoader
    internal lateinit var analyticsTracker: AnalyticsManager
    internal lateinit var stateController: StateSyncManager
    internal lateinit var purchaseTracker: PurchaseSyncManager
    private lateinit var adsInfoController: AdvertisingIdFetcher

    /**
     * Replaced by stored, default or remote contexts. setupDefaultContext writes it only while it
     * is empty, and the two product getters filter it by type.
     */
    private var defaultProducts: List<DefaultProduct> = emptyList()

    /**
     * Volatile, so a value written by updateAdjustCost or updateAppsFlyerCost on one thread is
     * visible on others. It starts as AcquisitionCost.None.
     */
    @Volatile
    @JvmField
    var acquisitionCost: AcquisitionCost = AcquisitionCost.None

    /**
     * Built eagerly from AdsRevenueStorage. trackAdsImpression and trackBaseAdsImpression both ask
     * it whether to send an event, and init() also hands it to CampaignsContextLoader.
     */
    private val adsRevenueAccumulator: AdsRevenueTracker = AdsRevenueTracker(AdsRevenueStorage(appContext))

    /**
     * Used to prevent multiple initialSetup() calls.
     */
    private var isSetup: Boolean = false

    /**
     * Used to receive information about app package installation.
     */
    private var packageAddedReceiver: BroadcastReceiver? = null

    /**
     * Declared above the init block so it already exists when init() passes it to VeldaToUpdater.
     * As a PublishSubject it reaches only observers subscribed at the moment onContextLoaded
     * emits, so later subscribers miss earlier loads.
     */
    private var configLoadedSubject: PublishSubject<Unit> = PublishSubject.create()

    /**
     * Indicates that client was successfully initialized via initSdk().
     */
    private val isInitialized: AtomicBoolean = AtomicBoolean(false)
    /**
     * A BehaviorSubject keeps its last value, so subscribers to observeInitialized that arrive
     * after initSdk finished still get Unit at once. It also gates observeContextLoaded, whose
     * combineLatest emits nothing until initSdk has emitted here. It must be declared above the
     * init block, because init() subscribes to it.
     */
    private val initLocalContextEvent: Subject<Unit> = BehaviorSubject.create()

    fun observeInitialized(): Observable<Unit> {
        return initLocalContextEvent
    }

    /**
     * These PublishSubjects emit on whichever thread runs the matching setter and reach only
     * current subscribers; no value is replayed.
     */
    private val subscriptionStatusChangeSubject: Subject<Unit> = PublishSubject.create()
    private val inAppStatusChangeSubject: Subject<Unit> = PublishSubject.create()
    private val authorizationStatusChangeSubject: Subject<Unit> = PublishSubject.create()
    private val referrerChangeSubject: Subject<Unit> = PublishSubject.create()

    /**
     * These plain callbacks run after the matching subject emits. inAppStatusChangedCallback fires
     * only from the inAppStatus setter and onSubscriptionStatusChanged only from the
     * subscriptionStatus setter; authorization and referrer changes have no callback.
     */
    var inAppStatusChangedCallback: (() -> Unit)? = null
    var onSubscriptionStatusChanged: (() -> Unit)? = null

    /**
     * The order matters. Migrations move old keys before anything reads the new ones, and init()
     * assigns the lateinit helpers. Only after that can checkIsSandboxModeChanged, which may call
     * resetAndForceUpdate, and checkInAppStatusIsActual, whose setter calls featuresProvider, run
     * without an UninitializedPropertyAccessException.
     */
    init {
        SessionState.start(appContext)
        runMigrations()
        init()
        checkIsSandboxModeChanged()
        checkInAppStatusIsActual()

        // Lifecycle hooks are registered last, after all helpers exist; ForegroundCallback and
        // BackgroundCallback each receive this instance.
        whenForeground(ForegroundCallback(this))
        whenBackground(BackgroundCallback(this))
    }

    /**
     * Each migration copies a value from generalStorage to localPrefsStorage and then clears the
     * old location. On a later launch the old key is empty, so the step does nothing.
     */
    private fun runMigrations() {
        migrateAttribution()
        migrateSubscriptionState()
        migrateAuthorizationStatus()
        migrateReferrerId()
        migrateClientIdStoreLocation()
    }

    private fun migrateAttribution() {
        val networkName = generalStorage.prefs.getString("source_network_name", null)
        val campaignName = generalStorage.prefs.getString("source_campaign_name", null)
        val adGroup = generalStorage.prefs.getString("source_ad_group", null)
        val isNetworkExist = !networkName.isNullOrEmpty()
        val isCampaignExist = !campaignName.isNullOrEmpty()
        val isAdGroupExist = !adGroup.isNullOrEmpty()

        // The three attribution strings are joined into one MediaSource when any one of them is
        // non-empty. Example: only source_network_name set to "n" gives MediaSource("n", null,
        // null), and all three old keys are cleared even if some were already empty.
        if (isNetworkExist || isCampaignExist || isAdGroupExist) {
            localPrefsStorage.setMediaSource(MediaSource(networkName, campaignName, adGroup))
            generalStorage.clearSourceNetworkName()
            generalStorage.clearSourceCampaignName()
            generalStorage.clearSourceAdGroup()
        }
    }

    private fun migrateSubscriptionState() {
        val subscriptionState = generalStorage.prefs.getString("subscription_state", null)

        if (!subscriptionState.isNullOrEmpty()) {
            localPrefsStorage.subscriptionState = subscriptionState
            generalStorage.subscriptionState = null
        }
    }

    private fun migrateAuthorizationStatus() {
        val authorizationStatus = generalStorage.prefs.getString("authorization_status", null)

        if (!authorizationStatus.isNullOrEmpty()) {
            localPrefsStorage.authorizationStatus = authorizationStatus
            generalStorage.authorizationStatus = null
        }
    }

    private fun migrateReferrerId() {
        val referrerId = generalStorage.prefs.getString("referrer", null)

        if (!referrerId.isNullOrEmpty()) {
            localPrefsStorage.referrer = referrerId
            generalStorage.referrer = null
        }
    }

    private fun migrateClientIdStoreLocation() {
        val clientId = localPrefsStorage.clientId
        val oldClientId = generalStorage.prefs.getString("client_id", "")!!

        // The old id is copied only when the new slot is empty. If both slots hold ids, the new
        // one wins and the old key is left untouched.
        if (clientId.isEmpty() && oldClientId.isNotEmpty()) {
            localPrefsStorage.clientId = oldClientId
            generalStorage.setClientId("")
        }
    }

    private fun checkInAppStatusIsActual() {
        // Repairs the in-app status from recorded purchases: any entry in purchasedInAppIds forces
        // PURCHASED, which runs the full setter chain once. It never moves the status away from
        // PURCHASED.
        if (campaignsTracker.purchasedInAppIds.isNotEmpty() && inAppStatus != InAppStatus.PURCHASED) {
            inAppStatus = InAppStatus.PURCHASED
        }

    }

    /**
     * Re-registers the package receiver and restarts session, offer-expiry, analytics session and
     * purchase-retry tracking. onAppBackground stops the same pieces.
     */
    fun onAppForeground() {
        Logger.log("onAppForeground()")
        registerReceiver()
        campaignsTracker.startTrackSession()
        ltoCampaignManager.checkAllOffersExpiration()
        analyticsTracker.startSession()
        campaignUpdateHandler.trackCurrentCampaigns()
        purchaseTracker.restartRetryTimer()
    }

    fun onAppBackground() {
        Logger.log("onAppBackground()")
        unregisterReceiver()
        campaignsTracker.endTrackSession()
        ltoCampaignManager.stopAllOffersExpirationTracking()
        analyticsTracker.endSession()
        purchaseTracker.stopPurchaseSeriesInterval()
        // Pending purchases are resent on every move to the background, after the purchase series
        // interval is stopped.
        purchaseTracker.resendPending()
    }

    fun isGdprGranted(): Boolean {
        // Reads generalStorage, not the field of the same name, so the value survives restarts.
        return generalStorage.isGdprGranted
    }

    fun setGdprGranted(isGranted: Boolean) {
        this.isGdprGranted = isGranted
        // Storage is written only when the value differs. Unlike setBasicIntegration and
        // setTurnOffGeoIP, a change here triggers no token reset and no reload.
        if (generalStorage.isGdprGranted != isGranted) {
            generalStorage.isGdprGranted = isGranted
        }
    }

    fun isBasicIntegration(): Boolean {
        return generalStorage.isBasicIntegration
    }

    fun setBasicIntegration(value: Boolean) {
        isBasicIntegration = value
        // An unchanged value returns before touching storage, so the token is reset and refreshed
        // only on a real change.
        if (generalStorage.isBasicIntegration == value) return
        generalStorage.isBasicIntegration = value
        authManager.resetTokenAndForceUpdate()
    }

    fun getTurnOffGeoIP(): Boolean {
        return generalStorage.isGeoIpTurnedOff
    }

    fun setTurnOffGeoIP(isTurnOff: Boolean) {
        turnOffGeoIP = isTurnOff
        // On a change it updates storage and authManager.config, drops the token and starts a
        // context load through update(). userConfig keeps the value it read in initConfig.
        if (generalStorage.isGeoIpTurnedOff == isTurnOff) return
        generalStorage.isGeoIpTurnedOff = isTurnOff
        authManager.config.turnOffGeoIP = isTurnOff
        authManager.resetToken()
        update()
    }

    /**
     * Stored as its string form; the getter maps it back with SubscriptionState.fromValue on every
     * read.
     */
    var subscriptionStatus: SubscriptionState
        get() = SubscriptionState.fromValue(localPrefsStorage.subscriptionState)
        set(value) {
            // String forms are compared, so assigning the current state does nothing. On a change,
            // storage is written first, so this getter already returns the new state while the
            // handlers below run. Offers, features, stored app features and campaign tracking
            // react next, and only then do observers and the callback hear of it.
            if (localPrefsStorage.subscriptionState != value.stringValue) {
                localPrefsStorage.subscriptionState = value.stringValue
                ltoCampaignManager.subscriptionHandler()
                featuresProvider.handleSubscriptionStatusChange()
                storedAppFeaturesProvider.reloadValues()
                campaignUpdateHandler.trackCurrentCampaigns()
                subscriptionStatusChangeSubject.onNext(Unit)
                onSubscriptionStatusChanged?.invoke()
            }
        }

    var inAppStatus: InAppStatus
        get() = InAppStatus.fromValue(generalStorage.inAppStatus)
        /**
         * Only this class can set it. saveInAppPurchase and checkInAppStatusIsActual both set
         * PURCHASED, so here the status only ever moves toward PURCHASED. Unlike the other
         * statuses, it lives in generalStorage.
         */
        private set(value) {
            if (generalStorage.inAppStatus != value.stringValue) {
                generalStorage.setInAppStatus(value.stringValue)
                ltoCampaignManager.inAppHandler()
                featuresProvider.handleInAppStatusChange()
                storedAppFeaturesProvider.reloadValues()
                campaignUpdateHandler.trackCurrentCampaigns()
                inAppStatusChangeSubject.onNext(Unit)
                inAppStatusChangedCallback?.invoke()
            }
        }

    var authorizationStatus: AuthorizationStatus
        get() = AuthorizationStatus.fromValue(localPrefsStorage.authorizationStatus)
        set(value) {
            // Follows the same change-only chain as subscriptionStatus, but has no callback.
            if (localPrefsStorage.authorizationStatus != value.stringValue) {
                localPrefsStorage.authorizationStatus = value.stringValue
                ltoCampaignManager.authorizationHandler()
                featuresProvider.handleAuthorizationStatusChange()
                storedAppFeaturesProvider.reloadValues()
                campaignUpdateHandler.trackCurrentCampaigns()
                authorizationStatusChangeSubject.onNext(Unit)
            }
        }

    var referrerId: String?
        get() = localPrefsStorage.referrer
        set(value) {
            // The nullable strings are compared directly, so null to null counts as no change.
            // Unlike the status setters, this one does not call ltoCampaignManager.
            if (localPrefsStorage.referrer != value) {
                localPrefsStorage.referrer = value
                featuresProvider.handleReferrerChange()
                storedAppFeaturesProvider.reloadValues()
                campaignUpdateHandler.trackCurrentCampaigns()
                referrerChangeSubject.onNext(Unit)
            }
        }

    fun isLoggingEnabled(): Boolean {
        return isLoggingEnabled
    }

    fun setLoggingEnabled(isEnabled: Boolean) {
        // Sets the global Logger flag, so it affects every Logger call, not just this instance.
        isLoggingEnabled = isEnabled
        Logger.isEnabled = isEnabled
    }

    fun isSyncStateEnabled(): Boolean {
        return localPrefsStorage.isSyncStateEnabled
    }

    fun setSyncStateEnabled(value: Boolean) {
        // Only a change to true resets the token and forces an update; turning sync off just
        // stores the flag.
        if (localPrefsStorage.isSyncStateEnabled != value) {
            localPrefsStorage.isSyncStateEnabled = value
            if (value) {
                authManager.resetTokenAndForceUpdate()
            }
        }
    }

    fun getMediaSource(): MediaSource {
        return localPrefsStorage.getMediaSource()
    }

    fun setMediaSource(data: MediaSource) {
        mediaSource = data
        // MediaSource is compared with ==, so an equal value stored earlier skips both the write
        // and the context load.
        if (localPrefsStorage.getMediaSource() == data) return
        localPrefsStorage.setMediaSource(data)
        update()
    }

    fun updateAdjustCost(costAmount: Double?, costType: String?, costCurrency: String?) {
        // Every part may be null. AcquisitionCost.fromAdjust builds the value, and
        // updateAcquisitionCost decides whether anything reloads; the AppsFlyer variant below
        // follows the same path.
        val cost = AcquisitionCost.fromAdjust(
            costAmount,
            costType,
            costCurrency
        )
        updateAcquisitionCost(cost)
    }

    fun updateAppsFlyerCost(costCentsUsd: Long?, costValue: String?, costModel: String?, costCurrency: String?) {
        val cost = AcquisitionCost.fromAppsFlyer(
            costCentsUsd,
            costValue,
            costModel,
            costCurrency
        )
        updateAcquisitionCost(cost)
    }

    private fun updateAcquisitionCost(cost: AcquisitionCost) {
        // A changed cost is always stored, but a load starts only after initialSetup has set
        // isSetup. Before that, the cost simply waits in the field for the update() that
        // initialSetup runs.
        if (acquisitionCost != cost) {
            acquisitionCost = cost
            if (isSetup) update()
        }
    }

    fun getAdjustId(): String? {
        return adjustId
    }

    fun setAdjustId(adjustId: String?) {
        this.adjustId = adjustId
        // The in-memory id is set even for null or empty input. Storage and the token change only
        // for a non-empty id that differs from the stored one; for example, setting "a" twice
        // fetches a token once.
        if (adjustId.isNullOrEmpty() || generalStorage.adjustId == adjustId) return
        generalStorage.adjustId = adjustId
        authManager.resetToken()
        authManager.fetchAuthorizationToken()
    }

    /** Indicates whether client has been initialized. */
    fun isInitialized(): Boolean = isInitialized.get()

    fun getClientId(): String {
        // Sandbox and normal modes keep separate ids, chosen by config.isSandbox; init() fills
        // whichever slot is active.
        return if (config.isSandbox) {
            clientProvider.getClientIdSandbox()
        } else {
            clientProvider.getClientId()
        }
    }

    fun getFirebaseAppInstanceId(): String? {
        return generalStorage.appInstanceId
    }

    fun setFirebaseAppInstanceId(id: String?) {
        // A mapping event is sent only when the id changes to a non-null value; clearing it to
        // null stores null and sends nothing.
        if (generalStorage.appInstanceId != id) {
            generalStorage.appInstanceId = id
            if (id != null) analyticsTracker.sendFirebaseMappingEvent(id)
        }
    }

    fun getLimits(): Limits {
        // Throws IllegalStateException until initSdk has completed. After that, missing limits
        // yield a default Limits() instead of null.
        if (isInitialized())
            return limitsHolder.getLimits() ?: Limits()
        else
            throw IllegalStateException("Can't access limits before client was not initialized.")
    }

    fun getInappProducts(): List<CampaignInAppProduct> {
        if (isInitialized())
            // Keeps consumable and non-consumable defaults. The non-null assertion on type holds
            // because the filter matched one of two enum constants. The same initialization guard
            // as getLimits applies here and in getSubscriptionProducts.
            return defaultProducts.asSequence()
                .filter { it.type == ProductType.CONSUMABLE || it.type == ProductType.NON_CONSUMABLE }
                .map { CampaignInAppProduct(it.productId, it.productContext, null, it.type!!) }
                .toList()
        else throw IllegalStateException("Can't access products before client was not initialized.")
    }

    fun getSubscriptionProducts(): List<CampaignSubscriptionProduct> {
        if (isInitialized())
            return defaultProducts.asSequence()
                .filter { it.type == ProductType.SUBSCRIPTION }
                .map { CampaignSubscriptionProduct(it.productId, it.productContext, null) }
                .toList()
        else throw IllegalStateException("Can't access products before client was not initialized.")
    }

    /**
     * Stored on purchaseTracker; this class keeps no copy.
     */
    var verificationRetryInterval: Long
        get() = purchaseTracker.retryInterval
        set(value) {
            purchaseTracker.retryInterval = value
        }

    val features: Features
        get() = featuresProvider

    val storedAppFeatures: StoredAppFeatures
        get() = storedAppFeaturesProvider

    fun isConfigLoaded(): Boolean {
        // Loads and parses the stored JSON on the calling thread at every call. It is true only
        // when campaignsStorage holds a context that parses to non-null, whether or not a remote
        // load happened in this session.
        val storedContext = campaignsStorage.load()?.let { JsonFacade.fromJson(it, CampaignsContext::class.java) }
        return storedContext != null
    }

    fun getContextSyncTime(): ContextSyncTime? {
        return contextSyncTime
    }

    fun getSessionNumber(): Int {
        return sessionCounter.getCurrentSessionNumber()
    }

    fun setSessionMergeInterval(seconds: Long) {
        // Converts seconds to milliseconds, so 30 becomes 30000. It also marks the merge time as
        // custom; both values live in shared session state, not in this instance.
        val mergeIntervalMillis = TimeUnit.SECONDS.toMillis(seconds)
        SessionState.hasCustomSessionMergePauseTime = true
        SharedState.sessionTracker.sessionMergePauseTime = mergeIntervalMillis
    }

    internal fun getAuthManager(): AuthorizationManager {
        return authManager
    }

    @SuppressLint("CheckResult")
    fun initSdk(complete: () -> Unit) {

        // Calls made after a successful initialization invoke complete at once.
        if (isInitialized()) return complete()
        Logger.log("Init sdk")

        // The stored context is set up first and the default context after it, both on io
        // threads, so the defaults fill only what the stored context left unset. The Completable
        // completes when both actions finish, and any error goes to InitErrorLogger instead of the
        // success callback.
        Completable.fromAction {
            setupStoredContext()
        }
            .subscribeOn(Schedulers.io())
            .andThen(
                Completable.fromAction {
                    setupDefaultContext()
                }
                    .subscribeOn(Schedulers.io())
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.log("Initialization completed")
                // The flag is set before emitting and before calling complete, so complete and
                // initLocalContextEvent observers can call getLimits and the product getters
                // without hitting the initialization guard.
                isInitialized.set(true)
                initLocalContextEvent.onNext(Unit)
                complete.invoke()
            }, InitErrorLogger)

    }

    /**
     * Do default client setup.
     * Repeated calls are ignored.
     */
    fun initialSetup() {
        if (!isSetup) {
            isSetup = true
            // update() runs first, so the context load starts before the session, analytics,
            // offer, advertising-id, currency and state helpers begin. Setting isSetup also lets
            // updateAcquisitionCost trigger loads from now on.
            update()
            sessionCounter.start()
            analyticsTracker.startTracker()
            ltoCampaignManager.setup()
            adsInfoController.startManager()
            currencyController.setup()
            stateController.setup()
        }
    }

    /**
     * Loads campaigns context for the current media source, acquisition cost and ads revenue stats.
     * Main method in SDK, should be used to load campaigns.
     */
    fun update() {
        // Only asks campaignsLoader to load. Results come back through observeLoadedDataUpdates,
        // which observeContextLoaded combines with initLocalContextEvent.
        campaignsLoader.update()
    }

    /**
     * Reset saved context and fetch new.
     */
    fun resetAndForceUpdate() {
        // The stored context is deleted, memory falls back to the bundled defaults, the token is
        // reset, and then a new load starts. The init block calls this when sandbox mode changes.
        campaignsStorage.delete()
        resetCachedConfig()
        authManager.resetToken()
        update()
    }

    /**
     * Observable could be used to detect initial client creation or client id changes.
     */
    fun observeClientChanged(): Observable<String> {
        return clientProvider.onUpdates()
    }

    /**
     * Emits state data, that should be restored.
     */
    fun observeRestoredStateEvent(): Observable<RestoreResult> {
        return stateController.onRestore
    }

    /**
     * Called when a remote context is loaded.
     */
    fun observeConfigLoaded(): Observable<Unit> {
        // Delivers on the main thread, whichever thread onContextLoaded emits from.
        return configLoadedSubject.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Observable to watch for changes of current session number.
     */
    fun observeSessionNumberChanged(): Observable<Int> {
        return this.sessionCounter.notifyCurrentSessionNumberChanged()
    }

    /**
     * Emits signal when the subscription status has updated.
     */
    fun observeSubscriptionStatusChanged(): Observable<Unit> {
        return subscriptionStatusChangeSubject
    }

    /**
     * Emits signal when the in app status has updated.
     */
    fun observeInAppStatusChanged(): Observable<Unit> {
        return inAppStatusChangeSubject
    }

    /**
     * Emits signal when the authorization status has updated.
     */
    fun observeAuthorizationStatusChanged(): Observable<Unit> {
        return authorizationStatusChangeSubject
    }

    /**
     * Emits signal when the referrer id has updated.
     */
    fun observeReferrerChanged(): Observable<Unit> {
        return referrerChangeSubject
    }

    /**
     * Emits signal when an in-app product was purchased.
     */
    fun observePurchasedProductsChanged(): Observable<Unit> {
        return campaignsTracker.onPurchasedProductsUpdated
    }

    fun resetState() {
        // Every listed counter is reset in GLOBAL scope. VERSION scope is reset only for the
        // event, name, impression-grouping and click counters, not for the reward, bonus or
        // ordinary-product counters. In-memory campaigns, limits, products and features are left
        // as they are; resetAndForceUpdate is the method that clears those.
        localPrefsStorage.reset()
        generalStorage.reset()
        campaignsStorage.delete()
        campaignsTracker.eventCounter.reset(EventScope.GLOBAL)
        campaignsTracker.nameCounters.reset(ImpressionScope.GLOBAL)
        campaignsTracker.bySourceTypeCounters.clearCounter(ImpressionScope.GLOBAL)
        campaignsTracker.bySourceCounters.clearCounter(ImpressionScope.GLOBAL)
        campaignsTracker.campaignTypeCounters.clearCounter(ImpressionScope.GLOBAL)
        campaignsTracker.sourceTypeCounters.clearCounter(ImpressionScope.GLOBAL)
        campaignsTracker.typeBySourceTypeCounters.clearCounter(ImpressionScope.GLOBAL)
        campaignsTracker.clickCounters.reset(ClickScope.GLOBAL)
        campaignsTracker.rewardCounters.reset(RewardScope.GLOBAL)
        campaignsTracker.rewardBySourceCounters.clearCounter(RewardScope.GLOBAL)
        campaignsTracker.bonusCounters.reset(BonusScope.GLOBAL)
        campaignsTracker.bonusBySourceCounters.clearCounter(BonusScope.GLOBAL)
        campaignsTracker.ordinaryProductCounter.reset(OrdinaryProductScope.GLOBAL)
        campaignsTracker.eventCounter.reset(EventScope.VERSION)
        campaignsTracker.nameCounters.reset(ImpressionScope.VERSION)
        campaignsTracker.bySourceTypeCounters.clearCounter(ImpressionScope.VERSION)
        campaignsTracker.bySourceCounters.clearCounter(ImpressionScope.VERSION)
        campaignsTracker.campaignTypeCounters.clearCounter(ImpressionScope.VERSION)
        campaignsTracker.sourceTypeCounters.clearCounter(ImpressionScope.VERSION)
        campaignsTracker.typeBySourceTypeCounters.clearCounter(ImpressionScope.VERSION)
        campaignsTracker.clickCounters.reset(ClickScope.VERSION)
        campaignsTracker.resetSessionCounters()
        campaignsTracker.resetSessionProducts()
        analyticsTracker.reset()
        ltoCampaignManager.reset()
        purchaseTracker.reset()
    }

    fun tweakAnalyticsConfig(config: AnalyticsConfiguration) {
        Logger.log("Setup analytics config: $config")
        analyticsTracker.setupConfiguration(config)
    }

    fun resetAnalyticsConfig() {
        Logger.log("Reset analytics config")
        analyticsTracker.resetConfiguration()
    }

    fun getLastImpression(campaign: Campaign, event: String): Impression {
        // When campaignsTracker has a local impression for campaign.type, the passed campaign and
        // event are ignored, and the stored campaign, default flag, event name, params and
        // creative id are used. Otherwise a fresh impression is built from the arguments with no
        // params and no creative id. productId is null in both branches.
        val lastImpression = campaignsTracker.getLocalImpression(campaign.type)
        return if (lastImpression == null) {
            campaignsTracker.getImpression(
                campaign = campaign,
                isDefault = false,
                eventName = event,
                productId = null,
                eventParams = null,
                creativeId = null
            )
        } else {
            campaignsTracker.getImpression(
                campaign = lastImpression.campaign,
                isDefault = lastImpression.isDefaultCampaign,
                eventName = lastImpression.eventName,
                productId = null,
                eventParams = lastImpression.eventParams,
                creativeId = lastImpression.creativeId
            )
        }
    }

    fun getLastImpression(
        type: CampaignType,
        name: String,
        event: String,
        parameters: Map<String, String>? = null,
        creativeId: String?
    ): Impression {
        // Builds an impression straight from the arguments without looking up any stored one. It
        // is never marked default and has no product id or store name.
        return campaignsTracker.createImpression(type.rawValue, name, false, event, null, parameters, creativeId, null)
    }

    fun subscribeCampaignUpdates(campaignName: String): Observable<Campaign> {
        return campaignUpdateHandler.subscribeUpdates(campaignName)
    }

    fun unsubscribeCampaignUpdates(campaignName: String) {
        campaignUpdateHandler.unsubscribeUpdates(campaignName)
    }

    /**
     * Read from ltoCampaignManager on every access; nothing is cached.
     */
    val limitedOffers: List<LtoInfo>
        get() = ltoCampaignManager.getLimitedOffers()

    fun completeOffer(campaignName: String) {
        ltoCampaignManager.completeOffer(campaignName)
    }

    fun observeLimitedOffers(): Observable<List<LtoInfo>> {
        return ltoCampaignManager.observeLimitedOffers()
    }

    fun observeCompleteOfferEvents(): Observable<LtoInfo> {
        return ltoCampaignManager.observeCompleteOfferEvents()
    }

    fun observeOfferAdded(): Observable<LtoInfo> {
        return ltoCampaignManager.observeOfferAdded()
    }

    fun observeOfferUpdated(): Observable<LtoInfo> {
        return ltoCampaignManager.observeOfferUpdated()
    }

    fun observeOfferRemoved(): Observable<LtoInfo> {
        return ltoCampaignManager.observeOfferRemoved()
    }

    fun hasProcessedPurchase(product: String): Boolean {
        // True only for ids present in campaignsTracker.purchasedInAppIds; the same set drives
        // checkInAppStatusIsActual.
        return campaignsTracker.purchasedInAppIds.contains(product)
    }

    fun getContentList(groupKey: String, contentKey: String, tags: List<String> = emptyList()): List<ContentItem> {
        return contentProvider.getContentList(groupKey, contentKey, tags)
    }

    fun getEarliestContent(groupKey: String, contentKey: String): ContentItem? {
        // A single item is returned whatever its tags. With several items, the first tagged
        // "earliest" wins, and an empty list or no tagged item gives null. getLatestContent
        // applies the same rule with "latest".
        val content = contentProvider.getContentList(groupKey, contentKey, emptyList())
        return when {
            content.size == 1 -> content.first()
            else -> content.find { it.tags.contains("earliest") }
        }
    }

    fun getLatestContent(groupKey: String, contentKey: String): ContentItem? {
        val content = contentProvider.getContentList(groupKey, contentKey, emptyList())
        return when {
            content.size == 1 -> content.first()
            else -> content.find { it.tags.contains("latest") }
        }
    }

    fun exchangeCurrency(currency: String, value: Double): Double? {
        // Returns value divided by the rate. Rates are looked up in the fetched table first and
        // the custom table second. Example: value 100 with rate "4" gives 25.0, while the rate
        // "abc" fails to parse and "0" or "-2" are rejected; each of those returns null with an
        // error log.
        if (!config.enableCurrencyExchange) {
            Logger.logError("Can't perform exchange for $currency. Currency exchanger was disabled.")
            return null
        }
        val currencyRate =
            currencyController.rates[currency] ?: currencyController.customRates[currency]
        return when (currencyRate) {
            null -> Logger.logError("Can't find currency rate for $currency").let { null }
            else -> {
                Logger.log("Currency rate for $currency is $currencyRate")
                try {
                    currencyRate.toDouble()
                } catch (e: NumberFormatException) {
                    Logger.logError("Currency rate for $currency has incorrect number format: $currencyRate}")
                    null
                }.let { currencyRateValue ->
                    when {
                        currencyRateValue == null -> null
                        currencyRateValue <= 0 -> Logger.logError("Currency rate for $currency has incorrect value: $currencyRateValue")
                            .let { null }
                        else -> value / currencyRateValue
                    }
                }
            }
        }
    }

    fun setGameMode(mode: String?) {
        analyticsTracker.setGameMode(mode)
    }

    fun setGameMaxLevel(maxLevel: Int?) {
        analyticsTracker.setGameMaxLevel(maxLevel)
    }

    fun setGameLevel(level: Int?) {
        analyticsTracker.setGameLevel(level)
    }

    /**
     * Sends a mailing status mapping event for the given email.
     */
    fun setUserEmail(email: String) {
        analyticsTracker.sendMailingStatusMappingEvent(email)
    }

    /**
     * Saves the provider authorization and forces a token refresh and context update.
     */
    fun authorizeUser(provider: String, token: String) {
        stateController.authorizeUser(provider, token)
    }
    
    /**
     * Saves current state. Fails when state synchronization is disabled or a restore is pending.
     */
    fun saveState(weight: Int?, callback: (Result<Boolean>) -> Unit) {
        stateController.saveState(weight, callback)
    }

    /**
     * Restores current state if available.
     */
    fun restoreState(weight: Int?, callback: (Result<Boolean>) -> Unit) {
        stateController.restoreState(weight, false, callback)
    }

    /**
     * Searches a campaign for the event.
     * @param event event name to search.
     * @param params optional parameters for search.
     * @param silent if true, the search is not counted as an event and no impression is prepared.
     * @return campaign found for specified event, null otherwise.
     */
    fun campaign(event: String, params: Map<String, Any>? = null, silent: Boolean = false): Campaign? {
        // Silent lookups skip findCampaignImpression, so they neither prepare an impression nor
        // record default campaign types. A non-silent hit on a default campaign adds its type to
        // userConfig.campaignTypes.
        return when (silent) {
            true -> campaignProvider.getCampaignForEventSilently(event, params)
            false -> {
                val impression = campaignProvider.findCampaignImpression(event, params)
                if (impression != null && impression.isDefaultCampaign) {
                    onDefaultCampaignProvided(impression.campaign.type)
                }
                impression?.campaign
            }
        }
    }

    /**
     * Checks whether the campaign would be found for the event.
     * @param campaignName campaign name to search.
     * @return true if the campaign found for specified event has this name.
     */
    fun isCampaignAvailableFor(campaignName: String, event: String, params: Map<String, Any>? = null): Boolean {
        Logger.log("Check if campaign \"$campaignName\" available for event: \"$event\"")
        // Uses the silent lookup, so checking availability is not counted as an event. A null
        // result compares unequal to any name and gives false.
        return campaignProvider.getCampaignForEventSilently(event, params)?.name == campaignName
    }

    /**
     * Tracks a custom session event.
     * Event names should be 1 to 90 characters of lowercase letters, digits or underscores,
     * start with a letter and end with a letter or digit; other names produce a warning.
     */
    fun trackCustomEvent(event: String, params: Map<String, Any>? = null) {
        analyticsTracker.sendEvent(event, params)
    }

    /**
     * Broadcast about showing campaign that specified by [CampaignType].
     * @param type Main condition to pick campaign. If multiple campaigns of specified type exists, specific campaign will be selected using other filters.
     */
    fun trackImpression(type: CampaignType) {
        // Prepares the next creative id for this type before trackCampaign builds the event from
        // the local impression of the same type. Nested campaigns are sent too.
        campaignsTracker.prepareNextImpressionCreativeId(type)
        trackCampaign(EventType.IMPRESSION, type)
    }

    /**
     * Tracks impression of the parent campaign without its nested campaigns.
     */
    fun trackParentCampaignImpression(type: CampaignType) {
        campaignsTracker.prepareNextImpressionCreativeId(type)
        trackCampaign(EventType.IMPRESSION, type, shouldTrackNested = false)
    }

    /**
     * Tracks impressions of the nested campaigns for the given products.
     */
    fun trackProductsImpression(type: CampaignType, productIds: List<String>) {
        // Only nested campaigns whose productId is in productIds are sent, and unknown ids are
        // skipped silently. The parent campaign itself gets no event.
        val campaign = campaignsTracker.getLocalImpression(type)
        if (campaign == null) {
            Logger.logError("Can't track nested products impression. Associated campaign for type $type was not found.")
            return
        }
        trackNestedCampaigns(EventType.IMPRESSION, campaign, productIds)
    }

    /**
     * Broadcast about showing ads event with specific [AdsImpressionData].
     * @param type Ads campaign type used to pick campaign.
     */
    fun trackAdsImpression(type: CampaignType, data: AdsImpressionData) {
        // The checks run in order. A non-ads type or unknown impression data logs an error and
        // returns, while a false from shouldTrackBy returns without logging. The resolved origin
        // type, not the argument, decides which path runs.
        if (!type.isAdsCampaign()) {
            Logger.logError("Can't track ads impression. Invalid campaign type: $type")
            return
        }

        val originAdsType = resolveOriginAdsCampaignType(type)
        val eventType = when (data) {
            is ApplovinImpressionData -> EventType.APPLOVIN_ADS_IMPRESSION
            is IronSourceImpressionData -> EventType.IRON_SOURCE_ADS_IMPRESSION
            is CustomAdsImpressionData -> EventType.CUSTOM_ADS_IMPRESSION
            is MoPubImpressionData -> EventType.MOPUB_ADS_IMPRESSION
            else -> null
        }
        if (eventType == null) {
            Logger.logError("Can't track ads impression. Unknown impression data: $data")
            return
        }
        val shouldTrack = adsRevenueAccumulator.shouldTrackBy(data)
        if (!shouldTrack) return

        // Types that support nested ads campaigns call
        // campaignsTracker.trackNestedCampaignImpression and then send the event under the nested
        // campaign. Other types prepare a creative id and send the event under the parent.
        if (originAdsType.supportNestedAdsCampaigns) {
            campaignsTracker.trackNestedCampaignImpression(originAdsType)
            trackNestedAdsCampaignImpression(originAdsType, eventType, data)
        } else {
            campaignsTracker.prepareNextImpressionCreativeId(originAdsType)
            trackAdsCampaignEvent(eventType, originAdsType, data)
        }
    }

    /**
     * Broadcast about showing ads event with specific [AdsImpressionData] for applications with basic integration enabled.
     *
     * @param data: Basic or empty impression data
     */
    fun trackBaseAdsImpression(data: AdsImpressionData) {
        // Without basic integration this only warns; the event is still sent.
        if (!generalStorage.isBasicIntegration) {
            Logger.logWarning("trackBaseAdsImpression is intended for basic integration only. Use trackAdsImpression(type, data) instead.")
        }

        val eventType = when (data) {
            is ApplovinImpressionData -> EventType.APPLOVIN_ADS_IMPRESSION
            is IronSourceImpressionData -> EventType.IRON_SOURCE_ADS_IMPRESSION
            is CustomAdsImpressionData -> EventType.CUSTOM_ADS_IMPRESSION
            is MoPubImpressionData -> EventType.MOPUB_ADS_IMPRESSION
            else -> null
        }
        if (eventType == null) {
            Logger.logError("Can't track base ads impression. Unknown impression data: $data")
            return
        }
        val shouldTrack = adsRevenueAccumulator.shouldTrackBy(data)
        if (!shouldTrack) return

        // No campaign is looked up. The event uses a placeholder Impression with fixed names and
        // zero counters, plus the session number read from the tracker's session_counter
        // preference, which defaults to 0.
        analyticsTracker.sendAdsImpressionEvent(
            eventType,
            Impression(
                "baseNoneCampaign",
                false,
                0,
                0,
                0,
                0,
                "baseNoneEvent",
                0,
                0,
                campaignsTracker.storage.prefs.getInt("session_counter", 0),
                null,
                null,
                null,
                null,
            ),
            data,
        )
    }

    /**
     * Same as [trackAdsImpression] for custom ads impression data.
     */
    fun trackCustomAdsImpression(type: CampaignType, data: CustomAdsImpressionData) {
        trackAdsImpression(type, data)
    }

    /**
     * Broadcast about showing campaign that specified by [CampaignType] failed.
     * @param type Main condition to pick campaign. If multiple campaigns of specified type exists, specific campaign will be selected using other filters.
     * @param reason Reason of impression failure.
     */
    fun trackImpressionFail(type: CampaignType, reason: String) {
        // The reason goes in a reason parameter. Because this is not an IMPRESSION event, nested
        // campaigns are not tracked.
        val params = mapOf("reason" to reason)
        trackCampaign(EventType.IMPRESSION_FAIL, type, parameters = params)
    }

    /**
     * Broadcast about click made by user to campaign specified by [CampaignType].
     * @param type Main condition to pick campaign. If multiple campaigns of specified type exists, specific campaign will be selected using other filters.
     */
    fun trackClick(type: CampaignType) {
        // The click counter is updated even when trackCampaign then finds no local impression and
        // logs an error.
        campaignsTracker.trackClick(type)
        trackCampaign(EventType.CLICK, type)
    }

    /**
     * Broadcast about click made by user to campaign specified by [CampaignType].
     * @param type Main condition to pick campaign. If multiple campaigns of specified type exists, specific campaign will be selected using other filters.
     * @param productId Product id that was clicked.
     */
    fun trackProductClick(type: CampaignType, productId: String) {
        campaignsTracker.trackClick(type, productId)
        trackCampaign(EventType.CLICK, type, productId = productId)
    }

    /**
     * Broadcast about click made by user to one of the ads campaigns.
     * @param type Ads campaign type used to pick campaign.
     */
    fun trackAdsClick(type: CampaignType) {
        if (!type.isAdsCampaign()) {
            Logger.logError("Can't track ads click event. Invalid campaign type: $type")
            return
        }

        // For rewarded and mixed types, the click is counted and sent under whichever of those
        // four types was shown most recently, so the recorded type may differ from the argument.
        val originAdsType = resolveOriginAdsCampaignType(type)
        campaignsTracker.trackClick(originAdsType)
        trackCampaign(EventType.ADS_CLICK, originAdsType)
    }

    /**
     * Broadcast about click made by user to one of the ads campaigns.
     * @param type Ads campaign type used to pick campaign.
     * @param productId Product id that was clicked.
     */
    fun trackAdsProductClick(type: CampaignType, productId: String) {
        if (!type.isAdsCampaign()) {
            Logger.logError("Can't track ads click event. Invalid campaign type: $type")
            return
        }

        val originAdsType = resolveOriginAdsCampaignType(type)
        campaignsTracker.trackClick(originAdsType, productId)
        trackCampaign(EventType.ADS_CLICK, originAdsType, productId = productId)
    }

    /**
     * Broadcast about subscription activation for a product linked to a shown campaign.
     * @param isTrial Specify active subscription trial state.
     */
    fun trackSubscriptionActivation(
        isTrial: Boolean,
        productId: String,
        price: Double,
        currency: String,
        transactionId: String? = null,
        purchaseToken: String? = null,
        billingCountryCode: String? = null,
    ) {
        // The price becomes Double.toString output: 4.99 gives "4.99", 5.0 gives "5.0" and
        // 10000000.0 gives "1.0E7". Call the String overload to control the formatting.
        trackSubscriptionActivation(
            isTrial, productId, price.toString(), currency, transactionId, purchaseToken, billingCountryCode
        )
    }

    fun trackSubscriptionActivation(
        isTrial: Boolean,
        productId: String,
        price: String,
        currency: String,
        transactionId: String? = null,
        purchaseToken: String? = null,
        billingCountryCode: String? = null,
    ) {
        val eventType = if (isTrial) EventType.TRIAL_ACTIVATION else EventType.PAID_SUBSCRIPTION_ACTIVATION
        val campaignType = campaignsTracker.purchaseCampaignType(productId)
        // Without a linked campaign for the product, nothing is saved, no handler runs and no
        // purchase record is added.
        if (campaignType == null) {
            Logger.logError("Can't track subscription activation event. Linked campaign was not found for product: $productId")
            return
        }

        // The purchase is saved, and offers and features are updated, before the event is tracked.
        // Unlike trackInApp, this does not change inAppStatus.
        campaignsTracker.saveInAppPurchase(productId)
        ltoCampaignManager.productPurchasedHandler(productId)
        featuresProvider.onProductPurchase()
        storedAppFeaturesProvider.reloadValues()

        val params =
            mapOf("purchase_info" to PurchaseInfo(
                ProductInfo(productId, price, currency), billingCountryCode, transactionId
            ))

        trackCampaign(eventType, campaignType, productId = productId, parameters = params)
        // A purchase record for sync is kept only when both transactionId and purchaseToken are
        // present. Its second argument is true on subscription paths and false on in-app paths.
        if (transactionId != null && purchaseToken != null) {
            val record = PurchaseRecord(productId, true, transactionId, purchaseToken)
            purchaseTracker.addPurchase(record)
        }
    }

    fun trackExternalSubscriptionActivation(
        isTrial: Boolean,
        productId: String,
        price: String,
        currency: String,
        transactionId: String? = null,
        purchaseToken: String? = null,
        billingCountryCode: String? = null,
    ) {
        // Needs no linked campaign. The impression comes from getSubscriptionImpression and goes
        // straight to analyticsTracker, bypassing trackCampaign and nested tracking.
        val eventType = if (isTrial) EventType.TRIAL_ACTIVATION else EventType.PAID_SUBSCRIPTION_ACTIVATION

        campaignsTracker.saveInAppPurchase(productId)
        ltoCampaignManager.productPurchasedHandler(productId)
        featuresProvider.onProductPurchase()
        storedAppFeaturesProvider.reloadValues()

        val params =
            mapOf("purchase_info" to PurchaseInfo(
                ProductInfo(productId, price, currency), billingCountryCode, transactionId
            ))

        val impression = campaignsTracker.getSubscriptionImpression(productId)
        analyticsTracker.sendImpressionEvent(eventType, impression, params)
        if (transactionId != null && purchaseToken != null) {
            val record = PurchaseRecord(productId, true, transactionId, purchaseToken)
            purchaseTracker.addPurchase(record)
        }
    }

    fun trackInApp(
        productId: String,
        price: Double,
        currency: String,
        transactionId: String? = null,
        purchaseToken: String? = null,
        billingCountryCode: String? = null
    ) {
        // Uses the same Double to String conversion as trackSubscriptionActivation.
        trackInApp(productId, price.toString(), currency, transactionId, purchaseToken, billingCountryCode)
    }

    fun trackInApp(
        productId: String,
        price: String,
        currency: String,
        transactionId: String? = null,
        purchaseToken: String? = null,
        billingCountryCode: String? = null,
    ) {
        val campaignType = campaignsTracker.purchaseCampaignType(productId)
        if (campaignType == null) {
            Logger.logError("Can't track inapp purchase event. Linked campaign was not found for product: $productId")
            return
        }

        val params =
            mapOf("purchase_info" to PurchaseInfo(
                ProductInfo(productId, price, currency), billingCountryCode, transactionId
            ))

        // The event is sent before saveInAppPurchase, which sets inAppStatus to PURCHASED and
        // notifies offers, features and campaign updates.
        trackCampaign(EventType.IN_APP, campaignType, productId = productId, parameters = params)
        saveInAppPurchase(productId)
        if (transactionId != null && purchaseToken != null) {
            val record = PurchaseRecord(productId, false, transactionId, purchaseToken)
            purchaseTracker.addPurchase(record)
        }
    }

    fun trackExternalInApp(
        productId: String,
        price: String,
        currency: String,
        transactionId: String? = null,
        purchaseToken: String? = null,
        billingCountryCode: String? = null,
    ) {
        val params =
            mapOf("purchase_info" to PurchaseInfo(
                ProductInfo(productId, price, currency), billingCountryCode, transactionId
            ))

        // Like trackInApp, but with no campaign lookup, so a missing campaign cannot cause the
        // purchase to be skipped.
        val impression = campaignsTracker.getInAppImpression(productId)
        analyticsTracker.sendImpressionEvent(EventType.IN_APP, impression, params)

        saveInAppPurchase(productId)
        if (transactionId != null && purchaseToken != null) {
            val record = PurchaseRecord(productId, false, transactionId, purchaseToken)
            purchaseTracker.addPurchase(record)
        }
    }

    fun trackRewardGranted(productId: String) {
        // Reward, bonus and ordinary-product grants each update their own counter, and all three
        // end with campaignUpdateHandler.trackSinglePurchase. Only reward and bonus grants notify
        // ltoCampaignManager.
        campaignsTracker.trackRewardGranted(productId)
        ltoCampaignManager.rewardHandler(productId)
        campaignUpdateHandler.trackSinglePurchase(productId)
    }

    fun trackFreeBonusGranted(productId: String) {
        campaignsTracker.trackFreeBonusGranted(productId)
        ltoCampaignManager.bonusHandler(productId)
        campaignUpdateHandler.trackSinglePurchase(productId)
    }

    fun trackOrdinaryProductUsed(productId: String) {
        campaignsTracker.trackOrdinaryProductUsed(productId)
        campaignUpdateHandler.trackSinglePurchase(productId)
    }

    fun trackIncomeTransaction(source: String, bonuses: List<BonusInfo>, product: ProductInfo? = null) {
        if (bonuses.isEmpty()) {
            Logger.logError("Invalid income transaction. Bonus info can't be empty.")
            return
        }
        // An impression is looked up only when a product is given. Expense and correction
        // transactions below never carry a product or an impression.
        val impression: Impression? =
            if (product == null) null else campaignsTracker.getPurchaseImpression(product.productId)
        analyticsTracker.sendTransactionEvent(
            Transaction.income(source),
            bonuses,
            product,
            impression,
        )
    }

    fun trackExpenseTransaction(bonuses: List<BonusInfo>) {
        if (bonuses.isEmpty()) {
            Logger.logError("Invalid expense transaction. Bonus info can't be empty.")
            return
        }
        analyticsTracker.sendTransactionEvent(
            Transaction.expense(),
            bonuses,
            null,
            null,
        )
    }

    fun trackCorrectionTransaction(bonuses: List<BonusInfo>) {
        if (bonuses.isEmpty()) {
            Logger.logError("Invalid correction transaction. Bonus info can't be empty.")
            return
        }
        analyticsTracker.sendTransactionEvent(
            Transaction.correction(),
            bonuses,
            null,
            null,
        )
    }

    fun trackTrustedPurchase(
        record: TrustedPurchaseRecord,
        isSubscription: Boolean?,
        isExternal: Boolean?,
        billingCountryCode: String? = null
    ) {
        // When both flags are null, the record is only stored. Otherwise a null isExternal counts
        // as false, while isSubscription must be exactly true to pick a subscription path.
        // Examples: (true, true) is an external subscription, (true, null) a subscription, (null,
        // true) an external in-app, and (false, null) or (null, false) a plain in-app.
        val isExternalValue = isExternal == true
        when {
            isSubscription == null && isExternal == null -> saveSyncedPurchase(record)
            isSubscription == true && isExternalValue -> trackExternalTrustedSubscriptionActivation(
                record,
                billingCountryCode
            )
            isSubscription == true -> trackTrustedSubscriptionActivation(record, billingCountryCode)
            isExternalValue -> trackExternalTrustedInApp(record, billingCountryCode)
            else -> trackTrustedInApp(record, billingCountryCode)
        }
    }

    fun trackTrustedInApp(record: TrustedPurchaseRecord, billingCountryCode: String?) {
        // The trusted record is stored before the campaign lookup, so it is kept even when the
        // lookup fails and the method returns early.
        saveSyncedPurchase(record)
        val campaignType = campaignsTracker.purchaseCampaignType(record.productId)
        if (campaignType == null) {
            Logger.logError("Campaign was not found for product: ${record.productId}")
            return
        }
        val params =
            mapOf("purchase_info" to trustedPurchaseInfo(record, billingCountryCode))
        trackCampaign(EventType.IN_APP, campaignType, productId = record.productId, parameters = params)
        storedAppFeaturesProvider.reloadValues()
        saveInAppPurchase(record.productId)
    }

    fun trackExternalTrustedInApp(record: TrustedPurchaseRecord, billingCountryCode: String?) {
        saveSyncedPurchase(record)
        val params =
            mapOf("purchase_info" to trustedPurchaseInfo(record, billingCountryCode))
        val impression = campaignsTracker.getInAppImpression(record.productId)
        analyticsTracker.sendImpressionEvent(EventType.IN_APP, impression, params)
        saveInAppPurchase(record.productId)
        storedAppFeaturesProvider.reloadValues()
    }

    private fun saveInAppPurchase(productId: String) {
        // inAppStatus is set first, and its change chain runs only on the first purchase. Later
        // purchases still record the product and notify offers, features and campaign updates.
        inAppStatus = InAppStatus.PURCHASED
        campaignsTracker.trackInAppPurchase(productId)
        ltoCampaignManager.productPurchasedHandler(productId)
        featuresProvider.onProductPurchase()
        storedAppFeaturesProvider.reloadValues()
        campaignUpdateHandler.trackSinglePurchase(productId)
    }

    fun trackTrustedSubscriptionActivation(record: TrustedPurchaseRecord, billingCountryCode: String?) {
        saveSyncedPurchase(record)
        // Only a period type equal to PeriodType.Trial.value counts as a trial; any other value,
        // including an unknown one, is a paid activation.
        val eventType = if (record.periodType == PeriodType.Trial.value) {
            EventType.TRIAL_ACTIVATION
        } else {
            EventType.PAID_SUBSCRIPTION_ACTIVATION
        }
        val campaignType = campaignsTracker.purchaseCampaignType(record.productId)
        if (campaignType == null) {
            Logger.logError("Can't track subscription activation event. Linked campaign was not found for product: ${record.productId}")
            return
        }
        val params =
            mapOf("purchase_info" to trustedPurchaseInfo(record, billingCountryCode))
        trackCampaign(eventType, campaignType, productId = record.productId, parameters = params)
        
        campaignsTracker.saveInAppPurchase(record.productId)
        featuresProvider.onProductPurchase()
        storedAppFeaturesProvider.reloadValues()

        ltoCampaignManager.productPurchasedHandler(record.productId)
        campaignUpdateHandler.trackSinglePurchase(record.productId)
    }

    fun trackExternalTrustedSubscriptionActivation(record: TrustedPurchaseRecord, billingCountryCode: String?) {
        saveSyncedPurchase(record)
        val eventType = if (record.periodType == PeriodType.Trial.value) {
            EventType.TRIAL_ACTIVATION
        } else {
            EventType.PAID_SUBSCRIPTION_ACTIVATION
        }
        val params =
            mapOf("purchase_info" to trustedPurchaseInfo(record, billingCountryCode))
        // Sent through getSubscriptionImpression without a campaign lookup. The purchase is saved
        // and offers and features are updated afterwards.
        val impression = campaignsTracker.getSubscriptionImpression(record.productId)
        analyticsTracker.sendImpressionEvent(eventType, impression, params)

        campaignsTracker.saveInAppPurchase(record.productId)
        storedAppFeaturesProvider.reloadValues()
        
        ltoCampaignManager.productPurchasedHandler(record.productId)
        featuresProvider.onProductPurchase()
    }

    private fun trustedPurchaseInfo(record: TrustedPurchaseRecord, billingCountryCode: String?): PurchaseInfo {
        val productInfo = ProductInfo(
            record.productId,
            record.price,
            record.currency,
            record.storeName,
        )
        // An explicit billingCountryCode wins. When it is null, the record's storeFront is used,
        // and storeFront is also passed as its own field.
        return PurchaseInfo(
            productInfo,
            billingCountryCode ?: record.storeFront,
            record.transactionId,
            record.originalTransactionId,
            record.storeFront,
        )
    }

    private fun trackCampaign(
        type: EventType,
        campaignType: CampaignType,
        productId: String? = null,
        parameters: Map<String, Any>? = null,
        shouldTrackNested: Boolean = true,
    ) {
        // Everything depends on the local impression for campaignType; without one, the event is
        // dropped with an error. The event name is that of the nested campaign matching productId
        // when there is one, otherwise the parent's.
        val imp = campaignsTracker.getLocalImpression(campaignType)
        if (imp == null) {
            Logger.logError("Can't track event: ${type.key}. Associated campaign for type $campaignType was not found.")
            return
        }
        val nestedCampaign = imp.nestedCampaign(productId)
        val campaignName = nestedCampaign?.name ?: imp.campaign.name
        trackCampaignEvent(imp, type, campaignName, productId, parameters)
        // Only IMPRESSION events with shouldTrackNested set also send every nested campaign,
        // because all nested product ids are passed on.
        if (type == EventType.IMPRESSION && shouldTrackNested) {
            val productIds = imp.campaign.nestedCampaigns.orEmpty().map { it.productId }
            trackNestedCampaigns(type, imp, productIds)
        }
    }

    private fun trackCampaignEvent(
        campaignImpression: CampaignImpression,
        type: EventType,
        campaignName: String,
        productId: String?,
        parameters: Map<String, Any>? = null,
    ) {
        // A fresh impression is built from the stored one's fields plus productId. It is then
        // renamed to campaignName and given the nested campaign's store name when productId
        // matches one.
        val impression = campaignsTracker.getImpression(
            campaign = campaignImpression.campaign,
            isDefault = campaignImpression.isDefaultCampaign,
            eventName = campaignImpression.eventName,
            productId = productId,
            eventParams = campaignImpression.eventParams,
            creativeId = campaignImpression.creativeId,
        )
        val nestedCampaign = campaignImpression.nestedCampaign(productId)
        analyticsTracker.sendImpressionEvent(
            type,
            impression.copy(
                campaignName = campaignName,
                storeName = nestedCampaign?.storeName ?: impression.storeName,
            ),
            parameters
        )
    }

    private fun trackNestedCampaigns(type: EventType, campaignImpression: CampaignImpression, productIds: List<String>) {
        // Returns when the campaign has no nested list. Otherwise it builds one impression per
        // nested campaign whose productId is listed, each renamed to that nested campaign and its
        // store, and sends them in one batch call. The call is skipped when none match.
        val productIdImpressions = campaignImpression.campaign.nestedCampaigns
            ?.filter { it.productId in productIds }
            ?.map { product ->
                campaignsTracker.getImpression(
                    campaign = campaignImpression.campaign,
                    isDefault = campaignImpression.isDefaultCampaign,
                    eventName = campaignImpression.eventName,
                    productId = product.productId,
                    eventParams = campaignImpression.eventParams,
                    creativeId = campaignImpression.creativeId,
                ).copy(campaignName = product.name, storeName = product.storeName)
            } ?: return

        if (productIdImpressions.isNotEmpty()) {
            analyticsTracker.sendImpressionEvents(
                type, productIdImpressions.toMutableList()
            )
        }
    }

    private fun trackAdsCampaignEvent(
        type: EventType,
        campaignType: CampaignType,
        adsData: AdsImpressionData,
    ) {
        val parent = campaignsTracker.getLocalImpression(campaignType)
        if (parent == null) {
            Logger.logError("Can't track ads event: ${type.key}. Associated campaign for type $campaignType was not found.")
            return
        }

        // Sent under the parent campaign with no product id; sendAdsImpressionEvent attaches the
        // ads data.
        val campaignImpression = campaignsTracker.getImpression(
            campaign = parent.campaign,
            isDefault = parent.isDefaultCampaign,
            eventName = parent.eventName,
            productId = null,
            eventParams = parent.eventParams,
            creativeId = parent.creativeId,
        )
        analyticsTracker.sendAdsImpressionEvent(type, campaignImpression, adsData)
    }

    private fun trackNestedAdsCampaignImpression(
        campaignType: CampaignType,
        commonEventType: EventType,
        commonImpressionData: AdsImpressionData,
    ) {
        val impression = campaignsTracker.getLocalImpression(campaignType) ?: run {
            Logger.logError("Can't track nested ads campaign impression event: ${commonEventType.key}. Associated campaign for type $campaignType was not found.")
            return
        }
        // The product id is read from campaignsTracker.nestedCampaignIds for this type, after
        // trackAdsImpression has called trackNestedCampaignImpression for the same type. If no
        // nested campaign matches that id, or the type has no nestedCampaignType, the event is
        // dropped with an error.
        val productId = campaignsTracker.nestedCampaignIds[campaignType]
        val nestedCampaignName = impression.nestedCampaign(productId)?.name
        val nestedCampaignType = campaignType.nestedCampaignType
        if (nestedCampaignName == null || nestedCampaignType == null) {
            Logger.logError("Can't track nested ads campaign impression: ${impression.campaign.name}. Nested campaign was not found: campaignName=$nestedCampaignName, nestedCampaignType=$nestedCampaignType")
            return
        }

        val nestedImpression = campaignsTracker.createImpression(
            nestedCampaignType,
            nestedCampaignName,
            impression.isDefaultCampaign,
            impression.eventName,
            productId,
            impression.eventParams,
            impression.creativeId,
            impression.nestedCampaign(productId)?.storeName,
        )
        analyticsTracker.sendAdsImpressionEvent(commonEventType, nestedImpression, commonImpressionData)
    }

    private fun resolveOriginAdsCampaignType(type: CampaignType): CampaignType {
        val lastShownAdsTypes = listOf(
            CampaignType.REWARDED_VIDEO,
            CampaignType.LTO_REWARDED_VIDEO,
            CampaignType.MIXED,
            CampaignType.LTO_MIXED
        )

        // For any of the four rewarded or mixed types, returns whichever of the four has the
        // largest lastCommonImpression value. maxByOrNull keeps the first of equal values, so ties
        // follow list order starting with REWARDED_VIDEO. The list is fixed and non-empty, so the
        // non-null assertion holds, and other types are returned unchanged.
        if (type == CampaignType.REWARDED_VIDEO || type == CampaignType.LTO_REWARDED_VIDEO
            || type == CampaignType.MIXED || type == CampaignType.LTO_MIXED
        ) {
            val adsCampaignTypeToLastShown = lastShownAdsTypes.map { rewardedCampaignType ->
                rewardedCampaignType to campaignsTracker.lastCommonImpression(rewardedCampaignType)
            }
            val mostRecent = adsCampaignTypeToLastShown.maxByOrNull { it.second }!!
            return mostRecent.first
        }
        return type
    }

    private fun registerReceiver() {
        // Package-added broadcasts carry a package data URI, and an IntentFilter with no data
        // scheme does not match intents that have data. addDataScheme is therefore needed for the
        // receiver to fire. A new receiver is created on each foreground and replaces the stored
        // reference.
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
            addDataScheme("package")
        }
        val receiver = PackageAddedReceiver(this)
        appContext.registerReceiver(receiver, filter)
        this.packageAddedReceiver = receiver
    }

    private fun unregisterReceiver() {
        val receiver = packageAddedReceiver
        if (receiver != null) {
            // The platform throws IllegalArgumentException for a receiver that is not registered.
            // The reference is cleared either way, so the next background call does nothing.
            try {
                appContext.unregisterReceiver(receiver)
                packageAddedReceiver = null
            } catch (e: IllegalArgumentException) {
                packageAddedReceiver = null
                Logger.logError("Error while unregister receiver", e)
            }
        }
    }

    fun setOnPurchasedProductsChangedCallback(callback: () -> Unit) {
        campaignsTracker.onPurchasedProductsChangedCallback = callback
    }

    fun setPurchaseVerificationHandler(handler: IPurchaseVerificationHandler?) {
        purchaseTracker.verificationHandler = handler
    }

    /**
     * Clears cached config and falls back to the default context.
     */
    private fun resetCachedConfig() {
        // Clearing limits, products and content first makes the only-when-unset checks in
        // setupDefaultContext pass, so all three are refilled from bundled defaults. Feature maps
        // are emptied and then given the default features again.
        campaignProvider.setAllCampaigns(null)
        limitsHolder.resetLimits()
        defaultProducts = emptyList()
        contentProvider.setContent(null)
        featuresProvider.setupFeatures(emptyMap())
        storedAppFeaturesProvider.setupRemoteFeatures(emptyMap())
        setupDefaultContext()
    }

    private fun init() {
        Logger.log("Client initialization.")

        // A non-empty userId yields a UUID derived from it through nameBasedUuid. Otherwise a random
        // UUID is used. Either way it only fills an empty slot and never replaces a stored id.
        val generatedId: String = if (config.userId.isNullOrEmpty()) {
            UUID.randomUUID().toString()
        } else {
            config.userId!!.nameBasedUuid().toString()
        }
        if (config.isSandbox) {
            if (clientProvider.getClientIdSandbox().isEmpty()) {
                clientProvider.setClientIdSandbox(generatedId)
            }
        } else if (clientProvider.getClientId().isEmpty()) {
            clientProvider.setClientId(generatedId)
        }

        // initConfig must run before the AuthorizationManager below, which takes userConfig.
        initConfig()

        // One OkHttpClient is shared by NetworkClient, CurrencyRatesController and
        // StoredAppFeaturesStorage, so its interceptors and timeouts apply to all three.
        val httpClient = createHttpClient()
        val networkClient = NetworkClient(httpClient, generalStorage)

        // Helpers are built in dependency order. authManager is passed to the analytics, loader,
        // purchase, advertising-id and state helpers, and analyticsTracker and campaignsTracker go
        // to the features provider and stateController.
        authManager =
            AuthorizationManager(
                appContext,
                networkClient,
                generalStorage,
                localPrefsStorage,
                userConfig,
                sessionCounter,
            )
        currencyController = CurrencyRatesController(
            appContext,
            httpClient,
            generalStorage,
            config.enableCurrencyExchange,
            config.defaultCurrencyFile,
        )
        analyticsTracker = AnalyticsManager(
            appContext,
            networkClient,
            authManager,
            generalStorage,
            localPrefsStorage,
        )

        val featureConditions = FeatureResolver(campaignsTracker, localPrefsStorage, generalStorage)

        featuresProvider = FeaturesProvider(
            campaignsTracker,
            analyticsTracker,
            localPrefsStorage,
            generalStorage,
        )
        val featuresRepository = StoredAppFeatureRepository(
            featureConditions,
            StoredAppFeaturesStorage(appContext, httpClient),
        )
        storedAppFeaturesProvider = featuresRepository
        // The updater is started with the session-start signal and configLoadedSubject and is not
        // kept in any field.
        VeldaToUpdater(featuresRepository, ConnectivityMonitor(appContext))
            .start(SessionState.sessionStarted, configLoadedSubject)

        campaignsLoader = CampaignsContextLoader(
            networkClient,
            authManager,
            localPrefsStorage,
            sessionCounter,
            userConfig,
            AcquisitionCostGetter(this),
            adsRevenueAccumulator,
        )
        purchaseTracker = PurchaseSyncManager(
            appContext,
            networkClient,
            authManager
        )
        adsInfoController = AdvertisingIdFetcher(
            appContext,
            generalStorage,
            authManager
        )
        val galadrielRepository = GaladrielStateRepository(
            authManager,
            networkClient,
        )
        stateController = StateSyncManager(
            config.syncStateFilePath,
            galadrielRepository,
            authManager,
            clientProvider,
            analyticsTracker,
            campaignsTracker,
            generalStorage,
            countersStorage,
            localPrefsStorage
        )
        // Subscriptions are made last, once campaignsLoader and stateController exist.
        observeContextLoaded()
        observeAppStateChanged()
    }

    /**
     * Resets cached context and loads a new one when sandbox mode changed.
     */
    private fun checkIsSandboxModeChanged() {
        val appCurrentSandboxMode = generalStorage.isSandbox
        val sandboxModeParam = config.isSandbox

        // The new mode is stored before the reset, so the next launch does not repeat it.
        // resetAndForceUpdate deletes the cached context, so a context cached in one mode is not
        // applied in the other.
        if (appCurrentSandboxMode != sandboxModeParam) {
            generalStorage.isSandbox = sandboxModeParam

            resetAndForceUpdate()
        }
    }

    private fun createHttpClient(): OkHttpClient {
        // Interceptors run in the order they were added; connect, read and write each time out
        // after 35 seconds.
        return OkHttpClient.Builder()
            .addInterceptor(HttpLogInterceptor())
            .addInterceptor(RequestHeaderInterceptor())
            .connectTimeout(35, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .build()
    }

    private fun initConfig() {
        val app = com.talvotix.sdk.model.config.Application(
            appContext,
            generalStorage,
            config.applicationName
        )
        // getTurnOffGeoIP reads the stored flag once here. Later setTurnOffGeoIP calls update
        // authManager.config, not userConfig.
        userConfig = UserConfig(
            appContext,
            generalStorage,
            app,
            clientProvider,
            getTurnOffGeoIP(),
            config.isSandbox
        )
    }

    /** Set stored context. Use if remote context is not loaded */
    private fun setupStoredContext() {
        Logger.log("Setup stored context")
        // Runs on an io thread from initSdk, before setupDefaultContext. Limits are set only when
        // the stored context has them. Missing products, features or veldaTo become empty values,
        // while content may be set to null.
        val storedContext = campaignsStorage.load()?.let { JsonFacade.fromJson(it, CampaignsContext::class.java) }
        if (storedContext != null) {
            Logger.log("Init local context")
            storedContext.limits?.let {
                limitsHolder.setLimits(it)
            }
            campaignProvider.setAllCampaigns(storedContext.parsedCampaigns(getClientId()))
            defaultProducts = storedContext.defaultProducts ?: emptyList()
            contentProvider.setContent(storedContext.content)
            featuresProvider.setupFeatures(storedContext.features ?: emptyMap())
            storedAppFeaturesProvider.setupRemoteFeatures(storedContext.veldaTo ?: emptyMap())
        }
    }

    /**
     * Set default context from bundled assets.
     * Limits, products and content are taken from it only when not set yet.
     */
    private fun setupDefaultContext() {
        Logger.log("Setup default context")
        val defaultContext = loadDefaultContext()
        if (defaultContext != null) {
            Logger.log("Init default context")
            // Fallback campaigns and default LTO campaigns are replaced on every call, unlike the
            // guarded fields below. Example: stored products [A] with default [B] keep [A], but a
            // stored context without products leaves an empty list, so [B] is used.
            campaignProvider.fallbackCampaigns = defaultContext.parsedCampaigns(getClientId()).orEmpty()
            ltoCampaignManager.allDefaultLtoCampaigns = defaultContext.defaultContent.orEmpty()
            if (limitsHolder.getLimits() == null) {
                defaultContext.limits?.let {
                    limitsHolder.setLimits(it)
                }
            }
            if (defaultProducts.isEmpty()) {
                defaultProducts = defaultContext.defaultProducts ?: emptyList()
            }
            if (contentProvider.getContent() == null) {
                contentProvider.setContent(defaultContext.content)
            }
            // Default features go through setupDefaultFeatures, separate from the remote features
            // set by setupFeatures, so they are installed even when a stored context exists.
            featuresProvider.setupDefaultFeatures(defaultContext.features ?: emptyMap())
            storedAppFeaturesProvider.setupDefaultFeatures(defaultContext.veldaTo ?: emptyMap())
        }
    }

    @SuppressLint("CheckResult")
    private fun observeContextLoaded() {
        // combineLatest waits for both sources. Loaded data arriving before initSdk finishes is
        // held, and only the latest such load is used once initLocalContextEvent emits. Each later
        // load emits again with the cached init value. CampaignsContextZipper joins each pair, and
        // ContextLoadedHandler receives it on an io thread.
        Observable.combineLatest(
            initLocalContextEvent,
            campaignsLoader.observeLoadedDataUpdates,
            CampaignsContextZipper()
        )
            .observeOn(Schedulers.io())
            .subscribeBy(onNext = ContextLoadedHandler(this))
    }

    @SuppressLint("CheckResult")
    private fun observeAppStateChanged() {
        // Restore results reach SdkRestoreHandler on the main thread.
        stateController.onRestore.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = SdkRestoreHandler(this))
    }

    fun onContextLoaded(context: CampaignsContext) {
        // Records device time and context build time, then backs the context up asynchronously
        // before replacing campaigns. Limits are replaced only when the new context has them.
        // configLoadedSubject emits last, after every provider holds the new data.
        contextSyncTime = ContextSyncTime(
            System.currentTimeMillis(),
            context.contextBuildTime.toMillis,
        )
        Logger.log("Init remote context. contextSyncTime=$contextSyncTime")
        backupContext(context)
        campaignProvider.setAllCampaigns(context.parsedCampaigns(getClientId()))

        context.limits?.let {
            limitsHolder.setLimits(it)
        }
        // Unlike setupDefaultContext, products are replaced even when the new context has none,
        // which leaves an empty list.
        defaultProducts = context.defaultProducts ?: emptyList()
        contentProvider.setContent(context.content)
        featuresProvider.setupFeatures(context.features ?: emptyMap())
        storedAppFeaturesProvider.setupRemoteFeatures(context.veldaTo ?: emptyMap())
        configLoadedSubject.onNext(Unit)
    }

    private fun loadDefaultContext(): CampaignsContext? {
        // Reads the asset named by config.defaultConfig. A null string yields null, and
        // setupDefaultContext then does nothing.
        val contextString = appContext.assets.loadStringFromFile(config.defaultConfig)
        return contextString?.let { JsonFacade.fromJson(it, CampaignsContext::class.java) }
    }

    /**
     * Saves loaded context to the campaigns storage.
     */
    @SuppressLint("CheckResult")
    private fun backupContext(data: CampaignsContext) {
        // The save runs on an io thread and is not awaited, so onContextLoaded keeps updating
        // providers while the write may still be in progress.
        Single.fromCallable {
            campaignsStorage.save(data)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    private fun onDefaultCampaignProvided(type: CampaignType) {
        // Builds a new set and assigns it back instead of changing the current one, so the
        // property setter receives the whole set. Adding a type that is already present leaves the
        // contents unchanged.
        val cachedCampaignTypes = HashSet(userConfig.campaignTypes)
        cachedCampaignTypes.add(type.rawValue)
        userConfig.campaignTypes = cachedCampaignTypes
    }

    /**
     * Every trusted purchase path calls this first, including the dispatch case where both flags
     * are null.
     */
    private fun saveSyncedPurchase(record: TrustedPurchaseRecord) {
        purchaseTracker.addTrustedPurchase(record)
    }
}
