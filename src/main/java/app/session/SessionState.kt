/*
 * Feeds the shared trackers' raw events into BehaviorSubjects that keep the last value, so late
 * subscribers still learn the current session and foreground state. start must run before anything
 * emits; repeated calls return early.
 */
package app.session

import android.app.Application
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Publishes session starts and the foreground state.
 */
object SessionState {

    val sessionStarted = BehaviorSubject.create<Unit>()
    val foreground = BehaviorSubject.create<Boolean>()

    var hasCustomSessionMergePauseTime = false

    val started = AtomicBoolean(false)
    fun start(app: Application) {
        // getAndSet lets only the first caller continue, so the subscriptions below are made once.
        if (started.getAndSet(true)) {
            return
        }

        // The shared trackers are created only once
        if (!SharedState.sessionInitialized.getAndSet(true)) {
            SharedState.foregroundTracker = ForegroundTracker(app)
            SharedState.sessionTracker = SessionTracker(app)
        }
        SharedState.foregroundTracker.foregroundSubject.subscribe {
            foreground.onNext(it)
        }
        SharedState.sessionTracker.sessionStarts.subscribe {
            sessionStarted.onNext(it)
        }
    }

}
