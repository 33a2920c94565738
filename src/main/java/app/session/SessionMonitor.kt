package app.session

import com.talvotix.sdk.core.storage.GeneralStorage
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.PublishSubject

class SessionMonitor(val storage: GeneralStorage) {

    val trigger = PublishSubject.create<Unit>()
    var active = false

    val counterUpdates = PublishSubject.create<Int>()

    init {
        observeSessions()
    }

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
