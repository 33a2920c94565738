/*
 * Makes a view visible when its animation starts, so it can stay hidden until then.
 */
package app.campaign.ui

import android.animation.Animator
import android.view.View

internal class ViewShowAnimatorListener(private val view: View) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        view.visibility = View.VISIBLE
    }

    /**
     * Other events leave visibility unchanged.
     */
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
}
