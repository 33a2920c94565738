/*
 * On the first layout change, sets view's pivot to the centre of changedView and stops listening.
 */
package app.campaign.ui

import android.view.View

internal class PivotCenterLayoutListener(private val view: View) :
    View.OnLayoutChangeListener {
    override fun onLayoutChange(
        changedView: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        changedView.removeOnLayoutChangeListener(this)
        // For example, a 300 by 200 layout gives pivot 150, 100.
        view.pivotX = changedView.width / 2f
        view.pivotY = changedView.height / 2f
    }
}
