/*
 * Fades a campaign creative and its dim backdrop in or out together. Each transition is one
 * AnimatorSet held in a public field, and that field clears itself when the set ends or is
 * cancelled. A new enter cancels the previous enter normally. A new exit strips the previous
 * exit's listeners first, so the replaced exit never runs its action. Subclasses can override the
 * four create methods or the duration.
 */
package com.talvotix.sdk.presenter

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.animation.doOnCancel
import androidx.core.animation.doOnEnd
import app.campaign.ui.PivotCenterLayoutListener
import app.campaign.ui.ViewShowAnimatorListener

open class DefaultCreativeAnimator {

    @JvmField
    var enterTransitionAnimator: Animator? = null
    @JvmField
    var exitTransitionAnimator: Animator? = null

    fun startEnterAnimation(contentView: View, dimView: View) {
        contentView.addOnLayoutChangeListener(PivotCenterLayoutListener(contentView))
        // Cancelling fires the old set's doOnCancel, which nulls the field before the new set is
        // assigned below.
        enterTransitionAnimator?.cancel()
        enterTransitionAnimator = AnimatorSet().apply {
            playTogether(
                createEnterAnimation(contentView),
                createEnterDimAnimation(dimView)
            )
            doOnEnd { enterTransitionAnimator = null }
            doOnCancel { enterTransitionAnimator = null }
        }
        enterTransitionAnimator?.start()
    }

    fun startExitAnimation(contentView: View, dimView: View, action: () -> Unit) {
        // Removing listeners before cancelling stops the old exit's doOnEnd, so only the newest
        // exit's action can fire.
        exitTransitionAnimator?.let(::cancelWithoutNotification)
        exitTransitionAnimator = AnimatorSet().apply {
            playTogether(
                createExitAnimation(contentView),
                createExitDimAnimation(dimView)
            )
            // The field is cleared before action runs, so action sees no exit in progress.
            doOnEnd {
                exitTransitionAnimator = null
                action()
            }
            doOnCancel {
                exitTransitionAnimator = null
            }
        }
        exitTransitionAnimator?.start()
    }

    private fun cancelWithoutNotification(animator: Animator) {
        animator.run {
            removeAllListeners()
            // A set that isn't running is only dropped, since its listeners are already gone.
            if (isRunning) {
                cancel()
            }
        }
    }

    open fun createEnterAnimation(view: View): Animator {
        return buildDefaultContentAnimator(view, true)
    }

    open fun createExitAnimation(view: View): Animator {
        return buildDefaultContentAnimator(view, false)
    }

    open fun createEnterDimAnimation(view: View): Animator {
        return buildDefaultDimAnimator(view, true)
    }

    open fun createExitDimAnimation(view: View): Animator {
        return buildDefaultDimAnimator(view, false)
    }

    /**
     * The fade range is 0 to 1 alpha.
     */
    private var startAlpha: Float = 0F
    private val endAlpha: Float = 1F
    /**
     * Read each time an animator is built, so an override changes the content and dim durations
     * alike.
     */
    open val animationDuration: Long = 300L

    private fun buildDefaultContentAnimator(view: View, enter: Boolean): Animator {
        return ValueAnimator.ofFloat(0F, 1F)
            .apply {
                duration = animationDuration
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    // At progress 0.25, enter gives 0 + 1 × 0.25 = 0.25 alpha and exit gives 1 − 1
                    // × 0.25 = 0.75, so exit is the same curve run backwards.
                    val progress = it.animatedValue as Float
                    val targetAlpha = if (enter) {
                        startAlpha + (endAlpha - startAlpha) * progress
                    } else {
                        endAlpha - (endAlpha - startAlpha) * progress
                    }
                    view.alpha = targetAlpha
                }
            }
    }

    private fun buildDefaultDimAnimator(view: View, enter: Boolean): Animator {
        // The dim view goes from 0 to 1 alpha on enter and from 1 to 0 on exit.
        val startValue = if (enter) 0F else 1F
        val endValue = if (enter) 1F else 0F
        return ObjectAnimator.ofFloat(view, View.ALPHA, startValue, endValue)
            .apply {
                addListener(ViewShowAnimatorListener(view))
                duration = animationDuration
                interpolator = AccelerateDecelerateInterpolator()
            }
    }
}
