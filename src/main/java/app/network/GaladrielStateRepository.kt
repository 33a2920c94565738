package app.network

import app.core.GuardedSingleEmitter
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.network.model.GaladrielResponse
import com.talvotix.sdk.network.model.RestoreStateResponse
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers

internal class GaladrielStateRepository(
    val authManager: AuthorizationManager,
    val networkClient: NetworkClient
) {
    fun saveState(state: String, stateId: Int?): Single<String> =
        withAuthToken(SaveStateRequest(this, state, stateId)).map(SaveProgressMapper)

    fun restoreState(stateId: Int?): Single<String> =
        withAuthToken(RestoreStateRequest(this, stateId)).map(RestoreProgressMapper)

    /**
     * A token is always fetched first, and each request is built from that token.
     */
    fun withAuthToken(
        tokenRequest: (String) -> Single<GaladrielResponse<RestoreStateResponse>>
    ): Single<GaladrielResponse<RestoreStateResponse>> =
        fetchAuthToken()
            .flatMap(TokenRetryMapper(this, tokenRequest))

    /**
     * Adapts the callback-based token fetch to a Single. The guarded emitter handles a result
     * arriving after disposal.
     */
    fun fetchAuthToken() =
        Single.create<String> { emitter ->
            val guardedEmitter = GuardedSingleEmitter(delegate = emitter as SingleEmitter<Any>)
            authManager.fetchAuthorizationToken(TokenFetchCallback(guardedEmitter))
        }.subscribeOn(Schedulers.io())

    /**
     * Error mapping runs before retry, so the predicate sees TalvotixErrorThrowable. There is at most
     * one retry, and only for an expired token: it fetches the token again, which the predicate has
     * armed to be reissued, and builds the request for the new token.
     */
    fun retryOnExpiredToken(
        request: Single<GaladrielResponse<RestoreStateResponse>>,
        token: String,
        tokenRequest: (String) -> Single<GaladrielResponse<RestoreStateResponse>>
    ): Single<GaladrielResponse<RestoreStateResponse>> =
        request.onErrorResumeNext(RequestErrorMapper(this))
            .onErrorResumeNext { error: Throwable ->
                if (ExpiredTokenPredicate(this, token).invoke(error)) {
                    fetchAuthToken().flatMap(tokenRequest).onErrorResumeNext(RequestErrorMapper(this))
                } else {
                    Single.error(error)
                }
            }
}
