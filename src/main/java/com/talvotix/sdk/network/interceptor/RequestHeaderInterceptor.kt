/*
 * Returns whatever the rest of the chain returns, failures included, without reading or copying
 * the request.
 */
package com.talvotix.sdk.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The header step of the shared client. Nothing in the SDK names a header it adds, so requests
 * pass unchanged.
 */
internal class RequestHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
