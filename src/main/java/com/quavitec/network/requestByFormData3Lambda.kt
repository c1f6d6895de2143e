/*
 * Captures three strings and a suspend request, so callers can hold the request without sending it
 * yet.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

private fun requestByFormData3Lambda(
    requestMethod: suspend (String, String, String) -> Response<ResponseBody>,
    formData1: String,
    formData2: String,
    formData3: String
): suspend () -> Response<ResponseBody> {
    // Invoking the closure calls requestMethod each time, with formData1, formData2 and formData3
    // in order.
    return { requestMethod(formData1, formData2, formData3) }
}
