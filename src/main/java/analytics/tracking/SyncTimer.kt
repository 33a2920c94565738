/*
 * The owner must call start once; after that every onFinish forces the handler's sync and restarts
 * the same countdown, so syncs repeat every millisInFuture until cancel is called.
 */
package analytics.tracking

import android.os.CountDownTimer
import com.talvotix.sdk.analytics.EventHandler

/**
 * The periodic upload of one handler: when the interval runs out, the queued events are sent
 * whatever their count and the countdown starts over.
 */
internal class SyncTimer(
    millisInFuture: Long,
    private val handler: EventHandler<*>
) : CountDownTimer(millisInFuture, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        // no-op; only onFinish triggers the sync
    }

    override fun onFinish() {
        handler.performSync(isForced = true)
        start()
    }
}
