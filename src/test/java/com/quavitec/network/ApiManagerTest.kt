/*
 * Checks two things the tests rely on: a plain, non-suspend Retrofit method can run as a Flow
 * request beside suspend ones, and ApiManager hands back one service object per interface.
 */
package com.quavitec.network

import com.quavitec.network.bean.RequestResult
import com.quavitec.network.bean.UrlBean
import com.quavitec.network.manager.ApiManager_Factory
import com.quavitec.network.manager.RetrofitManager_GetRetrofitFactory
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ApiManagerTest : NetTestBase() {
    @Test
    fun plainResponseMethodWorksInAFlowRequestBesideSuspendOnes() = runBlocking {
        wire()

        // The plain call is wrapped in a lambda; the echoed query "a=plain" shows the argument
        // reached the server.
        val plain = repository.requestByQuery1({ a -> api.plain(a) }, "plain", Echo::class.java).single()
        val suspended = repository.requestByFormData1(api::form1, "suspended", Echo::class.java).single()

        assertEquals("a=plain", (plain as RequestResult.Success).data.query)
        assertEquals("a=suspended", (suspended as RequestResult.Success).data.body)
    }

    @Test
    fun sameInterfaceGivesTheSameService() {
        val config = OkHttpClient_ProvideOkHttpConfigFactory.provideOkHttpConfig(okhttp3.OkHttpClient(),
            EnvelopeHandler(), null, null, arrayListOf(UrlBean("a.test:1", 1L, null)))
        val apiManager = ApiManager_Factory.create { RetrofitManager_GetRetrofitFactory.getRetrofit(config) }.get()

        assertSame(apiManager.getApiService(TestApi::class.java), apiManager.getApiService(TestApi::class.java))
        // Providing the config starts a background base URL load, so the test waits for it before
        // ending.
        awaitTrue { OkHttpClient.baseUrlList.isNotEmpty() }
    }
}
