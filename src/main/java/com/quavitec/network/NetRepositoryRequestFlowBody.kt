/*
 * Runs one request inside a flow and emits its Retrofit response to the collector, checking
 * connectivity first. When offline, no request is made and a synthetic error response is emitted
 * instead.
 */
package com.quavitec.network

import com.quavitec.common.utils.ApplicationUtils
import com.quavitec.common.utils.LogUtils
import com.quavitec.common.utils.NetworkUtils
import com.quavitec.network.bean.RequestState
import com.quavitec.network.config.OkHttpConfig
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * 通用请求数据以flow的方式返回Response
 *
 */
internal suspend inline fun requestFlowBody(tag: String,
                                     requestMethod: suspend () -> Response<ResponseBody>,
                                     collector: FlowCollector<Response<ResponseBody>>) {
    LogUtils.i("[NetRepository]","[request]: thread ${Thread.currentThread().name} tag $tag flow start")
    //检查网络
    if (NetworkUtils.checkNet(ApplicationUtils.getApp())) {
        collector.emit(requestMethod())
    } else {
        //网络未连接直接返回网络异常
        val response = Response.error<ResponseBody>(RequestState.ERROR_NOT_CONNECT.code
            ,
            RequestState.ERROR_NOT_CONNECT.msg.toResponseBody(OkHttpConfig.json))
        // Downstream, being offline then looks like an HTTP failure: the handle collector turns it
        // into Error(RequestFailedResult(ERROR_NOT_CONNECT.code, its msg)). Retrofit's
        // Response.error rejects codes below 400, so that code must be at least 400.
        collector.emit(response)
    }
}
