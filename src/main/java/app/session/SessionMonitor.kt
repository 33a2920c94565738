package app.session

import com.talvotix.sdk.core.storage.GeneralStorage
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.PublishSubject

internal class SessionMonitor(val storage: GeneralStorage) {

    val trigger = PublishSubject.create<Unit>()
    var active = false

    val counterUpdates = PublishSubject.create<Int>()

    init {
        observeSessions()
    }

    /**
     * Starts counting: the trigger joins the latest session start, so the current session counts too.
     */
    fun start() {
        active = true
        trigger.onNext(Unit)
    }

    fun getCurrentSessionNumber(): Int = storage.sessionCounter

    fun notifyCurrentSessionNumberChanged(): Observable<Int> = counterUpdates

    fun observeSessions() {
        // Counts a session whenever a session start and the trigger combine, while active
        Observables.combineLatest(SessionState.sessionStarted, trigger)
            .subscribe {
                if (active) {
                    // Track versionless session counter
                    storage.sessionCounter = storage.prefs.getInt("session_counter", 0) + 1
                    // Track session counter for given version
                    storage.versionSessionCounter = storage.versionSessionCounter + 1
                    // Emits the stored total read back after the increment.
                    counterUpdates.onNext(storage.prefs.getInt("session_counter", 0))
                }
            }
    }
}
