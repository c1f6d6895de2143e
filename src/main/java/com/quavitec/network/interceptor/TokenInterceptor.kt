/*
 * Adds a token to requests that ask for one by header, and checks their response bodies for token
 * validity. For such requests the token is fetched from TokenManager while the OkHttp thread
 * blocks. A missing or expired token throws before any network call. Otherwise the Authorization
 * header is added, and the buffered body is passed to requestResultHandler. If the handler reports
 * the token invalid, the response is closed and an exception is thrown, which may be recorded in
 * the shared OkHttpClient.retryExceptionList. Requests without the header pass through untouched.
 */
package com.quavitec.network.interceptor

import com.quavitec.common.utils.LogUtils
import com.quavitec.common.utils.checkExceptionInList
import com.quavitec.network.OkHttpClient
import com.quavitec.network.bean.RequestProcessResult
import com.quavitec.network.exception.InvalidTokenException
import com.quavitec.network.intf.IRequestResultHandler
import com.quavitec.user.manager.TokenManager
import java.io.IOException
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The handler may be null, but only while no token-needing response with a non-empty body arrives;
 * checkNotNull then throws IllegalStateException.
 */
class TokenInterceptor @Inject constructor(
    private val requestResultHandler: IRequestResultHandler?
) : Interceptor {

    companion object {
        private const val TAG = "[TokenInterceptor]"

        const val KEY_HEADER_NEED_TOKEN = "NEED_TOKEN"
    }

    private val tokenManager: TokenManager = TokenManager.getInstance()
    /**
     * Counts intercept calls, and appears only in the log line.
     */
    private var count = 0

    override fun intercept(chain: Interceptor.Chain): Response {
        LogUtils.e(TAG, "[intercept]: ${Thread.currentThread().name} ${++count}")
        val needTokenHeader = chain.request().header(KEY_HEADER_NEED_TOKEN)
        LogUtils.e(TAG, "[intercept]: need token header ${chain.request().url} $needTokenHeader")
        // An absent or empty header means no token; otherwise the comparison ignores case, so
        // "TRUE" qualifies and "yes" does not.
        val needToken = if (needTokenHeader.isNullOrEmpty()) {
            false
        } else {
            needTokenHeader.equals("true", true)
        }
        return if (needToken) {
            // runBlocking holds the calling OkHttp thread until getToken returns.
            val tokenBean = runBlocking {
                val result = tokenManager.getToken()
                LogUtils.e(
                    TAG,
                    "[intercept]: run blocking ${chain.request().url} " +
                        "${Thread.currentThread().name} $result"
                )
                result
            }
            LogUtils.e(TAG, "[intercept]: valid start time ${tokenBean?.tokenValidStartTime}")
            // An expired token requires the current time to be after the start and the elapsed
            // time to be at least the valid time; for example, start 1000 and valid time 500 give
            // expiry from 1500 on. A start time in the future counts as valid.
            if (tokenBean == null) {
                throw IOException("token is null")
            } else if (
                System.currentTimeMillis() > tokenBean.tokenValidStartTime &&
                System.currentTimeMillis() - tokenBean.tokenValidStartTime >= tokenBean.tokenValidTime
            ) {
                // 已经超过有效时间
                throw InvalidTokenException()
            } else {
                val response = chain.proceed(
                    buildAuthorizationRequest(chain, tokenBean.token)
                )
                val responseBody = response.body!!
                val contentLength = responseBody.contentLength()
                val contentType = responseBody.contentType()
                // The charset comes from the Content-Type charset parameter, falling back to UTF-8
                // when either the type or the parameter is missing.
                val charset = if (contentType != null) {
                    contentType.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
                } else {
                    StandardCharsets.UTF_8
                }
                // Buffers the whole body, then reads a clone of it, so the body is not consumed and
                // stays readable for later readers.
                responseBody.source().request(Long.MAX_VALUE)
                val buffer = responseBody.source().buffer
                // Only a declared length of zero skips the check; an unknown length of -1 is still
                // read and handled.
                if (contentLength != 0L) {
                    val readString = buffer.clone().readString(charset)
                    val processResult: RequestProcessResult<IOException> =
                        checkNotNull(requestResultHandler) { "request result handler must not be null" }
                            .handleProcessResult(readString)
                    // The response is closed before throwing so its connection is released. The
                    // handler's exception is thrown if it has one; otherwise an IOException
                    // carrying its message is thrown.
                    if (!processResult.tokenValid) {
                        response.close()
                        val exception = processResult.exception
                        if (exception != null) {
                            LogUtils.e(TAG, "[intercept]: ${OkHttpClient.retryExceptionList.indexOf(exception)}")
                            // The exception is recorded only when the result asks for a retry and
                            // checkExceptionInList finds no match in the list shared through
                            // OkHttpClient.
                            if (processResult.retry &&
                                !checkExceptionInList(exception, OkHttpClient.retryExceptionList)
                            ) {
                                OkHttpClient.retryExceptionList.add(exception)
                            }
                            throw exception
                        }
                        throw IOException(processResult.msg)
                    }
                }
                // The body is returned still unread, since only a clone of its buffer was
                // consumed.
                response
            }
        } else {
            chain.proceed(chain.request())
        }
    }

    /**
     * addHeader appends, so any Authorization header already on the request stays beside the new
     * one.
     */
    private fun buildAuthorizationRequest(chain: Interceptor.Chain, token: String) =
        chain.request().newBuilder()
            .addHeader("Authorization", token)
            .build()
}
