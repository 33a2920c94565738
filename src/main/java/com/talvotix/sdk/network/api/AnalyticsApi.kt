/*
 * Declares Retrofit POST calls, each sending a JSONRPCPayload body plus an Authorization header to
 * a URL given per call, with the parsed reply emitted by an RxJava Observable.
 */
package com.talvotix.sdk.network.api

import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.StoreResponse
import com.talvotix.sdk.network.model.VerifyPurchaseResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

internal interface AnalyticsApi {
    @POST
    fun store(
        @Url url: String,
        @Header("Authorization") authToken: String,
        @Body payload: JSONRPCPayload
    ): Observable<StoreResponse>

    @POST
    fun validatePurchase(
        @Url url: String,
        @Header("Authorization") authToken: String,
        @Body payload: JSONRPCPayload
    ): Observable<VerifyPurchaseResponse>

    /**
     * Takes the same arguments as validatePurchase and parses its reply into the same
     * VerifyPurchaseResponse type.
     */
    @POST
    fun sendTrustedPurchase(
        @Url url: String,
        @Header("Authorization") authToken: String,
        @Body payload: JSONRPCPayload
    ): Observable<VerifyPurchaseResponse>
}
