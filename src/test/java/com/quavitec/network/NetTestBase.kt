/*
 * Provides the Robolectric fixture shared by the network tests: a MockWebServer whose answers
 * depend on the path, a Retrofit interface covering each parameter style, and an envelope handler
 * for the {"code","msg","data"} body. Before each test it clears process-wide lists and the token
 * flag and starts the server; a test then calls wire to build config, Retrofit, api and repository
 * through the generated factories. wire blocks until base URLs are loaded and persisted, and
 * eachForm runs one request through both the StateLiveData path and the Flow path for comparison.
 */
package com.quavitec.network

import android.os.Looper
import com.bdtd.datastore.DataStoreUtils
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.quavitec.common.livedata.StateLiveData
import com.quavitec.network.bean.InnerRequestResult
import com.quavitec.network.bean.RequestProcessResult
import com.quavitec.network.bean.RequestState
import com.quavitec.network.bean.UrlBean
import com.quavitec.network.config.OkHttpConfig
import com.quavitec.network.intf.IRequestResultHandler
import com.quavitec.network.intf.ISkipToLogin
import com.quavitec.network.intf.ITokenRequest
import com.quavitec.network.manager.ApiManager_Factory
import com.quavitec.network.manager.RetrofitManager_GetRetrofitFactory
import com.quavitec.user.manager.TokenManager
import java.io.IOException
import java.io.Serializable
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/** What the test server saw, sent back as the envelope's data. */
data class Echo(val method: String, val path: String, val query: String?, val body: String, val auth: String?)

/**
 * Serializable model sent as a JSON body through the model endpoint.
 */
data class User(val id: String, val name: String) : Serializable

/**
 * Relative paths such as "echo" resolve against the wired base URL.
 */
interface TestApi {
    @GET("echo")
    suspend fun query2(@Query("a") a: String, @Query("b") b: String): Response<ResponseBody>

