package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * callbackRequestResult flow请求
 */
internal suspend inline fun callbackRequestResultRequest(requestMethod: suspend () -> Response<ResponseBody>) =
    requestMethod()
