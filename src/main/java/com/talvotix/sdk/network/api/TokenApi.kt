/*
 * Declares Retrofit POST calls that return a TokenResponse through an RxJava Observable, each
 * posting a JSONRPCPayload to a URL given per call.
 */
package com.talvotix.sdk.network.api

import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.TokenResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

internal interface TokenApi {
    /**
     * Unlike reissueToken, sends no Authorization header.
     */
    @POST
    fun getToken(
        @Url url: String,
        @Body payload: JSONRPCPayload
    ): Observable<TokenResponse>

    @POST
    fun reissueToken(
        @Url url: String,
        @Header("Authorization") authToken: String,
        @Body payload: JSONRPCPayload
    ): Observable<TokenResponse>
}
