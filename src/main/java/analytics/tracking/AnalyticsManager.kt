package analytics.tracking

import android.content.Context
import com.talvotix.sdk.analytics.EventHandler
import com.talvotix.sdk.analytics.EventType
import com.talvotix.sdk.analytics.EventType.*
import com.talvotix.sdk.analytics.events.AdsImpressionEvent
import com.talvotix.sdk.analytics.events.CampaignImpressionEvent
import com.talvotix.sdk.analytics.events.CustomAdsImpressionEvent
import com.talvotix.sdk.analytics.events.CustomSessionEvent
import com.talvotix.sdk.analytics.events.FirebaseMappingEvent
import com.talvotix.sdk.analytics.events.ImpressionFailEvent
import com.talvotix.sdk.analytics.events.MailingStatusMappingEvent
import com.talvotix.sdk.analytics.events.MoPubAdsImpressionEvent
import com.talvotix.sdk.analytics.events.ProductPurchaseEvent
import com.talvotix.sdk.analytics.events.SimpleAnalyticsEvent
import com.talvotix.sdk.analytics.events.StartEndSessionEvent
import com.talvotix.sdk.analytics.events.TransactionEvent
import com.talvotix.sdk.analytics.events.UsedDefaultFeatureEvent
import com.talvotix.sdk.analytics.model.AdsImpressionData
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.CustomAdsImpressionData
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.analytics.model.MoPubImpressionData
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.analytics.model.PurchaseInfo
import com.talvotix.sdk.analytics.model.Transaction
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.toFloatingMillis
import com.talvotix.sdk.utils.extensions.versionName
import session.SessionManager

