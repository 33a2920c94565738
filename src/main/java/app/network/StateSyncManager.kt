package app.network

import android.util.Base64
import analytics.tracking.AnalyticsManager
import app.core.StorageChanges
import campaign.ImpressionTracker
import com.talvotix.sdk.core.storage.EventCountersStorage
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.core.storage.PrefsStorage
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.state.model.ApplicationState
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.loadDataFromFile
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.NetworkException

/**
 * Keeps at most one save and one restore in flight. A newer call cancels the older one of the same
 * kind.
 */
class StateSyncManager(
    private val statePath: String?,
    private val galadrielManager: GaladrielStateRepository,
    private val authManager: AuthorizationManager,
    private val clientProvider: StorageChanges,
    private val analyticsTracker: AnalyticsManager,
    private val campaignsTracker: ImpressionTracker,
    private val generalPrefs: GeneralStorage,
    private val counterPrefs: EventCountersStorage,
    private val localPrefs: LocalStorage
) {

    private var saveCallback: ((Result<Any>) -> Unit)? = null
    private var saveDisposable: Disposable? = null
    private var restoreCallback: ((Result<Any>) -> Unit)? = null
    private var restoreDisposable: Disposable? = null

    /**
     * Emits a bare marker with no payload on every auth token change.
     */
    val stateSubject = PublishSubject.create<Any>()

    init {
        authManager.observeAuthTokenChanged().subscribeBy {
            this.onAuthTokenChanged()
        }
    }

    fun onAuthTokenChanged() {
        stateSubject.onNext(Any())
    }

    /**
     * The previous save is disposed before its callback is failed, so the old pipeline cannot also
     * deliver a result. The new callback is stored afterwards.
     */
    fun saveState(stateId: Int?, onResult: ((Result<Any>) -> Unit)) {
        saveDisposable?.dispose()
        saveCallback?.invoke(Result.failure(NetworkException("Canceled by other request.")))
        saveCallback = onResult
        // subscribeOn(io) keeps the file reads, serialization and upload off the main thread. The
        // subscribe lambdas run on the main thread.
        saveDisposable = Single.fromCallable { readApplicationState() }
            .map {
                // serialization
                Json.encodeToString(it)
            }
            .flatMap {
                // save state
                val stateToStore = if (clientProvider.shouldCompressState) {
                    // The stored form is gzip bytes as Base64 text. Otherwise the plain JSON is
                    // sent.
                    compressToBase64(it)
                } else {
                    it
                }
                galadrielManager.saveState(stateToStore, stateId)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // update state except of sdk
                if (clientProvider.isSessionChanged || clientProvider.forceSessionOverride) {
                    // update session
                    generalPrefs.sessionData = Json.decodeFromString(it)
                }
                // Campaign impressions are cleared before the new consent state is stored.
                if (clientProvider.isConsentsChanged || clientProvider.forceConsentsOverride) {
                    // update consent statuses
                    campaignsTracker.clearAllCampaignImpressions()
                    generalPrefs.consentStateValue = Json.decodeFromString(it)
                }
                if (clientProvider.isImpressionsChanged || clientProvider.forceImpressionsOverride) {
                    // update campaign impressions
                    campaignsTracker.updateImpressionState(Json.decodeFromString(it))
                }
                if (clientProvider.isCountersChanged || clientProvider.forceCountersOverride) {
                    // update event counters
                    counterPrefs.eventsStatuses = Json.decodeFromString(it)
                }
                if (clientProvider.isAnalyticsChanged || clientProvider.forceAnalyticsOverride) {
                    // TODO: update analytics events
                }
                // Runs after the local stores are updated and before the caller is told.
                clientProvider.onSuccessUpload()
                onResult.invoke(Result.success(it))
            }, {
                // Any failure reaches the caller wrapped in NetworkException, and the local stores
                // are not updated.
                onResult.invoke(Result.failure(NetworkException(it)))
            })
    }

    /**
     * Same cancel rule as saveState. Here the local stores are written in doOnSuccess, which sits
     * before observeOn, so they are written on a background thread. A decode error thrown there
     * reaches onResult as a failure.
     */
    fun restoreState(stateId: Int?, onResult: ((Result<Any>) -> Unit)) {
        restoreDisposable?.dispose()
        restoreCallback?.invoke(Result.failure(NetworkException("Canceled by other request.")))
        restoreCallback = onResult
        restoreDisposable = galadrielManager.restoreState(stateId)
            .map {
                // Deserialization
                val serializationString = try {
                    Json.decodeFromString<Boolean>(it)
                    // compress detected
                    decodeFromBase64(it)
                } catch (e: SerializationException) {
                    // default case
                    it
                }
                serializationString
            }
            .doOnSuccess {
                // update state except of sdk
                if (clientProvider.shouldUpdateSession) {
                    // update session
                    generalPrefs.sessionData = Json.decodeFromString(it)
                }
                if (clientProvider.shouldUpdateConsents) {
                    // update consent statuses
                    campaignsTracker.clearAllCampaignImpressions()
                    generalPrefs.consentStateValue = Json.decodeFromString(it)
                }
                if (clientProvider.shouldUpdateImpressions) {
                    // update campaign impressions
                    campaignsTracker.updateImpressionState(Json.decodeFromString(it))
                }
                if (clientProvider.shouldUpdateCounters) {
                    // update event counters
                    counterPrefs.eventsStatuses = Json.decodeFromString(it)
                }
                // Analytics is only logged and never restored.
                if (clientProvider.shouldUpdateAnalytics) {
                    // TODO: update analytics
                    Logger.logDebug("Analytics restoring has not implemented.")
                }
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The caller gets the string after any decompression.
                onResult.invoke(Result.success(it))
            }, {
                onResult.invoke(Result.failure(NetworkException(it)))
            })
    }

    /**
     * isForced skips both the sync_state_enabled check and the pending_restore check. Both flags
     * read false when unset, so unforced restores fail until sync is enabled. These failures are
     * reported at once, and the in-flight restore is not touched.
     */
    fun restoreStateGuarded(stateId: Int?, isForced: Boolean, onResult: ((Result<Any>) -> Unit)) {
        if (localPrefs.preferences.getBoolean("sync_state_enabled", false) || isForced) {
            if (localPrefs.preferences.getBoolean("pending_restore", false) && !isForced) {
                Logger.logError("User restore in progress.")
                onResult.invoke(Result.failure(NetworkException("User restore in progress.")))
            } else {
                restoreState(stateId, onResult)
            }
        } else {
            Logger.logError("Can't restore state. Synchronization disabled.")
            onResult.invoke(Result.failure(NetworkException("Sync state disabled.")))
        }
    }

    private fun readApplicationState(): ApplicationState {
        return ApplicationState(
            loadDataFromFile(statePath?.let { File(it) }),
            loadDataFromFile(PrefsStorage.getPrefsFile(generalPrefs)),
            loadDataFromFile(PrefsStorage.getPrefsFile(counterPrefs))
        )
    }

    companion object {

         /**
          * The writer is closed inside the gzip use block, which flushes and writes the gzip
          * trailer. toByteArray must come after that block, or the output is truncated.
          * Base64.DEFAULT wraps lines, so the result contains newlines.
          */
         fun compressToBase64(text: String): String {
            return ByteArrayOutputStream().let { rstBao ->
                GZIPOutputStream(rstBao).use {
                    it.writer(Charsets.UTF_8).use { writer ->
                        writer.write(text)
                    }
                }
                val compressed = rstBao.toByteArray()
                Base64.encodeToString(compressed, Base64.DEFAULT)
            }
        }

        // Function to decompress a Base64 encoded string using gzip
         fun decodeFromBase64(compressedText: String): String {
            // Base64.decode throws IllegalArgumentException on malformed input.
            val decodedBytes =
                Base64.decode(compressedText, Base64.DEFAULT)
            // Empty input yields an empty string, because GZIPInputStream would fail on a missing
            // header.
            return if (decodedBytes.isEmpty()) {
                ""
            } else {
                GZIPInputStream(decodedBytes.inputStream()).use {
                    it.reader(Charsets.UTF_8).use { it -> it.readText() }
                }
            }
        }
    }
}
