/*
 * Forwards three query strings to the supplied suspending call in the same order and returns its
 * Retrofit response with no extra handling.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

@JvmSynthetic
private suspend fun requestByQuery3Flow(
    requestMethod: suspend (query1: String, query2: String, query3: String) -> Response<ResponseBody>,
    query1: String,
    query2: String,
    query3: String
): Response<ResponseBody> {
    return requestMethod(query1, query2, query3)
}
