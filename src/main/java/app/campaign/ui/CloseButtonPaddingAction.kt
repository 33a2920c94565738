package app.campaign.ui

import android.view.View
import com.talvotix.sdk.R

/**
 * Applies a positive offset as the close button's top padding.
 */
internal class CloseButtonPaddingAction(private val view: View) : (Number) -> Unit {
    override fun invoke(paddingDp: Number) {
        // Fractional values are truncated toward zero, e.g. 12.7 becomes 12.
        val offset = paddingDp.toInt()
        // Zero or negative offsets leave the close button's padding unchanged.
        if (offset > 0) {
            val button: View = view.findViewById(R.id.btnClose)
            button.setPaddingRelative(
                button.paddingStart,
                offset,
                button.paddingEnd,
                button.paddingBottom,
            )
        }
    }
}
