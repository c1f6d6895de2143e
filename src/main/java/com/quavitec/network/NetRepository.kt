/*
 * Turns suspend calls that return Response<ResponseBody> into one request pipeline, offered in two
 * styles. Each public method captures its arguments in a no-argument lambda. In the observer
 * style, callbackRequestResult collects the pipeline and posts results to a StateLiveData or
 * StateObserver. In the Flow style, handleRequestResult returns a cold Flow<RequestResult<T>>.
 * Both styles are built on the private request flow, which runs the call on Dispatchers.IO and
 * applies retry and catch. The injected okHttpConfig, with its client and result handler set, must
 * be ready before any request path runs.
 */
package com.quavitec.network

import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.quavitec.common.livedata.StateLiveData
import com.quavitec.common.livedata.StateObserver
import com.quavitec.common.utils.LogUtils
import com.quavitec.network.bean.RequestFailedResult
import com.quavitec.network.bean.RequestResult
import com.quavitec.network.bean.RequestState
import com.quavitec.network.bean.UrlBean
import com.quavitec.network.config.OkHttpConfig
import com.quavitec.user.manager.TokenManager
import java.io.File
import java.io.Serializable
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

private const val TAG = "[NetRepository]"

@Singleton
class NetRepository @Inject constructor() {
    /**
     * Serializes the params maps of the requestByBody map overloads into JSON request bodies; it
     * has no other use in this class.
     */
    private val gson = Gson()
    /**
     * It is internal rather than private, so module code that receives this repository can reach
     * it. Here it refreshes the token when a 401 arrives.
     */
    internal val tokenManager = TokenManager.getInstance()
    /**
     * Reading it before injection throws UninitializedPropertyAccessException, and both request
     * paths read it first thing in their checkNotNull calls.
     */
    @Inject
    lateinit var okHttpConfig: OkHttpConfig

