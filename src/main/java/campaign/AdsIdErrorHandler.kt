/*
 * Logs advertising info lookup failures and does nothing else with them.
 */
package campaign

import com.talvotix.sdk.utils.Logger

internal object AdsIdErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Logger.logError("Error while fetching advertising info.", error)
    }
}
