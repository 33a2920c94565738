package app.purchase.sync;

import android.os.CountDownTimer;

public final class RetryCountdown extends CountDownTimer {

    public final PurchaseSyncManager callback;

    public RetryCountdown(long millisInFuture, PurchaseSyncManager callback) {
        // Ticks every second, but only onFinish acts.
        super(millisInFuture, 1000L);
        this.callback = callback;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // no-op; we only care about onFinish for the retry trigger
    }

    @Override
    public final void onFinish() {
        // Pending items are resent before the next countdown starts.
        callback.resendPending();
        callback.restartRetryTimer();
    }
}
