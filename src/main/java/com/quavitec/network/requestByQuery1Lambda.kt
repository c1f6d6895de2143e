/*
 * Binds one query string to a suspend request function and returns a closure that makes the call
 * when invoked.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

private fun requestByQuery1Lambda(
    requestMethod: suspend (String) -> Response<ResponseBody>,
    query: String
): suspend () -> Response<ResponseBody> {
    return { requestMethod(query) }
}
