package app.campaign.ui;

import android.app.Dialog;
import android.content.Context;

import com.talvotix.sdk.utils.extensions.SystemUIExtensionsKt;

/**
 * A [Dialog] that re-applies fullscreen mode every time its window regains focus.
 */
public final class FullscreenDialog extends Dialog {

    public FullscreenDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is reapplied on every focus gain, not just at creation, so it holds after
        // focus returns.
        if (hasFocus) {
            SystemUIExtensionsKt.ensureFullscreen(this);
        }
    }
}
