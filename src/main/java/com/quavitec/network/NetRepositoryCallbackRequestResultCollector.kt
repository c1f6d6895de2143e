/*
 * Turns each Retrofit response into a state update on a temporary observer rather than a return
 * value. A 2xx body is read as text and parsed by the repository's configured result handler into
 * an InnerRequestResult. A SUCCESS state with data posts SUCCESS, and any other state posts ERROR
 * with the parsed message. Non-2xx responses post ERROR with the error body text, and a missing
 * body in either case posts ERROR with a fixed message.
 */
package com.quavitec.network

import com.quavitec.common.livedata.StateLiveData
import com.quavitec.common.utils.LogUtils
import com.quavitec.network.bean.InnerRequestResult
import com.quavitec.network.bean.RequestState
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * callbackRequestResult 产生结果
 */
internal class NetRepositoryCallbackRequestResultCollector<T>(private val tag: String,
                                                              private val repository: NetRepository,
                                                              private val resultClass: Class<T>,
                                                              private val tempObserver: NetRepositoryCallbackRequestResultTempObserver)
    : FlowCollector<Response<ResponseBody>> {
    override suspend fun emit(value: Response<ResponseBody>) {
        val response = value
        if (response.isSuccessful) {
            LogUtils.i("[NetRepository]","[callbackRequestResult]: $tag request successful, body is null ${response.body() == null}")
            // OkHttp's ResponseBody.string() reads the whole stream and can be consumed only once,
            // so the text is kept in requestStr and used only for parsing.
            response.body()?.let { responseBody ->
                val requestStr = responseBody.string()
                val requestResultHandler = repository.okHttpConfig.requestResultHandler!!
                // The handler is fetched on every emit, so it must be set in okHttpConfig before
                // the first response arrives, or the !! throws here.
                val parseResult: InnerRequestResult<T> = requestResultHandler.handleResult(requestStr, resultClass)
                //从parseResult中取出结果
                when (parseResult.requestState) {
                    RequestState.SUCCESS -> {
                        // A SUCCESS state without data is never posted; the exception propagates
                        // out of emit to whoever collects the flow.
                        if (parseResult.data == null) {
                            throw RuntimeException("parse result must not be null when request state is success")
                        } else {
                            tempObserver.postValue(StateLiveData.State.SUCCESS, parseResult.data!!)
                        }
                    }
                    else -> {
                        //其他情况直接当错误处理
                        tempObserver.postValue(StateLiveData.State.ERROR, parseResult.msg)
                    }
                }
            } ?: run {
                //body为null时，直接当做服务器错误
                tempObserver.postValue(StateLiveData.State.ERROR,"request success but response body is null")
            }
        } else {
            //网络返回错误
            LogUtils.i("[NetRepository]","[callbackRequestResult]: $tag request failed, body is null ${response.body() == null} error body is null ${response.errorBody() == null}")
            response.errorBody()?.let { error ->
                tempObserver.postValue(StateLiveData.State.ERROR, error.string())
            } ?: run {
                tempObserver.postValue(StateLiveData.State.ERROR,"request failed and response error body is null")
            }
        }
    }
}
