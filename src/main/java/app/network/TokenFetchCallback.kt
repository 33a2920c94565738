/*
 * Passes the outcome of the callback-based token fetch to the Single emitter that fetchAuthToken
 * creates. A success goes through the guarded emitter. A failure becomes a generic exception sent
 * to the raw delegate only while it is not disposed.
 */
package app.network

import app.core.GuardedSingleEmitter

internal class TokenFetchCallback(private val emitter: GuardedSingleEmitter) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked.
            emitter.onSuccess(result.getOrThrow())
        } else {
            // The cause held in the result is not attached, so subscribers only see this message.
            val exception = Exception("Failed to fetch token")
            if (!emitter.delegate.isDisposed) {
                emitter.delegate.onError(exception)
            }
        }
    }
}
