/*
 * Moves the close button down by a top inset, setting only its top padding and keeping start, end
 * and bottom.
 */
package app.campaign.ui

import android.view.View
import com.talvotix.sdk.R

/**
 * Applies a positive offset as the close button's top padding.
 */
internal class CloseButtonPaddingAction(private val view: View) : (Int) -> Unit {
    override fun invoke(safeAreaTopPadding: Int) {
        // Zero or negative offsets leave the padding untouched.
        if (safeAreaTopPadding > 0) {
            val button: View = view.findViewById(R.id.btnClose)
            button.setPaddingRelative(
                button.paddingStart,
                safeAreaTopPadding,
                button.paddingEnd,
                button.paddingBottom,
            )
        }
    }
}
