/*
 * Retrofit builds the request from these annotations: a bare @POST takes its address from the @Url
 * argument, the token goes out unchanged as the Authorization header, and the payload is
 * serialized as the body. The result arrives as an Observable.
 */
package com.talvotix.sdk.network.api

import com.talvotix.sdk.network.model.ContextResponse
import com.talvotix.sdk.network.model.JSONRPCPayload

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The campaigns context request. The caller passes the full endpoint in url and the complete
 * Authorization value.
 */
internal interface ContextApi {
    @POST
    fun getCampaignsContext(
        @Url url: String,
        @Header("Authorization") authToken: String,
        @Body payload: JSONRPCPayload
    ): Observable<ContextResponse>
}
