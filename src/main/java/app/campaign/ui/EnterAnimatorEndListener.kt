/*
 * Clears the animator's enter transition reference when the enter animation ends.
 */
package app.campaign.ui

import android.animation.Animator
import com.talvotix.sdk.presenter.DefaultCreativeAnimator

internal class EnterAnimatorEndListener(
    private val animator: DefaultCreativeAnimator,
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) = Unit

    /**
     * Android also calls onAnimationEnd after a cancel, so with this listener the field is cleared
     * in both cases.
     */
    override fun onAnimationEnd(animation: Animator) {
        animator.enterTransitionAnimator = null
    }

    override fun onAnimationCancel(animation: Animator) = Unit

    override fun onAnimationRepeat(animation: Animator) = Unit
}
