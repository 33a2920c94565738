/*
 * Clears the animator's enter transition reference when that animation is cancelled;
 * EnterAnimatorEndListener clears the same field on a normal end.
 */
package app.campaign.ui

import android.animation.Animator
import com.talvotix.sdk.presenter.DefaultCreativeAnimator

internal class EnterAnimatorCancelListener(
    private val animator: DefaultCreativeAnimator,
) : Animator.AnimatorListener {
    /**
     * Start, end and repeat need no handling here.
     */
    override fun onAnimationStart(animation: Animator) = Unit

    override fun onAnimationEnd(animation: Animator) = Unit

    override fun onAnimationCancel(animation: Animator) {
        animator.enterTransitionAnimator = null
    }

    override fun onAnimationRepeat(animation: Animator) = Unit
}
