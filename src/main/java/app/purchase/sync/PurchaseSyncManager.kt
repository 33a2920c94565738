/*
 * Keeps two pending lists, ordinary purchase records and trusted purchase records, and uploads
 * each record with an authorization token until the server accepts it or the error handling drops
 * it. At construction both lists are read from their file caches on an IO thread, then appended on
 * the main thread, after which `ready` is set and a resend starts. Every change to a list is
 * followed by a persist call, which does nothing until loading has finished. The uploading lists
 * mark records with a request in flight so that the same record is not sent twice at once. Upload
 * failures are mapped from the server's error body to outcomes: drop the record, reissue the token
 * and resend everything, or wait for the retry timer.
 */
package app.purchase.sync

import android.content.Context
import android.os.CountDownTimer
import app.purchases.TrustedPurchaseRecordStorage
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.handler.IPurchaseVerificationHandler
import com.talvotix.sdk.handler.PurchaseVerificationResult
import com.talvotix.sdk.handler.PurchaseVerificationResultCode
import com.talvotix.sdk.handler.RepeatState
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.network.model.ErrorResponse
import com.talvotix.sdk.network.model.appSupportError
import com.talvotix.sdk.network.model.expiredTokenError
import com.talvotix.sdk.network.model.invalidGoogleCredentials
import com.talvotix.sdk.network.model.invalidPurchase
import com.talvotix.sdk.network.model.success
import com.talvotix.sdk.network.model.unexpectedError
import com.talvotix.sdk.purchases.PurchaseRecord
import com.talvotix.sdk.purchases.trusted.TrustedPurchaseRecord
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import retrofit2.HttpException

