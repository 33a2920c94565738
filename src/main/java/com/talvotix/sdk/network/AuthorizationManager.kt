/*
 * Keeps one auth token in shared storage and hands it to callers through callbacks, asking the
 * network client for a new one only when none is stored or a reissue was flagged. Overlapping
 * fetches are merged: each caller's callback is queued, only a caller that finds the state IDLE
 * starts a request, and the outcome goes to the whole queue. Request and reissue calls run on the
 * io scheduler and report on the main thread. There, a revoked token, or an expired one during
 * reissue, starts a fresh request instead of failing. Tokens that succeed are stored and then
 * pushed to observers of token changes.
 */
package com.talvotix.sdk.network

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import app.session.SessionMonitor
import campaign.UserConfig
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.network.model.ErrorResponse
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.TokenResponse
import com.talvotix.sdk.network.model.expiredTokenError
import com.talvotix.sdk.network.model.revokedTokenError
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.languageWithRegion
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import retrofit2.HttpException
import java.util.concurrent.CopyOnWriteArrayList

internal class AuthorizationManager(
    private val context: Context,
    private val client: NetworkClient,
    private val generalStorage: GeneralStorage,
    private val localStorage: LocalStorage,
    val config: UserConfig,
    sessionCounter: SessionMonitor,
) {
    enum class State {
        IDLE,
        LOADING
    }

    /**
     * LOADING marks a request in flight; while it is set, further fetches only queue their
     * callback. It returns to IDLE when a response arrives or an error is not retried.
     */
    @Volatile
    private var state = State.IDLE

    /**
     * Callbacks waiting for the request in flight; the copy-on-write list lets delivery iterate a
     * snapshot while callbacks add new entries.
     */
    private val callbacks = CopyOnWriteArrayList<((Result<String>) -> Unit)>()
    /**
     * When true, the next fetch goes through getNewToken instead of returning the stored token;
     * success and the retry path both clear it.
     */
    private var shouldReissueToken = false
    /**
     * Only requestToken keeps its subscription here and disposes the previous one first;
     * reissueToken does not store its subscription.
     */
    private var tokenRequestDisposable: Disposable? = null
    /**
     * A PublishSubject, so subscribers receive only tokens stored after they subscribe.
     */
    private val tokenChangeSubject: Subject<String> = PublishSubject.create()

    val currentToken: String
        get() = generalStorage.authToken

    val isSyncStateEnabled: Boolean
        get() {
            return localStorage.prefs.getBoolean("sync_state_enabled", false)
        }

    init {
        // A versionSessionCounter of zero clears any stored token before the language check runs.
        if (sessionCounter.storage.versionSessionCounter == 0) {
            resetToken()
        }

        // The token is tied to the language, so a changed language invalidates it
        val currentLocale = config.context.languageWithRegion
        // Example: with "en-US" stored and the device now "de-DE", the new locale is saved and the
        // token cleared.
        val languageConfig = generalStorage.prefs.getString("language_config", "")!!
        if (languageConfig.isEmpty() || languageConfig != currentLocale) {
            generalStorage.setLanguageConfig(currentLocale)
            resetToken()
        }
    }

    fun observeAuthTokenChanged(): Observable<String> = tokenChangeSubject

    /**
     * With the reissue flag set but no stored token, a plain request is made instead of a reissue.
     */
    fun fetchAuthorizationToken(callback: ((Result<String>) -> Unit)? = null) {
        if (shouldReissueToken) {
            val isReissue = generalStorage.authToken.isNotEmpty()
            getNewToken(callback, isReissue)
        } else {
            getToken(callback)
        }
    }

    /**
     * Also clears the flag when the token differs. A caller reporting an older token, after a
     * newer one was stored, therefore does not force a reissue of the newer one.
     */
    fun shouldReissueToken(token: String) {
        shouldReissueToken = token.isNotEmpty() && token == generalStorage.authToken
    }

    fun resetToken() {
        Logger.log("Reset Token")
        generalStorage.clearAuthToken()
    }

    /**
     * Calls requestToken directly, without queuing or checking state, and disposes any request
     * subscription in flight; its result still reaches queued callbacks through
     * processTokenResponse.
     */
    fun resetTokenAndForceUpdate() {
        resetToken()
        requestToken()
    }

    /**
     * Returns whether the token was cleared, which happens only when the given token is the stored
     * one.
     */
    fun resetToken(token: String): Boolean {
        return if (token == generalStorage.authToken) {
            generalStorage.clearAuthToken()
            true
        } else {
            false
        }
    }

    private fun getToken(callback: ((Result<String>) -> Unit)?) {
        val storedToken = generalStorage.authToken
        if (storedToken.isNotEmpty()) {
            callback?.invoke(Result.success(storedToken))
        } else {
            getNewToken(callback, false)
        }
    }

    private fun getNewToken(callback: ((Result<String>) -> Unit)?, reissue: Boolean) {
        // The callback is queued even while loading, and a null callback still lets a request
        // start.
        callback?.let { callbacks.add(it) }
        if (state == State.LOADING) {
            return
        }
        state = State.LOADING

        if (reissue) reissueToken() else requestToken()
    }

    @SuppressLint("HardwareIds")
    private fun getSystemAndroidId(): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    @SuppressLint("CheckResult")
    private fun requestToken() {
        Logger.log("Request Token")
        tokenRequestDisposable?.dispose()

        // The device id and external auth are sent only while the sync_state_enabled preference is
        // true.
        val androidId = if (isSyncStateEnabled) getSystemAndroidId() else null
        val externalAuth = if (isSyncStateEnabled) localStorage.getExternalAuth() else null

        tokenRequestDisposable =
            client.requestToken(config, androidId, externalAuth)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        processTokenResponse(result)
                    },
                    { error ->
                        val storedToken = generalStorage.authToken
                        // The payload in the error message leaves out the device id and the
                        // external auth credentials.
                        processError(
                            storedToken,
                            error,
                            tokenRequestPayload(
                                config,
                                generalStorage.prefs.getString("adjust_id", null),
                                generalStorage.prefs.getString("ads_id", null),
                                null,
                                null,
                                isSandbox = generalStorage.prefs.getBoolean("KEY_IS_SANDBOX", false),
                                isBasicIntegration = generalStorage.prefs.getBoolean("KEY_IS_BASIC_INTEGRATION", false)
                            ),
                            false
                        )
                    }
                )
    }

    @SuppressLint("CheckResult")
    private fun reissueToken() {
        // The token is captured before the call, so processError compares against the token that
        // was actually sent.
        val storedToken = generalStorage.authToken
        client.reissueToken(storedToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    processTokenResponse(result)
                },
                { error ->
                    processError(
                        storedToken,
                        error,
                        tokenReissueRequestPayload(),
                        true
                    )
                }
            )
    }

    private fun processTokenResponse(response: TokenResponse) {
        // State goes back to IDLE before callbacks run, so a callback that fetches again starts a
        // new request. A null token fails every queued callback.
        state = State.IDLE
        response.token?.let(::onSuccess)
            ?: onFailure(IllegalStateException("Illegal state: result token is empty."))
    }

    private fun processError(
        token: String,
        error: Throwable,
        requestPayload: JSONRPCPayload,
        isReissue: Boolean
    ) {
        // The body is read only from an HttpException; other errors give null here and end in
        // failure with "Unknown error".
        val data = (error as? HttpException)?.response()?.errorBody()?.string()

        val errorResponse: ErrorResponse? = if (data != null) {
            JsonFacade.fromJson(data, ErrorResponse::class.java)
        } else {
            null
        }

        // An expired-token error is retried only during reissue, while a revoked-token error is
        // retried in either mode.
        if (errorResponse?.revokedTokenError == true ||
            isReissue && errorResponse?.expiredTokenError == true
        ) {
            shouldReissueToken = false
            // The stored token is cleared only if it still equals the one that failed. A fresh
            // request runs either way, and state is left LOADING so queued callbacks get its
            // outcome.
            resetToken(token)
            requestToken()
        } else {
            state = State.IDLE
            // The message carries the server body and the JSON of the request payload.
            onFailure(Exception("Error: ${data ?: "Unknown error"}. RequestBody: ${JsonFacade.toJson(requestPayload)}"))
        }
    }

    private fun onSuccess(token: String) {
        shouldReissueToken = false

        // The token is stored before the callbacks run, so a callback reading currentToken sees
        // the new value; observers are notified last.
        generalStorage.setAuthToken(token)
        takeCallbacks().forEach { it(Result.success(token)) }
        tokenChangeSubject.onNext(token)
    }

    private fun onFailure(error: Throwable) {
        takeCallbacks().forEach { it(Result.failure(error)) }
    }

    // The queue is emptied before the callbacks run, so a callback that fetches again keeps its
    // place in the new queue.
    private fun takeCallbacks() = callbacks.toList().also { callbacks.removeAll(it) }
}
