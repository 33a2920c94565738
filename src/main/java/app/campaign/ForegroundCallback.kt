package app.campaign

import com.talvotix.sdk.Talvotix

/**
 * Forwards each app-to-foreground signal straight to talvotix.onAppForeground.
 */
class ForegroundCallback(
    private val talvotix: Talvotix
) : () -> Unit {

    override fun invoke() {
        talvotix.onAppForeground()
    }
}
