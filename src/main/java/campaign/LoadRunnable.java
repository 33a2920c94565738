package campaign;

public final class LoadRunnable implements Runnable {
    public final ImpressionTracker impressionTracker;

    public LoadRunnable(ImpressionTracker impressionTracker) {
        this.impressionTracker = impressionTracker;
    }

    /**
     * Loads impressions from storage on whichever thread runs this.
     */
    @Override
    public final void run() {
        this.impressionTracker.loadImpressionsFromStorage();
    }
}
