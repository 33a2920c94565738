/*
 * Limits retries of a failed stream to three, each starting 3,000 ms after its error, with a new
 * attempt count for every subscription.
 */
package app.network

import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class DelayedRetryMapper : (Flowable<Throwable>) -> Flowable<Throwable> {
    override fun invoke(flowable: Flowable<Throwable>): Flowable<Throwable> {
        return retryDelay(flowable = flowable)
    }

    fun retryDelay(flowable: Flowable<Throwable>): Flowable<Throwable> {
        // The counter is created per call, so attempts on one subscription never use up another's.
        val counter = AtomicInteger()
        val limiter = RetryAttemptLimiter(attemptCounter = counter)
        return flowable
            .takeWhile(limiter)
            .delay(3_000, TimeUnit.MILLISECONDS)
    }
}
