/*
 * Keeps a queue of events of one EventType in memory, mirrors it to a local file and uploads it in
 * batches. At construction the saved file is read on a background thread and handed to
 * EventsLoadedCallback. handleEvents adds events, saves the queue, then calls performSync, which
 * asks AuthorizationManager for a token through AuthTokenCallback. uploadEvents posts a snapshot,
 * and the success or failure callbacks come back to onTrackSucceded or onTrackFailed. Nothing is
 * synced until start has been called. A SyncTimer, sized from the configuration or from per-type
 * defaults, is rebuilt on configuration changes and restarted on foreground.
 */
package com.talvotix.sdk.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import androidx.annotation.Keep
import analytics.tracking.AuthTokenCallback
import analytics.tracking.EventTypeDatabase
import analytics.tracking.EventTypeDatabaseFactory
import analytics.tracking.EventsLoadedCallback
import analytics.tracking.SyncTimer
import analytics.tracking.UploadFailureCallback
import analytics.tracking.UploadSuccessCallback
import com.google.gson.stream.JsonReader
import com.talvotix.sdk.analytics.EventType.*
import com.talvotix.sdk.analytics.events.EventModel
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.network.model.ErrorResponse
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.StoreResponse
import com.talvotix.sdk.network.model.expiredTokenError
import com.talvotix.sdk.network.model.revokedTokenError
import com.talvotix.sdk.network.storeRequestPayload
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.io.FileReader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * classOf is the concrete event class, used both to parse the saved JSON and to save the list
 * again.
 */