    @GET("echo")
    suspend fun queryMap(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Response<ResponseBody>

    @GET("echo")
    suspend fun wildcardMap(@QueryMap map: Map<String, Any>): Response<ResponseBody>

    /**
     * Takes a full URL; the optional "url" and "modify" headers carry the flag and modify values
     * that BaseUrlTest routes on.
     */
    @GET
    suspend fun get(
        @Url url: String, @Header("url") flag: String? = null, @Header("modify") modify: String? = null
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("echo")
    suspend fun formMap(@FieldMap map: Map<String, @JvmSuppressWildcards Any>): Response<ResponseBody>

    @FormUrlEncoded
    @POST("echo")
    suspend fun form1(@Field("a") a: String): Response<ResponseBody>

    @POST("echo")
    suspend fun body(@Body body: RequestBody): Response<ResponseBody>

    @POST("echo")
    suspend fun model(@Body user: User): Response<ResponseBody>

    @Multipart
    @POST("echo")
    suspend fun upload(@Part part: MultipartBody.Part): Response<ResponseBody>

    @Streaming
    @GET
    suspend fun download(@Url url: String): Response<ResponseBody>

    /**
     * The only endpoint carrying the NEED_TOKEN header.
     */
    @Headers("NEED_TOKEN: true")
    @GET("echo")
    suspend fun secured(): Response<ResponseBody>

    /**
     * The only non-suspending endpoint.
     */
    @GET("echo")
    fun plain(@Query("a") a: String): Response<ResponseBody>
}

/** The app's handler: the server answers {"code": .., "msg": .., "data": ..}. */
class EnvelopeHandler : IRequestResultHandler {
    private val gson = Gson()

    /**
     * Code 200 gives SUCCESS with data parsed into resultClass; any other code gives ERROR_OTHER
     * carrying only msg. For example {"code":500,"msg":"refused"} becomes ERROR_OTHER with msg
     * "refused" and no data.
     */
    override fun <T> handleResult(resultStr: String, resultClass: Class<T>): InnerRequestResult<T> {
        val envelope = JsonParser.parseString(resultStr).asJsonObject
        val msg = envelope["msg"].asString
        return if (envelope["code"].asInt == 200) {
            InnerRequestResult(RequestState.SUCCESS, msg, gson.fromJson(envelope["data"], resultClass))
        } else {
            InnerRequestResult(RequestState.ERROR_OTHER, msg)
        }
    }

    /**
     * Always reports the token as valid.
     */
    override fun handleProcessResult(resultStr: String) = RequestProcessResult<IOException>(tokenValid = true)
}

/**
 * Byte count used for upload and download bodies, large enough for several progress reports.
 */
const val FILE_SIZE = 100_000

@RunWith(RobolectricTestRunner::class)
abstract class NetTestBase {
    val server = MockWebServer()
    val gson = Gson()
    /**
     * Set by wire; a test that skips wire fails on first use.
     */
    lateinit var repository: NetRepository
    lateinit var api: TestApi

    @Before
    fun startServer() {
        // These lists and the token flag outlive a single test, so each test starts from them
        // cleared.
        OkHttpClient.baseUrlList.clear()
        OkHttpClient.retryExceptionList.clear()
        TokenManager.instance.resetTokenRequestFlag()
        // Delegates to answer so a subclass can override responses per path.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    /**
     * Picks a response by path: /missing is a 404 with plain text, /refused is HTTP 200 with
     * envelope code 500, /expired is a 401, /created is a 201 carrying a success envelope, /text
     * returns the query string as data, /file sends FILE_SIZE bytes counting 0, 1 and wrapping
     * after 255, /chunked sends zeros in 4096-byte chunks, and every other path echoes the
     * request. For example GET /echo?a=1 answers Echo("GET", "/echo", "a=1", "", null).
     */
    open fun answer(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
        "/missing" -> MockResponse().setResponseCode(404).setBody("no such page")
        "/refused" -> envelope(500, "refused", null)
        "/expired" -> MockResponse().setResponseCode(401).setBody("expired")
        "/created" -> envelope(200, "ok", Echo("GET", "/created", null, "", null)).setResponseCode(201)
        "/text" -> envelope(200, "ok", request.requestUrl!!.query)
        "/file" -> MockResponse().setBody(Buffer().write(ByteArray(FILE_SIZE) { it.toByte() }))
        "/chunked" -> MockResponse().setChunkedBody(Buffer().write(ByteArray(FILE_SIZE)), 4096)
        else -> envelope(200, "ok", Echo(request.method!!, request.requestUrl!!.encodedPath, request.requestUrl!!.query,
            request.body.readUtf8(), request.getHeader("Authorization")))
    }

    /**
     * Default Gson leaves a null data entry out of the map, which the handler never reads because
     * it reads data only for code 200.
     */
    fun envelope(code: Int, msg: String, data: Any?): MockResponse =
        MockResponse().setBody(gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data)))

    /** Wires the library as an app's Hilt component does, through the committed factories. */
    fun wire(
        client: okhttp3.OkHttpClient = okhttp3.OkHttpClient(),
        handler: IRequestResultHandler = EnvelopeHandler(),
        tokenRequest: ITokenRequest? = null,
        skipToLogin: ISkipToLogin? = null,
        baseUrls: ArrayList<UrlBean> = arrayListOf(UrlBean(server.url("/").toString(), 1L, null)),
    ) {
        // Each dependency is passed as a provider lambda, and get() builds the config from them.
        val config = OkHttpClient_ProvideOkHttpConfigFactory.create(
            { client }, { handler }, { tokenRequest }, { skipToLogin }, { baseUrls }).get()
        val retrofit = RetrofitManager_GetRetrofitFactory.create { config }.get()
        api = ApiManager_Factory.create { retrofit }.get().getApiService(TestApi::class.java)
        repository = NetRepository_Factory.create { config }.get()
        // Base URLs are loaded and saved in the background, so this waits, for at most five
        // seconds, until the list is filled and the preference is written.
        awaitTrue { OkHttpClient.baseUrlList.isNotEmpty() && DataStoreUtils.instance.getValue(OkHttpConfig.KEY_PREFERENCE_BASE_URL, "").isNotEmpty() }
    }

    /** Base URLs load and save in the background. */
    fun awaitTrue(condition: () -> Boolean) {
        // Returns on timeout without failing, so callers assert the condition again where it
        // matters.
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /** Runs the request once observed through a StateLiveData, then once as a Flow. */
    fun <T> eachForm(resultClass: Class<T>, method: suspend () -> Response<ResponseBody>) = runBlocking {
        // The server is hit twice, once per form, and the pair holds the last LiveData state and
        // the Flow result.
        val liveData = StateLiveData<T>()
        val states = liveData.record()
        repository.requestByQuery0(liveData, method, resultClass)
        // Runs queued main-looper tasks so the posted states reach the recorder before last() is
        // read.
        idleMain()
        states.last() to repository.requestByQuery0(method, resultClass).single()
    }

    /**
     * Observes forever without a lifecycle, keeping every state in the order posted.
     */
    fun <T> StateLiveData<T>.record(): List<StateLiveData.StateData<T>> =
        mutableListOf<StateLiveData.StateData<T>>().also { states -> observeForever { states.add(it) } }

    /**
     * Robolectric holds main-looper tasks until idle() runs them.
     */
    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
}
