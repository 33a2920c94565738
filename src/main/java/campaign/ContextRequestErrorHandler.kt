/*
 * Handles a failed context request. An HTTP error whose body parses as an expired or revoked token
 * error renews the token and sends the same request again. It does this without calling
 * processPendingRequest, so the loader stays LOADING through the retry. Other HTTP errors pass
 * without logging, and non-HTTP errors are logged. Both then let the loader take its queued
 * request or go idle.
 */
package campaign

import com.talvotix.sdk.network.model.ErrorResponse
import com.talvotix.sdk.network.model.expiredTokenError
import com.talvotix.sdk.network.model.revokedTokenError
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import retrofit2.HttpException

internal class ContextRequestErrorHandler(
    private val loader: CampaignsContextLoader,
    private val token: String,
    private val request: ContextRequest
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        if (throwable is HttpException) {
            val errorBody = throwable.response()?.errorBody()
            // When there is no error body, errorResponse stays null and the handler falls through
            // to the pending request step.
            val errorResponse = errorBody?.let { body ->
                JsonFacade.fromJson(body.string(), ErrorResponse::class.java)
            }

            // An expired or revoked token is renewed and the request is sent again.
            if (errorResponse != null) {
                when {
                    errorResponse.expiredTokenError -> {
                        loader.authManager.shouldReissueToken(token)
                        loader.authManager.fetchAuthorizationToken(TokenFetchResultHandler(loader, request))
                        return
                    }
                    errorResponse.revokedTokenError -> {
                        loader.authManager.resetToken(token)
                        loader.authManager.fetchAuthorizationToken(TokenFetchResultHandler(loader, request))
                        return
                    }
                }
            }
        } else {
            Logger.logError("Failed to request context.", throwable)
        }
        loader.processPendingRequest()
    }
}