/**
 * Builds analytics events from the stored subscription, in-app, level and session state and routes
 * them to one handler per EventType.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal class AnalyticsManager(
    val context: Context,
    private val client: NetworkClient,
    val authManager: AuthorizationManager,
    val generalPrefs: GeneralStorage,
    val localStorage: LocalStorage
) {
    /**
     * Empty until SessionStartAction runs, so events tracked before then carry an empty session
     * id.
     */
    var sessionId: String = ""
    var sessionDuration: Double = 0.0
    /**
     * Declared lazy, but init always forces it when it reads the leftover session.
     */
    val storageLazy = lazy { SessionManager(context) }
    private val handlers = HashMap<EventType, EventHandler<*>>()
    /**
     * Only created if the one-time events migration in init has not run yet.
     */
    private val dispatcherLazy = lazy {
        EventsDispatcher(context, handlers)
    }
    /**
     * One shared instance passed to every event this manager builds.
     */
    val levelState = LevelStateInfo.emptyState()

    init {
        // Every EventType gets a handler before anything is dispatched. The leftover-session
        // report below depends on this.
        EventType.entries.forEach {
            val eventHandler: EventHandler<*> = when (it) {
                ITEM_PURCHASE -> createHandler(ProductPurchaseEvent::class.java, it)
                SUBSCRIPTION_RENEWAL -> createHandler(ProductPurchaseEvent::class.java, it)
                CONSUMABLE_PURCHASE -> createHandler(ProductPurchaseEvent::class.java, it)
                IRONSOURCE_IMPRESSION -> createHandler(AdsImpressionEvent::class.java, it)
                APPLOVIN_IMPRESSION -> createHandler(AdsImpressionEvent::class.java, it)
                CUSTOM_IMPRESSION -> createHandler(CustomAdsImpressionEvent::class.java, it)
                MOPUB_IMPRESSION -> createHandler(MoPubAdsImpressionEvent::class.java, it)
                APP_LAUNCH -> createHandler(SimpleAnalyticsEvent::class.java, it)
                CUSTOM_SESSION -> createHandler(CustomSessionEvent::class.java, it)
                SESSION_START_END -> createHandler(StartEndSessionEvent::class.java, it)
                TRANSACTION -> createHandler(TransactionEvent::class.java, it)
                FIREBASE_MAPPING -> createHandler(FirebaseMappingEvent::class.java, it)
                MAIL_STATUS_MAPPING -> createHandler(MailingStatusMappingEvent::class.java, it)
                IMPRESSION -> createHandler(CampaignImpressionEvent::class.java, it)
                IMPRESSION_FAIL -> createHandler(ImpressionFailEvent::class.java, it)
                IMPRESSION_CAMPAIGN_GROUP -> createHandler(CampaignImpressionEvent::class.java, it)
                USED_DEFAULT_FEATURE -> createHandler(UsedDefaultFeatureEvent::class.java, it)
                else -> createHandler(CampaignImpressionEvent::class.java, it)
            }
            handlers[it] = eventHandler
        }

        // Report a session left over from the previous run
        val storage = storageLazy.value.sessionStore.value
        // The stored session values come from the previous run, because SessionStartAction has not
        // yet replaced them.
        val sessionId = storage.prefs.getString("session_id", null)
        val openTime = storage.prefs.getLong("session_open_time", 0L)
        val closeTime = storage.prefs.getLong("session_last_time", 0L)
        Logger.log("checkFailedSession() session=$sessionId openTime=$openTime closeTime=$closeTime")
        // Reported only if the id and both times were saved; a time of 0 means it was never
        // written.
        if (sessionId != null && openTime > 0 && closeTime > 0) {
            val hasTransactionIntegration =
                generalPrefs.prefs.getBoolean(
                    "KEY_IS_BASIC_INTEGRATION", false
                )
            val eventList = listOf(
                StartEndSessionEvent(
                    sessionId = sessionId,
                    sessionCounter = generalPrefs.prefs.getInt(
                        "session_counter", 0
                    ),
                    openTime = openTime.toFloatingMillis,
                    closeTime = closeTime.toFloatingMillis,
                    appVersion = context.versionName,
                    hasTransactionIntegration = hasTransactionIntegration
                )
            )
            dispatchEvents(SESSION_START_END, eventList)
        }

        // Runs once: the flag is set right after the load is scheduled, before that asynchronous
        // load completes.
        if (!generalPrefs.prefs.getBoolean("is_events_storage_migrated", false)) {
            dispatcherLazy.value.loadAndDispatch()
            generalPrefs.markEventsStorageMigrated()
        }
    }

    fun trackTransaction(
        transaction: Transaction,
        bonuses: List<BonusInfo>,
        info: ProductInfo?,
        impression: Impression?
    ) {
        // One TRANSACTION event per bonus; an empty bonus list dispatches an empty list.
        val eventList = bonuses.map {
            TransactionEvent.create(
                transaction = transaction,
                bonus = it,
                sessionCounter = generalPrefs.prefs.getInt("session_counter", 0),
                impression = impression,
                productInfo = info,
                subscriptionState = SubscriptionState.fromValue(localStorage.subscriptionState),
                inAppStatus = InAppStatus.fromValue(generalPrefs.inAppStatus),
                levelStateInfo = levelState,
                sessionId = sessionId,
                appVersion = context.versionName
            )
        }
        dispatchEvents(TRANSACTION, eventList)
        // Records the last activity time; the next launch reports it as the leftover session's
        // close time.
        System.currentTimeMillis().also {
            storageLazy.value.sessionStore.value.setLastTime(it)
        }
    }

    fun trackImpression(type: EventType, impression: Impression, data: Map<String, Any>?) {
        when (type) {
            IMPRESSION_FAIL -> {
                // A missing map, missing key or non-String value all become "Unknown".
                val reason = data?.get("reason") as? String
                val event = ImpressionFailEvent.create(
                    impression = impression,
                    errorReason = reason ?: "Unknown",
                    subscriptionType = SubscriptionState.fromValue(
                        localStorage.subscriptionState
                    ).stringValue,
                    inAppStatus = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                    levelStateInfo = levelState,
                    appVersion = context.versionName,
                    sessionId = sessionId
                )
                dispatchEvents(type, listOf(event))
            }

            ITEM_PURCHASE, SUBSCRIPTION_RENEWAL, CONSUMABLE_PURCHASE -> {
                // data must hold a PurchaseInfo under "purchase_info"; a null map or missing key
                // throws here.
                val purchaseInfo = data?.get("purchase_info") as PurchaseInfo
                val event = ProductPurchaseEvent.create(
                    impression = impression,
                    purchaseInfo = purchaseInfo,
                    subscriptionState = SubscriptionState.fromValue(
                        localStorage.subscriptionState
                    ).stringValue,
                    inAppStatus = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                    levelInfo = levelState,
                    sessionId = sessionId,
                    appVersion = context.versionName,
                    currency = purchaseInfo.billingCountryCode,
                    hasTransactionIntegration =
                        generalPrefs.prefs.getBoolean(
                            "KEY_IS_BASIC_INTEGRATION", false
                        )
                )
                dispatchEvents(type, listOf(event))
            }

            else ->
                trackCampaignImpressions(type, listOf(impression))
        }
        // Runs for every type, including those passed on to trackCampaignImpressions.
        System.currentTimeMillis().also {
            storageLazy.value.sessionStore.value.setLastTime(it)
        }
    }

    fun trackAdsImpression(type: EventType, impression: Impression, data: AdsImpressionData) {
        // data must be the subtype that matches type, or the cast throws ClassCastException.
        val event = when (type) {
            IRONSOURCE_IMPRESSION,
            -> AdsImpressionEvent.create(
                impression = impression,
                data = data as IronSourceImpressionData,
                subscriptionType = SubscriptionState.fromValue(
                    localStorage.subscriptionState
                ).stringValue,
                mailingStatus = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                levelStateInfo = levelState,
                sessionId = sessionId,
                appVersion = context.versionName,
                hasTransactionIntegration =
                    generalPrefs.prefs.getBoolean(
                        "KEY_IS_BASIC_INTEGRATION", false
                    )
            )

            APPLOVIN_IMPRESSION -> AdsImpressionEvent.create(
                impression = impression,
                data = data as ApplovinImpressionData,
                subscriptionType = SubscriptionState.fromValue(
                    localStorage.subscriptionState
                ).stringValue,
                mailingStatus = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                levelStateInfo = levelState,
                sessionId = sessionId,
                appVersion = context.versionName,
                hasTransactionIntegration =
                    generalPrefs.prefs.getBoolean(
                        "KEY_IS_BASIC_INTEGRATION", false
                    )
            )

            CUSTOM_IMPRESSION -> CustomAdsImpressionEvent.create(
                impression = impression,
                data = data as CustomAdsImpressionData,
                subscriptionType = SubscriptionState.fromValue(
                    localStorage.subscriptionState
                ).stringValue,
                mailingStatus = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                levelStateInfo = levelState,
                sessionId = sessionId,
                appVersion = context.versionName
            )

            // The MoPub event is built from the impression and data only, without session or state
            // fields.
            MOPUB_IMPRESSION -> MoPubAdsImpressionEvent.create(
                impression = impression, data = data as MoPubImpressionData
            )

            else -> return
        }
        dispatchEvents(type, listOf(event))
    }

    /**
     * One event per impression; an empty list dispatches an empty list.
     */
    fun trackCampaignImpressions(eventType: EventType, impressions: List<Impression>) {
        val eventList = impressions.map {
            CampaignImpressionEvent.create(
                impression = it,
                subscriptionType = SubscriptionState.fromValue(
                    localStorage.subscriptionState
                ).stringValue,
                mailingStatus = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                levelStateInfo = levelState,
                sessionId = sessionId,
                appVersion = context.versionName
            )
        }
        dispatchEvents(eventType, eventList)
    }

    /**
     * adClass is the event class for this type; every handler shares this manager's client, auth
     * and storage.
     */
    private fun createHandler(
        adClass: Class<*>,
        eventType: EventType
    ): EventHandler<*> = EventHandler(
        clazz = adClass,
        context = context,
        client = client,
        authorizationManager = authManager,
        type = eventType,
        localStorage = localStorage
    )

    /**
     * A type that has no handler is ignored without an error.
     */
    fun dispatchEvents(eventType: EventType, events: List<Any>) {
        handlers[eventType]?.handleEvents(events)
    }
}
