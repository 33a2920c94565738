package com.talvotix.sdk.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The JSON-RPC calls post JSON and read JSON back, so they ask for JSON. Other requests on the
 * shared client, such as currency rates and feature files, pass unchanged.
 */
internal class RequestHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.body?.contentType()?.subtype != "json") return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Accept", "application/json").build())
    }
}
