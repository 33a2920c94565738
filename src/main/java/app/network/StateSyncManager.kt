/*
 * Runs remote save and restore of the application state through the repository. A save reads three
 * local files into an ApplicationState, serializes it and uploads it; a restore downloads, parses
 * and applies a state. Only one save and one restore are active at a time: starting another
 * disposes the previous pipeline and fails its callback. Work runs on the io scheduler and results
 * reach the handlers on the main thread, while the companion holds the gzip and Base64 helpers.
 */
package app.network

import android.util.Base64
import analytics.tracking.AnalyticsManager
import app.core.StorageChanges
import campaign.ImpressionTracker
import com.talvotix.sdk.core.storage.EventCountersStorage
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.state.model.ApplicationState
import com.talvotix.sdk.state.model.RestoreResult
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
import net.NetworkException

internal class StateSyncManager(
    val statePath: String?,
    private val galadrielRepository: GaladrielStateRepository,
    private val authManager: AuthorizationManager,
    val clientProvider: StorageChanges,
    val analyticsTracker: AnalyticsManager,
    val campaignsTracker: ImpressionTracker,
    val generalPrefs: GeneralStorage,
    val counterPrefs: EventCountersStorage,
    val localPrefs: LocalStorage
) {

    /**
     * Holds the latest save's callback so the next save can fail it with "Canceled by other
     * request.".
     */
    var saveCallback: ((Result<Boolean>) -> Unit)? = null
    /**
     * Disposed before a new save starts.
     */
    private var saveDisposable: Disposable? = null
    /**
     * Holds the latest restore's callback so the next restore can fail it as canceled.
     */
    var restoreCallback: ((Result<Boolean>) -> Unit)? = null
    /**
     * Disposed before a new restore starts.
     */
    private var restoreDisposable: Disposable? = null

    /**
     * Emits a RestoreResult after each restore that brought a client state.
     */
    val onRestore = PublishSubject.create<RestoreResult>()

    /**
     * Registers AuthTokenHandler on auth token changes.
     */
    fun setup() {
        authManager.observeAuthTokenChanged().subscribeBy(onNext = AuthTokenHandler(this))
    }

    /**
     * Saves the provider authorization; the next token request carries it.
     */
    fun authorizeUser(provider: String, token: String) {
        localPrefs.setExternalAuth(provider, token)
        authManager.resetTokenAndForceUpdate()
    }

    /**
     * The previous save is disposed before its callback is failed, so the old pipeline cannot also
     * deliver a result. The new callback is stored afterwards. Fails at once when sync is disabled
     * or a restore is pending.
     */
    fun saveState(stateId: Int?, onResult: ((Result<Boolean>) -> Unit)) {
        // A save needs sync enabled and no pending restore; otherwise the callback fails at once
        // on the caller's thread.
        if (!localPrefs.isSyncStateEnabled || localPrefs.isPendingRestore) {
            Logger.logError("Can't save state. Synchronization disabled or restore pending.")
            onResult.invoke(Result.failure(NetworkException("Sync state disabled or restore pending.")))
            return
        }
        saveDisposable?.dispose()
        saveCallback?.invoke(Result.failure(NetworkException("Canceled by other request.")))
        saveCallback = onResult
        // fromCallable defers the file reads until subscription, which subscribeOn places on the
        // io scheduler.
        saveDisposable = Single.fromCallable { readApplicationState() }
            // serialization
            .map(StateSerializer(this))
            .flatMap {
                // save state
                galadrielRepository.saveState(it, stateId)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = SaveSuccessHandler(onResult, this), onError = SaveFailureHandler(onResult, this))
    }

    /**
     * Does no checks on sync or pending restore; the public overload makes those checks first.
     */
    private fun restoreState(stateId: Int?, onResult: ((Result<Boolean>) -> Unit)) {
        // Disposing first keeps the old pipeline from delivering a result after its callback has
        // been failed.
        restoreDisposable?.dispose()
        restoreCallback?.invoke(Result.failure(NetworkException("Canceled by other request.")))
        restoreCallback = onResult
        // StateApplier runs in doOnSuccess before observeOn, so the state is applied on the io
        // thread before the success handler runs on the main thread.
        restoreDisposable = galadrielRepository.restoreState(stateId)
            // Deserialization
            .map(StateParser(this))
            .doOnSuccess(StateApplier(this))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = RestoreSuccessHandler(this, stateId, onResult), onError = RestoreFailureHandler(onResult, this))
    }

    /**
     * isForced skips both checks: forced restores run even with sync disabled or a restore
     * pending. Unforced ones fail when sync is disabled, or fail with "User restore in progress."
     * when a restore is pending.
     */
    fun restoreState(stateId: Int?, isForced: Boolean, onResult: ((Result<Boolean>) -> Unit)) {
        if (localPrefs.isSyncStateEnabled || isForced) {
            if (localPrefs.isPendingRestore && !isForced) {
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
            loadDataFromFile(generalPrefs.getPrefsFile()),
            loadDataFromFile(counterPrefs.getPrefsFile())
        )
    }

    companion object {

        /**
         * The text is written as UTF-8 into an in-memory gzip stream and the bytes are then Base64
         * encoded.
         */
        fun compressToBase64(text: String): String {
            return ByteArrayOutputStream().let { bytes ->
                GZIPOutputStream(bytes).use {
                    it.writer(Charsets.UTF_8).use { writer ->
                        writer.write(text)
                    }
                }
                // The bytes are read only after both streams are closed, so the gzip trailer is
                // already written.
                val compressed = bytes.toByteArray()
                Base64.encodeToString(compressed, Base64.DEFAULT)
            }
        }

        // Function to decompress a Base64 encoded string using gzip
        fun decompressFromBase64(compressedText: String): String {
            // Decodes with the same DEFAULT flag the compressor uses for encoding.
            val decodedBytes =
                Base64.decode(compressedText, Base64.DEFAULT)
            // Empty decoded bytes give an empty string without opening GZIPInputStream, which
            // would fail reading a gzip header that isn't there.
            return if (decodedBytes.isEmpty()) {
                ""
            } else {
                GZIPInputStream(decodedBytes.inputStream()).use {
                    it.reader(Charsets.UTF_8).use { reader -> reader.readText() }
                }
            }
        }
    }
}
