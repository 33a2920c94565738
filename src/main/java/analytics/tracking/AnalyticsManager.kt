/*
 * Turns SDK calls into typed event models and routes each list, through dispatchEvents, to the
 * EventHandler kept for its EventType, which queues, stores and uploads them. Construction builds
 * one handler per EventType and reports a session that the previous run left open. When the
 * migration flag is unset, it also replays events from the older single-file store through
 * EventsDispatcher. Events are stamped from shared state: sessionId, levelState, subscription and
 * in-app status read from storage, and the session store's id, open time and last time.
 * startTracker begins uploads, startSession and endSession bracket each session, and the
 * configuration calls pass straight to every handler.
 */
package analytics.tracking

import android.content.Context
import com.talvotix.sdk.analytics.EventHandler
import com.talvotix.sdk.analytics.EventType
import com.talvotix.sdk.analytics.EventType.*
import com.talvotix.sdk.analytics.events.AdsImpressionEvent
import com.talvotix.sdk.analytics.events.CampaignImpressionEvent
import com.talvotix.sdk.analytics.events.CustomAdsImpressionEvent
import com.talvotix.sdk.analytics.events.CustomSessionEvent
import com.talvotix.sdk.analytics.events.EventModel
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
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis
import com.talvotix.sdk.utils.extensions.toFloatingSeconds
import com.talvotix.sdk.utils.extensions.versionName
import session.SessionManager