internal class PurchaseSyncManager(
    private val context: Context,
    private val client: NetworkClient,
    private val authManager: AuthorizationManager
) {
    /**
     * Lazy, so the first access happens inside loadStoredRecords on the IO thread rather than in
     * the constructor.
     */
    private val purchaseStorage by lazy { PurchaseRecordStorage(context) }
    private val trustedStorage by lazy { TrustedPurchaseRecordStorage(context) }

    /**
     * Copy-on-write lists let resendPending iterate a snapshot while upload callbacks remove
     * entries, with no ConcurrentModificationException.
     */
    private val records = CopyOnWriteArrayList<PurchaseRecord>()
    /**
     * A record is held here from the start of its request until either callback runs, and is
     * matched with contains, so equal records count as duplicates.
     */
    private val uploadingRecords = CopyOnWriteArrayList<PurchaseRecord>()
    private val trustedRecords = CopyOnWriteArrayList<TrustedPurchaseRecord>()
    private val uploadingTrustedRecords = CopyOnWriteArrayList<TrustedPurchaseRecord>()

    // Set once the stored records are loaded; persisting is skipped until then.
    private val ready = AtomicBoolean()
    /**
     * Replaced on each restartRetryTimer; holding it lets the previous countdown be cancelled.
     */
    private var retryTimer: CountDownTimer? = null
    /**
     * Read when the timer restarts and raised to one second if smaller, so 500 gives a 1000 ms
     * delay and 0 also gives 1000 ms.
     */
    var retryInterval: Long = TimeUnit.MINUTES.toMillis(1)
    /**
     * Its presence is passed to validatePurchase; when it is null, failed ordinary uploads with no
     * fixed outcome fall back to the retry timer.
     */
    var verificationHandler: IPurchaseVerificationHandler? = null

    init {
        loadStoredRecords()
    }

    /**
     * A missing cache file or a body that parses to null yields an empty list, so loading never
     * leaves the lists unset.
     */
    private fun loadStoredRecords() {
        Single.fromCallable {
            // TypeToken keeps the element type that erasure would drop, so the JSON parses to
            // PurchaseRecord objects.
            val recordsType = object : TypeToken<List<PurchaseRecord>>() {}.type
            val storageRecords = purchaseStorage.load()
                ?.let { JsonFacade.fromJson(it, recordsType) as List<PurchaseRecord>? }
                .orEmpty()
            val trustedType = object : TypeToken<List<TrustedPurchaseRecord>>() {}.type
            val trustedRecords = trustedStorage.load()
                ?.let { JsonFacade.fromJson(it, trustedType) as List<TrustedPurchaseRecord>? }
                .orEmpty()
            // Both lists are returned as one pair so they are applied together on the main thread.
            storageRecords to trustedRecords
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { (storagePurchaseRecords, storageTrustedPurchaseRecords) ->
                records.addAll(storagePurchaseRecords)
                trustedRecords.addAll(storageTrustedPurchaseRecords)
                // Set before resendPending, so persist calls made during the resend write to disk
                // instead of being skipped.
                ready.set(true)
                resendPending()
            }
    }

    /**
     * Writes the whole current list; runs on the IO thread through persistRecords.
     */
    private fun writeRecords() {
        purchaseStorage.saveList(records, PurchaseRecord::class.java)
    }

    private fun writeTrustedRecords() {
        trustedStorage.saveList(trustedRecords, TrustedPurchaseRecord::class.java)
    }

    /**
     * Calls made before loading finishes are dropped; the list is written in full on the next
     * change after loading.
     */
    fun persistRecords() {
        if (!ready.get()) {
            return
        }

        // The result is ignored; the subscription only moves the write off the main thread.
        Single.fromCallable(::writeRecords)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    fun persistTrustedRecords() {
        if (!ready.get()) {
            return
        }

        Single.fromCallable(::writeTrustedRecords)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Returning early when both lists are empty avoids requesting a token for nothing.
     */
    fun resendPending() {
        if (records.isEmpty() && trustedRecords.isEmpty()) {
            return
        }

        // A single token is used for every pending record of both kinds in this pass.
        withToken { token ->
            for (record in records) {
                uploadRecord(token, record)
            }

            for (trustedRecord in trustedRecords) {
                uploadTrustedRecord(token, trustedRecord)
            }
        }
    }

    /**
     * Adds a new record, persists the list and uploads the record.
     */
    fun addPurchase(record: PurchaseRecord) {
        // The record is stored before upload, so if the request fails it stays pending for later
        // resends.
        records.add(record)
        persistRecords()
        withToken { uploadRecord(it, record) }
    }

    fun addTrustedPurchase(trustedRecord: TrustedPurchaseRecord) {
        trustedRecords.add(trustedRecord)
        persistTrustedRecords()
        withToken { uploadTrustedRecord(it, trustedRecord) }
    }

    // Runs the uploads with a token; a failed token request is only logged.
    private fun withToken(upload: (String) -> Unit) {
        authManager.fetchAuthorizationToken { result ->
            if (result.isSuccess) {
                upload(result.getOrThrow())
            } else {
                Logger.logError("Failed to fetch authorization token.", result.exceptionOrNull())
            }
        }
    }

    /**
     * Uploads already in flight still run their callbacks and may persist or start the retry timer
     * afterwards.
     */
    fun reset() {
        records.clear()
        trustedRecords.clear()
        persistRecords()
        persistTrustedRecords()
    }

    /**
     * Reports a cancelled result and returns without sending when the same record already has a
     * request in flight.
     */
    internal fun uploadRecord(token: String, record: PurchaseRecord) {
        if (uploadingRecords.contains(record)) {
            verificationHandler?.handlePurchaseVerification(
                PurchaseVerificationResult.cancelled(
                    record
                )
            )
            return
        }

        uploadingRecords.add(record)

        // The request runs on IO and both callbacks run on the main thread, so list changes and
        // timer restarts happen there.
        client.validatePurchase(token, record, verificationHandler != null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                uploadingRecords.remove(record)
                // A response without success leaves the record pending, with no result reported
                // and no timer started.
                if (response.success) {
                    Logger.log("uploadRecord() : Success record=$record")
                    verificationHandler?.handlePurchaseVerification(
                        PurchaseVerificationResult.success(record)
                    )
                    records.remove(record)
                    persistRecords()
                }
            }, {
                uploadingRecords.remove(record)
                // A null result means the handler is not told and the record is neither dropped
                // nor scheduled.
                val purchaseVerificationResult = when (it) {
                    is HttpException -> {
                        val errorJson = it.response()?.errorBody()?.string()
                        Logger.logError("Failed to validate purchase. Error: $errorJson. Record: $record")

                        // The error flags are checked in order below and the first match decides
                        // the result.
                        val error = errorJson?.let { data ->
                            JsonFacade.fromJson(data, ErrorResponse::class.java)
                        }
                        when {
                            // An empty or unparsable error body counts as a plain failure.
                            error == null -> PurchaseVerificationResult.fail(record)

                            // The token is marked for reissue and every pending record is resent;
                            // this record already left the uploading list, so it is sent again.
                            error.expiredTokenError -> {
                                authManager.shouldReissueToken(token)
                                resendPending()
                                null
                            }

                            error.appSupportError -> {
                                Logger.log("Remove invalid purchase record for product=${record.productId}, since application doesn't managed.")
                                PurchaseVerificationResult.doesntSupport(record)
                            }

                            error.invalidPurchase -> {
                                Logger.log("Purchase is invalid. Purchase:${record.productId}")
                                PurchaseVerificationResult.invalid(record)
                            }

                            error.invalidGoogleCredentials -> {
                                Logger.log("Google credentials are invalid. Purchase:${record.productId}")
                                PurchaseVerificationResult.invalidGoogleCredentials(record)
                            }

                            else -> PurchaseVerificationResult.fail(record)
                        }
                    }

                    else -> {
                        // Non-HTTP errors keep the record with no timer started; it waits for the
                        // next resend.
                        Logger.logError("Failed to track events.", it)
                        null
                    }
                }

                if (purchaseVerificationResult != null) {

                    // The handler is always called, but its answer is used only for codes not
                    // listed below.
                    val repeatState =
                        verificationHandler?.handlePurchaseVerification(purchaseVerificationResult)
                    // InvalidPurchase, DoesntSupport and Success drop the record,
                    // InvalidGoogleCredentials keeps it with no retry, and any other code follows
                    // the handler's answer.
                    when (purchaseVerificationResult.code) {
                        PurchaseVerificationResultCode.InvalidGoogleCredentials -> Unit

                        PurchaseVerificationResultCode.InvalidPurchase,
                        PurchaseVerificationResultCode.DoesntSupport -> {
                            records.remove(record)
                            persistRecords()
                        }

                        PurchaseVerificationResultCode.Success -> {
                            records.remove(record)
                            persistRecords()
                        }

                        else -> when (repeatState) {
                            RepeatState.Retry -> {
                                // Re-sends at once with the same token, with no delay or attempt
                                // limit.
                                uploadRecord(token, record)
                            }

                            RepeatState.Wait -> {
                                restartRetryTimer()
                            }

                            RepeatState.Finish -> {
                                records.remove(record)
                                persistRecords()
                            }

                            // With no handler the answer is null, so the record waits for the
                            // timer.
                            null -> {
                                restartRetryTimer()
                            }
                        }
                    }
                }

            })
    }

    /**
     * A duplicate in flight is skipped silently; trusted uploads report nothing to the
     * verification handler.
     */
    internal fun uploadTrustedRecord(token: String, trustedRecord: TrustedPurchaseRecord) {
        if (uploadingTrustedRecords.contains(trustedRecord)) {
            return
        }

        uploadingTrustedRecords.add(trustedRecord)
        client.sendTrustedPurchase(token, trustedRecord)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                Logger.log("uploadTrustedRecord() : Success trusted record=$trustedRecord")
                uploadingTrustedRecords.remove(trustedRecord)
                // The record is dropped only on success, yet the timer below restarts after every
                // response.
                if (response.success) {
                    trustedRecords.remove(trustedRecord)
                    persistTrustedRecords()
                }

                restartRetryTimer()
            }, {
                uploadingTrustedRecords.remove(trustedRecord)
                when (it) {
                    is HttpException -> {
                        val errorJson = it.response()?.errorBody()?.string()
                        Logger.logError("Failed to validate purchase. Error: $errorJson. Record: $trustedRecord")

                        // A missing or unparsable error body changes nothing; only the timer
                        // restart below follows.
                        errorJson?.let { data ->
                            JsonFacade.fromJson(data, ErrorResponse::class.java)?.let { error ->
                                when {
                                    // Same as for ordinary records: mark the token for reissue and
                                    // resend every pending record.
                                    error.expiredTokenError -> {
                                        authManager.shouldReissueToken(token)
                                        resendPending()
                                    }

                                    error.appSupportError -> {
                                        Logger.log("Remove invalid purchase record for product=${trustedRecord.productId}, since application doesn't managed.")
                                        trustedRecords.remove(trustedRecord)
                                        persistTrustedRecords()
                                    }

                                    // Unlike ordinary records, an unexpected error drops the
                                    // trusted record.
                                    error.unexpectedError -> {
                                        Logger.log("Remove invalid purchase record for product=${trustedRecord.productId}, since ${error.error?.message}.")
                                        trustedRecords.remove(trustedRecord)
                                        persistTrustedRecords()
                                    }

                                    else -> Unit
                                }
                            }
                        }
                    }

                    else -> Logger.logError("Failed to track events.", it)
                }

                // Every failure of a trusted upload, including non-HTTP ones, schedules another
                // attempt.
                restartRetryTimer()
            })
    }

    // Schedules another resend attempt, waiting at least one second.
    fun restartRetryTimer() {
        // Cancelling first ensures only one countdown is pending at a time.
        retryTimer?.cancel()

        val retryDelay = max(retryInterval, TimeUnit.SECONDS.toMillis(1))
        // Keeps the started countdown so the next restart or stopPurchaseSeriesInterval can cancel
        // it.
        retryTimer = RetryCountdown(retryDelay, this).start()
    }

    /**
     * Stops only the pending countdown; callbacks of uploads already in flight may start a new
     * one.
     */
    fun stopPurchaseSeriesInterval() {
        retryTimer?.cancel()
    }
}
