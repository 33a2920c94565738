/*
 * Runs a single countdown that ticks every second; when it finishes, it asks the manager to resend
 * pending work and then restart the timer, so retries repeat on a fixed interval.
 */
package app.purchase.sync;

import android.os.CountDownTimer;

public final class RetryCountdown extends CountDownTimer {

    public final PurchaseSyncManager manager;

    public RetryCountdown(long millisInFuture, PurchaseSyncManager manager) {
        super(millisInFuture, 1000L);
        this.manager = manager;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // no-op; we only care about onFinish for the retry trigger
    }

    @Override
    public final void onFinish() {
        manager.resendPending();
        manager.restartRetryTimer();
    }
}
