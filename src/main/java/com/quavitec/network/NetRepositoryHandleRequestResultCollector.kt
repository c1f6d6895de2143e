/*
 * Maps each Retrofit response from the upstream flow to exactly one RequestResult and emits it
 * downstream, so callers see a single success/error type instead of raw HTTP. 2xx bodies are
 * parsed by the repository's result handler: a SUCCESS state with data becomes
 * RequestResult.Success, and every other state becomes Error carrying that state's code and
 * message. Non-2xx responses become Error with the HTTP code and the error body text, and a
 * missing body yields code -1.
 */
package com.quavitec.network

import com.quavitec.common.utils.LogUtils
import com.quavitec.network.bean.InnerRequestResult
import com.quavitec.network.bean.RequestFailedResult
import com.quavitec.network.bean.RequestResult
import com.quavitec.network.bean.RequestState
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * handleRequestResult产生结果并发送到Flow
 */
class NetRepositoryHandleRequestResultCollector(downstream:FlowCollector<RequestResult<*>>,
                                                private val tag: String,
                                                private val repository: NetRepository,
                                                private val resultClass: Class<*>)
    :FlowCollector<Response<ResponseBody>> {
    private val downstream:FlowCollector<RequestResult<*>>

    init {
        this.downstream = downstream
    }

    override suspend fun emit(value: Response<ResponseBody>) {
        val response = value
        val resultFlow = if (response.isSuccessful) {
            LogUtils.i("[NetRepository]","[handleRequestResult]: $tag request success, body is null ${response.body() == null}")
            response.body()?.let { responseBody ->
                val requestStr = responseBody.string()
                val requestResultHandler = repository.okHttpConfig.requestResultHandler!!
                // The handler is given the raw Class, so the result is InnerRequestResult<*> and
                // Success carries untyped data. For example, a 200 body that the handler reports
                // as ERROR_INVALID_TOKEN becomes Error(RequestFailedResult(that state's code, its
                // msg)), the same value the other two non-success branches build.
                val parseResult: InnerRequestResult<*> = requestResultHandler.handleResult(requestStr, resultClass)
                //从parseResult中取出结果
                when (parseResult.requestState) {
                    RequestState.SUCCESS -> {
                        if (parseResult.data == null) {
                            throw RuntimeException("parse result must not be null when request state is success")
                        } else {
                            RequestResult.Success(parseResult.data!!)
                        }
                    }
                    //token失效
                    RequestState.ERROR_INVALID_TOKEN -> RequestResult.Error(RequestFailedResult(parseResult.requestState.code, parseResult.msg))
                    //其他错误
                    RequestState.ERROR_OTHER -> RequestResult.Error(RequestFailedResult(parseResult.requestState.code, parseResult.msg))
                    //其他情况直接当错误处理
                    else -> RequestResult.Error(RequestFailedResult(parseResult.requestState.code, parseResult.msg))
                }
            } ?: run {
                //body为null时，直接当做服务器错误
                RequestResult.Error(RequestFailedResult(-1,"request success but response body is null"))
            }
        } else {
            //网络返回错误
            LogUtils.i("[NetRepository]","[handleRequestResult]: $tag request failed, body is null ${response.body() == null} error body is null ${response.errorBody() == null}")
            // On a failed HTTP call the code is the real status: a 404 whose body reads "not
            // found" becomes Error(RequestFailedResult(404, "not found")). The code -1 marks the
            // cases with no body to report.
            response.errorBody()?.let { error ->
                RequestResult.Error(RequestFailedResult(response.code(),error.string()))
            } ?: run {
                RequestResult.Error(RequestFailedResult(-1,"request failed and response error body is null"))
            }
        }
        // The emit sits after the if/else, so success and failure paths both reach downstream. The
        // exception thrown for SUCCESS without data skips this emit and propagates to the
        // collector instead.
        downstream.emit(resultFlow)
    }
}
