/*
 * Handles one handler's token request: a token starts that handler's upload with forceUpload,
 * while a failure is only logged and nothing is uploaded.
 */
package analytics.tracking

import com.talvotix.sdk.analytics.EventHandler
import com.talvotix.sdk.utils.Logger

internal class AuthTokenCallback(
    private val handler: EventHandler<*>,
    private val forceUpload: Boolean
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val token = result.getOrThrow()
            handler.uploadEvents(token, forceUpload)
        } else {
            Logger.logError("Failed to fetch authorization token.", result.exceptionOrNull())
        }
    }
}
