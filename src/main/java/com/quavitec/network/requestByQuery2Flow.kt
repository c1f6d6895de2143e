/*
 * Hands both query strings to the supplied suspending call in the same order and returns its
 * Retrofit response as is.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

@JvmSynthetic
private suspend fun requestByQuery2Flow(
    requestMethod: suspend (query1: String, query2: String) -> Response<ResponseBody>,
    query1: String,
    query2: String
): Response<ResponseBody> {
    return requestMethod(query1, query2)
}
