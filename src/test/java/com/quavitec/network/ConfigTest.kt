/*
 * Checks that providing the config refuses each missing part with its own message, and that base
 * URLs saved earlier are merged with the configured ones.
 */
package com.quavitec.network

import com.quavitec.network.bean.UrlBean
import com.quavitec.network.intf.ITokenRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConfigTest : NetTestBase() {
    private val client = okhttp3.OkHttpClient()
    private val handler = EnvelopeHandler()

    /**
     * The defaults form a valid config; each refusal overrides one argument.
     */
    private fun provide(
        client: okhttp3.OkHttpClient? = this.client,
        handler: EnvelopeHandler? = this.handler,
        tokenRequest: ITokenRequest? = null,
        baseUrls: ArrayList<UrlBean>? = arrayListOf(UrlBean("a.test:1", 1L, null)),
    ) = OkHttpClient_ProvideOkHttpConfigFactory.provideOkHttpConfig(client, handler, tokenRequest, null, baseUrls)

    @Test
    fun missingPartsAreRefused() {
        val tokenRequest = object : ITokenRequest {
            override suspend fun requestToken() = true
        }
        // The last case gives a token request without a skip-to-login handler, and the fourth
        // message refuses that mix.
        val refusals = listOf(
            { provide(client = null) },
            { provide(handler = null) },
            { provide(baseUrls = null) },
            { provide(tokenRequest = tokenRequest) },
        ).map { assertThrows(IllegalStateException::class.java) { it() }.message }

        assertEquals(listOf("please provide okhttp client", "please provide request result handler",
            "please provide at least one base url", "both parameters must be null or non-null"), refusals)
        awaitTrue { OkHttpClient.baseUrlList.isNotEmpty() }
    }

    @Test
    fun savedBaseUrlsAreMergedWithTheConfiguredOnes() {
        // wire leaves a.test:1 saved at time 1; clearing only the in-memory list keeps that saved
        // copy for the next provide to load.
        wire(baseUrls = arrayListOf(UrlBean("a.test:1", 1L, null)))
        OkHttpClient.baseUrlList.clear()

        provide(baseUrls = arrayListOf(UrlBean("a.test:1", 5L, null), UrlBean("b.test:2", 5L, "files")))
        awaitTrue { OkHttpClient.baseUrlList.size == 2 }

        // The saved a.test:1 keeps its time 1 over the configured 5, while b.test:2, never saved,
        // joins with its configured time.
        assertEquals(listOf(UrlBean("a.test:1", 1L, null), UrlBean("b.test:2", 5L, "files")), OkHttpClient.baseUrlList)
        assertEquals(listOf(1L, 5L), OkHttpClient.baseUrlList.map { it.savedTime })
    }
}
