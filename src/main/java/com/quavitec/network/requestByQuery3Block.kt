/*
 * Passes three query strings, in parameter order, to the given suspending request and returns its
 * response; any exception it throws reaches the caller.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

@JvmSynthetic
private suspend fun requestByQuery3Block(
    requestMethod: suspend (query1: String, query2: String, query3: String) -> Response<ResponseBody>,
    query1: String,
    query2: String,
    query3: String
): Response<ResponseBody> {
    return requestMethod(query1, query2, query3)
}
