/*
 * Pairs a two-argument suspend request with its arguments and returns a closure that makes the
 * call when invoked.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

private fun requestByFormData2Lambda(
    requestMethod: suspend (String, String) -> Response<ResponseBody>,
    formData1: String,
    formData2: String
): suspend () -> Response<ResponseBody> {
    // Each invocation calls requestMethod again with the same two strings.
    return { requestMethod(formData1, formData2) }
}
