/*
 * Covers three token rules. An "expired" answer makes the pipeline renew the token and hand
 * cookies back to the `CookieJar`. A saved token is attached to requests. The result handler's
 * verdict decides whether a rejected token is retried and listed in
 * `OkHttpClient.retryExceptionList`. `saveToken` stores a `TokenBean` built from start time and
 * validity length, and `securedAuth` returns the auth value the server echoes back for the secured
 * call.
 */
package com.quavitec.network

import com.quavitec.common.livedata.StateLiveData
import com.quavitec.network.bean.RequestFailedResult
import com.quavitec.network.bean.RequestProcessResult
import com.quavitec.network.bean.RequestResult
import com.quavitec.network.intf.IRequestResultHandler
import com.quavitec.network.intf.ISkipToLogin
import com.quavitec.network.intf.ITokenRequest
import com.quavitec.user.manager.TokenManager
import java.io.IOException
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class TokenTest : NetTestBase() {
    private fun saveToken(token: String, validStart: Long, validTime: Long) =
        TokenManager.instance.saveToken(TokenManager.TokenBean(token, validStart, validTime))

    private fun securedAuth() = runBlocking {
        (repository.requestByQuery0({ api.secured() }, Echo::class.java).single() as RequestResult.Success).data.auth
    }

    @Test
    fun unauthorizedObserverRequestRefreshesTheTokenPutsCookiesBackAndDeliversError() = runBlocking {
        // The same cookie is loaded for every request, so the one written back can be compared
        // with it.
        val cookie = Cookie.parse(server.url("/"), "session=s1")!!
        val saved = mutableListOf<Pair<HttpUrl, List<Cookie>>>()
        val jar = object : CookieJar {
            override fun loadForRequest(url: HttpUrl) = listOf(cookie)
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                saved.add(url to cookies)
            }
        }
        var asked = 0
        val tokenRequest = object : ITokenRequest {
            // Always reports success without saving a token, and counts how often it is asked.
            override suspend fun requestToken() = true.also { asked++ }
        }
        val skipToLogin = object : ISkipToLogin {
            override fun skipToLogin(from: String) = Unit
        }
        wire(okhttp3.OkHttpClient.Builder().cookieJar(jar).build(), tokenRequest = tokenRequest, skipToLogin = skipToLogin)
        val liveData = StateLiveData<Echo>()
        val states = liveData.record()

        // The test expects this call to ask for a token once, write the request's cookies back
        // under the server root, and end in an error whose message is "expired".
        repository.requestByQuery0(liveData, { api.get("expired") }, Echo::class.java)
        idleMain()

        assertEquals(1, asked)
        assertEquals(listOf(server.url("/") to listOf(cookie)), saved)
        assertEquals(StateLiveData.State.ERROR, states.last().state.state)
        assertEquals("expired", states.last().state.msg)
    }

    @Test
    fun savedTokenIsSentUntilItsValidTimeHasPassed() {
        wire()
        val now = System.currentTimeMillis()

        // Started 1 s ago and valid for 60 s, so it stays valid for about 59 s more.
        saveToken("valid", now - 1_000, 60_000)
        val valid = securedAuth()
        // Starts 60 s from now with 1 ms of validity, so start plus validity is still ahead of
        // now, and the test expects this token to be sent as well.
        saveToken("starts later", now + 60_000, 1)
        val later = securedAuth()

        assertEquals(listOf("valid", "starts later"), listOf(valid, later))
    }

    @Test
    fun invalidTokenJudgedByTheHandlerIsListedForRetryOnlyWhenItSaysSo() = runBlocking {
        // The handler reads `verdict` on every call, so reassigning it changes the outcome of the
        // next request.
        var verdict = RequestProcessResult<IOException>(tokenValid = true)
        // Delegates everything else to `EnvelopeHandler` and overrides only `handleProcessResult`.
        val handler = object : IRequestResultHandler by EnvelopeHandler() {
            override fun handleProcessResult(resultStr: String) = verdict
        }
        wire(handler = handler)
        saveToken("valid", System.currentTimeMillis(), 60_000)

        verdict = RequestProcessResult(tokenValid = false, retry = true, exception = IOException("stale"))
        val retried = repository.requestByQuery0({ api.secured() }, Echo::class.java).single()
        // With `retry = true`, the server records four attempts and the result is 499 carrying the
        // exception's message.
        val attemptsWhenRetried = server.requestCount
        verdict = RequestProcessResult(tokenValid = false, retry = false, exception = IOException("gone"))
        val notRetried = repository.requestByQuery0({ api.secured() }, Echo::class.java).single()

        assertEquals(RequestResult.Error(RequestFailedResult(499, "stale")), retried)
        assertEquals(4, attemptsWhenRetried)
        assertEquals(RequestResult.Error(RequestFailedResult(499, "gone")), notRetried)
        // Five in total means 4 attempts for the retried request plus 1 for the one that is not
        // retried.
        assertEquals(5, server.requestCount)
        // Only the verdict with `retry = true` puts its exception in the retry list.
        assertEquals(listOf("stale"), OkHttpClient.retryExceptionList.map { it.message })
    }
}