@Suppress("MemberVisibilityCanBePrivate")
internal class AnalyticsManager(
    val context: Context,
    private val client: NetworkClient,
    val authManager: AuthorizationManager,
    val generalPrefs: GeneralStorage,
    val localStorage: LocalStorage
) {
    /**
     * Empty until startSession lets SessionStartAction set a fresh random id, so any event sent
     * before the first startSession carries an empty session id.
     */
    var sessionId: String = ""
    var sessionDuration: Double = 0.0
    /**
     * Created on first access, which the init block forces during construction when it reads the
     * session store.
     */
    val sessionManagerLazy = lazy { SessionManager(context) }
    /**
     * Filled in init with one handler per EventType; dispatchEvents, the lifecycle methods and
     * EventsDispatcher all reach handlers through this map.
     */
    val handlers = HashMap<EventType, EventHandler<*>>()
    /**
     * Built only when the older combined event store still has to be migrated; it gets this same
     * handlers map, so replayed events land in the same per-type handlers as new ones.
     */
    private val dispatcherLazy = lazy {
        EventsDispatcher(context, handlers)
    }
    /**
     * One mutable object changed by the setGame* methods and passed into most events as it stands
     * when each event is built.
     */
    val levelState = LevelStateInfo.emptyState()

    /**
     * Order matters here: the handler map must be complete before the leftover session event and
     * migrated events are dispatched, because dispatchEvents silently does nothing for a type with
     * no handler in the map.
     */
    init {
        EventType.entries.forEach {
            // The class chosen here must match the events later sent under that type, since
            // dispatchEvents casts without checking; for example TRIAL_ACTIVATION,
            // PAID_SUBSCRIPTION_ACTIVATION and IN_APP all use ProductPurchaseEvent but get
            // separate handlers, and any unlisted type falls to CampaignImpressionEvent.
            val eventHandler: EventHandler<*> = when (it) {
                TRIAL_ACTIVATION -> createHandler(ProductPurchaseEvent::class.java, it)
                PAID_SUBSCRIPTION_ACTIVATION -> createHandler(ProductPurchaseEvent::class.java, it)
                IN_APP -> createHandler(ProductPurchaseEvent::class.java, it)
                IRON_SOURCE_ADS_IMPRESSION -> createHandler(AdsImpressionEvent::class.java, it)
                APPLOVIN_ADS_IMPRESSION -> createHandler(AdsImpressionEvent::class.java, it)
                CUSTOM_ADS_IMPRESSION -> createHandler(CustomAdsImpressionEvent::class.java, it)
                MOPUB_ADS_IMPRESSION -> createHandler(MoPubAdsImpressionEvent::class.java, it)
                APP_LAUNCH -> createHandler(SimpleAnalyticsEvent::class.java, it)
                SESSION_EVENT -> createHandler(CustomSessionEvent::class.java, it)
                SESSION_START_END -> createHandler(StartEndSessionEvent::class.java, it)
                TRANSACTION -> createHandler(TransactionEvent::class.java, it)
                FIREBASE_MAPPING -> createHandler(FirebaseMappingEvent::class.java, it)
                MAILING_STATUS_MAPPING -> createHandler(MailingStatusMappingEvent::class.java, it)
                IMPRESSION -> createHandler(CampaignImpressionEvent::class.java, it)
                IMPRESSION_FAIL -> createHandler(ImpressionFailEvent::class.java, it)
                USED_DEFAULT_FEATURES -> createHandler(UsedDefaultFeatureEvent::class.java, it)
                else -> createHandler(CampaignImpressionEvent::class.java, it)
            }
            handlers[it] = eventHandler
        }

        // Report a session left over from the previous run
        val storage = sessionManagerLazy.value.sessionStore.value
        // This local shadows the field, which is still empty at this point; the id comes from the
        // session store, written by SessionStartAction in an earlier run.
        val sessionId = storage.prefs.getString("session_id", null)
        val openTime = storage.prefs.getLong("session_open_time", 0L)
        val closeTime = storage.prefs.getLong("session_last_time", 0L)
        Logger.log("checkFailedSession() session=$sessionId openTime=$openTime closeTime=$closeTime")
        // All three values must be present; endSession resets the store, so a session that ended
        // normally leaves nothing, while one cut off keeps its id and times. Example: open time
        // 1000 with last time 0 sends nothing. In this class the last time is written only by
        // sendTransactionEvent and sendImpressionEvent.
        if (sessionId != null && openTime > 0 && closeTime > 0) {
            val isBasicIntegration =
                generalPrefs.prefs.getBoolean(
                    "KEY_IS_BASIC_INTEGRATION", false
                )
            // The close timestamp is the last recorded activity time, because this session never
            // reached endSession.
            val eventList = listOf(
                StartEndSessionEvent(
                    sessionId = sessionId,
                    sessionNumber = generalPrefs.prefs.getInt(
                        "session_counter", 0
                    ),
                    openTimestamp = openTime.toFloatingSeconds,
                    closeTimestamp = closeTime.toFloatingSeconds,
                    originalAppVersion = context.versionName,
                    isBasicIntegration = isBasicIntegration
                )
            )
            dispatchEvents(SESSION_START_END, eventList)
        }

        // When the flag is unset, the events held in the older single-file store are loaded in the
        // background and handed to the per-type handlers; the flag is written as soon as that load
        // is started, not when it finishes.
        if (!generalPrefs.prefs.getBoolean("is_events_storage_migrated", false)) {
            dispatcherLazy.value.loadAndDispatch()
            generalPrefs.isEventsStorageMigrated = true
        }
    }

    /**
     * Builds one TransactionEvent per bonus, each sharing the same transaction, product and
     * impression: three bonuses give three events in one TRANSACTION dispatch, and an empty bonus
     * list dispatches an empty list. Subscription and in-app state are read again for each event.
     */
    fun sendTransactionEvent(
        transaction: Transaction,
        bonuses: List<BonusInfo>,
        product: ProductInfo?,
        impression: Impression?
    ) {
        val eventList = bonuses.map {
            TransactionEvent.create(
                transaction = transaction,
                bonus = it,
                sessionNumber = generalPrefs.prefs.getInt("session_counter", 0),
                impression = impression,
                product = product,
                subscription = SubscriptionState.fromValue(localStorage.subscriptionState),
                inApp = InAppStatus.fromValue(generalPrefs.inAppStatus),
                levelState = levelState,
                sessionId = sessionId,
                appVersion = context.versionName
            )
        }
        dispatchEvents(TRANSACTION, eventList)
        // Recorded after the dispatch; if this session is never ended, the next launch uses this
        // time as its close time.
        System.currentTimeMillis().also {
            sessionManagerLazy.value.sessionStore.value.setLastTime(it)
        }
    }

    /**
     * The type picks the model: IMPRESSION_FAIL and the three purchase types build their own
     * events from data, while every other type ignores data and is sent as a single campaign
     * impression.
     */
    fun sendImpressionEvent(type: EventType, impression: Impression, data: Map<String, Any>?) {
        when (type) {
            IMPRESSION_FAIL -> {
                // A null map, a missing "reason" key or a value that is not a String all give
                // "Unknown"; for example, reason = 42 is reported as "Unknown".
                val reason = data?.get("reason") as? String
                val event = ImpressionFailEvent.create(
                    impression = impression,
                    reason = reason ?: "Unknown",
                    subscription = SubscriptionState.fromValue(
                        localStorage.subscriptionState
                    ).stringValue,
                    inApp = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                    levelState = levelState,
                    appVersion = context.versionName,
                    sessionId = sessionId
                )
                dispatchEvents(type, listOf(event))
            }

            TRIAL_ACTIVATION, PAID_SUBSCRIPTION_ACTIVATION, IN_APP -> {
                // These three types need data to hold a PurchaseInfo under "purchase_info"; a null
                // map, a missing key or another value type makes this cast throw before anything
                // is dispatched.
                val purchaseInfo = data?.get("purchase_info") as PurchaseInfo
                val event = ProductPurchaseEvent.create(
                    impression = impression,
                    purchase = purchaseInfo,
                    subscription = SubscriptionState.fromValue(
                        localStorage.subscriptionState
                    ).stringValue,
                    inApp = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                    levelState = levelState,
                    sessionId = sessionId,
                    appVersion = context.versionName,
                    countryCode = purchaseInfo.billingCountryCode,
                    isBasicIntegration =
                        generalPrefs.prefs.getBoolean(
                            "KEY_IS_BASIC_INTEGRATION", false
                        )
                )
                dispatchEvents(type, listOf(event))
            }

            else ->
                sendImpressionEvents(type, listOf(impression))
        }
        // Runs for every type, including those passed on to sendImpressionEvents.
        System.currentTimeMillis().also {
            sessionManagerLazy.value.sessionStore.value.setLastTime(it)
        }
    }

    /**
     * The type decides both the model and the cast applied to data, so a type paired with another
     * provider's data class, such as APPLOVIN_ADS_IMPRESSION with IronSourceImpressionData, throws
     * at the cast. Any type not listed returns without dispatching. Unlike sendImpressionEvent,
     * this does not update the session's last time.
     */
    fun sendAdsImpressionEvent(type: EventType, impression: Impression, data: AdsImpressionData) {
        val event = when (type) {
            IRON_SOURCE_ADS_IMPRESSION -> AdsImpressionEvent.create(
                impression = impression,
                adsImpression = data as IronSourceImpressionData,
                subscription = SubscriptionState.fromValue(
                    localStorage.subscriptionState
                ).stringValue,
                inApp = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                levelState = levelState,
                sessionId = sessionId,
                appVersion = context.versionName,
                isBasicIntegration =
                    generalPrefs.prefs.getBoolean(
                        "KEY_IS_BASIC_INTEGRATION", false
                    )
            )

            APPLOVIN_ADS_IMPRESSION -> AdsImpressionEvent.create(
                impression = impression,
                adsImpression = data as ApplovinImpressionData,
                subscription = SubscriptionState.fromValue(
                    localStorage.subscriptionState
                ).stringValue,
                inApp = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                levelState = levelState,
                sessionId = sessionId,
                appVersion = context.versionName,
                isBasicIntegration =
                    generalPrefs.prefs.getBoolean(
                        "KEY_IS_BASIC_INTEGRATION", false
                    )
            )

            CUSTOM_ADS_IMPRESSION -> CustomAdsImpressionEvent.create(
                impression = impression,
                adsImpression = data as CustomAdsImpressionData,
                subscription = SubscriptionState.fromValue(
                    localStorage.subscriptionState
                ).stringValue,
                inApp = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                levelState = levelState,
                sessionId = sessionId,
                appVersion = context.versionName
            )

            // This model is built from the impression and ad data alone, with no session id,
            // subscription, in-app status, level state or app version.
            MOPUB_ADS_IMPRESSION -> MoPubAdsImpressionEvent.create(
                impression = impression, adsImpression = data as MoPubImpressionData
            )

            else -> return
        }
        dispatchEvents(type, listOf(event))
    }

    /**
     * Each impression becomes one CampaignImpressionEvent under eventType, and all of them go to
     * the handler in a single call: two impressions give one handleEvents call with two events.
     */
    fun sendImpressionEvents(eventType: EventType, impressions: List<Impression>) {
        val eventList = impressions.map {
            CampaignImpressionEvent.create(
                impression = it,
                subscription = SubscriptionState.fromValue(
                    localStorage.subscriptionState
                ).stringValue,
                inApp = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                levelState = levelState,
                sessionId = sessionId,
                appVersion = context.versionName
            )
        }
        dispatchEvents(eventType, eventList)
    }

    /**
     * Starts the upload of every handler; until then events are only queued and stored.
     */
    fun startTracker() {
        handlers.values.forEach { it.start() }
    }

    /**
     * A new session id and APP_LAUNCH event, its open time stored, and the handlers' sync timers
     * started.
     */
    fun startSession() {
        // Runs first, so the new session id is on the manager before the open time is stored and
        // before the handlers move to the foreground.
        SessionStartAction(this)()
        sessionManagerLazy.value.sessionStore.value.setOpenTime(System.currentTimeMillis())
        handlers.values.forEach { it.onForeground() }
    }

    /**
     * Reports the session that ends here and clears it, so the next launch reports only a session
     * that was left open. The handlers then store and send what they hold.
     */
    fun endSession() {
        val store = sessionManagerLazy.value.sessionStore.value
        val openTime = store.prefs.getLong("session_open_time", 0L)
        // A zero open time means the store has no open session, as after an earlier reset, so no
        // session event is sent; the store is still reset either way.
        if (openTime > 0) {
            val event = StartEndSessionEvent(
                sessionId = sessionId,
                sessionNumber = generalPrefs.sessionCounter,
                openTimestamp = openTime.toFloatingSeconds,
                closeTimestamp = currentTimeIntervalMillis,
                originalAppVersion = context.versionName,
                isBasicIntegration = generalPrefs.isBasicIntegration
            )
            dispatchEvents(SESSION_START_END, listOf(event))
        }
        store.reset()
        handlers.values.forEach { it.onBackground() }
    }

    /**
     * Drops the queued and stored events of every type.
     */
    fun reset() {
        handlers.values.forEach { it.reset() }
    }

    /**
     * Each handler receives the same configuration, and the manager keeps no copy of it;
     * resetConfiguration reverses this on every handler.
     */
    fun setupConfiguration(config: AnalyticsConfiguration) {
        handlers.values.forEach { it.setupAnalyticsConfig(config) }
    }

    fun resetConfiguration() {
        handlers.values.forEach { it.resetAnalyticsConfig() }
    }

    /**
     * Like setGameMaxLevel and setGameLevel, this writes into the shared levelState that events
     * built after the call receive; null is stored as given.
     */
    fun setGameMode(mode: String?) {
        levelState.mode = mode
    }

    fun setGameMaxLevel(maxLevel: Int?) {
        levelState.maxLevel = maxLevel
    }

    fun setGameLevel(level: Int?) {
        levelState.level = level
    }

    /**
     * A name that is not 1 to 90 lowercase letters, digits or underscores, starting with a letter
     * and ending with a letter or digit, is still sent, with a warning.
     */
    fun sendEvent(event: String, params: Map<String, Any>?) {
        // Worked cases: "level_up" and "a" match, while "Level_up" (uppercase), "2x" (starts with
        // a digit), "end_" (ends with an underscore) and any name longer than 90 characters do
        // not.
        if (!event.matches(Regex("[a-z]([a-z0-9_]{0,88}[a-z0-9])?"))) {
            Logger.logWarning("Custom event name '$event' doesn't match the naming rules.")
        }
        val customEvent = CustomSessionEvent.create(
            event = event,
            sessionId = sessionId,
            subscription = SubscriptionState.fromValue(localStorage.subscriptionState),
            inApp = InAppStatus.fromValue(generalPrefs.inAppStatus),
            params = params,
            levelState = levelState,
            sessionNumber = generalPrefs.sessionCounter,
            appVersion = context.versionName
        )
        // Custom events all go to the SESSION_EVENT handler, with their session number taken from
        // generalPrefs.sessionCounter.
        dispatchEvents(SESSION_EVENT, listOf(customEvent))
    }

    /**
     * Ties the given app instance id to the current session id, session number and app version in
     * one FIREBASE_MAPPING event.
     */
    fun sendFirebaseMappingEvent(appInstanceId: String) {
        val event = FirebaseMappingEvent(
            appInstanceId = appInstanceId,
            originalAppVersion = context.versionName,
            sessionNumber = generalPrefs.sessionCounter,
            sessionId = sessionId
        )
        dispatchEvents(FIREBASE_MAPPING, listOf(event))
    }

    fun sendMailingStatusMappingEvent(email: String) {
        val event = MailingStatusMappingEvent(
            email = email,
            originalAppVersion = context.versionName,
            sessionNumber = generalPrefs.sessionCounter,
            sessionId = sessionId
        )
        dispatchEvents(MAILING_STATUS_MAPPING, listOf(event))
    }

    /**
     * eventClass is the event class for this type; every handler shares this manager's client, auth
     * and storage.
     */
    private fun <T : EventModel> createHandler(
        eventClass: Class<T>,
        eventType: EventType
    ): EventHandler<*> = EventHandler(
        classOf = eventClass,
        context = context,
        client = client,
        authManager = authManager,
        type = eventType,
        localStorage = localStorage
    )

    /**
     * The cast is unchecked because of type erasure, so nothing here checks that the events match
     * the class registered for eventType in init. A type with no entry in handlers makes this call
     * a no-op.
     */
    fun dispatchEvents(eventType: EventType, events: List<EventModel>) {
        @Suppress("UNCHECKED_CAST")
        (handlers[eventType] as EventHandler<EventModel>?)?.handleEvents(events)
    }
}
