/*
 * Task that retires one offer on its manager: removes it from the active offers, reports it
 * completed, then saves the active offers, in that order.
 */
package lto;

import com.talvotix.sdk.model.LtoInfo;

public final class LtoRunnable implements Runnable {
    public final LtoManager ltoManager;
    public final LtoInfo ltoInfo;

    public LtoRunnable(LtoManager ltoManager, LtoInfo ltoInfo) {
        this.ltoManager = ltoManager;
        this.ltoInfo = ltoInfo;
    }

    @Override
    public final void run() {
        this.ltoManager.removeActiveOffer(this.ltoInfo);
        this.ltoManager.onOfferCompleted(this.ltoInfo);
        this.ltoManager.saveActiveOffers();
    }
}
