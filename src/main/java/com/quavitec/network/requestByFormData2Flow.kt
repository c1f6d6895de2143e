/*
 * Binds two strings to a suspend request function, so the call can be passed around and made
 * later.
 */
package com.quavitec.network

import okhttp3.ResponseBody
import retrofit2.Response

private fun requestByFormData2Flow(
    requestMethod: suspend (String, String) -> Response<ResponseBody>,
    formData1: String,
    formData2: String
): suspend () -> Response<ResponseBody> {
    // The captured strings are passed in their declared order, formData1 then formData2.
    return { requestMethod(formData1, formData2) }
}
