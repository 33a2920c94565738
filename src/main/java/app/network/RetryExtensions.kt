/*
 * Retries a failing Single at most three times, 3 s apart.
 */
package app.network

import io.reactivex.Single

fun <T> Single<T>.retryWithDelay(): Single<T> {
    return retryWhen(DelayedRetryMapper())
}
