/*
 * Looks up the Google advertising id info and passes it to AdsIdResultHandler, which stores a
 * changed id and resets the authorization token. Failures go to AdsIdErrorHandler, which logs
 * them. startManager looks up the id at once when GDPR is granted. Otherwise it waits for the GDPR
 * subject's first true value. Each lookup builds a new Single, so every call repeats the query.
 */
package campaign

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

internal class AdvertisingIdFetcher(
    val context: Context,
    val prefs: GeneralStorage,
    val authManager: AuthorizationManager
) {

    /**
     * Fetches the advertising id now when GDPR is granted, otherwise once it is granted.
     */
    fun startManager() {
        if (prefs.isGdprGranted) {
            fetchAdvertisingId()
        } else {
            observeSavedAdsId(AdsIdRefreshAction(this))
        }
    }

    fun fetchAdvertisingId() {
        Logger.log("Fetch Advertising Info")

        val single = createAdvertisingIdSingle(context)
        val resultHandler = AdsIdResultHandler(this)
        val errorHandler = AdsIdErrorHandler
        single.subscribe(
            Consumer { info -> resultHandler.invoke(info) },
            Consumer { error -> errorHandler.invoke(error) }
        )
    }

    // Fetches the advertising id once the subject first emits true.
    fun observeSavedAdsId(refreshAction: AdsIdRefreshAction) {
        // hide stops this chain from casting back to the subject and pushing values into it. The
        // filter drops false values, and take(1) ends the chain after the first true value.
        val subjectObservable = prefs.gdprSubject.subject.hide()
        subjectObservable
            .filter(BooleanPassthrough)
            .take(1)
            .subscribeBy(onNext = AdsIdSavedHandler(refreshAction))
    }

    companion object {

        fun createAdvertisingIdSingle(context: Context): Single<Info> {
            return Single
                .create { emitter: SingleEmitter<Info> ->
                    emitAdvertisingId(context, emitter)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }

        private fun emitAdvertisingId(context: Context, emitter: SingleEmitter<Info>) {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                emitter.onSuccess(info)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }
}
