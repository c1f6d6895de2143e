package com.quavitec.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 处理通过RequestBody方式提交请求
 */
internal suspend fun requestByBodyRequest(requestMethod: suspend (RequestBody) -> Response<ResponseBody>, requestBody: RequestBody): Response<ResponseBody> = requestMethod(requestBody)
