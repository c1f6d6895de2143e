package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 通过Form表单方式提交
 */
internal suspend fun requestByFormDataCall(requestMethod: suspend (String) -> Response<ResponseBody>, formData: String): Response<ResponseBody> = requestMethod(formData)
