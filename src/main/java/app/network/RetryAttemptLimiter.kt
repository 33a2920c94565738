/*
 * Allows three errors through and rejects every error after them.
 */
package app.network

import java.util.concurrent.atomic.AtomicInteger

class RetryAttemptLimiter(private val attemptCounter: AtomicInteger) : (Throwable) -> Boolean {
    override fun invoke(throwable: Throwable): Boolean {
        // Counts 0, 1 and 2 pass; the fourth error sees 3 and ends the retries.
        return attemptCounter.getAndIncrement() < 3
    }
}
