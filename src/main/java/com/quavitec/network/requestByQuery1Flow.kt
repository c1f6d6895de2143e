/*
 * Passes one query string to the given suspending request function and returns its response
 * unchanged.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

@JvmSynthetic
private suspend fun requestByQuery1Flow(
    requestMethod: suspend (query: String) -> Response<ResponseBody>,
    query: String
): Response<ResponseBody> {
    return requestMethod(query)
}
