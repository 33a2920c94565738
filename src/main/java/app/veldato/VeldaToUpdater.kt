/*
 * Preloads stored app feature content on session starts, the first config sync and connectivity
 * events, dropping triggers while offline. Each trigger runs a pass on the IO scheduler that loads
 * the features whose url is not yet in loadedUrls.
 */
package app.veldato

import com.talvotix.sdk.utils.Logger
import connectivity.ConnectivityMonitor
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

internal class VeldaToUpdater(
    private val features: StoredAppFeatureRepository,
    private val connectivity: ConnectivityMonitor,
) {
    private val scheduler = Schedulers.io()
    internal val loadedUrls = LinkedHashSet<String>()
    internal val lock = Any()
    /**
     * Stays false until the first SessionStart is handled, so only later session starts clear
     * loadedUrls.
     */
    private val started = AtomicBoolean(false)
    private var subscription: Disposable? = null

    fun start(
        sessionStarts: BehaviorSubject<Unit>,
        configSynced: Observable<Unit>,
    ) {
        // Repeated calls are ignored once a subscription exists.
        if (subscription != null) return
        // concatMapCompletable starts a pass only after the previous one completes, so passes
        // never overlap.
        subscription = Observable.mergeArray(
            sessionStarts.map { SyncTrigger.SessionStart },
            configSynced.take(1).map { SyncTrigger.ConfigSynced },
            connectivity.events.map { SyncTrigger.ConnectivityAvailable },
        )
            .filter { connectivity.isConnected() }
            .observeOn(scheduler)
            .concatMapCompletable { trigger ->
                // Every session start after the first reloads all features.
                if (trigger == SyncTrigger.SessionStart && started.getAndSet(true)) {
                    synchronized(lock) { loadedUrls.clear() }
                }
                // A reported connection reloads everything, including features already loaded.
                if (trigger == SyncTrigger.ConnectivityAvailable) {
                    clearLoaded()
                }
                preloadPending()
            }
            .subscribe(
                {},
                { error -> Logger.logError("Stored app features updater failed.", error) },
            )
    }

    fun clearLoaded() {
        synchronized(lock) { loadedUrls.clear() }
    }

    private fun preloadPending(): Completable {
        val pending = synchronized(lock) {
            // The filter runs under lock so clears cannot interleave; for example, three features
            // with one url already loaded give two pending.
            features.toList().filter { it.url !in loadedUrls }
        }
        // Features within one pass load concurrently.
        return Observable.fromIterable(pending)
            .flatMapCompletable { feature ->
                features.loadContent(feature)
                    .doOnSuccess(DownloadCompletionHandler(this, feature))
                    .ignoreElement()
                    .onErrorComplete { error ->
                        Logger.logWarning(
                            "Stored app feature preload failed. " +
                                "name=${feature.name}, " +
                                "url=${feature.url}, " +
                                "error=${error.message}",
                        )
                        // Returning true turns the failure into completion, so one failed feature
                        // never stops the others or the trigger stream.
                        true
                    }
            }
    }
}
