/*
 * Helpers that run a callback on each session start, foreground entry or background entry by
 * subscribing to SessionState; since those are BehaviorSubjects, a subscriber first receives the
 * latest value if one exists.
 */
package app.session

import app.campaign.BackgroundCallback
import app.campaign.ForegroundCallback

fun whenSessionStarted(action: () -> Unit) {
    SessionState.sessionStarted
        .subscribe {
            action.invoke()
        }
}

fun whenForeground(action: ForegroundCallback) {
    SessionState.foreground
        .filter { it }
        .subscribe {
            action.invoke()
        }
}

fun whenBackground(action: BackgroundCallback) {
    SessionState.foreground
        .filter { it == false }
        .subscribe {
            action.invoke()
        }
}
