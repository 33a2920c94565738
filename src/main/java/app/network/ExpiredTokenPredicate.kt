/*
 * Accepts an error only when it reports an expired token, and in that case asks the auth manager
 * to reissue the token that failed.
 */
package app.network

import com.talvotix.sdk.network.model.expiredToken

internal class ExpiredTokenPredicate(
    private val repository: GaladrielStateRepository,
    private val token: String
) : (Throwable) -> Boolean {
    override fun invoke(throwable: Throwable): Boolean {
        // Any other throwable type gives a null error here, so the result is false.
        val error = (throwable as? TalvotixErrorThrowable)?.error

        return if (error?.expiredToken == true) {
            repository.authManager.shouldReissueToken(token)
            true
        } else {
            false
        }
    }
}
