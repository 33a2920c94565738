/*
 * Clears the animator's exit transition reference when that animation is cancelled;
 * ExitAnimatorEndListener clears it on a normal end.
 */
package app.campaign.ui

import android.animation.Animator
import com.talvotix.sdk.presenter.DefaultCreativeAnimator

internal class ExitAnimatorCancelListener(
    private val animator: DefaultCreativeAnimator,
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) = Unit

    /**
     * Start, end and repeat need no handling here.
     */
    override fun onAnimationEnd(animation: Animator) = Unit

    override fun onAnimationCancel(animation: Animator) {
        animator.exitTransitionAnimator = null
    }

    override fun onAnimationRepeat(animation: Animator) = Unit
}
