package com.quavitec.network

import com.quavitec.common.utils.LogUtils
import com.quavitec.common.utils.checkExceptionInList
import com.quavitec.network.exception.InvalidTokenException
import com.quavitec.user.manager.TokenManager
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class RequestRetry(
    private val tag: String,
    private val repository: NetRepository
) {
    /**
     * Returns true to retry the request and false to stop. A failed or timed-out token refresh
     * throws CancellationException instead of returning.
     */
    suspend operator fun invoke(t: Throwable): Boolean {
        LogUtils.i("[NetRepository]", "[request]: $tag retry")
        t.printStackTrace()

        // Token errors are matched by type or by message, so any exception carrying the same
        // message also takes the refresh path.
        return if ((t is InvalidTokenException
                    || t.message == InvalidTokenException().message
                    || t.message == "token is null")
        ) {
            if (repository.okHttpConfig.tokenRequest != null) {
                val tokenManager = repository.tokenManager

                LogUtils.i(
                    "[NetRepository]",
                    "[request]: $tag token is requesting ${tokenManager.getTokenRequesting()} request result ${tokenManager.getTokenRequestResult()}"
                )

                // Only a caller that finds no refresh in progress starts one, checked and set under
                // one lock. Other callers skip straight to the polling loop and wait for its result.
                if (synchronized(tokenManager) { !tokenManager.getTokenRequesting().also { tokenManager.setTokenRequesting(true) } }) {
                    tokenManager.setTokenRequestResult(TokenManager.TokenRequestResult.DEFAULT)
                    val result = repository.okHttpConfig.tokenRequest!!.requestToken()
                    if (!result) {
                        tokenManager.setTokenRequestResult(TokenManager.TokenRequestResult.FAILED)
                    }
                }

                // Polling is capped at the client's connect timeout in 200 ms steps. For example,
                // 10000 ms allows at most 50 waits.
                val maxDelayTime: Int = repository.okHttpConfig.okHttpClient!!.connectTimeoutMillis
                //--- sum of time waiting to get the result
                var sumGetReqResultTime = 0
                //--- loop requesting
                while (true) {
                    //--- tokenRequesting is false also means the request is over no matter it is success or fail
                    if (!tokenManager.getTokenRequesting()) {
                        LogUtils.i(
                            "[NetRepository]",
                            "[request]: $tag break loop ${tokenManager.getTokenRequestResult()}"
                        )
                        break
                    }

                    LogUtils.i(
                        "[NetRepository]",
                        "[request]: $tag delay start $sumGetReqResultTime request result ${tokenManager.getTokenRequestResult()}"
                    )

                    //--- if request time reaches the connection timeout, give up waiting
                    if (sumGetReqResultTime >= maxDelayTime) {
                        throw CancellationException("token request failed, re-login")
                    }

                    //--- delay judgement because the token request spends some times, we should wait the request result
                    if (tokenManager.getTokenRequestResult() == TokenManager.TokenRequestResult.FAILED) {
                        throw CancellationException("token request failed, re-login")
                    }

                    sumGetReqResultTime += 200
                    delay(200)
                    LogUtils.i("[NetRepository]", "[request]: $tag delay end")
                }

                // The loop can end on the same pass the budget runs out, so the limit is checked
                // again here, unless the refresh has just succeeded.
                if (sumGetReqResultTime >= maxDelayTime && tokenManager.getTokenRequestResult() != TokenManager.TokenRequestResult.SUCCESS) {
                    throw CancellationException("token request failed, re-login")
                }

                //--- delay judgement because the token request spends some times, we should wait the request result
                when (tokenManager.getTokenRequestResult()) {
                    TokenManager.TokenRequestResult.FAILED -> {
                        throw CancellationException("token request failed, re-login")
                    }
                    else -> {
                        // Flags are cleared so the next token error starts a fresh refresh.
                        tokenManager.resetTokenRequestFlag()
                        true
                    }
                }
            } else {
                // Without a tokenRequest, token errors are retried without refreshing.
                true
            }
        } else {
            if (t is SocketTimeoutException) {
                true
            } else {
                // Other IOExceptions are retried only if they are listed. Any other exception is
                // not retried.
                if (OkHttpClient.retryExceptionList.isNotEmpty() && t is IOException) {
                    checkExceptionInList(t, OkHttpClient.retryExceptionList)
                } else {
                    false
                }
            }
        }
    }
}
