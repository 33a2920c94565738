/*
 * Clears the animator's exit transition reference when the exit animation ends, then runs onEnd.
 */
package app.campaign.ui

import android.animation.Animator
import com.talvotix.sdk.presenter.DefaultCreativeAnimator

internal class ExitAnimatorEndListener(
    private val animator: DefaultCreativeAnimator,
    private val onEnd: () -> Unit,
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) = Unit

    override fun onAnimationEnd(animation: Animator) {
        // Cleared before onEnd runs, so onEnd never sees the finished animator still stored;
        // Android also calls this after a cancel.
        animator.exitTransitionAnimator = null
        onEnd()
    }

    override fun onAnimationCancel(animation: Animator) = Unit

    override fun onAnimationRepeat(animation: Animator) = Unit
}
