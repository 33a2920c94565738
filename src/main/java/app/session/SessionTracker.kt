/*
 * Decides when a new session begins from activity lifecycle callbacks. A stop that leaves no
 * started activity, outside a configuration change, records a background timestamp; the next
 * resume starts a session on first launch or after at least sessionMergePauseTime milliseconds
 * away, otherwise the return merges into the current session.
 */
package app.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.subjects.PublishSubject

class SessionTracker(app: Application) : Application.ActivityLifecycleCallbacks {

    val sessionStarts = PublishSubject.create<Unit>()
    private var startedActivities = 0

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    private var firstLaunch = true
    var sessionMergePauseTime = 5000L
    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {
    }


    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }


    override fun onActivityResumed(activity: Activity) {
        // Zero means no background stop was recorded, so the duration counts as none.
        val backgroundDuration = if (backgroundedAt == 0L) 0L
        else System.currentTimeMillis() - backgroundedAt
        if (firstLaunch || backgroundDuration >= sessionMergePauseTime) {
            sessionStarts.onNext(Unit)
        }
        firstLaunch = false
        backgroundedAt = 0L
    }


    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0 && !activity.isChangingConfigurations) {
            backgroundedAt = System.currentTimeMillis()
        }
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    private var backgroundedAt = 0L
}
