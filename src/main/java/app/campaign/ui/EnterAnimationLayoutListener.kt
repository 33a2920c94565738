/*
 * Waits for the dialog view's first layout, then has the presenter's animator, if one is set,
 * animate the content and dim views in.
 */
package app.campaign.ui

import android.view.View
import com.talvotix.sdk.presenter.SimpleCampaignPresenter

internal class EnterAnimationLayoutListener(
    private val presenter: SimpleCampaignPresenter,
    private val contentView: View?,
    private val dimView: View?,
) : View.OnLayoutChangeListener {
    // Starts the enter animation once, after the first layout pass
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        view.removeOnLayoutChangeListener(this)
        // With no animator nothing runs, but the listener has already been removed.
        presenter.animator?.startEnterAnimation(contentView!!, dimView!!)
    }
}
