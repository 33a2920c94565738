package app.network

import android.os.Handler
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.pow

/**
 * Restore callback that retries a failed restore: it records the failure, waits an
 * exponentially growing interval and starts the restore again through the [StateSyncManager].
 *
 * @property attempts Shared attempt counter owned by the outer retry flow.
 * @property handler Handler used to schedule the retry callback.
 * @property owner Outer manager that owns the original retry flow.
 */
internal class RestoreRetryCallback(
    val attempts: Ref.IntRef,
    val handler: Handler,
    val owner: StateSyncManager
) : (Result<Boolean>) -> Unit {

    /**
     * Schedules the next exponential retry after a failed restore attempt.
     *
     * @param result Result emitted by the previous restore attempt.
     */
    override fun invoke(result: Result<Boolean>) {
        // Only a failed restore schedules another attempt, so a success ends the retry chain.
        if (result.isSuccess) return
        attempts.element += 1
        // Delay doubles with each attempt, capped at 2^6 seconds
        val delayInSeconds = 2.0.pow(minOf(6, attempts.element)).toLong()
        // The first failure waits 2 s and the third waits 8 s. From the sixth failure on, every
        // retry waits 64 s.
        val delayMillis = TimeUnit.SECONDS.toMillis(delayInSeconds)
        // Each retry gets a new callback that shares the same counter, so delays keep growing
        // across attempts. No attempt limit is applied here.
        handler.postDelayed({ owner.restoreState(null, true, RestoreRetryCallback(attempts, handler, owner)) }, delayMillis)
    }
}
