package app.campaign

import com.talvotix.sdk.Talvotix

/**
 * Forwards each app-to-background signal straight to talvotix.onAppBackground.
 */
class BackgroundCallback(
    private val talvotix: Talvotix
) : () -> Unit {

    override fun invoke() {
        talvotix.onAppBackground()
    }
}
