/*
 * Passes the query map, including any entries with null values, straight to the given suspending
 * request and returns its response.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

@JvmSynthetic
private suspend fun requestByQueryMapBlock(
    requestMethod: suspend (queryMap: Map<String, Any?>) -> Response<ResponseBody>,
    queryMap: Map<String, Any?>
): Response<ResponseBody> {
    return requestMethod(queryMap)
}
