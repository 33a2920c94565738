/*
 * Sits in the OkHttp chain and writes two log lines per call: the method and URL before the
 * request is passed on, then either the status code or the failure.
 */
package com.talvotix.sdk.network.interceptor

import com.talvotix.sdk.utils.Logger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request of the shared client and the status it gets back; bodies are not read.
 */
internal class HttpLogInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Logger.log("--> ${request.method} ${request.url}")
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Logger.log("<-- HTTP FAILED ${request.url}: $e")
            // Rethrown so the caller still gets the failure; logging never swallows it.
            throw e
        }
        Logger.log("<-- ${response.code} ${request.url}")
        return response
    }
}