    /**
     * Suspends until the whole request, including retries, has been collected, so the "end" log is
     * written only after the observer has received its result; nothing is returned.
     */
    suspend fun <T> requestByQuery0(
        observer: Any, requestMethod: suspend () -> Response<ResponseBody>,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByQuery0]: start")
        callbackRequestResult(observer, requestMethod, resultClass, "requestByQuery0")
        LogUtils.i(TAG, "[requestByQuery0]: end")
    }

    /**
     * The returned flow is cold, so the call happens only when it is collected. The "end" log in
     * also runs when the flow is built, before any request is sent.
     */
    fun <T> requestByQuery0(
        requestMethod: suspend () -> Response<ResponseBody>,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByQuery0]: start")
        return handleRequestResult(requestMethod, resultClass, "requestByQuery0").also { LogUtils.i(TAG, "[requestByQuery0]: end") }
    }

    suspend fun <T> requestByQuery1(
        observer: Any,
        requestMethod: suspend (String) -> Response<ResponseBody>,
        query: String,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByQuery1]: start")
        // Binding query into a zero-argument lambda lets the shared pipeline retry without knowing
        // the call's shape, and every attempt sends the same query value.
        val function: suspend () -> Response<ResponseBody> = { requestMethod(query) }
        callbackRequestResult(observer, function, resultClass, "requestByQuery1")
        LogUtils.i(TAG, "[requestByQuery1]: end")
    }

    fun <T> requestByQuery1(
        requestMethod: suspend (String) -> Response<ResponseBody>,
        query: String,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByQuery1]: start")
        return handleRequestResult({ requestMethod(query) }, resultClass, "requestByQuery1").also {
            LogUtils.i(
                TAG,
                "[requestByQuery1]: end"
            )
        }
    }

    /**
     * query1 and query2 are passed to requestMethod positionally in that order, so swapping them
     * at the call site swaps them in the request.
     */
    suspend fun <T> requestByQuery2(
        observer: Any,
        requestMethod: suspend (String, String) -> Response<ResponseBody>,
        query1: String, query2: String,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByQuery2]: start")
        val function: suspend () -> Response<ResponseBody> = { requestMethod(query1, query2) }
        callbackRequestResult(
            observer,
            function, resultClass, "requestByQuery2"
        )
        LogUtils.i(TAG, "[requestByQuery2]: end")
    }

    fun <T> requestByQuery2(
        requestMethod: suspend (String, String) -> Response<ResponseBody>,
        query1: String, query2: String,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByQuery2]: start")
        // Builds the flow only; no request is made until the caller collects it, and every
        // collection starts a fresh call.
        return handleRequestResult(
            { requestMethod(query1, query2) },
            resultClass,
            "requestByQuery2"
        ).also {
            LogUtils.i(
                TAG,
                "[requestByQuery2]: end"
            )
        }
    }

    suspend fun <T> requestByQuery3(
        observer: Any,
        requestMethod: suspend (String, String, String) -> Response<ResponseBody>,
        query1: String, query2: String, query3: String,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByQuery3]: start")
        val function: suspend () -> Response<ResponseBody> = { requestMethod(query1, query2, query3) }
        callbackRequestResult(
            observer,
            function,
            resultClass,
            "requestByQuery3"
        )
        LogUtils.i(TAG, "[requestByQuery3]: end")
    }

    fun <T> requestByQuery3(
        requestMethod: suspend (String, String, String) -> Response<ResponseBody>,
        query1: String, query2: String, query3: String,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByQuery3]: start")
        return handleRequestResult(
            { requestMethod(query1, query2, query3) },
            resultClass,
            "requestByQuery3"
        ).also {
            LogUtils.i(
                TAG,
                "[requestByQuery3]: end"
            )
        }
    }

    /**
     * The lambda captures the map reference, not a copy, and requestMethod is invoked when the
     * flow is collected, so changes a caller makes to a mutable map before then are seen by the
     * request.
     */
    suspend fun <T> requestByQueryMap(
        observer: Any,
        requestMethod: suspend (Map<String, Any>) -> Response<ResponseBody>,
        queryMap: Map<String, Any>,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByQueryMap]: start")
        val function: suspend () -> Response<ResponseBody> = { requestMethod(queryMap) }
        callbackRequestResult(
            observer, function,
            resultClass, "requestByQueryMap"
        )
        LogUtils.i(TAG, "[requestByQueryMap]: end")
    }

    fun <T> requestByQueryMap(
        requestMethod: suspend (Map<String, Any>) -> Response<ResponseBody>,
        queryMap: Map<String, Any>,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByQueryMap]: start")
        // Because queryMap is read only when the flow is collected, a map mutated between this
        // call and collection is sent in its changed state.
        return handleRequestResult(
            { requestMethod(queryMap) },
            resultClass,
            "requestByQueryMap"
        ).also {
            LogUtils.i(
                TAG,
                "[requestByQueryMap]: end"
            )
        }
    }

    /**
     * formData is handed to requestMethod unchanged; no encoding or validation happens in this
     * class.
     */
    suspend fun <T> requestByFormData1(
        observer: Any,
        requestMethod: suspend (String) -> Response<ResponseBody>,
        formData: String,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByFormData1]: start")
        val function: suspend () -> Response<ResponseBody> = { requestMethod(formData) }
        callbackRequestResult(
            observer,
            function, resultClass, "requestByFormData1"
        )
        LogUtils.i(TAG, "[requestByFormData1]: end")
    }

    fun <T> requestByFormData1(
        requestMethod: suspend (String) -> Response<ResponseBody>,
        formData: String,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByFormData1]: start")
        return handleRequestResult(
            { requestMethod(formData) },
            resultClass,
            "requestByFormData1"
        ).also {
            LogUtils.i(
                TAG,
                "[requestByFormData1]: end"
            )
        }
    }

    suspend fun <T> requestByFormData2(
        observer: Any,
        requestMethod: suspend (String, String) -> Response<ResponseBody>,
        formData1: String, formData2: String,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByFormData2]: start")
        // Both strings are captured once, and each retry attempt calls requestMethod with those
        // same two values.
        val function: suspend () -> Response<ResponseBody> = { requestMethod(formData1, formData2) }
        callbackRequestResult(
            observer,
            function,
            resultClass, "requestByFormData2"
        )
        LogUtils.i(TAG, "[requestByFormData2]: end")
    }

    fun <T> requestByFormData2(
        requestMethod: suspend (String, String) -> Response<ResponseBody>,
        formData1: String, formData2: String,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByFormData2]: start")
        return handleRequestResult(
            {
                requestMethod(formData1, formData2)
            },
            resultClass, "requestByFormData2"
        ).also {
            LogUtils.i(
                TAG,
                "[requestByFormData2]: end"
            )
        }
    }

    suspend fun <T> requestByFormData3(
        observer: Any, requestMethod: suspend (String, String, String) -> Response<ResponseBody>,
        formData1: String, formData2: String, formData3: String,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByFormData3]: start")
        // The three values go to requestMethod in declaration order, formData1 first.
        val function: suspend () -> Response<ResponseBody> = { requestMethod(formData1, formData2, formData3) }
        callbackRequestResult(
            observer,
            function, resultClass,
            "requestByFormData3"
        )
        LogUtils.i(TAG, "[requestByFormData3]: end")
    }

    fun <T> requestByFormData3(
        requestMethod: suspend (String, String, String) -> Response<ResponseBody>,
        formData1: String, formData2: String, formData3: String,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByFormData3]: start")
        return handleRequestResult(
            { requestMethod(formData1, formData2, formData3) },
            resultClass,
            "requestByFormData3"
        ).also {
            LogUtils.i(
                TAG,
                "[requestByFormData3]: end"
            )
        }
    }

    /**
     * The map is passed through as is; it is not converted to JSON here, unlike the paramsMap
     * overloads of requestByBody.
     */
    suspend fun <T> requestByFormDataMap(
        observer: Any, requestMethod: suspend (Map<String, Any>) -> Response<ResponseBody>,
        formData: Map<String, Any>,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByFormDataMap]: start")
        val function: suspend () -> Response<ResponseBody> = { requestMethod(formData) }
        callbackRequestResult(
            observer,
            function,
            resultClass,
            "requestByFormDataMap"
        )
        LogUtils.i(TAG, "[requestByFormDataMap]: end")
    }

    fun <T> requestByFormDataMap(
        requestMethod: suspend (Map<String, Any>) -> Response<ResponseBody>,
        formData: Map<String, Any>,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByFormDataMap]: start")
        return handleRequestResult(
            {
                requestMethod(formData)
            },
            resultClass,
            "requestByFormDataMap"
        ).also {
            LogUtils.i(
                TAG,
                "[requestByFormDataMap]: end"
            )
        }
    }

    suspend fun <T> requestUploadFile(
        observer: Any,
        requestMethod: suspend (MultipartBody.Part) -> Response<ResponseBody>,
        multipartBody: MultipartBody.Part,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestUploadFile]: start")
        // The same MultipartBody.Part instance is handed to requestMethod on every attempt,
        // including retries.
        val function: suspend () -> Response<ResponseBody> = { requestMethod(multipartBody) }
        callbackRequestResult(
            observer,
            function, resultClass, "requestUploadFile"
        )
        LogUtils.i(TAG, "[requestUploadFile]: end")
    }

    fun <T> requestUploadFile(
        requestMethod: suspend (MultipartBody.Part) -> Response<ResponseBody>,
        multipartBody: MultipartBody.Part,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestUploadFile]: start")
        return handleRequestResult(
            {
                requestMethod(multipartBody)
            },
            resultClass,
            "requestUploadFile"
        ).also {
            LogUtils.i(
                TAG,
                "[requestUploadFile]: end"
            )
        }
    }

    /**
     * Unlike the other entry points, this bypasses handleRequestResult. The okHttpConfig null
     * checks do not run, and each emitted response is mapped by saveToFile instead of being parsed
     * into resultClass.
     */
    suspend fun requestDownloadFile(
        requestMethod: suspend (String) -> Response<ResponseBody>,
        observer: Observer<Int>,
        downloadUrl: String, downloadFile: File,
    ): Flow<RequestResult<String>> {
        // The progress observer is keyed by downloadUrl and registered when this method runs,
        // before the flow is collected. In this class it is removed only inside saveToFile.
        OkHttpClient.ClientHolder.addProgressCallback(downloadUrl, observer)
        val requestFlow = request({ requestMethod(downloadUrl) }, "requestDownloadFile")
        // each response body is written to downloadFile
        return requestFlow.map { response -> response.saveToFile(downloadFile, downloadUrl) }
    }

    /**
     * The model object reaches requestMethod untouched; turning it into a request body is left to
     * whatever requestMethod does with it.
     */
    suspend fun <T, P : Serializable> requestByBody(
        observer: Any, requestMethod: suspend (P) -> Response<ResponseBody>,
        requestBody: P,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByBody]: start")
        val function: suspend () -> Response<ResponseBody> = { requestMethod(requestBody) }
        callbackRequestResult(
            observer,
            function,
            resultClass,
            "requestByBody request model"
        )
        LogUtils.i(TAG, "[requestByBody]: end")
    }

    fun <T, P : Serializable> requestByBody(
        requestMethod: suspend (P) -> Response<ResponseBody>,
        requestBody: P,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByBody]: start")
        return handleRequestResult(
            { requestMethod(requestBody) },
            resultClass,
            "requestByBody request model"
        ).also {
            LogUtils.i(
                TAG,
                "[requestByBody]: end"
            )
        }
    }

    suspend fun <T> requestByBody(
        observer: Any,
        requestMethod: suspend (RequestBody) -> Response<ResponseBody>,
        paramsMap: Map<String, *>,
        resultClass: Class<T>
    ) {
        LogUtils.i(TAG, "[requestByBody]: start")
        // The JSON body is built once, before the call, so every retry sends the same RequestBody.
        // Gson's default settings skip map entries whose value is null: mapOf("a" to 1, "b" to
        // null) becomes {"a":1}.
        val requestBody = gson.toJson(paramsMap).toRequestBody(OkHttpConfig.json)
        val function: suspend () -> Response<ResponseBody> = { requestMethod(requestBody) }
        callbackRequestResult(
            observer,
            function,
            resultClass,
            "requestByBody params map"
        )
        LogUtils.i(TAG, "[requestByBody]: end")
    }

    fun <T> requestByBody(
        requestMethod: suspend (RequestBody) -> Response<ResponseBody>,
        paramsMap: Map<String, *>,
        resultClass: Class<T>
    ): Flow<RequestResult<T>> {
        LogUtils.i(TAG, "[requestByBody]: start")
        // The JSON is built when this method is called, not when the flow is collected, so later
        // changes to paramsMap are not sent. That differs from the map overloads that pass the map
        // itself.
        val requestBody = gson.toJson(paramsMap).toRequestBody(OkHttpConfig.json)
        return handleRequestResult(
            { requestMethod(requestBody) },
            resultClass,
            "requestByBody params map"
        ).also {
            LogUtils.i(
                TAG,
                "[requestByBody]: end"
            )
        }
    }

    /**
     * Retrofit does not throw for HTTP error codes when the result is a Response, so retries here
     * are driven only by exceptions such as I/O failures or timeouts. RequestRetry decides which
     * are retried, and handleRequestError turns the final failure into one error response.
     */
    private fun request(requestMethod: suspend () -> Response<ResponseBody>, tag: String): Flow<Response<ResponseBody>> = flow {
        LogUtils.i(TAG, "[request]: $tag")
        // flowOn below moves this call, and the retries, onto Dispatchers.IO. Downstream
        // collectors keep their own context. Offline, a not-connected error response is emitted
        // without a call.
        requestFlowBody(tag, requestMethod, this)
    }
        // up to 3 retries before the error reaches catch
        .retry(3L) { cause ->
            LogUtils.e(TAG, "[request]: $tag retry, ${cause.message}")
            // RequestRetry refreshes the token or retries time-outs and listed exceptions, so one
            // call can make at most four attempts. Each attempt re-runs the whole flow block,
            // including the log line and requestMethod with the same captured arguments.
            RequestRetry(tag, this@NetRepository)(cause)
        }
        .catch { e ->
            LogUtils.e(TAG, "[request]: $tag error, ${e.message}")
            // catch sees only exceptions thrown upstream of it: from requestMethod once retry
            // gives up, or at once when RequestRetry answers false. An exception thrown in a
            // collector's own code is not turned into an error response here.
            handleRequestError(tag, this@NetRepository, e)
        }
        .flowOn(Dispatchers.IO)

    /**
     * The order is: verify the config, wrap the observer, notify start, then sort each response by
     * status code. Because onStart sits below retry, the start notification runs once per call,
     * even if the request is attempted four times.
     */
    private suspend fun <T> callbackRequestResult(
        observer: Any,
        requestMethod: suspend () -> Response<ResponseBody>,
        resultClass: Class<T>,
        tag: String
    ) {
        // A missing client or handler throws IllegalStateException before the observer is wrapped
        // or notified, so the observer sees no state change at all.
        checkNotNull(okHttpConfig.okHttpClient) { "okhttp client must not be null" }
        checkNotNull(okHttpConfig.requestResultHandler) { "request result handler must not be null" }
        LogUtils.i(TAG, "[callbackRequestResult]: $tag start")
        // Only StateLiveData and StateObserver are accepted; anything else throws before any
        // request is made. A mismatch between T and the observer's type is not caught here.
        val tempObserver = NetRepositoryCallbackRequestResultTempObserver(when (observer) {
            is StateLiveData<*> -> observer
            is StateObserver<*> -> observer
            else -> throw RuntimeException("observer is must be StateLiveData or StateObserver")
        }, tag, resultClass)
        // Each response emitted by request, including one built from a final failure, goes through
        // the when below in emission order.
        request(requestMethod, tag)
            .onStart { onRequestStart(tempObserver) }
                //收集返回结果
            .collect { response ->
                when {
                    //status code 为 401, 需要刷新token，重新设置cookie
                    response.code() == RequestState.ERROR_INVALID_TOKEN.code -> {
                        LogUtils.e(TAG, "[callbackRequestResult]: $tag token expired")
                        // refreshToken suspends this collector. When it returns false, the cookie
                        // jar is left as it was, but the 401 response is still passed on below.
                        val refreshTokenResult = tokenManager.refreshToken()
                        if (refreshTokenResult) {
                            // toHttpUrl throws IllegalArgumentException for a string that is not a
                            // valid http or https URL, so the base URL is normalized first.
                            val cookieHostName = okHttpConfig.currentBaseUrl.handleBaseUrl()
                            // If the client or its cookieJar is null, cookies is null and an empty
                            // list is set instead.
                            val cookies =
                                okHttpConfig.okHttpClient?.cookieJar?.loadForRequest(cookieHostName.toHttpUrl())
                            //将获取的cookie设置给Interceptor
                            okHttpConfig.reSetCookieJar(cookies ?: ArrayList())
                        }
                        // The 401 response is handled whether or not the refresh worked; the
                        // request is not repeated here after a refresh.
                        handleResponse(
                            response = response, resultClass = resultClass,
                            observer = tempObserver,
                            tag = tag,
                        )
                    }
                    //响应状态码为200,406,为成功
                    response.code() == RequestState.SUCCESS.code || response.code() == 406 -> {
                        // A 406 takes the same success path as a 200, so its body is parsed into
                        // resultClass.
                        handleResponse(
                            response = response, resultClass = resultClass,
                            observer = tempObserver,
                            tag = tag,
                        )
                    }
                    else -> {
                        // Every code except 200, 406 and 401 lands here, including other 2xx codes
                        // such as 201 or 204, and gives ERROR without data.
                        handleErrorResponse(response, tempObserver, tag)
                    }
                }
            }
        // This runs after collection finishes, including when all retries failed and an error
        // response was handled.
        LogUtils.e(TAG, "[callbackRequestResult]: $tag end")
    }

    /**
     * The null checks run when the flow is built, not when it is collected. Each emitted response
     * is mapped once. A request that fails after all retries gives one error result.
     */
    private fun <T> handleRequestResult(
        requestMethod: suspend () -> Response<ResponseBody>,
        resultClass: Class<T>, tag: String
    ): Flow<RequestResult<T>> {
        checkNotNull(okHttpConfig.okHttpClient) { "okhttp client must not be null" }
        checkNotNull(okHttpConfig.requestResultHandler) { "request result handler must not be null" }
        // The cast is unchecked because T is erased at run time, so it cannot fail here; a
        // mismatch shows up only when a collector uses the values.
        @Suppress("UNCHECKED_CAST")
        return NetRepositoryHandleRequestResultFlow(request(requestMethod, tag), tag, this, resultClass) as Flow<RequestResult<T>>
    }

    /**
     * Declaring this as an extension on FlowCollector lets onStart's receiver be handed on with
     * the observer. Anything emitted through that receiver reaches the collect block before the
     * first real response.
     */
    private suspend fun FlowCollector<Response<ResponseBody>>.onRequestStart(
        observer: NetRepositoryCallbackRequestResultTempObserver
    ) = callbackRequestResultOnStart(observer, this)

    /**
     * A new collector object is made for each response, and emit is called on it directly; no flow
     * is collected here.
     */
    private suspend fun <T> handleResponse(
        response: Response<ResponseBody>, resultClass: Class<T>,
        observer: NetRepositoryCallbackRequestResultTempObserver, tag: String
    ) = NetRepositoryCallbackRequestResultCollector(tag, this, resultClass, observer).emit(response)

    /**
     * A 401 never arrives here. For 2xx codes other than 200, such as 204, the message reads
     * "request success but response code is 204". Non-2xx codes such as 500 go through
     * handleResponse with Any::class.java, since no typed data is expected.
     */
    private suspend fun handleErrorResponse(
        response: Response<ResponseBody>,
        observer: NetRepositoryCallbackRequestResultTempObserver, tag: String
    ) = if (response.isSuccessful) {
        observer.postValue(StateLiveData.State.ERROR, "request success but response code is ${response.code()}")
    } else {
        handleResponse(response, Any::class.java, observer, tag)
    }

    /**
     * Writes the body to the file and answers its path; a response without a body answers its code
     * and error text. The progress callback kept under url is removed either way.
     */
    private suspend fun Response<ResponseBody>.saveToFile(file: File, url: String): RequestResult<String> =
        withContext(Dispatchers.IO) {
            try {
                // Retrofit answers null from body() for a non-2xx response and puts the payload in
                // errorBody() instead.
                val responseBody = body()
                if (responseBody == null) {
                    // Reading errorBody() as a string consumes it; when it is absent, the HTTP
                    // reason phrase from message() is used.
                    RequestResult.Error(RequestFailedResult(code(), errorBody()?.string() ?: message()))
                } else {
                    // FileOutputStream creates or truncates the file. copyTo moves the stream in
                    // buffered chunks, so the whole download is never held in memory, and use
                    // closes the output even when the copy throws.
                    file.outputStream().use { responseBody.byteStream().copyTo(it) }
                    RequestResult.Success(file.absolutePath)
                }
            } finally {
                // finally runs on failure as well, so an IOException from writing still removes
                // the callback before the exception leaves this method.
                OkHttpClient.ClientHolder.removeProgressCallback(url)
            }
        }
}

/**
 * The base URL in a form toHttpUrl() accepts, by UrlBean's rule: one without a scheme gets http.
 */
internal fun String.handleBaseUrl(): String = UrlBean(this, 0L, false).baseUrl
