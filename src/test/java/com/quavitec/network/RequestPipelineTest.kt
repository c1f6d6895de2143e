/*
 * Runs one request through the pipeline's failure and token paths: no network, a missing or
 * expired token that gets renewed, a failed token request, no token requester at all, and repeated
 * timeouts. `skips` records every reason passed to `skipToLogin`. `tokenRequest` builds a fake
 * that counts its calls and, when it succeeds, saves a token numbered by that count. Most tests
 * read the pair from `eachForm` as a LiveData state and a `RequestResult`, then compare error
 * codes and messages.
 */
package com.quavitec.network

import android.net.ConnectivityManager
import com.quavitec.common.livedata.StateLiveData
import com.quavitec.network.bean.RequestFailedResult
import com.quavitec.network.bean.RequestResult
import com.quavitec.network.intf.ISkipToLogin
import com.quavitec.network.intf.ITokenRequest
import com.quavitec.user.manager.TokenManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class RequestPipelineTest : NetTestBase() {
    private val skips = mutableListOf<String>()
    private val skipToLogin = object : ISkipToLogin {
        override fun skipToLogin(from: String) {
            skips.add(from)
        }
    }

    /**
     * `answer` fixes the outcome of every call.
     */
    private fun tokenRequest(answer: Boolean) = object : ITokenRequest {
        var asked = 0
        override suspend fun requestToken(): Boolean {
            asked++
            if (answer) TokenManager.instance.saveToken(TokenManager.TokenBean("fresh$asked", System.currentTimeMillis(), 60_000))
            return answer
        }
    }

    @Test
    fun noNetworkAnswers999WithoutCallingTheServer() {
        wire()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Clearing the active network info makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        val (state, result) = eachForm(Echo::class.java) { api.query2("1", "2") }

        assertEquals(StateLiveData.State.ERROR, state.state.state)
        assertEquals(RequestResult.Error(RequestFailedResult(999, "Network is not connect")), result)
        // The 999 answer has to come before any network call, so the server sees nothing.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun missingOrExpiredTokenIsRequestedAndTheRequestSentAgain() = runBlocking {
        val tokenRequest = tokenRequest(true)
        wire(tokenRequest = tokenRequest, skipToLogin = skipToLogin)
        val liveData = StateLiveData<Echo>()
        val states = liveData.record()

        // No token is saved at this point, so the request has to ask for one first and then send
        // again.
        repository.requestByQuery0(liveData, { api.secured() }, Echo::class.java)
        idleMain()
        // This token started 10 s ago and was valid for 1 s, so it expired 9 s ago and forces a
        // second token request, giving "fresh2".
        TokenManager.instance.saveToken(TokenManager.TokenBean("old", System.currentTimeMillis() - 10_000, 1_000))
        val result = repository.requestByQuery0({ api.secured() }, Echo::class.java).single()

        assertEquals(StateLiveData.State.SUCCESS, states.last().state.state)
        assertEquals("fresh1", states.last().data!!.auth)
        assertEquals("fresh2", (result as RequestResult.Success).data.auth)
        assertEquals(2, tokenRequest.asked)
        // A successful renewal must never lead to the login screen.
        assertEquals(emptyList<String>(), skips)
    }

    @Test
    fun failedTokenRequestSkipsToLoginWith492() {
        wire(tokenRequest = tokenRequest(false), skipToLogin = skipToLogin)

        val (state, result) = eachForm(Echo::class.java) { api.secured() }

        assertEquals(StateLiveData.State.ERROR, state.state.state)
        assertEquals(RequestResult.Error(RequestFailedResult(492, "Token request failed")), result)
        // Each failed request reports the same reason once, and neither reaches the server.
        assertEquals(listOf("token request failed", "token request failed"), skips)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun noTokenAndNoTokenRequestAnswers493() {
        wire()

        val (state, result) = eachForm(Echo::class.java) { api.secured() }

        assertEquals("Need re-login because skip login is null", state.state.msg)
        assertEquals(493, (result as RequestResult.Error).requestFailedResult.errCode)
    }

    @Test
    fun timeOutIsTriedFourTimesThenAnswers499() {
        // The 300 ms read timeout keeps each attempt short.
        wire(okhttp3.OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build())
        // `NO_RESPONSE` accepts the connection but never answers, so every attempt ends in a
        // timeout.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        }

        val (state, result) = eachForm(Echo::class.java) { api.form1("x") }

        val error = (result as RequestResult.Error).requestFailedResult
        assertEquals(499, error.errCode)
        assertTrue(error.errMsg, error.errMsg.contains("time"))
        assertEquals(StateLiveData.State.ERROR, state.state.state)
        // okhttp says "timeout" or "Read timed out", whichever of its two timers fires first.
        assertTrue(state.state.msg!!, state.state.msg!!.contains("time"))
        // Eight requests means four tries for each of the two requests made through `eachForm`.
        assertEquals(8, server.requestCount)
    }
}
