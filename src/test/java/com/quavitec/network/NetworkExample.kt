/*
 * Runs the library end to end against a local back-end: a MockWebServer that greets by name, hands
 * out random tokens, and adds up numbers only for a known token. The app's parts are a token
 * request, which fetches a token over a plain OkHttp client and saves it through TokenManager, and
 * a skip-to-login handler that prints. The run wires the config, Retrofit, service and repository
 * through the factories, waits for the base URLs, then makes one StateLiveData request and one
 * Flow request.
 */
package com.quavitec.network

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.quavitec.common.livedata.StateLiveData
import com.quavitec.network.bean.UrlBean
import com.quavitec.network.intf.ISkipToLogin
import com.quavitec.network.intf.ITokenRequest
import com.quavitec.network.manager.ApiManager_Factory
import com.quavitec.network.manager.RetrofitManager_GetRetrofitFactory
import com.quavitec.user.manager.TokenManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The library's example, the app's part of it: `mvn -B test -Dtest=NetworkExample`.
 * A local MockWebServer is the app's back-end; Robolectric hosts the app.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkExample {
    data class Greeting(val text: String)

    data class Total(val sum: Int)

    interface ExampleApi {
        @GET("greet")
        suspend fun greet(@Query("name") name: String): Response<ResponseBody>

        @Headers("NEED_TOKEN: true")
        @POST("sum")
        suspend fun sum(@Body numbers: RequestBody): Response<ResponseBody>
    }

    private val gson = Gson()
    /**
     * Tokens that "/token" has handed out; "/sum" accepts only an Authorization header found here.
     */
    private val issuedTokens = mutableSetOf<String>()

    /** The back-end: every answer is computed from the request, in a {code, msg, data} envelope. */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                return when (url.encodedPath) {
                    "/token" -> MockResponse().setBody(UUID.randomUUID().toString().also { issuedTokens.add(it) })
                    "/greet" -> envelope(200, Greeting("Hello, ${url.queryParameter("name")}"))
                    "/sum" -> if (request.getHeader("Authorization") in issuedTokens) {
                        // {"numbers":[1,2,3,4]} sums to Total(10).
                        val numbers = JsonParser.parseString(request.body.readUtf8()).asJsonObject["numbers"].asJsonArray
                        envelope(200, Total(numbers.sumOf { it.asInt }))
                    } else {
                        // An unknown token gets envelope code 401 with msg "refused".
                        envelope(401, null)
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }

    /**
     * msg is "ok" for 200 and "refused" for every other code.
     */
    private fun envelope(code: Int, data: Any?) =
        MockResponse().setBody(gson.toJson(mapOf("code" to code, "msg" to if (code == 200) "ok" else "refused", "data" to data)))

    /** Asks the back-end for a token and saves it, as the app's login would. */
    private val tokenRequest = object : ITokenRequest {
        override suspend fun requestToken(): Boolean {
            // The token call uses its own OkHttp client, not the library's Retrofit.
            val call = okhttp3.OkHttpClient().newCall(Request.Builder().url(server.url("/token")).build())
            val token = call.execute().use { it.body!!.string() }
            // The token is valid from now for 60_000, and saveToken also marks a running token
            // request as successful.
            TokenManager.instance.saveToken(TokenManager.TokenBean(token, System.currentTimeMillis(), 60_000))
            return true
        }
    }

    private val skipToLogin = object : ISkipToLogin {
        override fun skipToLogin(from: String) = println("skip to login: $from")
    }

    @Test
    fun run() = runBlocking {
        // The server starts first so that its URL can be the base URL.
        server.start()
        // What the app's Hilt component does, through the library's Dagger factories.
        val config = OkHttpClient_ProvideOkHttpConfigFactory.create(
            { okhttp3.OkHttpClient() }, { EnvelopeHandler() }, { tokenRequest }, { skipToLogin },
            { arrayListOf(UrlBean(server.url("/").toString(), System.currentTimeMillis(), null)) }).get()
        val retrofit = RetrofitManager_GetRetrofitFactory.create { config }.get()
        val api = ApiManager_Factory.create { retrofit }.get().getApiService(ExampleApi::class.java)
        val repository = NetRepository_Factory.create { config }.get()
        // The base URLs load in the background.
        while (OkHttpClient.baseUrlList.isEmpty()) Thread.sleep(10)

        val greeting = StateLiveData<Greeting>()
        // The printout shows LOADING, then SUCCESS with Greeting("Hello, Ada") once the main
        // looper runs.
        greeting.observeForever { println("StateLiveData: ${it.state.state} ${it.data ?: ""}") }
        repository.requestByQuery1(greeting, api::greet, "Ada", Greeting::class.java)
        shadowOf(Looper.getMainLooper()).idle()

        // sum needs a token: the server adds up the numbers only when the request carries one
        // issued by "/token", and otherwise answers with code 401.
        repository.requestByBody(api::sum, mapOf("numbers" to listOf(1, 2, 3, 4)), Total::class.java)
            .collect { println("Flow: $it") }
        server.shutdown()
    }
}
