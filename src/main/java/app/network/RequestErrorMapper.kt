package app.network

import com.talvotix.sdk.network.model.ErrorResponse
import com.talvotix.sdk.network.model.GaladrielResponse
import com.talvotix.sdk.network.model.RestoreStateResponse
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import retrofit2.HttpException

/**
 * Only HTTP errors are inspected. Their error body becomes a TalvotixErrorThrowable when it yields an
 * error. Otherwise the original throwable is passed on unchanged.
 */
internal class RequestErrorMapper(repository: GaladrielStateRepository) : (Throwable) -> Single<GaladrielResponse<RestoreStateResponse>> {
    override fun invoke(throwable: Throwable): Single<GaladrielResponse<RestoreStateResponse>> {
        val error = when (throwable) {
            !is HttpException -> {
                Logger.logError("Failed to perform request.", throwable)
                null
            }

            else -> throwable.response()?.errorBody()
                ?.string()
                ?.let { JsonFacade.fromJson(it, ErrorResponse::class.java) }
                ?.error
        }

        return Single.error(error?.let(::TalvotixErrorThrowable) ?: throwable)
    }
}
