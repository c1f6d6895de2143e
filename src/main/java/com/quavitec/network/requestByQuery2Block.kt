/*
 * Passes two query strings, in parameter order, to the given suspending request and returns its
 * response unchanged.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

@JvmSynthetic
private suspend fun requestByQuery2Block(
    requestMethod: suspend (query1: String, query2: String) -> Response<ResponseBody>,
    query1: String,
    query2: String
): Response<ResponseBody> {
    return requestMethod(query1, query2)
}