@Keep
internal class EventHandler<T : EventModel>(
    private val classOf: Class<T>,
    val context: Context,
    private val client: NetworkClient,
    private val authManager: AuthorizationManager,
    val type: EventType,
    private val localStorage: LocalStorage
) {

    /**
     * Until this is true, storeUnsentEvents writes nothing to the file.
     */
    val isInitialized = AtomicBoolean()

    /**
     * performSync returns early until start sets this.
     */
    private val isStarted = AtomicBoolean()
    /**
     * Set when an upload begins, and blocks any further upload while it is true.
     */
    val isSyncing = AtomicBoolean()
    /**
     * Uploads send a copy of this list, and a success removes only the objects sent, so events
     * added during an upload stay queued.
     */
    val eventsList = CopyOnWriteArrayList<T>()
    /**
     * Built on first use, which happens on the IO thread inside initWithStorage.
     */
    private val storage: EventTypeDatabase by lazy(EventTypeDatabaseFactory(this))
    private var syncTimer: CountDownTimer? = null

    private var config: AnalyticsConfiguration? = null
    /**
     * A configured groupSize wins. Otherwise the value depends on the type: with four
     * SESSION_EVENTs queued and no config, 4 < 10 and a non-forced upload is skipped, while a
     * CLICK can go out as soon as one is queued.
     */
    private val groupMinSize: Int
        get() = config?.groupSize ?: when (type) {
            APP_LAUNCH ->
                10
            SESSION_EVENT,
            SESSION_START_END,
            TRANSACTION,
            FIREBASE_MAPPING,
            MAILING_STATUS_MAPPING ->
                10
            else -> 1
        }
    /**
     * Seconds between timed syncs. For example, TRANSACTION with no config gives 60, so a 60000 ms
     * timer. Types in the else branch get null and no timer.
     */
    private val maxSyncInterval
        get() = config?.syncIntervalInSeconds ?: when (type) {
            APP_LAUNCH -> 10
            SESSION_EVENT,
            SESSION_START_END,
            TRANSACTION,
            FIREBASE_MAPPING,
            MAILING_STATUS_MAPPING ->
                60
            else -> null
        }

    init {
        initWithStorage()
    }

    /**
     * Flushes what is queued, then drops the old timer and builds a new one only if the new
     * interval is not null.
     */
    private fun onConfigChanged() {
        performSync()
        syncTimer?.cancel()
        syncTimer = null
        maxSyncInterval?.let { interval ->
            startSyncTimer(interval * 1000L)
        }
    }

    private fun startSyncTimer(timeMillis: Long) {
        // A running timer is stopped first, so only one timer syncs.
        syncTimer?.cancel()
        syncTimer = SyncTimer(timeMillis, this)
            .apply { start() }
    }

    /**
     * Restarts the existing timer from its full duration, and does nothing if no timer exists.
     */
    fun restartTimer() {
        syncTimer?.let {
            it.cancel()
            it.start()
        }
    }

    @SuppressLint("CheckResult")
    private fun initWithStorage() {
        // A missing, empty or unreadable file yields an empty list. Errors are logged instead of
        // reaching the subscriber, and the result is delivered on the main thread.
        Single.fromCallable {
            try {
                if (!storage.file.exists()) {
                    Logger.log("Can't load data from file ${storage.fileName}. No such file or directory.")
                    return@fromCallable emptyList<T>()
                }
                if (storage.file.length() == 0L) {
                    return@fromCallable emptyList<T>()
                }
                // The file must hold one JSON array of classOf objects. use closes the reader even
                // if parsing throws.
                val reader = JsonReader(FileReader(storage.file))
                val list = arrayListOf<T>()
                reader.use {
                    it.beginArray()
                    while (reader.hasNext()) {
                        list.add(JsonFacade.gson.fromJson(it, classOf))
                    }
                    it.endArray()
                }
                list
            } catch (e: Exception) {
                Logger.logError("Failed to load data from file: ${storage.fileName}", e)
                emptyList<T>()
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = EventsLoadedCallback(this)
            )
    }

    fun performSync(isForced: Boolean = false) {
        // A true pending_restore preference suppresses every sync, forced ones too.
        if (localStorage.prefs.getBoolean("pending_restore", false)) return

        if (!isStarted.get() || eventsList.isEmpty()) return
        authManager.fetchAuthorizationToken(AuthTokenCallback(this, isForced))
    }

    /**
     * Saves the whole current queue on the IO thread, and the result is ignored.
     */
    private fun storeUnsentEvents() {
        if (!isInitialized.get()) return
        Single.fromCallable {
            storage.saveList(eventsList, classOf)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    @Synchronized
    fun uploadEvents(token: String, isForced: Boolean) {
        if (eventsList.isEmpty() ||
            isSyncing.get() ||
            !isForced && eventsList.size < groupMinSize
        ) return
        isSyncing.set(true)
        postEvents(token, eventsList.toList(), isForced)
    }

    @SuppressLint("CheckResult")
    private fun postEvents(token: String, objects: List<T>, isForced: Boolean) {
        val payload = storeRequestPayload(type.key, objects)
        client.store(token, payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                UploadSuccessCallback(this, objects)::invoke,
                UploadFailureCallback(this, objects, payload, token, isForced)::invoke
            )
    }

    /**
     * When success is false, the objects stay queued. On success the smaller queue is saved and
     * the next batch is attempted.
     */
    fun onTrackSucceded(response: StoreResponse, objects: List<T>) {
        if (response.success) {
            eventsList.removeAll(objects)
            storeUnsentEvents()
            performSync()
        }
    }

    fun onTrackFailed(
        payload: JSONRPCPayload,
        token: String,
        error: Throwable,
        isForced: Boolean
    ) {
        // Failures that are not HTTP errors, such as an I/O failure, are only logged here, and the
        // events stay queued.
        if (error !is HttpException) {
            Logger.logError("Failed to track events. Request payload: ${JsonFacade.toJson(payload)} ",
                error)
            return
        }
        val errorAsString = error.response()?.errorBody()?.string()
        val errorObject = errorAsString?.let { JsonFacade.fromJson(it, ErrorResponse::class.java) }
        // For an expired token, a reissue is requested and the sync is retried with the same
        // forced flag. A revoked token is reset before the retry.
        if (errorObject?.expiredTokenError == true) {
            authManager.shouldReissueToken(token)
            performSync(isForced)
            return
        }
        if (errorObject?.revokedTokenError == true) {
            authManager.resetToken(token)
            performSync(isForced)
            return
        }
        // Any other HTTP error is logged along with the body and payload, and the events stay
        // queued.
        val message =
            "Failed to store events. Error: $errorAsString. Request payload: ${JsonFacade.toJson(payload)}"
        Logger.logError(message)
    }

    /**
     * Calling this twice has no further effect. The first call forces a sync of whatever was
     * already queued.
     */
    fun start() {
        if (isStarted.get()) return
        isStarted.set(true)
        performSync(isForced = true)
    }

    fun forceSync() {
        performSync(isForced = true)
    }

    fun onForeground() {
        maxSyncInterval?.let { interval ->
            startSyncTimer(interval * 1000L)
        }
    }

    /**
     * Stops the timer, saves the queue and forces an upload whatever the group size.
     */
    fun onBackground() {
        syncTimer?.cancel()
        storeUnsentEvents()
        performSync(isForced = true)
    }

    fun handleEvents(events: List<T>) {
        eventsList.addAll(events)
        storeUnsentEvents()
        performSync()
    }

    /**
     * Clears the memory queue and deletes the file. The timer, configuration and start state are
     * left as they are.
     */
    fun reset() {
        eventsList.clear()
        storage.delete()
    }

    fun setupAnalyticsConfig(config: AnalyticsConfiguration) {
        this.config = config
        onConfigChanged()
    }

    fun resetAnalyticsConfig() {
        config = null
        onConfigChanged()
    }
}
