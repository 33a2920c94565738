/*
 * Two Retrofit POST calls of the same shape: the address comes from @Url, the Authorization header
 * is sent as given, the body is a JSONRPCPayload, and a Single yields one GaladrielResponse or an
 * error.
 */
package com.talvotix.sdk.network.api

import com.talvotix.sdk.network.model.GaladrielResponse
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.RestoreStateResponse

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Saves and restores the user's state. The caller passes the full endpoint in url and the complete
 * Authorization value.
 */
internal interface GaladrielApi {
    @POST
    fun saveState(
        @Url url: String,
        @Header("Authorization") authToken: String,
        @Body payload: JSONRPCPayload
    ): Single<GaladrielResponse<RestoreStateResponse>>

    /**
     * Same response type as saveState; the two calls differ only in the url and payload the caller
     * sends.
     */
    @POST
    fun getState(
        @Url url: String,
        @Header("Authorization") authToken: String,
        @Body payload: JSONRPCPayload
    ): Single<GaladrielResponse<RestoreStateResponse>>
}
