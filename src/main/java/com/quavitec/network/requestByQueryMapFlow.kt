/*
 * Hands the whole query map to the supplied suspending call, without filtering its entries, and
 * returns that call's Retrofit response.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

@JvmSynthetic
private suspend fun requestByQueryMapFlow(
    requestMethod: suspend (queryMap: Map<String, Any?>) -> Response<ResponseBody>,
    queryMap: Map<String, Any?>
): Response<ResponseBody> {
    return requestMethod(queryMap)
}
