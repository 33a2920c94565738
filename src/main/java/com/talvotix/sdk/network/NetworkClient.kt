/*
 * Builds one Retrofit service on the given OkHttp client and turns SDK calls into HTTP requests
 * against a single base address. Each public method builds its request body with a top-level
 * payload helper, passes the current address as an explicit url argument along with the auth
 * token, and returns the Rx stream from the matching API interface without subscribing to it. The
 * token request reads device identifiers and mode flags from shared preferences at the moment of
 * the call. Only the token and campaign requests retry on failure.
 */
package com.talvotix.sdk.network

import app.ads.AdsRevenueStats
import campaign.UserConfig
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.config.AcquisitionCost
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.network.api.AnalyticsApi
import com.talvotix.sdk.network.api.ContextApi
import com.talvotix.sdk.network.api.GaladrielApi
import com.talvotix.sdk.network.api.TokenApi
import com.talvotix.sdk.network.model.GaladrielResponse
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.RestoreStateResponse
import com.talvotix.sdk.network.model.StoreResponse
import com.talvotix.sdk.network.model.TokenResponse
import com.talvotix.sdk.network.model.VerifyPurchaseResponse
import com.talvotix.sdk.purchases.PurchaseRecord
import com.talvotix.sdk.purchases.trusted.TrustedPurchaseRecord
import com.talvotix.sdk.utils.JsonFacade
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class NetworkClient(
    private val httpClient: OkHttpClient,
    private val storage: GeneralStorage
) {
    /**
     * Built lazily on first API use, so the base URL comes from apiUrl at that moment and does not
     * follow later changes; every method also passes url as an argument.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(url)
            .client(httpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(JsonFacade.gson))
            .build()
    }

    /**
     * Each interface proxy is created once, on first use, from the shared retrofit instance.
     */
    private val tokenApi: TokenApi by lazy { retrofit.create(TokenApi::class.java) }
    private val contextApi: ContextApi by lazy { retrofit.create(ContextApi::class.java) }
    private val analyticsApi: AnalyticsApi by lazy { retrofit.create(AnalyticsApi::class.java) }
    private val galadrielApi: GaladrielApi by lazy { retrofit.create(GaladrielApi::class.java) }

    /**
     * Read on every access, so each call picks up apiUrl's current value.
     */
    private val url: String
        get() {
            return apiUrl
        }

    /**
     * Used for the reissue, campaign and state calls; store, validatePurchase and
     * sendTrustedPurchase pass the raw token without this prefix.
     */
    private fun getAuthorizationHeader(token: String): String {
        return "JWT $token"
    }

    fun requestToken(
        config: UserConfig,
        androidUserId: String?,
        externalAuthToken: Pair<String, String>?
    ): Observable<TokenResponse> {
        // Both identifiers are null if they were never stored, and both flags default to false.
        val payload = tokenRequestPayload(
            config,
            storage.prefs.getString("adjust_id", null),
            storage.prefs.getString("ads_id", null),
            androidUserId,
            externalAuthToken,
            isSandbox = storage.prefs.getBoolean("KEY_IS_SANDBOX", false),
            isBasicIntegration = storage.prefs.getBoolean("KEY_IS_BASIC_INTEGRATION", false)
        )

        // retry(3) resubscribes up to three more times on error, so the request can be sent up to
        // four times before the error reaches the subscriber.
        return tokenApi.getToken(url, payload).retry(RETRY_ATTEMPTS_NUMBER)
    }

    fun reissueToken(authToken: String): Observable<TokenResponse> {
        val payload = tokenReissueRequestPayload()

        // Not retried, unlike requestToken, so a single failure goes straight to the subscriber.
        return tokenApi.reissueToken(url, getAuthorizationHeader(authToken), payload)
    }

    fun requestCampaigns(
        authToken: String,
        campaignTypes: Set<String>,
        mediaSource: MediaSource
    ): Observable<CampaignsContext> {
        // Public overload that fixes the acquisition cost to AcquisitionCost.None and sends an
        // empty ads revenue map.
        return requestCampaigns(authToken, campaignTypes, mediaSource, AcquisitionCost.None)
    }

    internal fun requestCampaigns(
        authToken: String,
        campaignTypes: Set<String>,
        mediaSource: MediaSource,
        acquisitionCost: AcquisitionCost,
        adsRevenueStats: Map<String, AdsRevenueStats> = mapOf()
    ): Observable<CampaignsContext> {
        // campaignTypes is sent as the disabled campaign types, and each successful response is
        // reduced to its context field after the retries.
        return contextApi.getCampaignsContext(
            url,
            getAuthorizationHeader(authToken),
            contextRequestPayload(
                disabledCampaignTypes = campaignTypes,
                source = mediaSource,
                cost = acquisitionCost,
                adsRevenueStats = adsRevenueStats
            )
        ).retry(RETRY_ATTEMPTS_NUMBER).map { it.context }
    }

    fun store(authToken: String, payload: JSONRPCPayload): Observable<StoreResponse> {
        return analyticsApi.store(url, authToken, payload)
    }

    fun validatePurchase(authToken: String, purchase: PurchaseRecord, waitForResult: Boolean): Observable<VerifyPurchaseResponse> {
        return analyticsApi.validatePurchase(
            url,
            authToken,
            purchaseRequestPayload(purchase, waitForResult)
        )
    }

    fun sendTrustedPurchase(authToken: String, purchase: TrustedPurchaseRecord): Observable<VerifyPurchaseResponse> {
        return analyticsApi.sendTrustedPurchase(
            url,
            authToken,
            trustedPurchaseRequestPayload(purchase)
        )
    }

    /**
     * Returns a Single, unlike the Observable calls above, and has the same response type as
     * restoreState.
     */
    fun saveState(authToken: String, state: String, weight: Int?): Single<GaladrielResponse<RestoreStateResponse>> {
        return galadrielApi.saveState(
            url,
            getAuthorizationHeader(authToken),
            saveStatePayload(state = state, weight = weight)
        )
    }

    fun restoreState(authToken: String, weight: Int?): Single<GaladrielResponse<RestoreStateResponse>> {
        return galadrielApi.getState(
            url,
            getAuthorizationHeader(authToken),
            restoreStatePayload(weight = weight)
        )
    }

    companion object {
        /**
         * Number of extra resubscriptions after an error, not the total number of attempts.
         */
        const val RETRY_ATTEMPTS_NUMBER = 3L

        /** The server's address; tests and the example point it at the stand-in server (stubs/server). */
        internal var apiUrl = "https://api.service.example"
    }
}
