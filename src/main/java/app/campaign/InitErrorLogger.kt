/*
 * Logs only the message of an SDK initialization error.
 */
package app.campaign

import com.talvotix.sdk.utils.Logger

internal object InitErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        Logger.log("initSdk error: ${error.message}")
    }
}
