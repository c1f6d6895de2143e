/*
 * Turns a throwable caught while a request flow runs into exactly one emitted Retrofit error
 * Response, so collectors receive an error response instead of the exception. It chooses a
 * RequestState code by exception type and, within a type, by exact message text. Two messages mean
 * the login token is unusable: for those it resets the token manager's request flag and calls the
 * optional login redirect before emitting. Every body is built with the OkHttpConfig.json media
 * type.
 */
package com.quavitec.network

import com.quavitec.common.utils.LogUtils
import com.quavitec.network.bean.RequestState
import com.quavitec.network.config.OkHttpConfig
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 公共错误处理
 */
internal suspend fun FlowCollector<Response<ResponseBody>>.handleRequestError(
    tag: String,
    repository: NetRepository,
    throwable: Throwable,
) {
    LogUtils.i("[NetRepository]", "[request]: $tag catch")
    throwable.printStackTrace()
    // Only these three exception types get special handling; any other throwable falls to the
    // final branch, whose body is the throwable's toString() rather than its message.
    when (throwable) {
        is IllegalArgumentException -> {
            val message = throwable.message
            // Matches the message Retrofit gives when a method parameter's type contains a type
            // variable or wildcard. That case is reported as ERROR_QUERY_MAP, not as the generic
            // error.
            if (!message.isNullOrEmpty() && message.contains("Parameter type must not include a type variable or wildcard")) {
                // 特殊处理 传入Map<个参数一起请求>
                emit(
                    Response.error(
                        RequestState.ERROR_QUERY_MAP.code, RequestState.ERROR_QUERY_MAP.msg.toResponseBody(OkHttpConfig.json)
                    )
                )
            } else {
                // The generic ERROR_COMMON text is used only when the message is null or empty;
                // otherwise the raw exception message becomes the body.
                emit(
                    Response.error(
                        RequestState.ERROR_COMMON.code, if (message.isNullOrEmpty()) RequestState.ERROR_COMMON.msg.toResponseBody(
                            OkHttpConfig.json
                        ) else message.toResponseBody(OkHttpConfig.json)
                    )
                )
            }
        }

        is CancellationException -> {
            // This is an exact string comparison, so any other cancellation message, including
            // null, goes to the generic branch.
            if (throwable.message == "token request failed, re-login") {
                repository.tokenManager.resetTokenRequestFlag()
                // skipToLogin is nullable; with no handler set, only the error response is
                // emitted.
                repository.okHttpConfig.skipToLogin?.skipToLogin("token request failed")
                emit(
                    Response.error(
                        RequestState.ERROR_TOKEN_REQUEST_FAILED.code,
                        RequestState.ERROR_TOKEN_REQUEST_FAILED.msg.toResponseBody(OkHttpConfig.json)
                    )
                )
            } else {
                emit(
                    Response.error(
                        RequestState.ERROR_COMMON.code,
                        if (throwable.message.isNullOrEmpty()) RequestState.ERROR_COMMON.msg.toResponseBody(OkHttpConfig.json) else throwable.message!!.toResponseBody(
                            OkHttpConfig.json
                        )
                    )
                )
            }
        }

        is IOException -> {
            // Same exact-match rule as above, but this path emits ERROR_NEED_SKIP_LOGIN instead of
            // ERROR_TOKEN_REQUEST_FAILED.
            if (throwable.message == "token is null") {
                // 需要跳转到登录页面
                repository.tokenManager.resetTokenRequestFlag()
                repository.okHttpConfig.skipToLogin?.skipToLogin("token is null")
                emit(
                    Response.error(
                        RequestState.ERROR_NEED_SKIP_LOGIN.code,
                        RequestState.ERROR_NEED_SKIP_LOGIN.msg.toResponseBody(OkHttpConfig.json)
                    )
                )
            } else {
                emit(
                    Response.error(
                        RequestState.ERROR_COMMON.code,
                        if (throwable.message.isNullOrEmpty()) RequestState.ERROR_COMMON.msg.toResponseBody(OkHttpConfig.json) else throwable.message!!.toResponseBody(
                            OkHttpConfig.json
                        )
                    )
                )
            }
        }

        else -> emit(
            Response.error(
                RequestState.ERROR_COMMON.code,
                throwable.toString().toResponseBody(OkHttpConfig.json)
            )
        )
    }
}
