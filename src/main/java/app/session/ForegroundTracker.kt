/*
 * Turns activity start and stop callbacks into foreground transitions: a running count of started
 * activities emits true on its first start and false when the last one stops. Registering in init
 * means callbacks begin as soon as the tracker is constructed.
 */
package app.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.talvotix.sdk.utils.Logger
import io.reactivex.subjects.PublishSubject

class ForegroundTracker(app: Application) : Application.ActivityLifecycleCallbacks {
    val foregroundSubject: PublishSubject<Boolean> =
        PublishSubject.create()

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment tests the old count, so only the step from 0 to 1 emits.
        if (startedCount++ == 0) {
            Logger.log("App is on foreground")
            foregroundSubject.onNext(true)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
    }

    var startedCount = 0

    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) {
            Logger.log("App is on background")
            foregroundSubject.onNext(false)
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {
    }

}
