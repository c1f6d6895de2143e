/*
 * Binds three strings to a suspend request function and returns a no-argument closure that makes
 * the call only when invoked.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

private fun requestByFormData3Flow(
    requestMethod: suspend (String, String, String) -> Response<ResponseBody>,
    formData1: String,
    formData2: String,
    formData3: String
): suspend () -> Response<ResponseBody> {
    // Each invocation repeats the request with the same three strings, in their given order.
    return { requestMethod(formData1, formData2, formData3) }
}
